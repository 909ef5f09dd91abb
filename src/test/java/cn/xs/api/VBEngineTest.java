/*
 * Exercises each VBEngine call against the resources under stubs/res, using synthetic audio from
 * three speakers built in memory. Every test gets a new engine initialised as "male", and the
 * engine is reset afterwards. Recognition tests enrol prints, score audio or prints against them,
 * and check through best that the highest score lands on the matching speaker. Error tests check
 * the code and message carried by EngineException: -1 for a call after Reset, and raw native codes
 * otherwise.
 */
package cn.xs.api;

import static org.junit.Assert.*;

import cn.xs.utils.Path;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.FloatByReference;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs each job of VBEngine on the stand-in engine built from stubs/, with synthetic voices.
 */
public class VBEngineTest {
	
	private static final String RES = "stubs/res/";
	
	private static final int RATE = 16000;
	
	private VBEngine engine;
	
	@Before
	public void init() throws EngineException{
		engine = new VBEngine();
		engine.Init(RES, "male");
	}
	
	@After
	public void reset(){
		engine.Reset();
	}
	
	//合成语音: harmonics of f0 shaped by a formant at fc, plus seeded noise, as 16-bit pcm
	private static byte[] pcm(double f0, double fc, long seed){
		// The seed makes each recording repeatable. The buffer holds one second: RATE samples at
		// two bytes each, little-endian as wav pcm requires.
		Random random = new Random(seed);
		ByteBuffer pcm = ByteBuffer.allocate(RATE*2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i=0;i<RATE;i++){
			double s = random.nextGaussian()*0.01;
			// Harmonics run up to RATE/2, each weighted 1/(1+((h*f0-fc)/300)^2). For f0=110 and
			// fc=600, the first harmonic at 110 Hz gets about 0.27, while the fifth at 550 Hz gets
			// 1/(1+0.0278), about 0.97.
			for (int h=1;h*f0<RATE/2;h++){
				s += Math.sin(2*Math.PI*h*f0*i/RATE)/(1+Math.pow((h*f0-fc)/300,2));
			}
			// Scales by 3000 and truncates to one 16-bit sample.
			pcm.putShort((short)(s*3000));
		}
		return pcm.array();
	}
	
	private static byte[] wav(byte[]... pcms){
		int size = 0;
		for (byte[] pcm : pcms){
			size += pcm.length;
		}
		// Writes a 44-byte canonical header. The RIFF size is 36 plus the data size, then comes a
		// 16-byte fmt chunk: pcm format 1, mono, RATE, byte rate RATE*2, block align 2 and 16
		// bits. Several pcms share one data chunk, giving a recording that changes speaker partway
		// through.
		ByteBuffer wav = ByteBuffer.allocate(44+size).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36+size).put("WAVEfmt ".getBytes()).putInt(16);
		wav.putShort((short)1).putShort((short)1).putInt(RATE).putInt(RATE*2).putShort((short)2).putShort((short)16);
		wav.put("data".getBytes()).putInt(size);
		for (byte[] pcm : pcms){
			wav.put(pcm);
		}
		return wav.array();
	}
	
	//三个说话人, each recording with its own noise
	private static byte[] voice(int speaker, long seed){
		// Each row is {f0, formant} for speakers 0, 1 and 2. Seed 1 is used for enrolment and seed
		// 2 for probe audio, so a print and its probe differ only in noise.
		double[][] voices = {{110,600},{220,2400},{160,1400}};
		return wav(pcm(voices[speaker][0], voices[speaker][1], seed));
	}
	
	private float[] enrol(int speaker) throws EngineException{
		return engine.Enrol(voice(speaker, 1), "wav", RATE, null, null);
	}
	
	private float[][] enrolAll() throws EngineException{
		return new float[][]{enrol(0), enrol(1), enrol(2)};
	}
	
	/**
	 * Wraps each print length as an unsigned native int, giving the length array that the calls
	 * taking several prints expect.
	 */
	private static WinDef.UINT[] lengths(float[][] voicePrints){
		WinDef.UINT[] lengths = new WinDef.UINT[voicePrints.length];
		for (int i=0;i<voicePrints.length;i++){
			lengths[i] = new WinDef.UINT(voicePrints[i].length);
		}
		return lengths;
	}
	
	/**
	 * Returns the offset within [from, from+count) of the highest score, and the first one on
	 * ties. For example, scores {0.1, 0.9, 0.3} with from 0 give 1.
	 */
	private static int best(float[] scores, int from, int count){
		int best = from;
		for (int i=from;i<from+count;i++){
			if (scores[i] > scores[best]){
				best = i;
			}
		}
		return best-from;
	}
	
	@Test
	public void testInit(){
		assertTrue(engine.isInit());
		assertEquals("male", engine.getEngineName());
		assertFalse(engine.getEngineVersion().isEmpty());
		assertTrue(new File(Path.getRealPath(), "vclog").isDirectory());
	}
	
	@Test
	public void testEnrol() throws EngineException{
		NativeMethod.Options options = new NativeMethod.Options();
		options.m_genderDetection = 1;
		NativeMethod.EnrolResults.ByReference results = new NativeMethod.EnrolResults.ByReference();
		float[] voicePrint = engine.Enrol(voice(0, 1), "wav", RATE, options, results);
		assertTrue(voicePrint.length > 0 && voicePrint.length < 1024);
		// One second of 16 kHz audio is expected to give 50 frames, which works out to 320 samples
		// a frame.
		assertEquals(50, results.m_numberOfFrames);
		assertTrue(results.optionsResults.m_genderDetection > 0);
		assertEquals(0, results.optionsResults.m_replayDetection, 0);
	}
	
	@Test
	public void testUpdate() throws EngineException{
		float[] voicePrint = enrol(0);
		NativeMethod.EnrolUpdateResults.ByReference results = new NativeMethod.EnrolUpdateResults.ByReference();
		float[] updated = engine.Update(voice(0, 2), "wav", RATE, null, voicePrint, results);
		assertEquals(voicePrint.length, updated.length);
		// The updated print keeps its length but must change, and for the same speaker it must
		// score above 0.9 against the previous print.
		assertFalse(Arrays.equals(voicePrint, updated));
		assertTrue(results.m_score_to_previous > 0.9);
	}
	
	@Test
	public void testVerify() throws EngineException{
		float[] voicePrint = enrol(0);
		NativeMethod.VerifyResults.ByReference own = new NativeMethod.VerifyResults.ByReference();
		NativeMethod.VerifyResults.ByReference other = new NativeMethod.VerifyResults.ByReference();
		engine.Verify(voice(0, 2), "wav", RATE, null, voicePrint, own);
		engine.Verify(voice(1, 2), "wav", RATE, null, voicePrint, other);
		assertTrue(own.m_score > other.m_score);
	}
	
	@Test
	public void testToNVerifyWithOptions() throws EngineException{
		float[][] voicePrints = enrolAll();
		float[] scores = engine.ToNVerifyWithAudioData(voice(1, 2), "wav", RATE, new NativeMethod.Options(), voicePrints, lengths(voicePrints));
		assertEquals(3, scores.length);
		// The probe is speaker 1, so the second of the three scores should be the highest.
		assertEquals(1, best(scores, 0, 3));
	}
	
	@Test
	public void testToNVerifyWithReplayScore() throws EngineException{
		float[][] voicePrints = enrolAll();
		// Starting at -1 lets the later check show that the call wrote a score.
		FloatByReference replayScore = new FloatByReference(-1);
		float[] scores = engine.ToNVerifyWithAudioData(voice(2, 2), "wav", RATE, voicePrints, lengths(voicePrints), replayScore);
		assertEquals(2, best(scores, 0, 3));
		assertTrue(replayScore.getValue() >= 0);
	}
	
	@Test
	public void testNToMVerify() throws EngineException{
		float[][] voicePrints1 = {enrol(0), enrol(1)};
		float[][] voicePrints2 = {
				engine.Enrol(voice(0, 2), "wav", RATE, null, null),
				engine.Enrol(voice(2, 2), "wav", RATE, null, null),
				engine.Enrol(voice(1, 2), "wav", RATE, null, null)
		};
		float[] scores = engine.NToMVerify(voicePrints1, lengths(voicePrints1), voicePrints2, lengths(voicePrints2));
		// Scores come out row by row, with one row per print in the first set. Row 0 (speaker 0)
		// should peak at column 0, and row 1 (speaker 1) at column 2, where speaker 1 sits in the
		// second set.
		assertEquals(6, scores.length);
		assertEquals(0, best(scores, 0, 3));
		assertEquals(2, best(scores, 3, 3));
	}
	
	@Test
	public void testNToNVerify() throws EngineException{
		float[][] voicePrints = enrolAll();
		float[] scores = engine.NToNVerify(voicePrints, lengths(voicePrints));
		// Three prints give a 3x3 matrix flattened by rows, and each row should peak on the
		// diagonal.
		assertEquals(9, scores.length);
		for (int i=0;i<3;i++){
			assertEquals(i, best(scores, i*3, 3));
		}
	}
	
	@Test
	public void testVerifyNToOneWithAudioData() throws EngineException{
		byte[][] audios = {voice(2, 2), voice(0, 2), voice(1, 2)};
		WinDef.UINT[] sizes = new WinDef.UINT[audios.length];
		for (int i=0;i<audios.length;i++){
			sizes[i] = new WinDef.UINT(audios[i].length);
		}
		float[] scores = engine.VerifyNToOneWithAudioData(audios, sizes, "wav", RATE, enrol(0));
		assertEquals(3, scores.length);
		// The speaker 0 probe is second in the audio array, so index 1 should score highest.
		assertEquals(1, best(scores, 0, 3));
	}
	
	@Test
	public void testSeparationAudio() throws EngineException{
		float[] first = enrol(0);
		float[] second = enrol(1);
		// Two one-second voices with new seeds are joined into one wav. The separated prints are
		// expected in spoken order, and each must match its own enrolment better than the other
		// one.
		float[][] prints = engine.separationAudio(wav(pcm(110, 600, 3), pcm(220, 2400, 4)), "wav", RATE, null);
		assertEquals(2, prints.length);
		assertTrue(engine.VerifyVoicePrint(prints[0], first) > engine.VerifyVoicePrint(prints[0], second));
		assertTrue(engine.VerifyVoicePrint(prints[1], second) > engine.VerifyVoicePrint(prints[1], first));
	}
	
	@Test
	public void testVerifyVoicePrint() throws EngineException{
		float[] voicePrint = enrol(0);
		float[] again = engine.Enrol(voice(0, 2), "wav", RATE, null, null);
		assertTrue(engine.VerifyVoicePrint(voicePrint, again) > engine.VerifyVoicePrint(voicePrint, enrol(1)));
	}
	
	@Test
	public void testReset() throws EngineException{
		engine.Reset();
		EngineException ex = assertThrows(EngineException.class, () -> enrol(0));
		// After Reset the call fails on the Java side with code -1, not a native code.
		assertEquals(-1, ex.getCode());
		assertTrue(ex.getMessage().contains("Not Inited"));
	}
	
	//原生错误码
	@Test
	public void testNativeErrors(){
		EngineException ex = assertThrows(EngineException.class, () -> engine.Enrol(new byte[0], "wav", RATE, null, null));
		// Codes 100, 101 and 401 come back from the native layer unchanged. Single-speaker audio
		// makes separation fail with 401.
		assertEquals(100, ex.getCode());
		assertTrue(ex.getMessage().contains("ZERO_SIZE_AUDIO"));
		ex = assertThrows(EngineException.class, () -> engine.Enrol(voice(0, 1), "mp3", RATE, null, null));
		assertEquals(101, ex.getCode());
		assertTrue(ex.getMessage().contains("UNSUPPORTED_AUDIO_FORMAT"));
		ex = assertThrows(EngineException.class, () -> engine.separationAudio(voice(0, 1), "wav", RATE, null));
		assertEquals(401, ex.getCode());
		assertTrue(ex.getMessage().contains("separationAudio"));
	}
	
	@Test
	public void testUnguardedCallBeforeInit() throws EngineException{
		float[][] voicePrints = enrolAll();
		engine.Reset();
		// The prints are made before Reset. A new engine that never called Init is then expected
		// to report native code 10 rather than -1.
		EngineException ex = assertThrows(EngineException.class, () -> new VBEngine().NToNVerify(voicePrints, lengths(voicePrints)));
		assertEquals(10, ex.getCode());
		assertTrue(ex.getMessage().contains("API_NOT_INITIALISED"));
	}
	
	@Test
	public void testInitErrors(){
		// A second Init while the test engine is live gives 11, and after Reset, Init with
		// "female" gives 13.
		assertEquals(11, assertThrows(EngineException.class, () -> new VBEngine().Init(RES, "male")).getCode());
		engine.Reset();
		assertEquals(13, assertThrows(EngineException.class, () -> new VBEngine().Init(RES, "female")).getCode());
	}
	
	@Test
	public void testUnlistedCode(){
		// A code that is not listed maps to GENERAL_FAILURE.
		assertEquals(NativeMethod.VBErrorCode.GENERAL_FAILURE, NativeMethod.VBErrorCode.GetValue(-1));
	}
}

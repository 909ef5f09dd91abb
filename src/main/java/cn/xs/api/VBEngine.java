/*
 * Wraps the native voiceprint engine in an object that must be initialised before use. Init loads
 * the engine for a name, sets the initialised flag and reads the version; Reset releases the
 * engine and clears the flag. Each operation turns Java arrays into native arguments, calls the
 * matching NativeMethod function, and on a nonzero code throws EngineException with the raw code
 * and its VBErrorCode name. Voiceprints produced natively land in large scratch arrays that are
 * trimmed to the reported length. The list operations allocate native pointers for the inputs and
 * free them in finally blocks. Only Enrol, Update and Verify check the initialised flag first.
 */
package cn.xs.api;

import cn.xs.utils.AudioUtils;
import cn.xs.utils.Path;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.util.Arrays;

public class VBEngine {
	/**
	 * Set at the start of Init so that messages name the engine; it also serves as the native mode
	 * and as part of the resource path.
	 */
	private String engineName = null;
	
	private String version = null;
	
	/**
	 * True only after a successful Init and false again after Reset; checkEngine reads it.
	 */
	private boolean engineIsInited = false;
	
	/**
	 * With configResRoot "/res/" and engineName "x", the resource directory is "/res/vb_res_x/".
	 * configResRoot is concatenated without a separator, so it must end with one. The log
	 * directory is the vclog folder under Path.getRealPath(). On failure the flag stays false.
	 */
	public void Init(String configResRoot,String engineName) throws EngineException{
		this.engineName = engineName;
		int ret = NativeMethod.instance.VBCheckAndInitialise(	
				"XS.VB.JAVA",
				engineName,
				Path.getRealPath()+File.separator+"vclog",
				configResRoot + "vb_res_"+engineName+File.separator
		);
		if (ret != 0) {
			throw new EngineException(ret,String.format("Engine [%s] Init Falid. Reson [%s]", engineName,NativeMethod.VBErrorCode.GetValue(ret).toString()));
		}
		engineIsInited = true;
		// The version is fetched only after a successful init and decoded from the native string
		// as UTF-8 starting at offset 0.
		PointerByReference vRef = new PointerByReference();
		NativeMethod.instance.VBVersion(vRef);
		version = vRef.getValue().getString(0,"utf-8");
		
	}
	
	/**
	 * Uses code -1, which matches no VBErrorCode value, so this case is separate from native
	 * errors.
	 */
	private void checkEngine() throws EngineException{
		if (!engineIsInited){
			throw new EngineException(-1,String.format("Engine [%s] Not Inited.", engineName));
		}
	}
	
	public boolean isInit(){
		return engineIsInited;
	}

	public String getEngineName() {
		return engineName;
	}

	public String getEngineVersion() {
		return version;
	}


	//注册声纹
	public float[] Enrol(byte[] audioData,
			String audioFormat,
			int samplingRate,
			NativeMethod.Options options,
			NativeMethod.EnrolResults.ByReference results
	) throws EngineException{
		checkEngine();
		// Scratch buffer of 524,288 floats (1024*512) that the native call fills; it has to be at
		// least as large as any voiceprint the engine writes.
		float[] fRef = new float[1024*512];
		WinDef.ULONGByReference voicePrintLength = new WinDef.ULONGByReference();
		int retCode = NativeMethod.instance.VBEnrolWithAudioData(audioData, new WinDef.UINT(audioData.length), audioFormat, new WinDef.UINT(samplingRate), options, fRef, results, voicePrintLength);
		if (retCode != 0){
			throw new EngineException(retCode,String.format("Engine [%s] Enrol Falid. Reson [%s]",engineName,NativeMethod.VBErrorCode.GetValue(retCode).toString())); 
		}
		// The native length trims the scratch buffer: a reported length of 2048 returns the first
		// 2048 floats as a new array.
		int len = voicePrintLength.getValue().intValue();
		return Arrays.copyOf(fRef, len);
	}
	//更新声纹
	public float[] Update(byte[] audioData,
			String audioFormat,
			int samplingRate,
			NativeMethod.Options options,
			float[] 	updateVoicePrint,
			NativeMethod.EnrolUpdateResults.ByReference results
	) throws EngineException{
		checkEngine();
		float[] fRef = new float[1024*512];
		WinDef.ULONGByReference voicePrintLength = new WinDef.ULONGByReference();
		// The existing print's length is taken from the array itself; the updated print is
		// returned and the comparison score stays in results.
		int retCode = NativeMethod.instance.VBUpdateWithAudioData(audioData, new WinDef.UINT(audioData.length), audioFormat, new WinDef.UINT(samplingRate), options, updateVoicePrint, new WinDef.ULONG(updateVoicePrint.length), fRef, results, voicePrintLength);
		if (retCode != 0){
			throw new EngineException(retCode,String.format("Engine [%s] Update Falid. Reson [%s]",engineName,NativeMethod.VBErrorCode.GetValue(retCode).toString())); 
		}
		int len = voicePrintLength.getValue().intValue();
		return Arrays.copyOf(fRef, len);
	}
	//对比单声纹
	public void Verify(byte[] audioData,
			String audioFormat,
			int samplingRate,
			NativeMethod.Options options,
			float[] voicePrint,
			NativeMethod.VerifyResults.ByReference result
	) throws EngineException{
		// Returns nothing; the score and option results are left in the caller's result struct.
		checkEngine();
		int ret = NativeMethod.instance.VBVerifyWithAudioData(audioData, new WinDef.UINT(audioData.length), audioFormat, new WinDef.UINT(samplingRate), options, voicePrint, new WinDef.ULONG(voicePrint.length), result);
		if (ret != 0){
			throw new EngineException(ret,String.format("Engine [%s] Verify Falid. Reson [%s]",engineName,NativeMethod.VBErrorCode.GetValue(ret).toString()));
		}
	}
	//对比多个单声纹
	public float[] ToNVerifyWithAudioData(byte[] data,
			String audioFormat,
			int samplingRate,
			NativeMethod.Options options,
			float[][] voicePrintList,
			WinDef.UINT[] voicePrintLength
	) throws EngineException{
		// The count sent to native is voicePrintLength.length while the score array is sized from
		// voicePrintList.length, so the two arrays must have equal length; with 3 voiceprints the
		// result holds 3 scores.
		Pointer[] pVoiceprint = AudioUtils.float2DArrayToPointer(voicePrintList);
		try{
			float[] result = new float[voicePrintList.length];
			int retcode = NativeMethod.instance.VBToNVerifyWithAudioData(
					data,
					new WinDef.UINT(data.length),
					audioFormat,
					new WinDef.UINT(samplingRate),
					options,
					pVoiceprint,
					voicePrintLength,
					new WinDef.UINT(voicePrintLength.length),
					result
			);
			if (retcode != 0){
				throw new EngineException(retcode,String.format("Engine [%s] ToNVerifyWithAudioData Falid. Reson [%s]",engineName,NativeMethod.VBErrorCode.GetValue(retcode).toString())); 
			}
			return result;
		}catch(EngineException eex){
			throw eex;
		}finally{
			AudioUtils.disposePointer(pVoiceprint); 
		}
	}
	//对比多个单声纹
	public float[] ToNVerifyWithAudioData(byte[] data,
			String audioFormat,
			int samplingRate,
			float[][] voicePrintList,
			WinDef.UINT[] voicePrintLength,
			FloatByReference replayScore
	) throws EngineException{
		// Replay variant with no Options: the same scores as above, plus a replay score written
		// into the caller's FloatByReference.
		Pointer[] pVoiceprint = AudioUtils.float2DArrayToPointer(voicePrintList);
		try{
			float[] result = new float[voicePrintList.length];
			int retcode = NativeMethod.instance.VBToNReplayVerifyWithAudioData(
					data,
					new WinDef.UINT(data.length),
					audioFormat,
					new WinDef.UINT(samplingRate),
					pVoiceprint,
					voicePrintLength,
					new WinDef.UINT(voicePrintLength.length),
					replayScore,
					result
			);
			if (retcode != 0){
				throw new EngineException(retcode,String.format("Engine [%s] ToNVerifyWithAudioData Falid. Reson [%s]",engineName,NativeMethod.VBErrorCode.GetValue(retcode).toString())); 
			}
			return result;
		}catch(EngineException eex){
			throw eex;
		}finally{
			AudioUtils.disposePointer(pVoiceprint); 
		}
	}
	//N-M
	public float[] NToMVerify(
			float[][] voicePrints1,
			WinDef.UINT[] voicePrintLengths1,
			float[][] voicePrints2,
			WinDef.UINT[] voicePrintLengths2
	) throws EngineException{
		Pointer[] pVoicePrints1 = AudioUtils.float2DArrayToPointer(voicePrints1);
		Pointer[] pVoicePrints2 = AudioUtils.float2DArrayToPointer(voicePrints2);
		 
		try{
			// One score per pair: 2 and 3 voiceprints give 6 floats, and their order is set by the
			// native side.
			float[] result = new float[voicePrints1.length*voicePrints2.length];
			int retcode = NativeMethod.instance.VBNToMVerify(pVoicePrints1, voicePrintLengths1,new WinDef.UINT(voicePrintLengths1.length), pVoicePrints2, voicePrintLengths2,new WinDef.UINT(voicePrintLengths2.length), result);
			if (retcode != 0){
				throw new EngineException(retcode,String.format("Engine [%s] NToMVerify Falid. Reson [%s]",engineName,NativeMethod.VBErrorCode.GetValue(retcode).toString()));
			}
			return result;
		}catch(EngineException ex){
			throw ex;
		}finally{
			AudioUtils.disposePointer(pVoicePrints1);
			AudioUtils.disposePointer(pVoicePrints2);
		}

	}
	//N-N
	public float[] NToNVerify(float[][] voicePrints,
			WinDef.UINT[] voicePrintLengths
	) throws EngineException{	
		Pointer[] pVoicePrints = AudioUtils.float2DArrayToPointer(voicePrints);
		try{
			// Every print against every print: 4 voiceprints give 16 floats.
			float[] result = new float[voicePrints.length*voicePrints.length];
			int retcode = NativeMethod.instance.VBNToNVerify(		
					pVoicePrints, voicePrintLengths, new WinDef.UINT(voicePrintLengths.length), result);
			if (retcode != 0){
				throw new EngineException(retcode,String.format("Engine [%s] NToNVerify Falid. Reson [%s]",engineName,NativeMethod.VBErrorCode.GetValue(retcode).toString())); 
			}
			return result;
		}catch(EngineException eex){
			throw eex;
		}finally{
			AudioUtils.disposePointer(pVoicePrints);
		} 
	}
	//N-1
	public float[] VerifyNToOneWithAudioData(byte[][] data,
			WinDef.UINT[] audioSizes,
			String audioFormat,
			int samplingRate,
			float[] voicePrint
	) throws EngineException{
		// Each audio buffer becomes one native pointer; the count sent is audioSizes.length, and
		// the result holds one score per buffer.
		Pointer[] audioDatas = AudioUtils.byte2DArrayToPointer(data);
		try{
			float[] result = new float[data.length];
			int retcode = NativeMethod.instance.VBVerifyNToOneWithAudioData(
					audioDatas,
					audioSizes,
					new WinDef.UINT(audioSizes.length),
					audioFormat,
					new WinDef.UINT(samplingRate),
					voicePrint,
					new WinDef.UINT(voicePrint.length),
					result
			);
			if (retcode != 0){
				throw new EngineException(retcode,String.format("Engine [%s] VerifyNToOneWithAudioData Falid. Reson [%s]",engineName,NativeMethod.VBErrorCode.GetValue(retcode).toString())); 
			}
			return result;
		}catch(EngineException ex){
			throw ex;
		}finally{
			AudioUtils.disposePointer(audioDatas); 
		}
	}
	//声音分离
	public float[][] separationAudio(byte[] data,
			String audioFormat,
			int samplingRate,
			NativeMethod.Options options
	) throws EngineException{
		// Two output buffers of 1,048,576 floats (1024*512*2), one per separated speaker.
		float[] result1 = new float[1024*512*2];
		float[] result2 = new float[1024*512*2];
		WinDef.ULONGByReference voiceprintLen1   = new WinDef.ULONGByReference();
		WinDef.ULONGByReference voiceprintLen2   = new WinDef.ULONGByReference();

		int retcode = NativeMethod.instance.VBMonoEnrolWithData(
				data,
				new WinDef.UINT(data.length),
				audioFormat,
				new WinDef.UINT(samplingRate),
				options,
				result1,
				voiceprintLen1,
				result2,
				voiceprintLen2
		);
		if (retcode != 0){
			throw new EngineException(retcode,String.format("Engine [%s] separationAudio Falid. Reson [%s]",engineName,NativeMethod.VBErrorCode.GetValue(retcode).toString())); 
		}
		// Index 0 holds the first separated voiceprint and index 1 the second, each trimmed to the
		// length the native side reported.
		float[][] result = new float[2][];
		result[0] = Arrays.copyOf(result1, voiceprintLen1.getValue().intValue());
		result[1] = Arrays.copyOf(result2, voiceprintLen2.getValue().intValue());

		return result;
	}
	
	/**
	 * Reuses the N-to-M call with one-element lists, so scores has 1*1 = 1 slot and scores[0] is
	 * the single similarity. Both native pointers are freed in finally before returning.
	 */
	public float VerifyVoicePrint(float[] voicePrint1,float[] voicePrint2) throws EngineException{
		WinDef.UINT[] iLens1 = new WinDef.UINT[1];
		iLens1[0] = new WinDef.UINT(voicePrint1.length);
		Pointer[] vps1 = new Pointer[1];
		vps1[0] = AudioUtils.floatArrayToPointer(voicePrint1);
		WinDef.UINT[] iLens2 = new WinDef.UINT[1];
		iLens2[0] =  new WinDef.UINT(voicePrint2.length);
		Pointer[] vps2 = new Pointer[1];
		vps2[0] = AudioUtils.floatArrayToPointer(voicePrint2);
		float[] scores = new float[iLens1.length*iLens2.length];
		try{
			int retcode = NativeMethod.instance.VBNToMVerify(vps1, iLens1, new WinDef.UINT(iLens1.length), vps2, iLens2, new WinDef.UINT(iLens2.length), scores);
			if (retcode!=0){
				throw new EngineException(retcode,String.format("Engine [%s] VerifyVoicePrint Falid. Reson [%s]",engineName,NativeMethod.VBErrorCode.GetValue(retcode).toString())); 
			}
		}catch(EngineException ex){
			throw ex;
		}finally{
			AudioUtils.disposePointer(vps1);
			AudioUtils.disposePointer(vps2);
		}
		return scores[0];
	}
	
	/**
	 * Discards the native return code; clearing the flag makes Enrol, Update and Verify fail
	 * through checkEngine until Init is called again.
	 */
	public void Reset(){
		NativeMethod.instance.VBReset();
		engineIsInited = false;
	}
}

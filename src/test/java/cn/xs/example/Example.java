/*
 * Command-line run of the engine: it initialises from the resource folder and engine name, enrols
 * the first wav file, then verifies each later wav against that print and prints its score. Engine
 * errors are printed with their code, and Reset runs in finally, even when Init itself failed.
 */
package cn.xs.example;

import cn.xs.api.EngineException;
import cn.xs.api.NativeMethod;
import cn.xs.api.VBEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 示例: Example resRoot/ engineName enrol.wav verify.wav...
 * Enrols the first wav file and verifies each other one against its print.
 */
public class Example {
	
	public static void main(String[] args) throws Exception {
		VBEngine engine = new VBEngine();
		try{
			engine.Init(args[0], args[1]);
			System.out.println("Engine "+engine.getEngineName()+", version "+engine.getEngineVersion());
			byte[] audio = Files.readAllBytes(Paths.get(args[2]));
			NativeMethod.EnrolResults.ByReference results = new NativeMethod.EnrolResults.ByReference();
			float[] voicePrint = engine.Enrol(audio, "wav", samplingRate(audio), null, results);
			System.out.println("Enrol "+args[2]+": print length "+voicePrint.length+", frames "+results.m_numberOfFrames);
			// Verify files start at index 3, after the resource root, engine name and enrol file.
			for (int i=3;i<args.length;i++){
				audio = Files.readAllBytes(Paths.get(args[i]));
				NativeMethod.VerifyResults.ByReference result = new NativeMethod.VerifyResults.ByReference();
				engine.Verify(audio, "wav", samplingRate(audio), null, voicePrint, result);
				System.out.println("Verify "+args[i]+": score "+result.m_score);
			}
		}catch(EngineException ex){
			System.out.println("EngineException "+ex.getCode()+": "+ex.getMessage());
		}finally{
			engine.Reset();
		}
	}
	
	//采样率在wav头的第24个字节
	private static int samplingRate(byte[] wav){
		// Reads the little-endian int at byte offset 24, where a canonical wav header keeps the
		// sample rate. The file must begin with that header.
		return ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
}

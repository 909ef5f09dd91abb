/*
 * Binds Java to the native voiceprint library "VBApiWapper" through JNA, so each interface method
 * calls the native function of the same name. The int codes those functions return are turned into
 * names by VBErrorCode. The Structure classes mirror native structs field by field: Options
 * carries detection switches in, and the result structs carry frame counts, scores and per-option
 * results out. Outputs are written into arrays and by-reference holders that the caller allocates.
 * The shared instance loads the library once, when the interface is first initialised.
 */
package cn.xs.api;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

public interface NativeMethod extends Library {
	
	/**
	 * Loaded when the interface is first used, and shared by every caller. JNA throws
	 * UnsatisfiedLinkError here if the library cannot be found on its search path.
	 */
	public static NativeMethod instance = Native.loadLibrary("VBApiWapper", NativeMethod.class);
	
	/**
	 * Maps native return codes to names, grouped by hundreds: 0 to 13 for the API and setup, 100s
	 * for audio input, 200s for the engine, 300s for replay detection, 400s for speaker separation
	 * and 500 for context.
	 */
	public enum VBErrorCode{
		SUCCESS(0),					/**<调用成功*/
		GENERAL_FAILURE(1),                       /**<一般错误*/
		API_NOT_INITIALISED(10),                  /**<API未初始化*/
		API_ALREADY_INITIALISED(11),              /**<API已经初始化*/
		FAILED_TO_OPEN_LOG_FILE(12),              /**<无法创建日志管理器*/
		CANNOT_READ_BG_DATA(13),                  /**<无法读取背景模型文件*/

		ZERO_SIZE_AUDIO(100),              /**<输入音频的尺寸为零*/
		UNSUPPORTED_AUDIO_FORMAT(101),            /**<输入音频的格式不支持*/
		INVALID_AUDIO_DATA(102),                  /**<输入的音频数据尺寸和格式不匹配*/
		INVALID_AUDIO_SAMPLING_RATE(103),         /**<输入音频采样率不对*/
		INVALID_PCM_AUDIO_SIZE(104),              /**<音频格式中声称的pcm尺寸不等于文件中的实际尺寸*/
		INVALID_WAVE_HEADER_AUDIO_SIZE(105),      /**<音频WAVE格式头中声称的尺寸不等于文件中的实际尺寸*/
		INVALID_AUDIO_TOO_LONG(106),                      /**<原始音频太长*/
		INVALID_AUDIO_TOO_SHORT(107),                     /**<原始音频太短*/
		INVALID_AUDIO_STATS(108),                       /**<输入的音频统计信息（响度最值）相差太小， 可能是全静音音频*/
		NOT_ENOUGH_SPEECH(109),                       /**<输入的音频无法提取到足够的speech*/
		AUDIO_NOT_11K(110),					/**<音频采样率不是11K*/
		AUDIO_NOT_16K(111),					/**<音频采样率不是16K*/
	
		VB_ENGINE_GENERAL_FAILURE(200),                              /**<声纹引擎一般错误*/
		VB_ENGINE_CONFIGURATION_ERROR(201),                          /**<声纹引擎配置文件错误*/
		VB_ENGINE_MEMORY_ALLOCATION_ERROR(202),             /**<声纹引擎内存分配错误*/
		VB_ENGINE_IO_FAILURE(203),                                  /**<声纹引擎IO错误*/
		VB_ENGINE_DATA_FAILURE(204),                                /**<声纹引擎数据错误*/
		VB_ENGINE_UNSUPPORTED_VOICEPRINT(205),               /**<声纹引擎数据版本不支持*/
		VB_ENGINE_UNSUPPORTED_MODE(206),                          /**<声纹引擎不支持当前模式*/
		FEATURE_NOT_AVAILABLE(207),                               /**<声纹引擎不支持的功能*/
	
		REPLAY_DETECTION_AUDIO_TOO_SHORT(300),                    /**<音频太短无法进行翻录检测 */
		REPLAY_DETECTION_NOT_ENOUGH_SPEECH(301),                  /**<有效语音不足无法进行翻录检测 */
	
		SPEAKER_SEPARATION_ERROR(400),							/**<分离说话人模块错误*/
		SPEAKER_SEPARATION_ONLY_ONE_SPEAKER(401),                 /**<分离说话人模块只发现一人，无法进行说话人分离 */
	
		CONTEXT_NOT_INITIALISED(500);

		/**
		 * Numeric native code of the constant, set only by the constructor.
		 */
		private int mState = 0;
		VBErrorCode(int state){
			mState  = state;
		}
		public int getState(){
			return mState;
		}
		/**
		 * Plain equality test of this constant's code against a raw native code.
		 */
		public boolean Compare(int state){
			if (this.mState==state){
				return true;
			}
			return false;
		}
		/**
		 * Scans values() in declaration order and returns the first constant whose code matches.
		 * An unknown code falls back to GENERAL_FAILURE, so GetValue(999) yields GENERAL_FAILURE
		 * and the name no longer shows 999; callers keep the raw code beside it.
		 */
		public static VBErrorCode GetValue(int state){
			VBErrorCode[] values = VBErrorCode.values();
			for(int i=0;i<values.length;i++){
				if (values[i].Compare(state)){
					return values[i];
				}
			}
			return GENERAL_FAILURE;
		}
	}
	
	/** 选项结构 */
	public class Options extends Structure {
	
		/** 性别检测 */
		public byte m_genderDetection;
	
		/** 翻录检测 */
		public byte m_replayDetection;
	
		/** 合成语音检测 */
		public byte m_syntheticVoiceDetection;
	
		/** 信噪比检测 */
		public byte m_SNRestimate;
	
		/** 饱和度检测 */
		public byte m_saturationEstimate;
		
		/**
		 * JNA lays the fields out in exactly this order, so it must match the native struct: five
		 * one-byte switches in a row.
		 */
		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("m_genderDetection","m_replayDetection","m_syntheticVoiceDetection","m_SNRestimate","m_saturationEstimate");
		}
		
		/**
		 * Marker subtype that JNA passes as a pointer. A plain Options parameter is passed by
		 * pointer too, since JNA does that for Structure arguments by default.
		 */
		public static class ByReference extends Options implements Structure.ByReference {
			
		}
		
	}
	
	/** 选项结果结构*/
	public class OptionsResults extends Structure {
	
		/** 性别检测结果*/
		public float m_genderDetection;
	
		/** 翻录检测结果*/
		public float m_replayDetection;
	
		/** 合成语音检测结果*/
		public float m_syntheticVoiceDetection;
	
		/** 信噪比检测结果*/
		public float m_SNRestimate;
	
		/** 饱和度检测结果*/
		public float m_saturationEstimate; 
		
		/**
		 * Five floats named like the Options switches, giving one result slot per detection
		 * option.
		 */
		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("m_genderDetection","m_replayDetection","m_syntheticVoiceDetection","m_SNRestimate","m_saturationEstimate");
		}
		
		public static class ByReference extends OptionsResults implements Structure.ByReference {
			
		}
		
	}
	
	/** 注册结果结构 */
	public class EnrolResults extends Structure {
	
		/** 总帧数 */
		public long m_numberOfFrames;
	
		/** 扩展选项结果 */
		public OptionsResults optionsResults;
		
		/**
		 * The nested OptionsResults is embedded inline after the frame count, and Java long maps
		 * to a 64-bit field.
		 */
		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("m_numberOfFrames","optionsResults");
		}
		
		/**
		 * Used as the out-parameter type of the enrol calls, so the native side fills this struct
		 * in place.
		 */
		public static class ByReference extends EnrolResults implements Structure.ByReference {
			
		}
	}
	
	/** 更新结果结构 */
	public class EnrolUpdateResults extends Structure {
	
		/** 总帧数*/
		public long m_numberOfFrames;
	
		/** 更新前后声纹比较结果 相似度*/
		public float m_score_to_previous;
	
		/** 扩展选项结果*/
		public OptionsResults optionsResults;
		
		
		/**
		 * Frame count, then the similarity between the old and updated voiceprint, then the
		 * embedded option results.
		 */
		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("m_numberOfFrames","m_score_to_previous","optionsResults");
		}
		
		public static class ByReference extends EnrolUpdateResults implements Structure.ByReference {
			
		}
	}
	
	/** 验证结果结构 */
	public class VerifyResults extends Structure {
	
		/** 总帧数*/
		public long m_numberOfFrames;
	
		/** 相似度 */
		public float m_score;
	
		/** 扩展选项结果*/
		public OptionsResults optionsResults;
		
		/**
		 * Frame count, then the similarity score, then the embedded option results;
		 * VBEngine.Verify returns nothing else, so callers read the score from here.
		 */
		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("m_numberOfFrames","m_score","optionsResults");
		}
		
		public static class ByReference extends VerifyResults implements Structure.ByReference {
			
		}
	}
	

	/**
	 * Strings are passed as native char pointers; a return of 0 means success. VBEngine passes an
	 * application id, the engine name as mode, a log directory and a resource directory.
	 */
	int VBCheckAndInitialise(String applicationUUID,String mode,String logDir,String binDir);
	
	int VBReset();
	
	/**
	 * The native side stores a pointer to its version string in the holder; it is not a Java-owned
	 * buffer.
	 */
	void VBVersion(PointerByReference version);
	
	/**
	 * Reads audio from a file. voicePrint is a caller-sized output buffer, and the number of
	 * floats actually written comes back through voicePrintLength.
	 */
	int VBEnrol(String fileName,
			String audioFormat,
			WinDef.UINT samplingRate,
			Options options,
			float[] voicePrint,
			EnrolResults.ByReference results,
			WinDef.ULONGByReference voicePrintLength
	);
	/**
	 * Same as VBEnrol, but takes audio bytes from memory with their size passed explicitly.
	 */
	int VBEnrolWithAudioData(
			byte[] buffer,
			WinDef.UINT bufferSize,
			String audioFormat,
			WinDef.UINT samplingRate,
			Options options,
			float[] voicePrint,
			EnrolResults.ByReference results,
			WinDef.ULONGByReference voicePrintLength
	);
	
	
	/**
	 * updateVoicePrint and its length are the existing print; the updated print goes into
	 * voicePrint, with its length in voicePrintLengthHandle.
	 */
	int VBUpdate(
			String fileName,
			String audioFormat,
			WinDef.UINT samplingRate,
			Options options,
			float[] updateVoicePrint,
			WinDef.ULONG voicePrintLength,
			float[] voicePrint,
			EnrolUpdateResults.ByReference results,
			WinDef.ULONGByReference voicePrintLengthHandle
	);
	int VBUpdateWithAudioData(
			byte[] buffer,
			WinDef.UINT bufferSize,
			String audioFormat,
			WinDef.UINT samplingRate,
			Options options,
			float[] updateVoicePrint,
			WinDef.ULONG updateVoicePrintLength,
			float[] voicePrint,
			EnrolUpdateResults.ByReference results,
			WinDef.ULONGByReference voicePrintLength
	);
	
	
	
	/**
	 * Scores one audio file against one voiceprint, writing the score and option results into
	 * result.
	 */
	int VBVerify(
			String fileName,
			String audioFormat,
			WinDef.UINT samplingRate,
			Options options,
			float[] voicePrint,
			WinDef.ULONG voicePrintLength,
			VerifyResults.ByReference result
	);
	int VBVerifyWithAudioData(
			byte[] buffer,
			WinDef.UINT bufferSize,
			String audioFormat,
			WinDef.UINT samplingRate,
			Options options,
			float[] voicePrint,
			WinDef.ULONG voicePrintLength,
			VerifyResults.ByReference result
	);

	/**
	 * voicePrints holds one native pointer per voiceprint, with voicePrintLengths parallel to it
	 * and voicePrintCount giving their size; scores receives one float per voiceprint.
	 */
	int VBToNVerify(
			String fileName,
			String audioFormat,
			WinDef.UINT samplingRate,
			Options options,
			Pointer[] 	voicePrints,
			WinDef.UINT[] voicePrintLengths,
			WinDef.UINT voicePrintCount,
			float[] scores
	);
	
	int VBToNVerifyWithAudioData(
			byte[] buffer,
			WinDef.UINT bufferSize,
			String audioFormat,
			WinDef.UINT samplingRate,
			Options options,
			Pointer[] 	voicePrints,
			WinDef.UINT[] voicePrintLengths,
			WinDef.UINT voicePrintCount,
			float[] scores
	);
	
	/**
	 * Unlike the plain one-to-N call it takes no Options, and it also writes a single replay score
	 * into replayScore.
	 */
	int VBToNReplayVerifyWithAudioData(
			byte[] buffer,
			WinDef.UINT bufferSize,
			String audioFormat,
			WinDef.UINT samplingRate,
			Pointer[] 	voicePrints,
			WinDef.UINT[] voicePrintLengths,
			WinDef.UINT voicePrintCount,
			FloatByReference replayScore,
			float[] scores
	);
	
	/**
	 * Compares two voiceprint lists; VBEngine sizes scores as count1 times count2.
	 */
	int VBNToMVerify(
			Pointer[] voicePrints1,
			WinDef.UINT[] voicePrintLengths1,
			WinDef.UINT voicePrintCount1,
			Pointer[] voicePrints2,
			WinDef.UINT[] voicePrintLengths2,
			WinDef.UINT voicePrintCount2,
			float[] scores
	);
	
	/**
	 * Compares a list with itself; VBEngine sizes scores as count squared.
	 */
	int VBNToNVerify(
			Pointer[]		voicePrints,
			WinDef.UINT[] 	voicePrintLengths,
			WinDef.UINT 	voicePrintCount,
			float[] 	    scores
	);
	
	/**
	 * Each pAudiodata entry points to one audio buffer whose size is at the same index of
	 * pAudiosize; pScores gets one score per buffer.
	 */
	int VBVerifyNToOneWithAudioData(
			Pointer []  pAudiodata,
			WinDef.UINT[]	pAudiosize,
			WinDef.UINT	   audiocount,
			String audioFormat,
			WinDef.UINT samplingRate,
			float[]  	pVoicePrint,
			WinDef.UINT    VPsize,
			float[]  	pScores
	); 

	/**
	 * Splits one recording into two voiceprints, each written to its own buffer with its own
	 * length.
	 */
	int VBMonoEnrolWithData(
			byte[] pAudiodata,
			WinDef.UINT audiosize,
			String audioFormat,
			WinDef.UINT samplingRate,
			Options options,
			float[]  	pChannelVoicePrint1,
			WinDef.ULONGByReference	VPsize1,
			float[]  	pChannelVoicePrint2,
			WinDef.ULONGByReference	VPsize2
	);
}

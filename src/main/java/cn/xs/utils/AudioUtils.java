/*
 * Copies Java float and byte arrays into JNA native memory, one block per array kept in input
 * order, so they can be passed to native calls as pointer arrays. disposePointer closes each block
 * and expects the Memory-backed pointers these methods return.
 */
package cn.xs.utils;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class AudioUtils {
	
	//每个数组一块原生内存, 顺序不变
	public static Pointer[] float2DArrayToPointer(float[][] arrays){
		Pointer[] pointers = new Pointer[arrays.length];
		for (int i=0;i<arrays.length;i++){
			pointers[i] = floatArrayToPointer(arrays[i]);
		}
		return pointers;
	}
	
	public static Pointer[] byte2DArrayToPointer(byte[][] arrays){
		Pointer[] pointers = new Pointer[arrays.length];
		for (int i=0;i<arrays.length;i++){
			Memory memory = new Memory(arrays[i].length);
			memory.write(0, arrays[i], 0, arrays[i].length);
			pointers[i] = memory;
		}
		return pointers;
	}
	
	public static Pointer floatArrayToPointer(float[] array){
		// Four bytes per float. The long cast keeps lengths above 536,870,911 from overflowing
		// int.
		Memory memory = new Memory((long)array.length*4);
		memory.write(0, array, 0, array.length);
		return memory;
	}
	
	/**
	 * Frees each block at once, rather than when the garbage collector gets to it.
	 */
	public static void disposePointer(Pointer[] pointers){
		for (Pointer pointer : pointers){
			((Memory)pointer).close();
		}
	}
}

package cn.xs.api;

/**
 * 引擎异常. code is the raw native code (a VBErrorCode value), or -1 for a call made before Init
 * or after Reset.
 */
public class EngineException extends Exception {
	
	private int code;
	
	public EngineException(int code,String message){
		super(message);
		this.code = code;
	}
	
	public int getCode(){
		return code;
	}
}

package cn.xs.utils;

import java.io.File;
import java.net.URISyntaxException;

public class Path {
	
	/**
	 * The absolute path of the folder the running code was loaded from: the jar's folder, or the
	 * classes folder when run unpacked.
	 */
	public static String getRealPath(){
		try{
			File file = new File(Path.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return (file.isFile() ? file.getParentFile() : file).getAbsolutePath();
		}catch(URISyntaxException ex){
			throw new IllegalStateException(ex);
		}
	}
}

/*
 * Checks, fetches and restores the license through the native library, using a directory built
 * from the SmartADAS path constants under external storage. get makes sure the directory exists,
 * asks the native side for the license with online 0 for getLicense or 1 for restoreLicense, then
 * opens permissions on license.ini in that directory with a shell chmod.
 */
package com.fenrino.adas;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class LicenseInterface extends SmartADAS{
	
	static {
		System.loadLibrary("ADAS_PROC");
	}
	
	private static native int getLicenseFromServer(Context c, String licensePath, int online);
	
	private static native boolean checkLicense(Context c, String licensePath);
	
	private static WifiMgr wm = null;
	
	public static boolean isLicensed(Context c) {
		String path = getLicenseName();
		// Passes the same directory path that get builds, not a file path.
		return checkLicense(c, path);
	}
	
	public static int getLicense(Context c){
		return get(c, 0);	
	}
	
	public static int restoreLicense(Context c){
		return get(c, 1);
	}
	
	private static int get(Context c, int online) {
		int response = 0;
		try{

			String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if( !BasePath.equals("default") ){
				filepath = BasePath;
			}
			filepath += LicensePath;
			
			// Check if the directory exists
			File f = new File(filepath);
			if( !f.exists() ){
				f.mkdirs();
			}
			response = getLicenseFromServer(c, filepath, online);	
			
			String cmd = "chmod 777 " + filepath + "license.ini";
			CommandUtil.exec(cmd, false);
		} catch (Exception e){
		} 		
		// Any exception is swallowed; 0 is returned if it came before the native call finished.
		return response;
		
	}
	
	private static String getLicenseName() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		if( !BasePath.equals("default") ){
			path = BasePath;
		}
		path += LicensePath;
		return path;
	}

	
	private String GetResult(int ret) {
		// Codes outside 0 to 12 fall to the last branch.
		if(ret == 0)
			return "认证成功";
		else if (ret == 1)
			return "认证失败，手机未授权";
		else if (ret == 2)
			return "认证失败，授权数已用完";
		else if (ret == 3)
			return "认证失败，服务器异常";
		else if (ret == 4)
			return "已授权，如果不能正常使用，请使用授权恢复";
		else if (ret == 1)
			return "认证失败，设备未授权";
		else if (ret == 5)
			return "恢复授权失败，未找到记录";
		else if (ret == 6)
			return "恢复授权失败，恢复过频繁";
		else if (ret == 7)
			return "模式错误"; 
		else if (ret == 8)
			return "数据格式错误";
		else if (ret == 9)
			return "序列号已注册";
		else if (ret == 10)
			return "序列号格式错误";
		else if (ret == 11)
			return "非授权IP错误";
		else if (ret == 12)
			return "未知错误，请与厂商联系";
		else 
			return "未知错误，请与厂商联系";
	}
}

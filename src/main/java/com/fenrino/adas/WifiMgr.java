package com.fenrino.adas;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiMgr {

	
	private WifiManager mWifiManager;
	
	public  List<ScanResult> mWifiList;
	public String WifiAuthID  = null;
	public boolean isFound = false;

	public WifiMgr(Context context) {

		// 取得WifiManager对象
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
	
	}
	
	
	public void openWifi() {

		//如果Wifi没有打开则打开WIFI
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}
	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}
	
	
	/**
	 * Scans through am but stores the match in this instance. The first SSID containing the
	 * substring wins, and the fields stay unchanged when none matches.
	 */
	public void getMacFromSSID(String SSID, WifiMgr am){
            am.startScan();
            for (int i = 0; i < am.mWifiList.size(); i++){ 
                if ( am.mWifiList.get(i).SSID.contains(SSID)){
                	WifiAuthID = am.mWifiList.get(i).BSSID;
                	isFound = true;
                	return;
                }
            } 
    }
	
	/**
	 * Blocks, polling every 100 ms until results are non-empty, for at most 10 s. An interrupt
	 * ends the wait and stays set. The list may then be empty.
	 */
	public void startScan() {
		mWifiManager.startScan();
		// 得到扫描结果
		mWifiList = mWifiManager.getScanResults();
		
		int polls = 0;
		while ((mWifiList == null || mWifiList.size() == 0) && polls++ < 100) {
			try {
				Thread.sleep(100);
				mWifiList = mWifiManager.getScanResults();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}

	}
	
}

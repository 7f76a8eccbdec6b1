/*
 * Tests WifiMgr against Robolectric's WifiManager. With Wi-Fi off and no scan results, a search on
 * its own thread ends within 30 s with nothing found. With scan results set, openWifi turns Wi-Fi
 * on, an SSID that no network matches leaves isFound false and WifiAuthID null, and "ADAS" takes
 * the BSSID of the first matching network.
 */
package com.fenrino.adas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiMgrTest {
	private static ScanResult result(String ssid, String bssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		return r;
	}

	@Test
	public void opensWifiAndFindsTheFirstMatchingSsid() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		WifiManager manager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is turned off so that the later openWifi has something to change.
		manager.setWifiEnabled(false);
		WifiMgr none = new WifiMgr(c);
		// Run on its own thread so that a search that never ends shows up as a thread still alive
		// after the join times out.
		Thread scan = new Thread(() -> none.getMacFromSSID("ADAS", none));
		scan.start();
		scan.join(30000); // no network answers: the scan gives up
		assertFalse(scan.isAlive());
		assertFalse(none.isFound);
		shadowOf(manager).setScanResults(Arrays.asList(result("home", "00:00:00:00:00:01"),
				result("ADAS-cam-1", "00:00:00:00:00:02"), result("ADAS-cam-2", "00:00:00:00:00:03")));
		WifiMgr wifi = new WifiMgr(c);
		assertFalse(wifi.isWifiEnabled());
		wifi.openWifi();
		assertTrue(wifi.isWifiEnabled());

		wifi.getMacFromSSID("none", wifi);
		assertFalse(wifi.isFound);
		assertNull(wifi.WifiAuthID);
		// Two results match "ADAS"; the first in scan order wins.
		wifi.getMacFromSSID("ADAS", wifi);
		assertTrue(wifi.isFound);
		assertEquals("00:00:00:00:00:02", wifi.WifiAuthID);
	}
}

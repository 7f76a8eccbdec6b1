/*
 * Feeds a folder of PNG frames through ADASInterface as an app would. The frames are sorted by
 * name, and the interface is sized from the first one. Each frame is repacked from ARGB ints into
 * RGBA bytes, passed to process_rgb888, and reported on one console line with the return code,
 * calibration, lanes, vehicles and detect mode. The overlay is drawn on a copy of the frame and
 * written under the same name. Without a folder holding PNG files it prints the usage line and
 * returns, so a normal test run passes.
 */
package com.fenrino.adas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The library's start, doing an app's part: feeds the PNG frames of a folder to ADASInterface,
 * prints what each gives and writes it with the overlay to target/example. Only runs when asked:
 * mvn -q test -Dtest=AdasExample -Dframes=FOLDER -Dspeed=KMH
 */
@RunWith(RobolectricTestRunner.class)
public class AdasExample {
	@Test
	public void run() throws Exception {
		String folder = System.getProperty("frames");
		// listFiles gives null when the folder does not exist; that case and an empty folder both
		// end in the usage line.
		File[] files = folder == null ? null : new File(folder).listFiles((dir, name) -> name.endsWith(".png"));
		if (files == null || files.length == 0) {
			System.out.println("Usage: mvn -q test -Dtest=AdasExample -Dframes=<folder of PNG frames> -Dspeed=<km/h>");
			return;
		}
		// Sorting by name sets the order in which frames reach the engine.
		Arrays.sort(files);
		// Speed defaults to 0 km/h when no speed is given.
		double speed = Double.parseDouble(System.getProperty("speed", "0"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap first = BitmapFactory.decodeFile(files[0].getPath());
		// Every frame goes to an interface sized by the first frame's height and width.
		ADASInterface adas = new ADASInterface(first.getHeight(), first.getWidth(), activity);
		adas.setCalibListener(new CalibListener() {
			public void onCalibStart() { System.out.println("calibration started"); }
			public void onCalibSuccess() { System.out.println("calibration succeeded"); }
		});
		adas.enableSound(ADASInterface.SET_ON);
		adas.setDebug(1);
		// Calibration tasks run inline, so their outcome shows in the line printed for the same
		// frame.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File out = new File("target/example");
		out.mkdirs();
		double[] output = new double[256];
		for (File file : files) {
			Bitmap frame = BitmapFactory.decodeFile(file.getPath());
			int[] argb = new int[frame.getWidth() * frame.getHeight()];
			frame.getPixels(argb, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
			byte[] rgba = new byte[argb.length * 4];
			// Each ARGB int holds A, R, G, B from high byte to low; the shifts reorder them into
			// R, G, B, A bytes, so 0xFF102030 becomes 0x10, 0x20, 0x30, 0xFF.
			for (int i = 0; i < argb.length; i++) {
				rgba[4 * i] = (byte) (argb[i] >> 16);
				rgba[4 * i + 1] = (byte) (argb[i] >> 8);
				rgba[4 * i + 2] = (byte) argb[i];
				rgba[4 * i + 3] = (byte) (argb[i] >>> 24);
			}
			int r = adas.process_rgb888(rgba, speed, output);
			// Delivers callbacks posted to the main thread before the state is printed.
			shadowOf(Looper.getMainLooper()).idle();

			StringBuilder line = new StringBuilder(file.getName() + ": return " + r + ", calibration state " + adas.CalibState());
			int[] vp = new int[2];
			if (adas.getVanishingPoint(vp))
				line.append(", vanishing point (" + vp[0] + ", " + vp[1] + ")");
			for (ADASLane l : adas.lanes)
				line.append(String.format(", %s lane (%d, %d)-(%d, %d)%s", l.side == 1 ? "right" : "left",
						l.start_x, l.start_y, l.end_x, l.end_y, l.warning ? " WARNING" : ""));
			for (ADASVehicle v : adas.vehicles)
				line.append(String.format(", vehicle %dx%d at (%d, %d) %.1f m%s%s", v.width, v.height, v.x, v.y,
						v.distance, v.inHostLane ? " in host lane" : "", v.warning ? " WARNING" : ""));
			System.out.println(line.append(", detect mode ").append(adas.getDetectMode()));

			// Drawing needs a mutable bitmap, so the overlay goes on an ARGB_8888 copy of the
			// decoded frame.
			Bitmap overlay = frame.copy(Bitmap.Config.ARGB_8888, true);
			adas.Draw(overlay, output);
			try (FileOutputStream os = new FileOutputStream(new File(out, file.getName()))) {
				overlay.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
		}
		// Released only after the last frame.
		adas.ReleaseInterface();
		System.out.println("licensed: " + LicenseInterface.isLicensed(activity));
	}
}

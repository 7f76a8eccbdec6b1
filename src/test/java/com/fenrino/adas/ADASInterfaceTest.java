/*
 * Robolectric tests that drive ADASInterface end to end with synthetic OpenCV frames: two white
 * lines meeting at (320, 200), and optionally a filled red box, are processed at chosen speeds,
 * and the tests then check the lanes and vehicles lists, the drawn overlays and the sounds played.
 * Calibration is seeded through the CalibrationParam preference, whose value is stored as x * 1000
 * + y, so 320200 stands for the point (320, 200). AsyncTasks run inline, and the main looper is
 * idled after each frame so that callbacks and sounds land before the asserts. The shared out
 * buffer and the two callback counters carry state between calls within a test.
 */
package com.fenrino.adas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.fenrino.adas.WarningBehavior.WarningBehavior;
import com.fenrino.adas.WarningBehavior.WarningCommonTest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;

/** Frames: white lines from the bottom corners to (320, 200), a red 64x48 box in the lane (18 m). */
@RunWith(RobolectricTestRunner.class)
public class ADASInterfaceTest {
	/**
	 * Application context shared by every interface built in a test, so preferences written
	 * through it are seen by later adas() calls.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * One 256-slot output buffer reused by every process and Draw call.
	 */
	private final double[] out = new double[256];
	/**
	 * Counted across all interfaces in a test, because adas() attaches a listener that bumps these
	 * same fields.
	 */
	private int starts, successes;

	@Before
	public void runTasksInline() {
		// Runs AsyncTasks on the calling thread, so calibration work started inside process
		// finishes before process returns; calibrationControlAndQueries swaps in a deferring
		// executor instead.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** A new interface over a saved calibration; a saved value of -1 leaves the engine uncalibrated. */
	private ADASInterface adas(int savedCalibration) {
		// commit writes synchronously, so the value is stored before the constructor below reads
		// it.
		context.getSharedPreferences("VPSharedPreferences", Context.MODE_PRIVATE).edit()
				.putInt("CalibrationParam", savedCalibration).commit();
		// Rows then columns, matching the 480x640 frames that frame() builds.
		ADASInterface a = new ADASInterface(480, 640, context);
		a.setCalibListener(new CalibListener() {
			public void onCalibStart() { starts++; }
			public void onCalibSuccess() { successes++; }
		});
		return a;
	}

	/**
	 * Reads 0 when nothing has been saved.
	 */
	private int savedCalibration() {
		return context.getSharedPreferences("VPSharedPreferences", Context.MODE_PRIVATE)
				.getInt("CalibrationParam", 0);
	}

	/**
	 * leftFootX moves the bottom end of the left line; at 280 that line sits near the centre,
	 * which triggers a lane warning. The box spans columns 288–352 and rows 380–428, so it is
	 * centred on column 320 below the vanishing point.
	 */
	private static Mat frame(int leftFootX, boolean car) {
		Mat m = Mat.zeros(480, 640, CvType.CV_8UC4);
		Scalar white = new Scalar(255, 255, 255, 255);
		Imgproc.line(m, new Point(leftFootX, 479), new Point(320, 200), white, 6);
		Imgproc.line(m, new Point(639, 479), new Point(320, 200), white, 6);
		if (car)
			Imgproc.rectangle(m, new Rect(288, 380, 64, 48), new Scalar(255, 0, 0, 255), -1);
		return m;
	}

	private int process(ADASInterface a, Mat m, double speed) {
		int r = a.process(m, speed, out);
		// Runs what was posted to the main thread during process, such as the calibration
		// callbacks, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return r;
	}

	private static ShadowSoundPool sounds(ADASInterface a) throws Exception {
		// The interface keeps its WarningBehavior in a private field, so it is read by reflection
		// to reach its SoundPool.
		Field f = ADASInterface.class.getDeclaredField("wb");
		f.setAccessible(true);
		return WarningCommonTest.sounds((WarningBehavior) f.get(a));
	}

	private static byte[] bytes(Mat m) {
		// One byte per channel per pixel: a 640x480 four-channel frame needs 640 * 480 * 4 =
		// 1,228,800 bytes.
		byte[] b = new byte[(int) m.total() * m.channels()];
		m.get(0, 0, b);
		return b;
	}

	/** Y plane with two bright lines towards the top middle; neutral chroma (a grey-white image). */
	private static byte[] yuv(int w, int h) {
		// 4:2:0 layout: h luma rows followed by h / 2 chroma rows, for example 480 + 240 = 720
		// rows.
		Mat y = Mat.zeros(h * 3 / 2, w, CvType.CV_8UC1);
		// A chroma value of 128 means no colour.
		y.rowRange(h, h * 3 / 2).setTo(new Scalar(128));
		// For 640x480 the lines meet at (320, 216).
		Point top = new Point(w / 2, 0.45 * h);
		Imgproc.line(y, new Point(0.15 * w, h - 1), top, new Scalar(255), 6);
		Imgproc.line(y, new Point(0.85 * w, h - 1), top, new Scalar(255), 6);
		return bytes(y);
	}

	private static void assertNear(double expected, double actual) {
		// Allows 3 pixels either way around a vanishing point that the engine estimates.
		assertEquals(expected, actual, 3);
	}

	@Test
	public void restoresSavedCalibrationAndConfig() throws Exception {
		// At a threshold of 120, the forward warning stays silent at 119 km/h and sounds at 120.
		context.getSharedPreferences("Config", Context.MODE_PRIVATE).edit().putInt("SpeedThreshold", 120).commit();
		ADASInterface a = adas(320200);
		// A restored calibration reports state 1 without any calibration run, so starts stays 0.
		assertEquals(1, a.CalibState());
		int[] vp = new int[2];
		assertTrue(a.getVanishingPoint(vp));
		assertArrayEquals(new int[] {320, 200}, vp);

		a.enableSound(ADASInterface.SET_ON);
		process(a, frame(0, true), 119);
		assertFalse(sounds(a).wasResourcePlayed(R.raw.adas_fcw_en));
		process(a, frame(0, true), 120);
		assertTrue(sounds(a).wasResourcePlayed(R.raw.adas_fcw_en));
		assertEquals(0, starts);
	}

	@Test
	public void processCalibratesThenFindsLanesAndVehicles() throws Exception {
		// Starting uncalibrated, the first frame both calibrates, so starts and successes both
		// reach 1 because tasks run inline, and detects the car.
		ADASInterface a = adas(-1);
		a.enableSound(ADASInterface.SET_ON);
		assertEquals(0, process(a, frame(0, true), 100));
		assertEquals(1, starts);
		assertEquals(1, successes);
		int[] vp = new int[2];
		assertTrue(a.getVanishingPoint(vp));
		assertNear(320, vp[0]);
		assertNear(200, vp[1]);
		assertTrue(sounds(a).wasResourcePlayed(R.raw.adas_fcw_en));

		assertEquals(0, process(a, frame(0, true), 100));
		assertEquals(1, starts);
		assertEquals(2, a.lanes.size());
		assertEquals(0, a.lanes.get(0).side);
		assertEquals(1, a.lanes.get(1).side);
		assertEquals(1, a.vehicles.size());
		ADASVehicle v = a.vehicles.get(0);
		assertEquals(18, v.distance, 0.01);
		assertTrue(v.inHostLane);
		assertFalse(v.warning); // held back: the forward warning sounded on the first frame
		// The point found by the calibration is saved in the same x * 1000 + y form that adas()
		// writes.
		assertEquals(vp[0] * 1000 + vp[1], savedCalibration());
	}

	@Test
	public void laneWarningIsHeldBackInsideTheSpan() throws Exception {
		ADASInterface a = adas(320200);
		a.enableSound(ADASInterface.SET_ON);
		// With the left foot at 280 the host vehicle appears to cross the left line, so the first
		// frame raises and sounds the warning and an identical second frame does not.
		process(a, frame(280, false), 50);
		assertTrue(a.lanes.get(0).warning);
		assertTrue(sounds(a).wasResourcePlayed(R.raw.adas_ldw_en));
		process(a, frame(280, false), 50);
		assertFalse(a.lanes.get(0).warning);
	}

	@Test
	public void processesRawFrames() {
		ADASInterface a = adas(320200);
		assertEquals(0, a.process_rgb888(bytes(frame(0, true)), 50, out));
		assertEquals(2, a.lanes.size());
		assertEquals(1, a.vehicles.size());
		for (int format : new int[] {ADASInterface.YUV_FORMAT_YV12, ADASInterface.YUV_FORMAT_NV21}) {
			// Cleared before each call so that the count shows lanes found by that call alone.
			a.lanes.clear();
			assertEquals(0, a.process_yuv(yuv(640, 480), 50, out, format));
			assertEquals(2, a.lanes.size());
		}
		a.lanes.clear();
		// This format takes a 768x432 frame even though the interface was built for 640x480.
		assertEquals(0, a.process_yuv(yuv(768, 432), 50, out, ADASInterface.YUV_FORMAT_NV21_768432));
		assertEquals(2, a.lanes.size());
	}

	@Test
	public void rawFramesThatDoNotConvertGiveMinusTwo() {
		ADASInterface a = adas(320200);
		a.process_rgb888(bytes(frame(0, true)), 50, out);
		// Each call below gives -2: a buffer too short for 640x480 RGBA, an unknown format code, a
		// frame of the wrong size, and a 640x480 frame passed as the 768x432 format.
		assertEquals(-2, a.process_rgb888(new byte[100], 50, out));
		assertEquals(-2, a.process_yuv(yuv(640, 480), 50, out, 7));
		assertEquals(-2, a.process_yuv(yuv(320, 240), 50, out, ADASInterface.YUV_FORMAT_NV21));
		assertEquals(-2, a.process_yuv(yuv(640, 480), 50, out, ADASInterface.YUV_FORMAT_NV21_768432));
		// The failed calls leave the lists from the last successful frame in place.
		assertEquals(2, a.lanes.size());
		assertEquals(1, a.vehicles.size());
	}
	/**
	 * Counts pixels exactly equal to Color.YELLOW in rows fromY up to, but not including, toY.
	 */
	private static int yellowPixels(Bitmap b, int fromY, int toY) {
		int n = 0;
		for (int y = fromY; y < toY; y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) == Color.YELLOW)
					n++;
		return n;
	}

	private static Bitmap blank(int w, int h) {
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void drawsSpeedAndGuideOnAFrame() {
		Mat m = Mat.zeros(480, 640, CvType.CV_8UC4);
		adas(-1).Draw(m);
		// Uncalibrated, Draw paints green (0, 200, 0, 0) at row 384, column 240; once calibrated
		// that pixel stays black.
		assertArrayEquals(new double[] {0, 200, 0, 0}, m.get(384, 240), 0);
		Mat speedText = new Mat();
		// In RGBA channel order this is yellow with zero alpha, the colour of the speed text in
		// the top-right 96x160 corner.
		Scalar yellow = new Scalar(255, 255, 0, 0);
		Core.inRange(m.submat(0, 96, 480, 640), yellow, yellow, speedText);
		assertTrue(Core.countNonZero(speedText) > 0);

		m = Mat.zeros(480, 640, CvType.CV_8UC4);
		adas(320200).Draw(m);
		assertArrayEquals(new double[] {0, 0, 0, 0}, m.get(384, 240), 0);
	}

	@Test
	public void drawsTheOverlayFromTheLists() {
		ADASInterface a = adas(-1);
		Bitmap b = blank(640, 480);
		// Uncalibrated, the overlay has red at (630, 384) and yellow in rows 300–340; under the zh
		// locale that yellow is gone, so it depends on language.
		a.Draw(b, out);
		assertEquals(Color.RED, b.getPixel(630, 384));
		assertTrue(yellowPixels(b, 300, 340) > 0);
		RuntimeEnvironment.setQualifiers("zh");
		b = blank(640, 480);
		a.Draw(b, out);
		assertEquals(0, yellowPixels(b, 300, 340));

		a = adas(320200);
		// With debug on, lanes are drawn blue and can be checked at their midpoints.
		a.setDebug(1);
		process(a, frame(0, true), 100);
		b = blank(640, 480);
		a.Draw(b, out);
		for (ADASLane l : a.lanes)
			assertEquals(Color.BLUE, b.getPixel((l.start_x + l.end_x) / 2, (l.start_y + l.end_y) / 2));
		ADASVehicle v = a.vehicles.get(0);
		assertEquals(Color.RED, b.getPixel(v.x + v.width / 2, v.y));
		assertEquals(Color.YELLOW, b.getPixel(320, 185));
	}

	@Test
	public void listBoxIsRedWithinThirtyMetresToEightyKmhAndFortyAbove() {
		ADASInterface a = adas(320200);
		// A bias of 17 turns the 18 m car into 35 m, which lies between the 30 m and 40 m limits,
		// so the box is yellow at 80 km/h and red at 81 km/h.
		a.SetForwardDistBias(17);
		try {
			for (int speed = 80; speed <= 81; speed++) {
				process(a, frame(0, true), speed);
				Bitmap b = blank(640, 480);
				a.Draw(b, out);
				assertEquals(35, a.vehicles.get(0).distance, 0.01);
				assertEquals(speed == 80 ? Color.YELLOW : Color.RED, b.getPixel(320, 380));
			}
		} finally {
			// Reset even when an assertion fails.
			a.SetForwardDistBias(0);
		}
	}

	@Test
	public void drawsTheOutputArrayForOtherSourceSizes() {
		ADASInterface a = adas(320200);
		double[] o = new double[256];
		// The expected 853-wide pixels sit 106 columns right of the array coordinates, with rows
		// unchanged: the lane at 100 becomes 206 at row 350, and the vehicle centre 200 + 25 = 225
		// becomes 331.
		o[0] = 100; o[1] = 400; o[2] = 100; o[3] = 300; // a lane
		o[10] = 200; o[11] = 100; o[12] = 50; o[13] = 20; o[14] = 1; // a vehicle, warning
		for (boolean from768 : new boolean[] {false, true}) {
			Bitmap b = blank(853, 480);
			if (from768)
				a.Draw768432(b, o);
			else
				a.Draw853480(b, o);
			assertEquals(Color.BLUE, b.getPixel(206, 350));
			assertEquals(Color.RED, b.getPixel(331, 100));
		}
		Bitmap b = blank(640, 360);
		a.Draw640360(b, o);
		assertEquals(Color.BLUE, b.getPixel(100, 250));
		assertEquals(Color.RED, b.getPixel(225, 40));
		// Drawing leaves the output array unchanged.
		assertEquals(100, o[0], 0);
		assertEquals(400, o[1], 0);
	}

	@Test
	public void calibrationControlAndQueries() {
		ADASInterface a = adas(-1);
		// Preset to 7 so the assert shows that a false return leaves the array untouched.
		int[] vp = {7, 7};
		assertFalse(a.getVanishingPoint(vp));
		assertArrayEquals(new int[] {7, 7}, vp);
		assertEquals(-1, a.getCalibState());

		// A saved point of (100, 100) is kept across black frames: no calibration starts until
		// reCalibration, and the one that then starts never succeeds, so the old point is still
		// reported.
		a = adas(100100);
		Mat black = Mat.zeros(480, 640, CvType.CV_8UC4);
		process(a, black, 50);
		assertEquals(0, starts);
		a.reCalibration();
		process(a, black, 50);
		process(a, black, 50);
		assertEquals(1, starts);
		assertEquals(0, successes);
		assertTrue(a.getVanishingPoint(vp));
		assertArrayEquals(new int[] {100, 100}, vp);

		List<Runnable> tasks = new ArrayList<>(); // the calibration ends after its frame
		// Tasks are held, not run, so the calibration result only arrives when they run after the
		// frame and the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		a.reCalibration();
		process(a, frame(0, false), 50);
		tasks.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		process(a, frame(0, false), 50);
		assertEquals(1, starts);
		assertEquals(1, successes);
		assertTrue(a.getVanishingPoint(vp));
		assertNear(320, vp[0]);
		assertNear(200, vp[1]);
		assertEquals(vp[0] * 1000 + vp[1], savedCalibration());
		assertEquals(1, a.getCalibState());
		assertEquals(1, a.CalibState());
	}

	@Test
	public void detectionSettingsChangeLaterFrames() {
		ADASInterface a = adas(320200);
		try {
			// With lanes off, a frame yields an empty lanes list.
			a.setLane(0);
			process(a, frame(0, true), 50);
			assertEquals(0, a.lanes.size());
			a.setLane(1);

			assertTrue(a.vehicles.get(0).warning); // 18 m at 50 km/h: 1.3 s, under 1.5 s
			// At sensitivity 0, the same 18 m at 50 km/h no longer warns, and the level is saved
			// as SensitiveLevel in the Config preferences.
			a.setWarningSensitivity(0);
			// A bias of 10 adds 10 m: 18 becomes 28.
			a.SetForwardDistBias(10);
			process(a, frame(0, true), 50);
			assertEquals(28, a.vehicles.get(0).distance, 0.01);
			a.SetForwardDistBias(0);
			process(a, frame(0, true), 50);
			assertFalse(a.vehicles.get(0).warning);
			assertEquals(0, context.getSharedPreferences("Config", Context.MODE_PRIVATE).getInt("SensitiveLevel", -1));

			// Mode 3 is still reported after nine frames; with vehicles off, asking for mode 5
			// still reports 3 after nine more frames, and no vehicles are listed.
			a.setDetectMode(3);
			for (int i = 0; i < 9; i++)
				process(a, frame(0, true), 50);
			assertEquals(3, a.getDetectMode());
			a.setVehicle(0);
			a.setDetectMode(5);
			for (int i = 0; i < 9; i++)
				process(a, frame(0, true), 50);
			assertEquals(3, a.getDetectMode());
			assertEquals(0, a.vehicles.size());
		} finally {
			// Restores every changed setting to its default even when an assertion fails.
			a.setLane(1);
			a.setVehicle(1);
			a.SetForwardDistBias(0);
			a.setWarningSensitivity(1);
			a.setDetectMode(0);
		}
	}

	@Test
	public void releaseLetsANewInterfaceStart() {
		ADASInterface a = adas(320200);
		process(a, frame(0, true), 50);
		// After release, a second interface can be built and still finds both lanes.
		a.ReleaseInterface();
		ADASInterface b = adas(320200);
		assertEquals(0, process(b, frame(0, true), 50));
		assertEquals(2, b.lanes.size());
	}

	@Test
	public void prepareDataCopiesTheFrame() {
		ADASInterface a = adas(320200);
		Mat src = frame(0, true), dst = new Mat();
		// prepareData works on native Mat addresses; a zero norm means the destination equals the
		// source.
		a.prepareData(src.getNativeObjAddr(), dst.getNativeObjAddr());
		assertEquals(0, Core.norm(src, dst), 0);
	}
}

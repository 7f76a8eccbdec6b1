/*
 * Tests the common warning behaviour through its factory, reading Robolectric's record of the
 * private SoundPool to see which clips played. The lane warning sounds only above 30 km/h and then
 * not again while its span lasts. The forward warning sounds from the speed threshold upward, once
 * per span. The sound type and the locale choose between clip sets.
 */
package com.fenrino.adas.WarningBehavior;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.fenrino.adas.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class WarningCommonTest {
	/**
	 * Output-array layout: the lane's four coordinates, then its warning flag at index 4.
	 */
	static final double[] LANE_WARNING = {100, 400, 200, 300, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * The vehicle's x, y, width and height start at index 10, with its warning flag at index 14.
	 */
	static final double[] CAR_WARNING = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 300, 200, 60, 15, 1};

	/** The SoundPool that a WarningCommon plays through, for Robolectric's record of what played. */
	public static ShadowSoundPool sounds(WarningBehavior wb) throws Exception {
		// The SoundPool is private, so it is read by reflection to get its shadow.
		Field f = WarningCommon.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(wb));
	}

	private static WarningBehavior common() {
		return WarningBehaviorFactory.createWarningBehavior("common", RuntimeEnvironment.getApplication(), 640, 480);
	}

	@Test
	public void factoryGivesCommonOnly() {
		assertTrue(common() instanceof WarningCommon);
		// Any name other than "common" gives null.
		assertNull(WarningBehaviorFactory.createWarningBehavior("other", RuntimeEnvironment.getApplication(), 640, 480));
	}

	@Test
	public void laneAndForwardWarningsSoundOncePerSpan() throws Exception {
		WarningBehavior wb = common();
		wb.setSoundType(0);
		ShadowSoundPool sp = sounds(wb);
		// At 30 km/h the lane warning is silent; at 31 it plays and LaneTimeSpan turns false, so
		// the next identical call stays silent.
		wb.play(30, LANE_WARNING);
		assertFalse(sp.wasResourcePlayed(R.raw.adas_ldw_en));
		wb.play(31, LANE_WARNING);
		assertTrue(sp.wasResourcePlayed(R.raw.adas_ldw_en));
		assertFalse(wb.LaneTimeSpan());
		sp.clearPlayed();
		wb.play(31, LANE_WARNING);
		assertFalse(sp.wasResourcePlayed(R.raw.adas_ldw_en));

		// With the threshold at 50, 49 km/h is silent and 50 plays.
		wb.setSpeedThreshold(50);
		wb.play(49, CAR_WARNING);
		assertFalse(sp.wasResourcePlayed(R.raw.adas_fcw_en));
		wb.play(50, CAR_WARNING);
		assertTrue(sp.wasResourcePlayed(R.raw.adas_fcw_en));
		sp.clearPlayed();
		wb.play(50, CAR_WARNING);
		assertFalse(sp.wasResourcePlayed(R.raw.adas_fcw_en));
	}

	@Test
	public void soundTypeAndLanguagePickTheClips() throws Exception {
		WarningBehavior wb = common();
		// Sound type 1 picks the ldw2 clip.
		wb.setSoundType(1);
		wb.play(50, LANE_WARNING);
		assertTrue(sounds(wb).wasResourcePlayed(R.raw.adas_ldw2));

		// Built after switching to zh; there, sound type 0 picks the adas_fcw clip rather than
		// adas_fcw_en.
		RuntimeEnvironment.setQualifiers("zh");
		wb = common();
		wb.setSoundType(0);
		wb.play(50, CAR_WARNING);
		assertTrue(sounds(wb).wasResourcePlayed(R.raw.adas_fcw));
	}
}

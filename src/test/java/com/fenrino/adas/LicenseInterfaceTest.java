/*
 * Checks licensing with no licence present on a Robolectric device. isLicensed is false, and
 * restoreLicense returns 5 and creates a fenrino folder on external storage. With an empty
 * owner-only license.ini there, getLicense returns 1 and leaves the file readable, writable and
 * executable by everyone, while ADASInterface still reports no licence. restoreLicence shows a
 * progress dialog that closes once the main looper runs, then shows a toast with the result 5.
 */
package com.fenrino.adas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseInterfaceTest {
	@Test
	public void noLicenceIsGrantedAndTheFileIsMadeReadable() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File folder = new File(Environment.getExternalStorageDirectory(), "fenrino");
		assertFalse(LicenseInterface.isLicensed(activity));
		assertEquals(5, LicenseInterface.restoreLicense(activity));
		assertTrue(folder.isDirectory());
		File ini = new File(folder, "license.ini");
		// Created owner-only so the change in permissions made by getLicense can be seen.
		Files.createFile(ini.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
		assertEquals(1, LicenseInterface.getLicense(activity));
		assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(ini.toPath())));
		assertFalse(ADASInterface.getLicenceState());

		// With tasks inline, the dialog is still showing until the main looper is idled, because
		// its dismissal and the toast are posted there.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new ADASInterface(480, 640, activity).restoreLicence(activity);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		assertEquals("5", ShadowToast.getTextOfLatestToast());
	}
}

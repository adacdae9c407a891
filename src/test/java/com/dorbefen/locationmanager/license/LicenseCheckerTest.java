/*
 * Expects every licence and permission check to refuse and to post a notice, one toast per call.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorbefen.locationmanager.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    @Test
    public void everyCheckRefusesAndShowsNotice() {
        Application app = RuntimeEnvironment.getApplication();

        assertFalse(LicenseChecker.checkLicense(app));
        LicenseChecker.ensureLicensed(app);
        assertFalse(SettingsStore.isLocationPermitted(app));
        SettingsStore.requestPermission(app);
        // The notices are posted to the main looper, so it is idled before the toasts are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // Four calls give four toasts: checkLicense, ensureLicensed, isLocationPermitted and
        // requestPermission each show one.
        assertEquals(4, ShadowToast.shownToastCount());
    }
}

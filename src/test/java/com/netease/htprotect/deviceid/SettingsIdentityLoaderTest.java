/*
 * Checks the order of SettingsIdentityLoader's sources. The global setting wins, and the secure
 * setting is used when no global one is written. The callback-style vendor service answers when
 * neither setting exists, and null comes back when nothing is available.
 */
package com.netease.htprotect.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import devicestubs.CallbackIdServiceStandIn;
import devicestubs.VendorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsIdentityLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void globalSettingsWinElseSecure() {
        Settings.Secure.putString(app.getContentResolver(), VendorDevice.NAME, "secure-id");
        assertEquals("secure-id", SettingsIdentityLoader.getIdentifier(app));

        // Written after the secure value, the global value now wins even though the secure one is
        // still present.
        Settings.Global.putString(app.getContentResolver(), VendorDevice.NAME, "global-id");
        assertEquals("global-id", SettingsIdentityLoader.getIdentifier(app));
    }

    @Test
    public void callbackServiceAnswers() throws Exception {
        // limited is true, yet the identifier is still returned, so the flag does not stop the
        // answer.
        VendorDevice.installService(app, new CallbackIdServiceStandIn("callback-id", true), true);

        assertEquals("callback-id", TestDevice.onWorker(() -> SettingsIdentityLoader.getIdentifier(app)));
    }

    @Test
    public void nullWithoutAResolvableService() {
        // With no settings and no service installed, the result is null.
        assertNull(SettingsIdentityLoader.getIdentifier(app));
    }
}

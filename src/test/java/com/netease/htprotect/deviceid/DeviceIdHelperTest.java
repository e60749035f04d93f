/*
 * Checks DeviceIdHelper.getDeviceId on a worker thread. It keeps the provider's first answer
 * across calls, gives an empty string when no provider answers, and throws
 * IllegalArgumentException on the main thread. The setup clears the helper's static state before
 * each test so that no test sees an answer cached by another.
 */
package com.netease.htprotect.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** On sdk 35 the helper takes the IdCache branch: Build.DISPLAY contains the empty vendor name. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheCachedAnswer() throws Exception {
        // The flag is a private static field, so reflection clears it; without this, the answer
        // cached in one test would be returned in the next.
        Field initialized = DeviceIdHelper.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        // IdCache's singleton is dropped too, so the next call builds a new one.
        IdCache.instance = null;
    }

    @Test
    public void givesTheProviderIdentifierOnceAndKeepsIt() throws Exception {
        TestDevice.provide(app, "first-id");
        assertEquals("first-id", TestDevice.onWorker(() -> DeviceIdHelper.getDeviceId(app)));

        TestDevice.provide(app, "second-id");
        // The provider now holds second-id, yet first-id comes back: once the helper has an answer
        // it does not ask again.
        assertEquals("first-id", TestDevice.onWorker(() -> DeviceIdHelper.getDeviceId(app)));
    }

    @Test
    public void givesTheDefaultWithoutProvider() throws Exception {
        assertEquals("", TestDevice.onWorker(() -> DeviceIdHelper.getDeviceId(app)));
    }

    @Test
    public void refusesTheMainThread() {
        assertThrows(IllegalArgumentException.class, () -> DeviceIdHelper.getDeviceId(app));
    }
}

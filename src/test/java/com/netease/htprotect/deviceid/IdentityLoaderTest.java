/*
 * Checks the order in which IdentityLoader uses its sources. A global setting answers at once and
 * starts exactly one background task on the loader's executor. A provider owned by a system app
 * answers next. Otherwise the bound vendor service answers, even when a provider exists whose
 * owner is not a system app.
 */
package com.netease.htprotect.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import devicestubs.IdServiceStandIn;
import devicestubs.VendorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsIdentifierStartsOneRefreshThatEnds() throws Exception {
        // The executor is static and shared across tests, so the count is taken first and only the
        // task this test starts is measured.
        long before = IdentityLoader.executor.getCompletedTaskCount();
        Settings.Global.putString(app.getContentResolver(), VendorDevice.NAME, "settings-id");

        // Called directly on the test thread, and the setting is still returned.
        assertEquals("settings-id", IdentityLoader.getIdentifier(app));

        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds for the refresh task to finish.
        while (IdentityLoader.executor.getCompletedTaskCount() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // A further pause gives time for a second task to appear, so the checks below also catch a
        // refresh that schedules itself again.
        Thread.sleep(200);
        // One more completed task, an empty queue and no active worker together show the refresh
        // ran once and stopped.
        assertEquals(before + 1, IdentityLoader.executor.getCompletedTaskCount());
        assertTrue(IdentityLoader.executor.getQueue().isEmpty());
        assertEquals(0, IdentityLoader.executor.getActiveCount());
    }

    @Test
    public void trustedProviderAnswers() throws Exception {
        VendorDevice.installService(app, new IdServiceStandIn("service-id", false), true);
        // The provider's owner is a system app, and its row is returned in preference to the
        // service's answer.
        VendorDevice.installProvider(app, "vendor.provider", true);
        TestDevice.provide(app, "provider-id");

        assertEquals("provider-id", TestDevice.onWorker(() -> IdentityLoader.getIdentifier(app)));
    }

    @Test
    public void boundServiceAnswersWithoutATrustedProvider() throws Exception {
        VendorDevice.installService(app, new IdServiceStandIn("service-id", false), true);
        assertEquals("service-id", TestDevice.onWorker(() -> IdentityLoader.getIdentifier(app)));

        // The owner is not a system app, so the loader passes over this provider and keeps
        // answering from the service.
        VendorDevice.installProvider(app, "vendor.provider", false);
        TestDevice.provide(app, "provider-id");
        assertEquals("service-id", TestDevice.onWorker(() -> IdentityLoader.getIdentifier(app)));
    }
}

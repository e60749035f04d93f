/*
 * Checks the readers that bind a vendor service against the binder that
 * VendorDevice.installService registers for every bindService call. TestDevice.onWorker runs each
 * reader on a worker thread while idling the main looper, so the connection is delivered.
 * TestDevice.withoutConnecting never idles it, so no connection arrives and the reader must give
 * up by itself. The cases cover answers with and without the vendor package, the system-app
 * requirement of ServiceIdProvider, the package sent to the package-scoped service, refusal on the
 * main thread, and the global setting taking precedence over the service.
 */
package com.netease.htprotect.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import devicestubs.IdServiceStandIn;
import devicestubs.PackageIdServiceStandIn;
import devicestubs.VendorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The readers that bind the vendor's service, run on a worker thread as an app runs them. */
@RunWith(RobolectricTestRunner.class)
public class BoundServiceReadersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** These read the identifier service only when the vendor package is installed. */
    private List<Callable<String>> packageGatedReaders() {
        return Arrays.asList(
                () -> ServiceIdentityLoader.getServiceIdentifier(app),
                () -> ServiceIdFetcher.fetchServiceId(app),
                () -> ServiceIdFetcher2.fetchFromService(app),
                () -> ClassServiceIdReader.readServiceId(app),
                () -> BinderIdFetcher.fetchIdentifier(app));
    }

    @Test
    public void packageGatedReadersAnswerTheServiceIdentifier() throws Exception {
        // Installed without FLAG_SYSTEM, and these five readers still answer from it.
        VendorDevice.installService(app, new IdServiceStandIn("service-id", false), false);
        for (Callable<String> reader : packageGatedReaders()) {
            // The same installed binder serves all five readers in turn.
            assertEquals("service-id", TestDevice.onWorker(reader));
        }
    }

    @Test
    public void packageGatedReadersGiveNullWithoutThePackage() throws Exception {
        // Nothing is installed, so each reader must return null rather than throw, since a throw
        // would surface through the task and fail the test.
        for (Callable<String> reader : packageGatedReaders()) {
            assertNull(TestDevice.onWorker(reader));
        }
    }

    @Test
    public void bindingReadersGiveUpOnAServiceThatNeverConnects() throws Exception {
        // The service is installed, so a null here can come only from the reader's own give-up,
        // not from a failed lookup.
        VendorDevice.installService(app, new IdServiceStandIn("late-id", false), false);
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and
        // rejects add.
        List<Callable<String>> readers = new ArrayList<>(packageGatedReaders());
        readers.add(() -> IdentityLoader.getIdentifier(app));
        readers.add(() -> SettingsIdentityLoader.getIdentifier(app));
        readers.add(() -> ServiceIdReader.readServiceId(app));
        readers.add(() -> ServiceIdReaderAlt.readServiceId(app));
        readers.add(() -> GlobalSettingsIdFetcher.fetchGlobalSetting(app));
        for (Callable<String> reader : readers) {
            // withoutConnecting waits at most ten seconds, so each reader must return null before
            // then.
            assertNull(TestDevice.withoutConnecting(reader));
        }
    }

    @Test
    public void deviceIdServiceAnswersThisPackage() throws Exception {
        // Answers only when the first string sent is this app's package name, and records that
        // string in askedBy.
        PackageIdServiceStandIn service = new PackageIdServiceStandIn(app.getPackageName(), "package-id");
        VendorDevice.installService(app, service, false);

        assertEquals("package-id", TestDevice.onWorker(() -> ServiceIdReader.readServiceId(app)));
        assertEquals(app.getPackageName(), service.askedBy);
        // Cleared between the two readers, so the second check shows that ServiceIdReaderAlt
        // itself sent the package name.
        service.askedBy = null;
        assertEquals("package-id", TestDevice.onWorker(() -> ServiceIdReaderAlt.readServiceId(app)));
        assertEquals(app.getPackageName(), service.askedBy);
    }

    @Test
    public void deviceIdServiceReadersRefuseTheMainThread() {
        VendorDevice.installService(app, new PackageIdServiceStandIn(app.getPackageName(), "package-id"), false);

        // The installed service would answer package-id if asked, so null shows that both readers
        // decline when called on the main thread.
        assertNull(ServiceIdReader.readServiceId(app));
        assertNull(ServiceIdReaderAlt.readServiceId(app));
    }

    @Test
    public void serviceIdProviderAsksOnlyASystemApp() throws Exception {
        VendorDevice.installService(app, new IdServiceStandIn("system-id", false), true);
        assertEquals("system-id", TestDevice.onWorker(() -> ServiceIdProvider.readId(app)));

        // Reinstalling the package without FLAG_SYSTEM makes the reader give null, though the same
        // service would still answer.
        VendorDevice.installService(app, new IdServiceStandIn("system-id", false), false);
        assertNull(TestDevice.onWorker(() -> ServiceIdProvider.readId(app)));
    }

    @Test
    public void globalSettingWinsElseThePackageScopedService() throws Exception {
        VendorDevice.installService(app, new PackageIdServiceStandIn(app.getPackageName(), "scoped-id"), false);
        // With no global setting written, the reader falls back to the package-scoped service.
        assertEquals("scoped-id", TestDevice.onWorker(() -> GlobalSettingsIdFetcher.fetchGlobalSetting(app)));

        // Once the global setting exists, its value is returned instead of the service's answer.
        Settings.Global.putString(app.getContentResolver(), VendorDevice.NAME, "global-id");
        assertEquals("global-id", TestDevice.onWorker(() -> GlobalSettingsIdFetcher.fetchGlobalSetting(app)));
    }
}

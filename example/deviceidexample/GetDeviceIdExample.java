/*
 * Registers a content provider owned by a system app on the Robolectric device and makes the
 * content resolver answer one row holding IDENTIFIER for the VendorDevice.NAME URI. It then calls
 * DeviceIdHelper.getDeviceId on a separate thread, waits for it, and prints the result.
 */
package deviceidexample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.netease.htprotect.deviceid.DeviceIdHelper;

import devicestubs.VendorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What an app does: asks for the device identifier from a worker thread.
 * The device is Robolectric's, its vendor provider holding IDENTIFIER.
 */
@RunWith(RobolectricTestRunner.class)
public class GetDeviceIdExample {
    static final String IDENTIFIER = "9f2b6c1e-4d3a-4b8e-a7c5-0e1f2a3b4c5d";

    @Test
    public void printDeviceId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VendorDevice.installProvider(app, "vendor.provider", true);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(VendorDevice.NAME));
        cursor.setResults(new Object[][]{{IDENTIFIER}});
        // The cursor is tied to this one URI, so a query for any other URI does not get this row.
        shadowOf(app.getContentResolver()).setCursor(Uri.parse(VendorDevice.NAME), cursor);

        AtomicReference<String> id = new AtomicReference<>();
        // The call runs on a worker thread because DeviceIdHelper.getDeviceId throws
        // IllegalArgumentException on the main thread, as DeviceIdHelperTest checks.
        Thread worker = new Thread(() -> id.set(DeviceIdHelper.getDeviceId(app)));
        worker.start();
        // join gives a happens-before edge, so the value the worker stored is visible when id is
        // read below.
        worker.join();
        System.out.println("device id: " + id.get());
    }
}

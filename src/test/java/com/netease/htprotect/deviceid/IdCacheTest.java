/*
 * Checks how IdCache fetches an entry's identifier through the content provider and keeps it. The
 * query carries the entry's key as its only selection argument, and the answer is reused until the
 * entry's expiry passes. A vendor broadcast can reset that expiry. TestDevice.provide serves a
 * single cell, so one value fills value, status and expiry together: FUTURE keeps an entry valid,
 * while 1 makes it already expired.
 */
package com.netease.htprotect.deviceid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import devicestubs.VendorDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

/** IdCache's provider has empty column names: value, status and expiry all come from its one cell. */
@RunWith(RobolectricTestRunner.class)
public class IdCacheTest {
    /**
     * A millisecond time later than any test run, so an entry given this expiry stays valid for
     * the whole test.
     */
    private static final long FUTURE = 4102444800000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private IdCache cache;

    @Before
    public void freshCache() {
        // The singleton is static; dropping it gives each test new entries with no stored values.
        IdCache.instance = null;
        cache = IdCache.getInstance();
    }

    @Test
    public void asksTheProviderWithTheEntryKey() {
        RoboCursor cursor = TestDevice.provide(app, "text-id");

        // With a text cell, the value is that text while expiresAt and status both remain 0.
        assertEquals("text-id", cache.fetchId(app, cache.primaryEntry));
        assertArrayEquals(new String[]{cache.primaryEntry.key}, cursor.selectionArgs);
        assertEquals(0L, cache.primaryEntry.expiresAt);
        assertEquals(0, cache.primaryEntry.status);
    }

    @Test
    public void answersFromTheEntryWhileItLasts() {
        TestDevice.provide(app, FUTURE);
        assertEquals(String.valueOf(FUTURE), cache.fetchId(app, cache.primaryEntry));
        assertEquals(FUTURE, cache.primaryEntry.expiresAt);
        // Status holds the int cast of the same long, that is, its low 32 bits only.
        assertEquals((int) FUTURE, cache.primaryEntry.status);

        TestDevice.provide(app, "changed");
        // The provider now answers changed, but the entry has not expired, so the stored number is
        // returned.
        assertEquals(String.valueOf(FUTURE), cache.fetchId(app, cache.primaryEntry));
    }

    @Test
    public void expiredEntryAsksAgainAndTheReceiverIsRegisteredOnce() {
        // An expiry of 1 millisecond is long past, so the next fetch goes back to the provider.
        TestDevice.provide(app, 1L);
        assertEquals("1", cache.fetchId(app, cache.primaryEntry));
        TestDevice.provide(app, "changed");
        assertEquals("changed", cache.fetchId(app, cache.primaryEntry));

        // Two fetches both reached the provider, yet exactly one IdCacheReceiver is registered.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof IdCacheReceiver).count());
    }

    @Test
    public void broadcastNamingTheEntryMakesTheNextFetchAskAgain() {
        TestDevice.provide(app, FUTURE);
        // Stores FUTURE as this entry's expiry, so only a broadcast can make the next fetch ask
        // again.
        cache.fetchId(app, cache.secondaryEntry);
        TestDevice.provide(app, "fresh");

        // With a string extra under the vendor key, the receiver sets this entry's expiry to 0.
        broadcast(new Intent(VendorDevice.NAME).putExtra(VendorDevice.NAME, VendorDevice.NAME));

        assertEquals(0L, cache.secondaryEntry.expiresAt);
        assertEquals("fresh", cache.fetchId(app, cache.secondaryEntry));
    }

    @Test
    public void broadcastForAnotherPackageLeavesTheEntry() {
        TestDevice.provide(app, FUTURE);
        cache.fetchId(app, cache.secondaryEntry);

        // Type 1 names one package, and the package extra is not ours.
        broadcast(new Intent(VendorDevice.NAME).putExtra(VendorDevice.NAME, 1));

        // The expiry is unchanged, so a later fetch would still answer from the entry.
        assertEquals(FUTURE, cache.secondaryEntry.expiresAt);
    }

    /** Sends as the vendor does, holding the permission that IdCache registers the receiver with. */
    private void broadcast(Intent intent) {
        shadowOf(app).grantPermissions(VendorDevice.NAME);
        app.sendBroadcast(intent);
        // Broadcast delivery is queued on the main looper; idling it runs the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

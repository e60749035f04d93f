/*
 * Checks four single-source readers. AndroidIdReader accepts a secure setting only if it has 36
 * characters, and SettingsIdReader accepts a global setting only if it has 32. ProviderIdReader
 * accepts the provider's cell only if it is non-empty, and ReflectIdFetcher returns null when no
 * provider is installed.
 */
package com.netease.htprotect.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import devicestubs.VendorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The readers of settings and of the identifier provider. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReadersTest {
    /**
     * 36 characters, the length AndroidIdReader accepts and SettingsIdReader rejects.
     */
    private static final String ID_36 = "0123456789abcdef0123456789abcdef0123";
    /**
     * 32 characters, the length SettingsIdReader accepts and AndroidIdReader rejects.
     */
    private static final String ID_32 = "0123456789abcdef0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void androidIdReaderTakesOnlyA36CharacterSecureSetting() {
        Settings.Secure.putString(app.getContentResolver(), VendorDevice.NAME, ID_36);
        assertEquals(ID_36, AndroidIdReader.readAndroidId(app));

        Settings.Secure.putString(app.getContentResolver(), VendorDevice.NAME, ID_32);
        // Same key with the wrong length: the reader gives null rather than the 32-character
        // value.
        assertNull(AndroidIdReader.readAndroidId(app));
    }

    @Test
    public void settingsIdReaderTakesOnlyA32CharacterGlobalSetting() {
        Settings.Global.putString(app.getContentResolver(), VendorDevice.NAME, ID_32);
        assertEquals(ID_32, SettingsIdReader.getDeviceId(app));

        Settings.Global.putString(app.getContentResolver(), VendorDevice.NAME, ID_36);
        // The 36-character value replaces the accepted one, and the reader now gives null.
        assertNull(SettingsIdReader.getDeviceId(app));
    }

    @Test
    public void providerIdReaderTakesOnlyANonEmptyValue() {
        TestDevice.provide(app, "provider-id");
        assertEquals("provider-id", ProviderIdReader.readProviderId(app));

        TestDevice.provide(app, "");
        // An empty cell counts as no answer.
        assertNull(ProviderIdReader.readProviderId(app));
    }

    @Test
    public void reflectIdFetcherNeedsTheProvider() {
        // Nothing is installed or provided, so there is no provider for the fetcher to read
        // through.
        assertNull(ReflectIdFetcher.fetchReflected(app));
    }
}

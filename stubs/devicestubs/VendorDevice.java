// Stand-in for the phone's vendor side on the Robolectric device: installs
// the vendor package, its identifier service and its content provider
// under the names that the library hides, which are empty at run time.
package devicestubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

public final class VendorDevice {
    /** Every name that the library hides: package, action, authority, settings key, column. */
    public static final String NAME = "";
    /** The vendor package's meta-data version, the lowest that IdentityLoader trusts. */
    public static final int VERSION = 30462100;

    private VendorDevice() {
    }

    /**
     * Installs the vendor package (a system app or not) with its service, and
     * hands {@code service} to every bindService call.
     */
    public static void installService(Application app, IBinder service, boolean systemApp) {
        PackageInfo info = new PackageInfo();
        info.packageName = NAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = NAME;
        info.applicationInfo.flags = systemApp ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt(NAME, VERSION);
        shadowOf(app.getPackageManager()).installPackage(info);

        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = NAME;
        resolved.serviceInfo.name = NAME;
        resolved.serviceInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(NAME).setPackage(NAME), resolved);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(NAME, NAME), service);
    }

    /** Installs the content provider, owned by {@code ownerPackage}, a system app or not. */
    public static void installProvider(Application app, String ownerPackage, boolean systemApp) {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = NAME;
        provider.name = NAME;
        provider.packageName = ownerPackage;
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = ownerPackage;
        provider.applicationInfo.flags = systemApp ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
    }
}

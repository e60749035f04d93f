// Stand-in for the device's vendor services that answer an identifier for
// the asking package: DeviceIdService.queryId and
// PackageIdService.getIdForPackage both send that package first (code 1).
// It answers its identifier to that package alone, and keeps who asked.
package devicestubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public final class PackageIdServiceStandIn extends Binder {
    private final String packageName;
    private final String identifier;
    public volatile String askedBy;

    public PackageIdServiceStandIn(String packageName, String identifier) {
        this.packageName = packageName;
        this.identifier = identifier;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(VendorDevice.NAME);
        askedBy = data.readString();
        reply.writeNoException();
        reply.writeString(packageName.equals(askedBy) ? identifier : null);
        return true;
    }
}

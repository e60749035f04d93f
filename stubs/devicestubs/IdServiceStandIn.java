// Stand-in for the device's vendor identifier service that
// ServiceIdProvider.IdServiceProxy binds to: a local Binder that answers
// getIdentifier (code 1) and isTrackingLimited (code 2) on the wire.
package devicestubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public final class IdServiceStandIn extends Binder {
    private final String identifier;
    private final boolean limited;

    public IdServiceStandIn(String identifier, boolean limited) {
        this.identifier = identifier;
        this.limited = limited;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(VendorDevice.NAME);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(identifier);
        } else {
            reply.writeInt(limited ? 1 : 0);
        }
        return true;
    }
}

// Stand-in for the device's vendor identity service behind
// IdentityServiceProxy: it answers through the callback binder that it is
// handed, with the identifier (code 1) or the limit flag (code 2).
package devicestubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CallbackIdServiceStandIn extends Binder {
    private final String identifier;
    private final boolean limited;

    public CallbackIdServiceStandIn(String identifier, boolean limited) {
        this.identifier = identifier;
        this.limited = limited;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(VendorDevice.NAME);
        IBinder callback = data.readStrongBinder();
        Parcel answer = Parcel.obtain();
        try {
            answer.writeInterfaceToken(VendorDevice.NAME);
            if (code == 1) {
                answer.writeString(identifier);
            } else {
                answer.writeInt(limited ? 1 : 0);
            }
            callback.transact(1, answer, null, FLAG_ONEWAY);
        } finally {
            answer.recycle();
        }
        reply.writeNoException();
        return true;
    }
}

/*
 * Binder client for a remote mount service that exposes a single getMountPoint call. asInterface
 * returns the service object directly when it lives in this process. Otherwise it wraps the binder
 * in MountServiceProxy, which marshals each call into a Parcel transaction and unmarshals the
 * reply.
 */
package app.mount;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MountService extends IInterface {

    public String getMountPoint(String mountPath) throws RemoteException;

    abstract class MountServiceStub extends Binder implements MountService {

        public static class MountServiceProxy implements MountService {

            public IBinder remote;

            public MountServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getMountPoint(String mountPath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = null;
                try {
                    // The interface token goes first so the receiving stub can check that the
                    // caller targets the same descriptor string that asInterface queries.
                    data.writeInterfaceToken("android.os.storage.IMountService");
                    data.writeString(mountPath);
                    // Code 10 selects the remote method, and flag 0 makes the call synchronous:
                    // transact blocks until the reply parcel is filled.
                    remote.transact(10, data, reply, 0);
                    // This rethrows any exception the remote side wrote into the reply; it must
                    // run before readString, or the reply would be read from the wrong position.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    // The finally block returns both pooled parcels even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }

        /**
         * A null binder yields null rather than a proxy around nothing.
         */
        public static MountService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iface = binder.queryLocalInterface("android.os.storage.IMountService");
            if (iface != null && iface instanceof MountService)
                return (MountService) iface;
            else
                return new MountServiceProxy(binder);
        }
    }
}

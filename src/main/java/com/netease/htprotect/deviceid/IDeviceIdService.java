/*
 * Binder plumbing for a remote interface with one call that returns a device ID string.
 * asInterface picks the in-process object or wraps the binder in a Proxy, the Proxy sends
 * getDeviceId as transaction 1, and Stub.onTransact answers that transaction on the serving side.
 * Both ends must use the same descriptor string.
 */
package com.netease.htprotect.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceIdService extends IInterface {

    String getDeviceId() throws RemoteException;

    public static abstract class Stub extends Binder implements IDeviceIdService {

        public static IDeviceIdService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // queryLocalInterface returns an object only for a binder living in this process under
            // this descriptor; any other binder needs a Proxy to cross processes.
            IInterface localInterface = binder.queryLocalInterface("com.samsung.android.deviceidservice.IDeviceIdService");
            if (localInterface == null || !(localInterface instanceof IDeviceIdService)) {
                return new Proxy(binder);
            } else {
                return (IDeviceIdService) localInterface;
            }
        }

        public static IDeviceIdService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.samsung.android.deviceidservice.IDeviceIdService");
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // enforceInterface rejects a parcel whose leading token differs, which is why
                // Proxy writes the same descriptor first.
                data.enforceInterface("com.samsung.android.deviceidservice.IDeviceIdService");
                String deviceId = getDeviceId();
                reply.writeNoException();
                reply.writeString(deviceId);
                return true;
            }
        }

        public static final class Proxy implements IDeviceIdService {
            public static IDeviceIdService sDefaultImpl;
            private IBinder remote;

            public Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final String getDeviceId() throws RemoteException {
                String deviceId;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    // transact returns false when the remote side did not handle code 1; only
                    // then, and only if sDefaultImpl has been set, the local default answers
                    // instead of the reply.
                    if (!remote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        deviceId = Stub.getDefaultImpl().getDeviceId();
                    } else {
                        reply.readException();
                        deviceId = reply.readString();
                    }
                } finally {
                    // Both parcels come from a shared pool, so they are recycled even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return deviceId;
            }
        }
    }
}

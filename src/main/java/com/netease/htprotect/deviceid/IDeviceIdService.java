package com.netease.htprotect.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceIdService extends IInterface {

    String getDeviceId() throws RemoteException;

    public static abstract class Stub extends Binder implements IDeviceIdService {

        public static IDeviceIdService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }

            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.samsung.android.deviceidservice.IDeviceIdService");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IDeviceIdService)) {
                return new Proxy(iBinder);
            } else {
                return (IDeviceIdService) queryLocalInterface;
            }
        }

        public static IDeviceIdService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1598968902) {
                reply.writeString("com.samsung.android.deviceidservice.IDeviceIdService");
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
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

            public Proxy(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final String getDeviceId() throws RemoteException {
                String obj;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    if (!remote.transact(1, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        obj = Stub.getDefaultImpl().getDeviceId();
                    } else {
                        obtain2.readException();
                        obj = obtain2.readString();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
                return obj;
            }
        }
    }
}

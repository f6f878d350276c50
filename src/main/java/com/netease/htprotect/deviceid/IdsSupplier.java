package com.netease.htprotect.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IdsSupplier extends IInterface
{
  public abstract String getAaid(String paramString) throws RemoteException;
  
  public abstract String getOaid() throws RemoteException;
  
  public abstract String getVaid() throws RemoteException;
  
  public abstract String getVaid(String paramString) throws RemoteException;
  
  public abstract boolean isSupported() throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IdsSupplier
  {
    public static IdsSupplier asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null) {
        return null;
      }
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.android.creator.IdsSupplier");
      if ((localIInterface != null) && ((localIInterface instanceof IdsSupplier))) {
        return (IdsSupplier)localIInterface;
      }
      return new Proxy(paramIBinder);
    }
    
    public static IdsSupplier getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }
    
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      String str;
      if (paramInt1 != 1)
      {
        if (paramInt1 != 2)
        {
          if (paramInt1 != 3)
          {
            if (paramInt1 != 4)
            {
              if (paramInt1 != 5)
              {
                if (paramInt1 != 1598968902)
                {
                  return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
                }
                else
                {
                  paramParcel2.writeString("com.android.creator.IdsSupplier");
                  return true;
                }
              }
              else
              {
                paramParcel1.enforceInterface("com.android.creator.IdsSupplier");
                int bool = isSupported() ? 1 : 0;
                paramParcel2.writeNoException();
                paramParcel2.writeInt(bool);
                return true;
              }
            }
            else
            {
              paramParcel1.enforceInterface("com.android.creator.IdsSupplier");
              str = getVaid();
            }
          }
          else
          {
            paramParcel1.enforceInterface("com.android.creator.IdsSupplier");
            str = getVaid(paramParcel1.readString());
          }
        }
        else
        {
          paramParcel1.enforceInterface("com.android.creator.IdsSupplier");
          str = getOaid();
        }
      }
      else
      {
        paramParcel1.enforceInterface("com.android.creator.IdsSupplier");
        str = getAaid(paramParcel1.readString());
      }
      paramParcel2.writeNoException();
      paramParcel2.writeString(str);
      return true;
    }
    
    public static final class Proxy
      implements IdsSupplier
    {
      public static IdsSupplier sDefaultImpl;
      
      private IBinder remote;
      
      public Proxy(IBinder paramIBinder)
      {
        this.remote = paramIBinder;
      }
      
      public final IBinder asBinder()
      {
        return this.remote;
      }
      
      public final String getAaid(String paramString)
              throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.android.creator.IdsSupplier");
          localParcel1.writeString(paramString);
          if ((!this.remote.transact(1, localParcel1, localParcel2, 0)) && (IdsSupplier.Stub.getDefaultImpl() != null)) {
            paramString = IdsSupplier.Stub.getDefaultImpl().getAaid(paramString);
          } else {
            localParcel2.readException();
            paramString = localParcel2.readString();
          }
          return paramString;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public final String getOaid()
              throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.android.creator.IdsSupplier");
          if ((!this.remote.transact(2, localParcel1, localParcel2, 0)) && (IdsSupplier.Stub.getDefaultImpl() != null)) {
            return IdsSupplier.Stub.getDefaultImpl().getOaid();
          }
          localParcel2.readException();
          String str = localParcel2.readString();
          return str;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public final String getVaid()
              throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.android.creator.IdsSupplier");
          if ((!this.remote.transact(4, localParcel1, localParcel2, 0)) && (IdsSupplier.Stub.getDefaultImpl() != null)) {
            return IdsSupplier.Stub.getDefaultImpl().getVaid();
          }
          localParcel2.readException();
          String str = localParcel2.readString();
          return str;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public final String getVaid(String paramString)
              throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.android.creator.IdsSupplier");
          localParcel1.writeString(paramString);
          if ((!this.remote.transact(3, localParcel1, localParcel2, 0)) && (IdsSupplier.Stub.getDefaultImpl() != null)) {
            paramString = IdsSupplier.Stub.getDefaultImpl().getVaid(paramString);
          } else {
            localParcel2.readException();
            paramString = localParcel2.readString();
          }
          return paramString;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public final boolean isSupported()
              throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.android.creator.IdsSupplier");
          boolean bool = this.remote.transact(5, localParcel1, localParcel2, 0);
          boolean supported = false;
          if ((!bool) && (IdsSupplier.Stub.getDefaultImpl() != null)) {
            return IdsSupplier.Stub.getDefaultImpl().isSupported();
          }
          localParcel2.readException();
          if (localParcel2.readInt() != 0) {
            supported = true;
          }
          return supported;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }
}

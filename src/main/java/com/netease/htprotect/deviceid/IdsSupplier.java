/*
 * Binder plumbing for a remote identifier supplier with five calls: an AAID and a VAID that each
 * take a string argument, an OAID, a VAID without argument, and a support check. Each Proxy method
 * writes the descriptor and its arguments, sends a fixed transaction code, and reads back an
 * exception slot followed by a string or int, while Stub.onTransact dispatches the same codes to
 * the abstract methods. The codes pair as 1 getAaid, 2 getOaid, 3 getVaid(String), 4 getVaid(), 5
 * isSupported, so renumbering one side alone breaks every caller.
 */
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
    public static IdsSupplier asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      // The in-process object is returned only when it was registered under this descriptor and is
      // an IdsSupplier; any other binder is wrapped in a Proxy.
      IInterface localInterface = binder.queryLocalInterface("com.android.creator.IdsSupplier");
      if ((localInterface != null) && ((localInterface instanceof IdsSupplier))) {
        return (IdsSupplier)localInterface;
      }
      return new Proxy(binder);
    }
    
    public static IdsSupplier getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // result gathers the string from codes 1 to 4 so they share the single reply tail below;
      // code 5 and the descriptor query return early because they write something other than a
      // string.
      String result;
      if (code != 1)
      {
        if (code != 2)
        {
          if (code != 3)
          {
            if (code != 4)
            {
              if (code != 5)
              {
                if (code != IBinder.INTERFACE_TRANSACTION)
                {
                  return super.onTransact(code, data, reply, flags);
                }
                else
                {
                  reply.writeString("com.android.creator.IdsSupplier");
                  return true;
                }
              }
              else
              {
                data.enforceInterface("com.android.creator.IdsSupplier");
                // The boolean travels as an int, 1 for true and 0 for false, matching the Proxy's
                // readInt() != 0 test.
                int supported = isSupported() ? 1 : 0;
                reply.writeNoException();
                reply.writeInt(supported);
                return true;
              }
            }
            else
            {
              data.enforceInterface("com.android.creator.IdsSupplier");
              result = getVaid();
            }
          }
          else
          {
            data.enforceInterface("com.android.creator.IdsSupplier");
            // The argument is read after enforceInterface because the Proxy writes the token first
            // and the string second; reading in another order would misparse the parcel.
            result = getVaid(data.readString());
          }
        }
        else
        {
          data.enforceInterface("com.android.creator.IdsSupplier");
          result = getOaid();
        }
      }
      else
      {
        data.enforceInterface("com.android.creator.IdsSupplier");
        result = getAaid(data.readString());
      }
      reply.writeNoException();
      reply.writeString(result);
      return true;
    }
    
    public static final class Proxy
      implements IdsSupplier
    {
      public static IdsSupplier sDefaultImpl;
      
      private IBinder remote;
      
      public Proxy(IBinder binder)
      {
        this.remote = binder;
      }
      
      public final IBinder asBinder()
      {
        return this.remote;
      }
      
      public final String getAaid(String paramString)
              throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.android.creator.IdsSupplier");
          data.writeString(paramString);
          // If the remote side does not handle code 1 and a default implementation is set, that
          // implementation gets the original argument; otherwise readException rethrows any
          // exception the server recorded before the string is read.
          if ((!this.remote.transact(1, data, reply, 0)) && (IdsSupplier.Stub.getDefaultImpl() != null)) {
            paramString = IdsSupplier.Stub.getDefaultImpl().getAaid(paramString);
          } else {
            reply.readException();
            paramString = reply.readString();
          }
          // Returning inside try still runs the finally block, so both pooled parcels are recycled
          // before the value leaves.
          return paramString;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final String getOaid()
              throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.android.creator.IdsSupplier");
          if ((!this.remote.transact(2, data, reply, 0)) && (IdsSupplier.Stub.getDefaultImpl() != null)) {
            return IdsSupplier.Stub.getDefaultImpl().getOaid();
          }
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final String getVaid()
              throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.android.creator.IdsSupplier");
          // Code 4 is the no-argument VAID; code 3 belongs to the overload below.
          if ((!this.remote.transact(4, data, reply, 0)) && (IdsSupplier.Stub.getDefaultImpl() != null)) {
            return IdsSupplier.Stub.getDefaultImpl().getVaid();
          }
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final String getVaid(String paramString)
              throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.android.creator.IdsSupplier");
          data.writeString(paramString);
          if ((!this.remote.transact(3, data, reply, 0)) && (IdsSupplier.Stub.getDefaultImpl() != null)) {
            paramString = IdsSupplier.Stub.getDefaultImpl().getVaid(paramString);
          } else {
            reply.readException();
            paramString = reply.readString();
          }
          return paramString;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final boolean isSupported()
              throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.android.creator.IdsSupplier");
          // Stays false when the reply int is 0; any nonzero value means supported.
          boolean supported = false;
          if ((!this.remote.transact(5, data, reply, 0)) && (IdsSupplier.Stub.getDefaultImpl() != null)) {
            return IdsSupplier.Stub.getDefaultImpl().isSupported();
          }
          reply.readException();
          if (reply.readInt() != 0) {
            supported = true;
          }
          return supported;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}

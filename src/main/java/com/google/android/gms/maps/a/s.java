/*
 * Defines a Binder interface under the ICreator descriptor with eight remote operations, plus a
 * stub that unpacks incoming calls and a proxy that packs outgoing ones. A client turns an IBinder
 * into an s through a_2.a, getting the local object in the same process or an a_3 proxy otherwise.
 * The proxy writes the interface token and the arguments, then transacts with a fixed code. On the
 * receiving side, onTransact checks the token, reads the arguments in the same order, calls the
 * implementation, and writes a no-exception marker followed by any result binder. The codes, the
 * argument order and the null flags must match exactly in both halves, or calls reach the wrong
 * method or read misaligned data.
 */
package com.google.android.gms.maps.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.StreetViewPanoramaOptions;

public interface s
  extends IInterface
{
  /**
   * Sent as transaction code 4 with no arguments.
   */
  public abstract com.google.android.gms.maps.a.a_2 a()
    throws RemoteException;
  
  /**
   * Sent as transaction code 3; a null options value travels as a 0 flag.
   */
  public abstract e a(com.google.android.gms.dynamic.c wrapper, GoogleMapOptions options)
    throws RemoteException;
  
  /**
   * Sent as transaction code 7, laid out the same way as code 3.
   */
  public abstract i a(com.google.android.gms.dynamic.c wrapper, StreetViewPanoramaOptions options)
    throws RemoteException;
  
  /**
   * Sent as transaction code 1; returns nothing, but remote exceptions still come back.
   */
  public abstract void a(com.google.android.gms.dynamic.c wrapper)
    throws RemoteException;
  
  /**
   * Sent as transaction code 6: the binder first, then the int.
   */
  public abstract void a(com.google.android.gms.dynamic.c wrapper, int value)
    throws RemoteException;
  
  /**
   * Sent as transaction code 2.
   */
  public abstract d b(com.google.android.gms.dynamic.c wrapper)
    throws RemoteException;
  
  /**
   * Sent as transaction code 5 with no arguments.
   */
  public abstract com.google.android.gms.maps.model.a.b_2 b()
    throws RemoteException;
  
  /**
   * Sent as transaction code 8.
   */
  public abstract h c(com.google.android.gms.dynamic.c wrapper)
    throws RemoteException;
  
  /**
   * Receiving side: subclasses supply the eight methods, and onTransact routes each incoming code
   * to one of them.
   */
  public abstract static class a_2
    extends Binder
    implements s
  {
    /**
     * A null binder gives null. If queryLocalInterface finds an s registered in this process, that
     * object is used directly with no parceling; otherwise the binder is wrapped in a proxy.
     */
    public static s a(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.ICreator");
      if ((localInterface != null) && ((localInterface instanceof s))) {
        return (s)localInterface;
      }
      return new a_3(binder);
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Each case first calls enforceInterface, which rejects a parcel whose leading token is not
      // the ICreator descriptor, before it reads any argument.
      switch (code)
      {
      case 1: 
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        // The incoming binder is passed through c.a_2.a before the call, the mirror of the proxy
        // writing wrapper.asBinder().
        a(com.google.android.gms.dynamic.c.a_2.a(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case 2: 
      {
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        d created = b(com.google.android.gms.dynamic.c.a_2.a(data.readStrongBinder()));
        reply.writeNoException();
        // A null result is written as a null binder, so the proxy side receives null as well.
        reply.writeStrongBinder(created != null ? created.asBinder() : null);
        return true;
      }
      case 3: 
      {
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        // The int is a presence flag: 0 gives null options, and any other value means a
        // GoogleMapOptions follows and is read by CREATOR.a.
        e created = a(com.google.android.gms.dynamic.c.a_2.a(data.readStrongBinder()),
          data.readInt() != 0 ? GoogleMapOptions.CREATOR.a(data) : null);
        reply.writeNoException();
        reply.writeStrongBinder(created != null ? created.asBinder() : null);
        return true;
      }
      case 4: 
      {
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        com.google.android.gms.maps.a.a_2 created = a();
        reply.writeNoException();
        reply.writeStrongBinder(created != null ? created.asBinder() : null);
        return true;
      }
      case 5: 
      {
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        com.google.android.gms.maps.model.a.b_2 created = b();
        reply.writeNoException();
        reply.writeStrongBinder(created != null ? created.asBinder() : null);
        return true;
      }
      case 6: 
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        // Reads the binder and then the int, the order the proxy writes them.
        a(com.google.android.gms.dynamic.c.a_2.a(data.readStrongBinder()), data.readInt());
        reply.writeNoException();
        return true;
      case 7: 
      {
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        i created = a(com.google.android.gms.dynamic.c.a_2.a(data.readStrongBinder()),
          data.readInt() != 0 ? StreetViewPanoramaOptions.CREATOR.a(data) : null);
        reply.writeNoException();
        reply.writeStrongBinder(created != null ? created.asBinder() : null);
        return true;
      }
      case 8: 
      {
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        h created = c(com.google.android.gms.dynamic.c.a_2.a(data.readStrongBinder()));
        reply.writeNoException();
        reply.writeStrongBinder(created != null ? created.asBinder() : null);
        return true;
      }
      // This query carries no interface token, so the stub only writes back the descriptor string.
      case 1598968902: 
        reply.writeString("com.google.android.gms.maps.internal.ICreator");
        return true;
      default: 
        // Unknown codes fall back to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
      }
    }
    
    /**
     * Sending side: each method obtains two parcels, writes the token and arguments, transacts,
     * and recycles both parcels in finally even when transact or readException throws.
     */
    private static class a_3
      implements s
    {
      /**
       * The remote binder; asBinder returns it, so passing this proxy on writes the original
       * binder.
       */
      private IBinder a;
      
      a_3(IBinder binder)
      {
        this.a = binder;
      }
      
      @Override
      public com.google.android.gms.maps.a.a_2 a()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          this.a.transact(4, data, reply, 0);
          // Rethrows any exception the remote side recorded, which is why it has to come before
          // reading the result binder.
          reply.readException();
          return com.google.android.gms.maps.a.a_2.a_3.a(reply.readStrongBinder());
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public e a(com.google.android.gms.dynamic.c wrapper, GoogleMapOptions options)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          // Flag 0 in transact makes this a two-way call that waits for the reply.
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
          // Writes 1 followed by the options fields, or 0 alone, matching what the stub reads in
          // case 3.
          if (options != null)
          {
            data.writeInt(1);
            options.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.a.transact(3, data, reply, 0);
          reply.readException();
          return e.a_2.a(reply.readStrongBinder());
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public i a(com.google.android.gms.dynamic.c wrapper, StreetViewPanoramaOptions options)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          // A null wrapper is written as a null binder.
          data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
          if (options != null)
          {
            data.writeInt(1);
            options.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.a.transact(7, data, reply, 0);
          reply.readException();
          return i.a_2.a(reply.readStrongBinder());
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void a(com.google.android.gms.dynamic.c wrapper)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
          // There is no return value, but the reply is still read so that remote exceptions
          // surface.
          this.a.transact(1, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void a(com.google.android.gms.dynamic.c wrapper, int value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
          // Written after the binder, matching the read order in case 6.
          data.writeInt(value);
          this.a.transact(6, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public IBinder asBinder()
      {
        return this.a;
      }
      
      @Override
      public d b(com.google.android.gms.dynamic.c wrapper)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
          this.a.transact(2, data, reply, 0);
          reply.readException();
          return d.a_2.a(reply.readStrongBinder());
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public com.google.android.gms.maps.model.a.b_2 b()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          this.a.transact(5, data, reply, 0);
          reply.readException();
          return com.google.android.gms.maps.model.a.b_2.a_2.a(reply.readStrongBinder());
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public h c(com.google.android.gms.dynamic.c wrapper)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
          this.a.transact(8, data, reply, 0);
          reply.readException();
          return h.a_2.a(reply.readStrongBinder());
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

/*
 * Client-side Binder proxy base: callers build a request parcel carrying the descriptor, send it
 * to the remote binder under a transaction code and read the reply. Each send recycles the request
 * parcel.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxy implements IInterface {
  public final String descriptor;
  public final int kind;
  public final IBinder remote;

  public BinderProxy(IBinder remote, String descriptor, int kind) {
    this.kind = kind;
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public final IBinder asBinder() {
    return remote;
  }

  /**
   * The interface token lets the receiving side check that the call targets this descriptor.
   */
  public Parcel newRequestParcel() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(descriptor);
    return data;
  }

  /**
   * Flag 0 makes the call wait for a reply, and readException rethrows any exception the remote
   * side wrote. The returned reply belongs to the caller, who must recycle it.
   */
  public Parcel transactAndRead(Parcel request, int code) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code, request, reply, 0);
      reply.readException();
      return reply;
    } catch (RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      request.recycle();
    }
  }

  public Parcel newTokenParcel() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(descriptor);
    return data;
  }

  public Parcel transactAndReadResult(Parcel request, int code) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code, request, reply, 0);
      reply.readException();
      return reply;
    } catch (RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      request.recycle();
    }
  }

  /**
   * Same round trip, but the reply is checked only for a remote exception and then recycled.
   */
  public void transactOneWay(Parcel request, int code) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code, request, reply, 0);
      reply.readException();
    } finally {
      request.recycle();
      reply.recycle();
    }
  }
}

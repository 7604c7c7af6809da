/*
 * Defines a Binder IPC contract with one call, getSession, which returns a string across process
 * boundaries. The serving side subclasses Stub, which answers incoming transactions in onTransact;
 * callers use asInterface to get either the local object or a Proxy that marshals the call. Both
 * sides must agree on DESCRIPTOR and the transaction code, because the proxy writes the descriptor
 * token and the stub enforces it before answering.
 */
package com.welvavia.feedlyremotelib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISessionService extends IInterface {

	public abstract String getSession() throws RemoteException;

	/** Local-side IPC implementation stub class. */
	public abstract static class Stub extends Binder implements ISessionService {
		private static final String DESCRIPTOR = "com.welvavia.feedlyremotelib.ISessionService";
		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISessionService interface, generating a proxy if needed.
		 */
		public static ISessionService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Finds the object attached in the constructor when caller and service share a
			// process, so no marshalling is needed then.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISessionService))) {
				return ((ISessionService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getSession: {
					data.enforceInterface(DESCRIPTOR);
					String _result = this.getSession();
					// Reply order is the no-exception marker, then the string; the proxy reads
					// them in that same order.
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		static final int TRANSACTION_getSession = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static class Proxy implements ISessionService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Returns the session id of the account, or null
			 */
			@Override
			public String getSession() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getSession, _data, _reply, 0);
					// Rethrows an exception reported by the remote side before the result is read.
					_reply.readException();
					_result = _reply.readString();
				} finally {
					// Parcels come from a pool and are recycled here even if transact throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}

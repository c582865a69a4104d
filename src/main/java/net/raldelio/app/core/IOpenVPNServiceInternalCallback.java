/*
 * Defines the calls the VPN service makes back to a client, with a Stub for the receiving side and
 * a Proxy for the sending side. Proxy packs the interface token and the arguments into a Parcel
 * and sends them under a numbered code through transact. It then rethrows any exception the far
 * side wrote. Stub.onTransact checks the token, reads the arguments back in the same order and
 * calls the matching method, so both sides must agree on codes and argument order.
 */
package net.raldelio.app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/** What the service tells the IP screen, across a Binder. */
public interface IOpenVPNServiceInternalCallback extends IInterface {
    /**
     * The list is written with writeList and read with readArrayList, so its elements must be
     * types a Parcel can carry, such as HashMaps of strings and numbers.
     */
    void setIPList(List list) throws RemoteException;

    void manageClosed() throws RemoteException;

    void view_message(String msg) throws RemoteException;

    void another_use(String str_ip, String str_com) throws RemoteException;

    void ip_disable(String str_ip, String str_com) throws RemoteException;

    void ip_enable(String str_ip) throws RemoteException;

    void use_ip_success(String str_ip, long use_time) throws RemoteException;

    public static abstract class Stub extends Binder implements IOpenVPNServiceInternalCallback {
        /**
         * These codes identify each call on the wire. Proxy and onTransact must use the same
         * number for each call, and a peer using different numbers would run the wrong method.
         */
        static final int TRANSACTION_setIPList = 1;
        static final int TRANSACTION_manageClosed = 2;
        static final int TRANSACTION_view_message = 3;
        static final int TRANSACTION_another_use = 4;
        static final int TRANSACTION_ip_disable = 5;
        static final int TRANSACTION_ip_enable = 6;
        static final int TRANSACTION_use_ip_success = 7;

        /**
         * Every Proxy call writes this as the interface token, and enforceInterface checks it, so
         * a Parcel meant for another interface is refused.
         */
        private static final String DESCRIPTOR = "net.raldelio.app.core.IOpenVPNServiceInternalCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process finds it.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Within the same process the local Stub itself is returned and calls are direct.
         * Otherwise a Proxy wraps the binder. A null binder gives null.
         */
        public static IOpenVPNServiceInternalCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IOpenVPNServiceInternalCallback)) {
                return new Proxy(obj);
            }
            return (IOpenVPNServiceInternalCallback) iin;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION asks which interface this binder implements; the reply is
                // DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setIPList:
                    data.enforceInterface(DESCRIPTOR);
                    // This class's loader is used to rebuild the list's elements.
                    setIPList(data.readArrayList(getClass().getClassLoader()));
                    break;
                case TRANSACTION_manageClosed:
                    data.enforceInterface(DESCRIPTOR);
                    manageClosed();
                    break;
                case TRANSACTION_view_message:
                    data.enforceInterface(DESCRIPTOR);
                    view_message(data.readString());
                    break;
                case TRANSACTION_another_use:
                    data.enforceInterface(DESCRIPTOR);
                    another_use(data.readString(), data.readString());
                    break;
                case TRANSACTION_ip_disable:
                    data.enforceInterface(DESCRIPTOR);
                    ip_disable(data.readString(), data.readString());
                    break;
                case TRANSACTION_ip_enable:
                    data.enforceInterface(DESCRIPTOR);
                    ip_enable(data.readString());
                    break;
                case TRANSACTION_use_ip_success:
                    data.enforceInterface(DESCRIPTOR);
                    use_ip_success(data.readString(), data.readLong());
                    break;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
            // Marks the reply as successful so that Proxy's readException returns normally.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IOpenVPNServiceInternalCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /* data holds the interface token; the arguments are written by the caller */
            private void call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    // Throws on the caller's side any exception the far side recorded in the
                    // reply.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws, so a
                    // caller must not touch _data after call returns.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private Parcel data() {
                Parcel _data = Parcel.obtain();
                // The token must come first, ahead of any argument, because onTransact checks it
                // before reading the rest.
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            public void setIPList(List list) throws RemoteException {
                Parcel _data = data();
                _data.writeList(list);
                call(TRANSACTION_setIPList, _data);
            }

            public void manageClosed() throws RemoteException {
                call(TRANSACTION_manageClosed, data());
            }

            public void view_message(String msg) throws RemoteException {
                Parcel _data = data();
                _data.writeString(msg);
                call(TRANSACTION_view_message, _data);
            }

            public void another_use(String str_ip, String str_com) throws RemoteException {
                Parcel _data = data();
                // The IP goes first and the computer name second, matching the two readString
                // calls in onTransact.
                _data.writeString(str_ip);
                _data.writeString(str_com);
                call(TRANSACTION_another_use, _data);
            }

            public void ip_disable(String str_ip, String str_com) throws RemoteException {
                Parcel _data = data();
                _data.writeString(str_ip);
                _data.writeString(str_com);
                call(TRANSACTION_ip_disable, _data);
            }

            public void ip_enable(String str_ip) throws RemoteException {
                Parcel _data = data();
                _data.writeString(str_ip);
                call(TRANSACTION_ip_enable, _data);
            }

            public void use_ip_success(String str_ip, long use_time) throws RemoteException {
                Parcel _data = data();
                _data.writeString(str_ip);
                // The string is written before the long; onTransact reads readString then readLong
                // in that same order.
                _data.writeLong(use_time);
                call(TRANSACTION_use_ip_success, _data);
            }
        }
    }
}

/*
 * Defines a cross-process call interface to a VPN service over Android Binder, with a service half
 * and a client half. Stub is extended by the service; its onTransact unpacks each incoming Parcel
 * and calls the subclass method. Proxy is what asInterface returns for a binder in another
 * process; it packs each call into a Parcel and sends it with IBinder.transact. Both halves rely
 * on the same DESCRIPTOR token, the same code per method, and the same write order: token, then
 * arguments, then on the reply an exception header and the result. A process-wide fallback set
 * once through setDefaultImpl serves calls the remote side does not handle, and Default is a no-op
 * implementation.
 */
package net.raldelio.app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**IOpenVPNServiceInternal Binder 连接类*/
public interface IOpenVPNServiceInternal extends IInterface {
    /**
     * The long is sent as one 64-bit Parcel value. There is no result, so the caller only learns
     * whether the service reported an exception.
     */
    void manage_requestUseIP(long ip) throws RemoteException;

    void registerCallback(IOpenVPNServiceInternalCallback cb) throws RemoteException;

    /**
     * Both the argument and the result cross the binder as ints, 1 for true and 0 for false. The
     * receiving side treats any non-zero int as true.
     */
    boolean stopVPN(boolean isPause) throws RemoteException;

    void unregisterCallback(IOpenVPNServiceInternalCallback cb) throws RemoteException;

    void userPause(boolean isPause) throws RemoteException;

    /**
     * The int is sent as a plain number with writeInt, not as a Parcel file-descriptor object. The
     * service therefore receives exactly the value the caller passed.
     */
    boolean protect(int fd) throws RemoteException;

    /**
     * Raw List read back with Parcel.readArrayList, so the caller gets a newly built ArrayList, or
     * null if the service returned null.
     */
    List getCheckedIPList() throws RemoteException;

    boolean isVPNConnected() throws RemoteException;

    void setClearUseHistory() throws RemoteException;

    void checked_ip_change_request() throws RemoteException;

    void requestSetIPList() throws RemoteException;

    void request_random_SetIPList() throws RemoteException;

    /**
     * Elements are written with Parcel.writeList, so each must be a type Parcel can marshal, such
     * as String, Integer or a Parcelable.
     */
    void setCheckedIPList(List checkedIPList) throws RemoteException;

    String getServiceType() throws RemoteException;

    String getPassword() throws RemoteException;

    String getDynamicProduct() throws RemoteException;

    String getMyipid() throws RemoteException;

    String getServer() throws RemoteException;

    String getTunnelIP() throws RemoteException;

    String getCurrentUseIP() throws RemoteException;

    long getVpnStartTime() throws RemoteException;

    long getVpnElapseTime() throws RemoteException;

    long getVpnDynamicExpireTime() throws RemoteException;

    /**
     * Base class for the service-side implementation. A subclass supplies all 23 methods and hands
     * this object out as its IBinder. The constructor registers the object under DESCRIPTOR, so
     * asInterface in the same process returns it directly instead of wrapping it in a Proxy.
     */
    public static abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        /**
         * Transaction codes run from 1 through 23, one per interface method, with no gaps or
         * repeats. Proxy sends them and onTransact switches on them, so both processes must use
         * identical numbering. Any other code falls through to Binder's default handling.
         */
        static final int  TRANSACTION_checked_ip_change_request=13   ;
        static final int TRANSACTION_getCheckedIPList =8;
        static final int TRANSACTION_getCurrentUseIP =20;
        static final int TRANSACTION_getDynamicProduct =17;
        static final int TRANSACTION_getMyipid =14;
        static final int TRANSACTION_getPassword =15;
        static final int TRANSACTION_getServer = 18;
        static final int TRANSACTION_getServiceType = 16;
        static final int TRANSACTION_getTunnelIP =  19;
        static final int TRANSACTION_getVpnDynamicExpireTime = 23;
        static final int TRANSACTION_getVpnElapseTime=22;
        static final int TRANSACTION_getVpnStartTime=21;
         static final int TRANSACTION_isVPNConnected=7;
         static final int TRANSACTION_manage_requestUseIP=6;
         static final int TRANSACTION_protect=1;
         static final int TRANSACTION_registerCallback=4;
         static final int TRANSACTION_requestSetIPList=11;
         static final int TRANSACTION_request_random_SetIPList=12;

         static final int TRANSACTION_setCheckedIPList=9;
        static final int TRANSACTION_setClearUseHistory=10;
        static final int TRANSACTION_stopVPN=3;
        static final int TRANSACTION_unregisterCallback=5;

        static final int TRANSACTION_userPause=2;

        /**
         * Interface token written first into every request and checked by enforceInterface on
         * receipt. It is also the reply to INTERFACE_TRANSACTION and the key for attachInterface
         * and queryLocalInterface. Changing it on one side only makes every call fail the token
         * check.
         */
        private static final String DESCRIPTOR = "net.raldelio.app.core.IOpenVPNServiceInternal";

        /**
         * Installs the fallback that every Proxy in the process uses when transact returns false.
         * Once a fallback is stored, any further call throws IllegalStateException, even one
         * passing null. A null impl while nothing is stored is refused by returning false and
         * leaves the slot empty.
         */
        public static boolean setDefaultImpl(IOpenVPNServiceInternal impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        /**
         * Returns the stored fallback, or null until setDefaultImpl has succeeded. Proxy reads it
         * through this method on every call, so a fallback installed later applies to existing
         * Proxy objects too.
         */
        public static IOpenVPNServiceInternal getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * On the service side the Stub is itself the binder, so handing this object out exposes
         * onTransact to other processes.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * attachInterface links this object with DESCRIPTOR so that queryLocalInterface returns
         * this very object. Without it, asInterface would wrap even a same-process binder in a
         * Proxy and route every call through Parcels.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into a usable interface, and a null binder yields null. If the binder
         * is a Stub of this interface in the current process, queryLocalInterface returns it and
         * calls become plain method calls. Otherwise, including when the local object has some
         * other type, a new Proxy wraps the binder and every call is marshalled.
         */
        public static IOpenVPNServiceInternal asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IOpenVPNServiceInternal)) {
                return new Proxy(obj);
            }
            return (IOpenVPNServiceInternal) iin;
        }

        /**
         * Runs in the service process for each incoming call. Each handled case checks the token,
         * reads arguments in the order the Proxy wrote them, and calls the subclass method. It
         * then writes a no-exception header and any result, and returns true to mark the code as
         * handled. Unlisted codes go to Binder.onTransact; its false return is what triggers the
         * Proxy's fallback.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            // Result holders shared across cases, one per return type. Each case assigns the
            // holder it needs just before writing it to the reply.
            boolean _booleanResult;
            List _listResult;
            String _stringResult;
            long _longResult;
            switch (code) {
                // INTERFACE_TRANSACTION is a system request asking which interface the binder
                // implements. It carries no token, so it is answered with DESCRIPTOR before any
                // enforceInterface check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_checked_ip_change_request:
                     // enforceInterface reads the token the Proxy wrote first and throws
                     // SecurityException if it is not DESCRIPTOR. A request meant for another
                     // interface therefore never reaches the implementation.
                     data.enforceInterface(DESCRIPTOR);
                     checked_ip_change_request();
                     // The no-exception header must come before any result, because the Proxy
                     // calls readException before reading a value. For void methods such as this
                     // one the header is the whole reply.
                     reply.writeNoException();
                     return true;
                case TRANSACTION_getCheckedIPList:
                    data.enforceInterface(DESCRIPTOR);
                    _listResult =getCheckedIPList();
                    reply.writeNoException();
                    // writeList records each element's type so the Proxy can rebuild the list with
                    // readArrayList. A null list is written as null rather than as an empty list.
                    reply.writeList(_listResult);
                    return  true;
                case TRANSACTION_getCurrentUseIP:
                    data.enforceInterface(DESCRIPTOR);
                    _stringResult = getCurrentUseIP();
                    reply.writeNoException();
                    // writeString and readString carry null through, so a null from the
                    // implementation reaches the caller as null.
                    reply.writeString(_stringResult);
                    return  true;
                case TRANSACTION_getDynamicProduct:
                    data.enforceInterface(DESCRIPTOR);
                    _stringResult = getDynamicProduct();
                    reply.writeNoException();
                    reply.writeString(_stringResult);
                    return  true;
                case TRANSACTION_getMyipid:
                    data.enforceInterface(DESCRIPTOR);
                    _stringResult = getMyipid();
                    reply.writeNoException();
                    reply.writeString(_stringResult);
                    return  true;
                case TRANSACTION_getPassword:
                    data.enforceInterface(DESCRIPTOR);
                    _stringResult = getPassword();
                    reply.writeNoException();
                    reply.writeString(_stringResult);
                    return  true;
                case TRANSACTION_getServer:
                    data.enforceInterface(DESCRIPTOR);
                    _stringResult = getServer();
                    reply.writeNoException();
                    reply.writeString(_stringResult);
                    return  true;
                case TRANSACTION_getServiceType:
                    data.enforceInterface(DESCRIPTOR);
                    _stringResult = getServiceType();
                    reply.writeNoException();
                    reply.writeString(_stringResult);
                    return  true;
                case TRANSACTION_getTunnelIP:
                     data.enforceInterface(DESCRIPTOR);
                     _stringResult =getTunnelIP();
                     reply.writeNoException();
                     reply.writeString(_stringResult);
                     return  true;
                case TRANSACTION_getVpnDynamicExpireTime:
                    data.enforceInterface(DESCRIPTOR);
                    _longResult = getVpnDynamicExpireTime();
                    reply.writeNoException();
                    // Written as a 64-bit value and read back with readLong on the Proxy side, so
                    // no range is lost.
                    reply.writeLong(_longResult);
                    return  true;
                case TRANSACTION_getVpnElapseTime:
                    data.enforceInterface(DESCRIPTOR);
                    _longResult =getVpnElapseTime();
                    reply.writeNoException();
                    reply.writeLong(_longResult);
                    return  true;
                case TRANSACTION_getVpnStartTime:
                    data.enforceInterface(DESCRIPTOR);
                    _longResult = getVpnStartTime();
                    reply.writeNoException();
                    reply.writeLong(_longResult);
                    return  true;
                case TRANSACTION_isVPNConnected:
                    data.enforceInterface(DESCRIPTOR);
                    _booleanResult = isVPNConnected();
                    reply.writeNoException();
                    // The boolean goes out as 1 or 0. For example, true is written as 1 here, and
                    // the Proxy's readInt() != 0 turns that 1 back into true.
                    reply.writeInt(_booleanResult?1:0);
                    return true;
                case TRANSACTION_manage_requestUseIP:
                    data.enforceInterface(DESCRIPTOR);
                    // The single long argument follows the token directly, matching the Proxy's
                    // writeLong.
                    manage_requestUseIP(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_protect:
                    data.enforceInterface(DESCRIPTOR);
                    // The argument is read as a plain int, the same value the Proxy wrote with
                    // writeInt.
                    _booleanResult =protect(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_booleanResult?1:0);
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a strong binder. The callback type's own
                    // Stub.asInterface converts it before registerCallback receives it. A null
                    // binder, which the Proxy sends for a null cb, is passed to that converter as
                    // is.
                    registerCallback(net.raldelio.app.core.IOpenVPNServiceInternalCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;

                case TRANSACTION_requestSetIPList:
                    data.enforceInterface(DESCRIPTOR);
                    requestSetIPList();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_request_random_SetIPList:
                    data.enforceInterface(DESCRIPTOR);
                    request_random_SetIPList();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setCheckedIPList:
                    data.enforceInterface(DESCRIPTOR);
                    // readArrayList needs a class loader to recreate Parcelable elements. The
                    // loader of the concrete Stub subclass is used, so element classes must be
                    // visible to it.
                    setCheckedIPList(data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    return  true;
                case TRANSACTION_setClearUseHistory:
                    data.enforceInterface(DESCRIPTOR);
                    setClearUseHistory();
                    reply.writeNoException();
                    return  true;
                case TRANSACTION_stopVPN:
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int decodes as true, matching the Proxy's 1/0 encoding of
                    // isPause.
                    _booleanResult = stopVPN(data.readInt()!=0);
                    reply.writeNoException();
                    reply.writeInt(_booleanResult?1:0);
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // Decoded the same way as in registerCallback, from the strong binder the
                    // Proxy wrote.
                    unregisterCallback(net.raldelio.app.core.IOpenVPNServiceInternalCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;

                case TRANSACTION_userPause:
                    data.enforceInterface(DESCRIPTOR);
                    // No result follows the header here, so the Proxy reads nothing after
                    // readException.
                    userPause(data.readInt()!=0);
                    reply.writeNoException();
                    return true;

                default:
                    // Unknown codes are handed to Binder, which answers its own system requests
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation used when the binder lives in another process. Each method
         * obtains two pooled Parcels and writes the token and arguments. It then makes a blocking
         * transact with flags 0 and reads the header and result from the reply. If transact
         * returns false and a fallback is set, the call goes to that fallback instead and the
         * reply is ignored.
         */
        private static class Proxy implements IOpenVPNServiceInternal {
            /**
             * Process-wide fallback shared by every Proxy, set through Stub.setDefaultImpl and
             * read through getDefaultImpl.
             */
            public static IOpenVPNServiceInternal sDefaultImpl;
            /**
             * The remote binder every call is sent through, set once in the constructor.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token this Proxy writes at the start of each request.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * The request is the token followed by one long, mirroring the
             * TRANSACTION_manage_requestUseIP case in onTransact.
             */
            public void manage_requestUseIP(long ip) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(ip);
                    // If transact succeeds, or returns false with no fallback set, readException
                    // rethrows any exception the service reported. Only a false return with a
                    // fallback set sends the call to getDefaultImpl() instead.
                    if (mRemote.transact(TRANSACTION_manage_requestUseIP, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        getDefaultImpl().manage_requestUseIP(ip);
                    }
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws, and neither may be used afterwards.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerCallback(IOpenVPNServiceInternalCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder. Otherwise the callback's binder is
                    // written, so the service receives a handle it can call into this process
                    // with.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    if (mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        // On the fallback path the original callback object is passed straight
                        // through, with no marshalling.
                        getDefaultImpl().registerCallback(cb);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean stopVPN(boolean isPause) throws RemoteException {
                // The initial false is overwritten on both branches before the return, and an
                // exception leaves the method without returning it.
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isPause ? 1 : 0);
                    if (mRemote.transact(TRANSACTION_stopVPN, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        // The result is read only after readException, the same order in which
                        // onTransact writes them.
                        _result = _reply.readInt() != 0;
                    } else {
                        _result = getDefaultImpl().stopVPN(isPause);
                    }
                    // Returning inside try is sound here: the value is already read out, and
                    // finally then recycles the Parcels.
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterCallback(IOpenVPNServiceInternalCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded exactly as in registerCallback, with null becoming a null binder.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    if (mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        getDefaultImpl().unregisterCallback(cb);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void userPause(boolean isPause) throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same 1/0 boolean encoding as stopVPN, but no result is read back.
                    _data.writeInt(isPause ? 1 : 0);
                    if (mRemote.transact(TRANSACTION_userPause, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        getDefaultImpl().userPause(isPause);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public boolean protect(int fd) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // fd is written as a plain int, and the boolean reply is decoded from 1/0.
                    _data.writeInt(fd);
                    if (mRemote.transact(TRANSACTION_protect, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readInt() != 0;
                    } else {
                        _result = getDefaultImpl().protect(fd);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List getCheckedIPList() throws RemoteException {
                List _result=null;

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getCheckedIPList, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        // readArrayList builds a new list from the reply before finally recycles
                        // it, using the Proxy class's loader for element types. A null list from
                        // the service comes back as null.
                        _result =_reply.readArrayList(getClass().getClassLoader());
                    } else {
                        _result =  getDefaultImpl().getCheckedIPList();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // Returned after the finally block, since the list no longer depends on the
                // recycled reply.
                return  _result;
            }

            public boolean isVPNConnected() throws RemoteException {
                boolean _result = false;

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_isVPNConnected, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        // Any non-zero int from the service means true.
                        _result =_reply.readInt()!=0;
                    } else {
                        _result =  getDefaultImpl().isVPNConnected();
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void setClearUseHistory() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments and no result: the request is only the token and the reply is
                    // only the exception header.
                    if (mRemote.transact(TRANSACTION_setClearUseHistory, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                         getDefaultImpl().setClearUseHistory();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void checked_ip_change_request() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same token-only request as setClearUseHistory, differing only in the
                    // transaction code.
                    if (mRemote.transact(TRANSACTION_checked_ip_change_request, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        getDefaultImpl().checked_ip_change_request();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void requestSetIPList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Token-only request. Whatever the service does runs on its side, and nothing
                    // comes back except a possible exception.
                    if (mRemote.transact(TRANSACTION_requestSetIPList, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        getDefaultImpl().requestSetIPList();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void request_random_SetIPList() throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Token-only request, sent under its own code 12 so the service can tell it
                    // apart from requestSetIPList, which uses 11.
                    if (mRemote.transact(TRANSACTION_request_random_SetIPList, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        getDefaultImpl().request_random_SetIPList();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCheckedIPList(List checkedIPList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeList throws if an element cannot be marshalled, and it does so before
                    // any transaction is sent.
                    _data.writeList(checkedIPList);
                    if (mRemote.transact(TRANSACTION_setCheckedIPList, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        // The fallback receives the caller's original list object, not a copy read
                        // back from a Parcel.
                        getDefaultImpl().setCheckedIPList(checkedIPList);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }


            }

            @Override
            public String getServiceType() throws RemoteException {
                String _result =null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getServiceType, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        // readString returns null when the service wrote null.
                        _result =_reply.readString();
                    } else {
                        _result =  getDefaultImpl().getServiceType();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getPassword() throws RemoteException {
                String _result =null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getPassword, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        // Read as a string from the reply like the other string getters, and null
                        // when the service returned null.
                        _result =_reply.readString();
                    } else {
                        _result =  getDefaultImpl().getPassword();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public String getDynamicProduct() throws RemoteException {
                String _result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getDynamicProduct, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        _result =_reply.readString();
                    } else {
                        _result =  getDefaultImpl().getDynamicProduct();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public String getMyipid() throws RemoteException {
                String _result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getMyipid, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        // Same string layout as the other getters: the header, then one string.
                        _result =_reply.readString();
                    } else {
                        _result =  getDefaultImpl().getMyipid();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public String getServer() throws RemoteException {
                String _result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getServer, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        _result =_reply.readString();
                    } else {
                        _result =  getDefaultImpl().getServer();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public String getTunnelIP() throws RemoteException {
                String _result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getTunnelIP, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        _result =_reply.readString();
                    } else {
                        _result =  getDefaultImpl().getTunnelIP();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public String getCurrentUseIP() throws RemoteException {
                String _result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getCurrentUseIP, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        // The header and string are read in the order the
                        // TRANSACTION_getCurrentUseIP case writes them.
                        _result =_reply.readString();
                    } else {
                        _result =  getDefaultImpl().getCurrentUseIP();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public long getVpnStartTime() throws RemoteException {
                // -1 is only the initial value. Both branches overwrite it, so no completed call
                // returns it unless the service or fallback itself returns -1.
                long _result = -1;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getVpnStartTime, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        _result =_reply.readLong();
                    } else {
                        _result =  getDefaultImpl().getVpnStartTime();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public long getVpnElapseTime() throws RemoteException {
                long _result = -1;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getVpnElapseTime, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        // The 64-bit value is read back exactly as the service wrote it.
                        _result =_reply.readLong();
                    } else {
                        _result =  getDefaultImpl().getVpnElapseTime();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long getVpnDynamicExpireTime() throws RemoteException {
                long _result = -1;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getVpnDynamicExpireTime, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        // Same long layout as getVpnStartTime and getVpnElapseTime.
                        _result =_reply.readLong();
                    } else {
                        _result =  getDefaultImpl().getVpnDynamicExpireTime();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }

    /**
     * No-op implementation: void methods do nothing, booleans return false, Lists and Strings
     * return null, and longs return 0. Its asBinder returns null. It can be passed to
     * Stub.setDefaultImpl so that unhandled remote calls quietly yield these values.
     */
    class Default implements IOpenVPNServiceInternal {
        @Override
        public void manage_requestUseIP(long ip) throws RemoteException {

        }

        @Override
        public void registerCallback(IOpenVPNServiceInternalCallback cb) throws RemoteException {

        }

        @Override
        public boolean stopVPN(boolean isPause) throws RemoteException {
            // false here, so a Proxy that falls back to Default reports that stopVPN returned
            // false.
            return false;
        }

        @Override
        public void unregisterCallback(IOpenVPNServiceInternalCallback cb) throws RemoteException {

        }

        @Override
        public void userPause(boolean isPause) throws RemoteException {

        }

        @Override
        public boolean protect(int fd) throws RemoteException {
            return false;
        }

        @Override
        public List getCheckedIPList() throws RemoteException {
            // null, not an empty list, so callers using the fallback must handle a null list.
            return null;
        }

        @Override
        public boolean isVPNConnected() throws RemoteException {
            return false;
        }

        @Override
        public void setClearUseHistory() throws RemoteException {

        }

        @Override
        public void checked_ip_change_request() throws RemoteException {

        }

        @Override
        public void requestSetIPList() throws RemoteException {

        }

        @Override
        public void request_random_SetIPList() throws RemoteException {

        }

        @Override
        public void setCheckedIPList(List checkedIPList) throws RemoteException {

        }

        @Override
        public String getServiceType() throws RemoteException {
            return null;
        }

        @Override
        public String getPassword() throws RemoteException {
            return null;
        }

        @Override
        public String getDynamicProduct() throws RemoteException {
            return null;
        }

        @Override
        public String getMyipid() throws RemoteException {
            return null;
        }

        @Override
        public String getServer() throws RemoteException {
            return null;
        }

        @Override
        public String getTunnelIP() throws RemoteException {
            return null;
        }

        @Override
        public String getCurrentUseIP() throws RemoteException {
            return null;
        }

        @Override
        public long getVpnStartTime() throws RemoteException {
            // Default reports 0 for every time value, unlike the -1 Proxy uses as its initial
            // value.
            return 0;
        }

        @Override
        public long getVpnElapseTime() throws RemoteException {
            return 0;
        }

        @Override
        public long getVpnDynamicExpireTime() throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            // Null means no binder stands behind this object, and Stub.asInterface never returns a
            // Default.
            return null;
        }
    }
}

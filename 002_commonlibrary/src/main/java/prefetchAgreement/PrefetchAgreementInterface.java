/*
 * A hand-written Binder interface with one call, fetchDetails, that takes and returns a string. A
 * service subclasses Stub, whose constructor attaches it under DESCRIPTOR. asInterface therefore
 * hands back the object itself when caller and service share a process. Otherwise the caller gets
 * a Proxy, which writes the descriptor token and the request into a Parcel, sends transaction code
 * 1, then reads any exception and the reply string. Stub.onTransact reverses these steps on the
 * service side, so both ends must agree on the descriptor and the code.
 */
package prefetchAgreement;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PrefetchAgreementInterface extends IInterface {

    String DESCRIPTOR = "prefetchAgreement.PrefetchAgreementInterface";

    String fetchDetails(String request) throws RemoteException;

    abstract class Stub extends Binder implements PrefetchAgreementInterface {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local implementation when the binder is in this process, else a proxy to it. */
        public static PrefetchAgreementInterface asInterface(IBinder binder) {
            // A null binder gives null rather than a proxy, so callers must check the result.
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof PrefetchAgreementInterface) {
                return (PrefetchAgreementInterface) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION answers with the descriptor, which lets a remote caller
                // ask for the binder's interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    // enforceInterface throws a SecurityException when the token the proxy wrote
                    // doesn't match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.fetchDetails(data.readString());
                    // writeNoException has to come before the result, because the proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements PrefetchAgreementInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String fetchDetails(String request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(request);
                    remote.transact(1, data, reply, 0);
                    // Rethrows an exception the service side wrote into the reply. Otherwise it
                    // consumes the status marker so the string comes next.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

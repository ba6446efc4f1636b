/*
 * Declares a Binder interface with one remote call, sendMessage, and the plumbing to serve and
 * make that call across processes. Stub is the receiving side: it registers itself under the
 * descriptor string and, in onTransact, turns transaction code 1 into a sendMessage call on the
 * subclass and writes the reply. StubProxy is the calling side: it wraps a remote IBinder, packs
 * the descriptor token and the message into a Parcel and sends code 1. Both sides must use the
 * same descriptor and code, or the call is rejected. Default answers every call with null.
 */
package DrabeLio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DrabeLioInterface extends IInterface {


    String sendMessage(String msg) throws RemoteException;

    abstract class Stub extends Binder implements DrabeLioInterface{
        public static int interfaceVersion;
        public Stub(){
            // attachInterface links the descriptor to this object, so a queryLocalInterface call
            // with the same string in the same process returns this object rather than a proxy.
            this.attachInterface(this, "DrabeLio.DrabeLioInterface");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int i1) throws RemoteException {
            String myInterfaceName = "DrabeLio.DrabeLioInterface";
            switch( i) {
                case INTERFACE_TRANSACTION:
                    parcel1.writeString(myInterfaceName);
                    return true;
                case 1: //the first function in my interface
                    // enforceInterface checks the token that the proxy wrote with
                    // writeInterfaceToken and throws SecurityException if it does not match.
                    parcel.enforceInterface(myInterfaceName);
                    String result = this.sendMessage(parcel.readString());
                    // writeNoException must come before the result, because the proxy calls
                    // readException first and then readString.
                    parcel1.writeNoException();
                    parcel1.writeString(result);
                    return true;
            }
            // Any other code, including system transactions, is passed on to Binder.onTransact.
            return super.onTransact(i, parcel, parcel1, i1);
        }

        public static class StubProxy implements DrabeLioInterface {

            public IBinder remote;

            public StubProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }


            @Override
            public String sendMessage(String msgValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("DrabeLio.DrabeLioInterface");
                    data.writeString(msgValue);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels come from the shared pool and are returned in finally, even
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    class Default implements DrabeLioInterface {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String sendMessage(String msgValue) throws RemoteException {
            return null;
        }

    }

}

/*
 * Decodes incoming Binder transactions for Room's multi-instance invalidation service and calls
 * the matching service method on this object. The constructor attaches the object under the
 * service descriptor. Each `onTransact` case verifies that descriptor, reads its arguments from
 * the parcel in a fixed order, and writes any result to the reply parcel. Codes it does not handle
 * go to Binder's default handling.
 */
package app.db;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.IMultiInstanceInvalidationCallback;
import androidx.room.IMultiInstanceInvalidationService;

/**
 * The subclass must be an IMultiInstanceInvalidationService, because every transaction casts this
 * to it. Code 1 registers a callback, 2 unregisters one, and 3 broadcasts table invalidations.
 */
public abstract class MultiInstanceInvalidationStub extends Binder implements IInterface {

    @Override
    public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {

        switch (code) {
            // Answers the descriptor query so the caller can check it is talking to this
            // interface.
            case INTERFACE_TRANSACTION: {
                reply.writeString("androidx.room.IMultiInstanceInvalidationService");
                return true;
            }
            case 1: {
                // `enforceInterface` throws `SecurityException` unless the caller wrote this same
                // descriptor first. The binder and then the name must be read in the order the
                // caller wrote them.
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
                IMultiInstanceInvalidationCallback callback = IMultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder());
                String name = data.readString();
                int clientId = ((IMultiInstanceInvalidationService)this).registerCallback(callback, name);
                // The no-exception marker must come before the client id, because the caller reads
                // the reply in that order.
                reply.writeNoException();
                reply.writeInt(clientId);
                return true;
            }
            case 2: {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
                IMultiInstanceInvalidationCallback callback = IMultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder());
                // The client id is read after the callback binder, matching the caller's write
                // order.
                int clientId = data.readInt();
                ((IMultiInstanceInvalidationService)this).unregisterCallback(callback, clientId);
                reply.writeNoException();
                return true;
            }
            case 3: {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
                int clientId = data.readInt();
                String[] tables = data.createStringArray();
                ((IMultiInstanceInvalidationService)this).broadcastInvalidation(clientId, tables);
                // No reply is written for this code, not even the no-exception marker.
                return true;
            }
        }

        // Binder's default `onTransact` returns false for codes it does not know.
        return super.onTransact(code, data, reply, flags);

    }

    public MultiInstanceInvalidationStub() {
        // Registering this object as the local implementation lets `asInterface` in the same
        // process return this object rather than a proxy.
        attachInterface(this, "androidx.room.IMultiInstanceInvalidationService");
    }

    @NonNull
    @Override
    public IBinder asBinder() {
        return this;
    }

}

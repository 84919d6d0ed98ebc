package app.service;

import android.os.RemoteException;

/** Told of a state change; may fail like a remote call. */
public interface Callback {
    void onChanged(int state) throws RemoteException;
}

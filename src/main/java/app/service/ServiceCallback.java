/*
 * Single-method callback that receives a Callback and an int state, and may throw RemoteException.
 */
package app.service;

import android.os.RemoteException;

public interface ServiceCallback {
  void dispatch(Callback cb, int i) throws RemoteException;
}

/*
 * Stand-in for the AIDL interface of the printer SDK's print service, which no registry serves.
 * Only the calls that the Gprinter plugin makes. The stand-in service runs in the app's own
 * process, so asInterface hands back the local Stub itself.
 */
package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface GpService extends IInterface {

    /**
     * Returns a GpCom.ERROR_CODE ordinal.
     */
    int openPort(int printerId, int portType, String deviceName, int portNumber) throws RemoteException;

    void closePort(int printerId) throws RemoteException;

    /**
     * The status comes later, in the broadcast "action.device.real.status" tagged with requestCode.
     */
    int queryPrinterStatus(int printerId, int timeout, int requestCode) throws RemoteException;

    int printeTestPage(int printerId) throws RemoteException;

    /**
     * b64 holds the ESC/POS bytes, Base64 encoded. Returns a GpCom.ERROR_CODE ordinal.
     */
    int sendEscCommand(int printerId, String b64) throws RemoteException;

    abstract class Stub extends Binder implements GpService {
        private static final String DESCRIPTOR = "com.gprinter.aidl.GpService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GpService asInterface(IBinder obj) {
            // For a binder from another process this gives null, where generated AIDL code wraps
            // such a binder in a proxy.
            return obj == null ? null : (GpService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Stand-in for the printer SDK's print service, which no registry serves, and for the Bluetooth
 * printer behind it: no radio link is made. A port opens for any valid Bluetooth address, and what
 * is printed is appended, as its raw ESC/POS bytes, to one file per printer in the service's files
 * folder (<printer address>.prn). It sends the broadcasts that the Gprinter plugin listens for.
 */
package com.gprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom.ERROR_CODE;
import com.gprinter.command.GpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GpPrintService extends Service {

    /** Printer id to the address of its open port. */
    private final Map<Integer, String> openPorts = new HashMap<Integer, String>();

    private final GpService.Stub binder = new GpService.Stub() {
        @Override
        public int openPort(int printerId, int portType, String deviceName, int portNumber) {
            if (!BluetoothAdapter.checkBluetoothAddress(deviceName)) {
                return ERROR_CODE.INVALID_BLUETOOTH_ADDRESS.ordinal();
            }
            if (openPorts.containsKey(printerId)) {
                return ERROR_CODE.DEVICE_ALREADY_OPEN.ordinal();
            }
            openPorts.put(printerId, deviceName);
            // connecting, connected, then a valid printer
            for (int state : new int[] {2, 3, 5}) {
                sendConnectStatus(state);
            }
            return ERROR_CODE.SUCCESS.ordinal();
        }

        @Override
        public void closePort(int printerId) {
            openPorts.remove(printerId);
            sendConnectStatus(0);
        }

        /** Status 0 is a ready printer; a closed port answers 0x10, a timeout. */
        @Override
        public int queryPrinterStatus(int printerId, int timeout, int requestCode) {
            sendBroadcast(new Intent("action.device.real.status")
                    .putExtra("printer.request_code", requestCode)
                    .putExtra("action.printer.real.status", openPorts.containsKey(printerId) ? 0 : 0x10));
            return ERROR_CODE.SUCCESS.ordinal();
        }

        @Override
        public int printeTestPage(int printerId) {
            EscCommand page = new EscCommand();
            page.addInitializePrinter();
            page.addText("Test page " + openPorts.get(printerId) + "\n");
            page.addPrintAndLineFeed();
            return print(printerId, GpUtils.ByteTo_byte(page.getCommand()));
        }

        @Override
        public int sendEscCommand(int printerId, String b64) {
            return print(printerId, Base64.decode(b64, Base64.DEFAULT));
        }
    };

    private void sendConnectStatus(int state) {
        sendBroadcast(new Intent("action.connect.status").putExtra("connect.status", state));
    }

    private int print(int printerId, byte[] data) {
        String address = openPorts.get(printerId);
        if (address == null) {
            return ERROR_CODE.FAILED.ordinal();
        }
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), address + ".prn"), true)) {
            out.write(data);
        } catch (IOException e) {
            return ERROR_CODE.FAILED.ordinal();
        }
        sendBroadcast(new Intent("action.device.receipt.response"));
        return ERROR_CODE.SUCCESS.ordinal();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

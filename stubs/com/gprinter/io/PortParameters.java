/*
 * Stand-in for the printer SDK's port description, which no registry serves: the fields that the
 * Gprinter plugin sets and reads.
 */
package com.gprinter.io;

public class PortParameters {
    private int portType;
    private int portNumber;
    private boolean portOpenState;
    private String bluetoothAddr;

    public void setPortType(int portType) {
        this.portType = portType;
    }

    public int getPortType() {
        return portType;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setPortOpenState(boolean portOpenState) {
        this.portOpenState = portOpenState;
    }

    public boolean getPortOpenState() {
        return portOpenState;
    }

    public void setBluetoothAddr(String bluetoothAddr) {
        this.bluetoothAddr = bluetoothAddr;
    }

    public String getBluetoothAddr() {
        return bluetoothAddr;
    }
}

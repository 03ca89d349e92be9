/*
 * Stand-in for the printer SDK's result codes, which no registry serves. The service returns an
 * ERROR_CODE ordinal; the Gprinter plugin reads it back with ERROR_CODE.values()[rc].
 */
package com.gprinter.command;

public class GpCom {
    public enum ERROR_CODE {
        SUCCESS,
        FAILED,
        DEVICE_ALREADY_OPEN,
        INVALID_DEVICE_PARAMETERS,
        INVALID_BLUETOOTH_ADDRESS
    }
}

package com.hdx.lib.serial;

/**
 * Stand-in for the HDX serial port library: the port's settings.
 */
public class SerialParam {
    private final int baudRate;
    private final String path;
    private final int flags;

    public SerialParam(int baudRate, String path, int flags) {
        this.baudRate = baudRate;
        this.path = path;
        this.flags = flags;
    }
}

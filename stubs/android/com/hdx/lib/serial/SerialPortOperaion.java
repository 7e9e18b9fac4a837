package com.hdx.lib.serial;

import android.os.Handler;

/**
 * Stand-in for the HDX serial port library, which drives the customer display. There is no port:
 * every value written is kept, as a char, in {@link #written}.
 */
public class SerialPortOperaion {
    public final StringBuilder written = new StringBuilder();

    public SerialPortOperaion(Handler handler, SerialParam param) {
    }

    public void StartSerial() {
    }

    public synchronized void WriteData(int... data) {
        for (int value : data) {
            written.append((char) value);
        }
    }
}

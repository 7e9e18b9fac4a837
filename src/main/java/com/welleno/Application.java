/*
 * Sets up app-wide state when the process starts. The constructor publishes the instance for
 * static access, and attachBaseContext applies the saved language before onCreate runs. onCreate
 * then initializes StorePreferences and Printooth, and opens a serial port only when the app
 * targets SDK 22.
 */
package com.welleno;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.hdx.lib.serial.SerialParam;
import com.hdx.lib.serial.SerialPortOperaion;
import com.mazenrashed.printooth.Printooth;
import com.welleno.helper.LocaleHelper;
import com.welleno.helper.StorePreferences;

public class Application extends android.app.Application {

    private static Application instance;
    public SerialPortOperaion mSerialPortOperaion;

    @Override
    public void onCreate() {
        super.onCreate();
        StorePreferences.getInstance().init(this);
        Printooth.INSTANCE.init(this);

        int targetSdkVersion = getApplicationContext().getApplicationInfo().targetSdkVersion;
        // If StartSerial fails, the exception is dropped and mSerialPortOperaion stays set but not
        // running; under any other target SDK the field stays null.
        if (targetSdkVersion == 22) {
            mSerialPortOperaion = new SerialPortOperaion(null, new SerialParam(2400, "/dev/ttyS3", 0));
            try {
                mSerialPortOperaion.StartSerial();
            } catch  (Exception e) {

            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(base);

        String languageCode = pref.getString("language", "en");

        super.attachBaseContext(LocaleHelper.onAttach(base, languageCode));
    }

    public Application() {

        instance = this;
    }

    /**
     * Returns null until the framework has constructed the Application.
     */
    public static Application getInstance() {
        return instance;
    }
}

/*
 * Common base for the app's screens, covering language setup and a serial customer display. Before
 * the activity is created, the base context is passed through LocaleHelper.onAttach. On creation,
 * the language code saved under "language" in the default shared preferences is applied to both
 * the activity's and the application's resources. showLed and clearLed write command bytes to the
 * Application singleton's mSerialPortOperaion and do nothing while it is null. On destroy, the
 * activity tries to unregister mNetworkReceiver and tolerates the case where it was never
 * registered.
 */
package com.welleno.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.hdx.lib.serial.SerialPortOperaion;
import com.welleno.Application;
import com.welleno.helper.LocaleHelper;

import java.util.Locale;

/**
 * Base for the app's screens. It applies the saved language and drives the serial customer
 * display when the application holds a serial port.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Connectivity receiver, handed to registerReceiver and unregisterReceiver by the helpers
     * below.
     */
    private BroadcastReceiver mNetworkReceiver;


    @Override
    protected void attachBaseContext(Context newBase) {
        // The superclass only ever sees the context returned by LocaleHelper.onAttach, so the
        // activity's resources come from that context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy(), so a failure to unregister cannot stop the superclass
        // teardown.
        unregisterNetworkChanges();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no saved value, the code "en" is used.
        setApplicationLanguage(sharedPreferences.getString("language", "en"));
    }

    private void registerNetworkBroadcastForNougat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    protected void unregisterNetworkChanges() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered; the catch prints it so onDestroy still finishes.
            unregisterReceiver(mNetworkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends key with the given status, but only while the application holds a serial port.
     */
    public  void showLed(String key, String type) {
        if(Application.getInstance().mSerialPortOperaion != null) {
            new showLed().run(key, type);
        }
    }

    /**
     * Same as showLed(key, "product").
     */
    public void showLed(String key) {
        if(Application.getInstance().mSerialPortOperaion != null) {
            new showLed().run(key, "product");
        }
    }

    /**
     * Blanks the display, and is a no-op without a serial port.
     */
    public void clearLed() {
        if(Application.getInstance().mSerialPortOperaion != null) {
            new clearLed().run();
        }
    }


    /**
     * run(key, status) overloads Thread.run rather than overriding it, and callers invoke it
     * directly without start(). The serial writes therefore happen on the calling thread.
     */
    public class showLed extends Thread {

        public void run(String key, String status)
        {
            super.run();
            // Each unused slot stays a space, so a short key is padded to eight characters and a
            // longer one is cut to its first eight.
            char key1 =  ' ';
            char key2 = ' ';
            char key3 =  ' ';
            char key4 =  ' ';
            char key5 =  ' ';
            char key6 =  ' ';
            char key7 =  ' ';
            char key8 =  ' ';
            try
            {
                // The display shows at most eight characters; missing ones stay blank
                for(int i = 0; i < key.length(); i++)
                {
                    // Index i fills slot i+1. For example, "12.50" gives '1','2','.','5','0'
                    // followed by three spaces; indexes 8 and up match no case and are dropped.
                    switch (i) {
                        case 0:
                            key1 = key.charAt(i);
                            break;
                        case 1:
                            key2 = key.charAt(i);
                            break;
                        case 2:
                            key3 = key.charAt(i);
                            break;
                        case 3:
                            key4 = key.charAt(i);
                            break;
                        case 4:
                            key5 = key.charAt(i);
                            break;
                        case 5:
                            key6 = key.charAt(i);
                            break;
                        case 6:
                            key7 = key.charAt(i);
                            break;
                        case 7:
                            key8 = key.charAt(i);
                            break;
                    }
                }

                // The port is read again here, and a null found now also writes nothing.
                SerialPortOperaion serialPortOperaion = Application.getInstance().mSerialPortOperaion;
                if (serialPortOperaion != null) {
                    // One write carries a fixed prefix, the eight padded characters and a closing
                    // byte. A null key has already thrown in key.length() and ended up in the
                    // empty catch.
                    serialPortOperaion.WriteData(
                            0xc, 0x1b, 'Q','A',
                            key1,key2,key3,key4,key5,key6,key7,key8,
                            0x0d);

                    // Only "product" or "total" sends the extra three-byte command; they differ in
                    // the last byte, '1' or '2'. Any other status sends the text alone, and a null
                    // status throws here after the text was written.
                    if(status.equals("product")){
                        serialPortOperaion.WriteData(0x1b,'s','1');
                    }

                    if(status.equals("total")){
                        serialPortOperaion.WriteData(0x1b,'s','2');
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    public class clearLed extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                SerialPortOperaion serialPortOperaion = Application.getInstance().mSerialPortOperaion;
                if (serialPortOperaion != null) {
                    // Two writes: the single byte that also opens showLed's text command, then the
                    // status command ending in '0'.
                    serialPortOperaion.WriteData(0xc);
                    serialPortOperaion.WriteData(0x1b,'s','0');
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The same locale is set on the activity's and the application's resources, so strings looked
     * up through either context follow the saved language.
     */
    private void setApplicationLanguage(String language) {
        Resources activityRes = getResources();
        Configuration activityConf = activityRes.getConfiguration();
        // Built from a language code alone with no country, e.g. "de" gives new Locale("de").
        Locale newLocale = new Locale(language);
        activityConf.setLocale(newLocale);
        activityRes.updateConfiguration(activityConf,activityRes.getDisplayMetrics());
        Resources applicationRes = getApplicationContext().getResources();
        Configuration applicationConf = applicationRes.getConfiguration();
        applicationConf.setLocale(newLocale);
        applicationRes.updateConfiguration(applicationConf, applicationRes.getDisplayMetrics());
    }

}

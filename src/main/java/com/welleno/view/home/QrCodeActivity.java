/*
 * Shows the selected store's QR code, held as a Base64 string, and saves it as a PNG in the public
 * Pictures directory. onCreate decodes the string and displays it. The button runs
 * checkPermissions, which either saves at once or requests the storage permissions;
 * onRequestPermissionsResult then continues the save when all of them are granted. downloadQrCode
 * decodes the string again instead of reading the shown image, writes the file, and broadcasts it
 * to the media scanner.
 */
package com.welleno.view.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welleno.R;
import com.welleno.data.Viewer;
import com.welleno.view.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QrCodeActivity extends BaseActivity {


    private ImageView imgStoreQrcode;
    private Button btnDownloadQrcode;
    /**
     * Checked and requested together; the save needs all of them.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.download_epos_qr);

        imgStoreQrcode = findViewById(R.id.imgStoreQrcode);
        btnDownloadQrcode = findViewById(R.id.btnDownloadQrcode);

        // Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
        // returns null for bytes that are not an image, which leaves the view empty.
        byte[] qrBytes = Base64.decode(Viewer.getInstance().getSelectStore().getQrCode(), Base64.DEFAULT);
        Bitmap qrBitmap = BitmapFactory.decodeByteArray(qrBytes, 0, qrBytes.length);
        imgStoreQrcode.setImageBitmap(qrBitmap);

        btnDownloadQrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On false the save is deferred to onRequestPermissionsResult rather than dropped.
                if(checkPermissions()) {
                    downloadQrCode();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including home, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void downloadQrCode() {
        byte[] qrBytes = Base64.decode(Viewer.getInstance().getSelectStore().getQrCode(), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(qrBytes, 0, qrBytes.length);
        // A code that is no image has nothing to save.
        if (bmp == null) {
            Toast.makeText(this.getBaseContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled during the write to block repeat taps. It is re-enabled on success and in both
        // catch blocks.
        btnDownloadQrcode.setEnabled(false);

        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // The name comes from the store, e.g. store "Main" gives qr_code_Main.png. Saving the same
        // store again overwrites that file, because FileOutputStream truncates it.
        File file = new File(path, "qr_code_" + Viewer.getInstance().getSelectStore().getName() +".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The stream is closed before the scan, so the scanner sees the complete file.
            out.close();
            scanFile(this.getBaseContext(), Uri.fromFile(file));
            btnDownloadQrcode.setEnabled(true);
            Toast.makeText(this.getBaseContext(), getResources().getString(R.string.qr_code_saved), Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            btnDownloadQrcode.setEnabled(true);
            e.printStackTrace();
            Toast.makeText(this.getBaseContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            btnDownloadQrcode.setEnabled(true);
            e.printStackTrace();
            Toast.makeText(this.getBaseContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the media scanner to index the file at the URI, so it shows up among the device's
     * pictures.
     */
    private void scanFile(Context context, Uri myUri){
        Intent mediaScanIntent = new Intent(
                "android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        mediaScanIntent.setData(myUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns true only when every permission is already granted. Otherwise it requests the
     * missing ones with code 100 and returns false, and saving continues in
     * onRequestPermissionsResult once they are granted.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();

        // Only permissions not yet granted are requested. Example: if read is granted and write is
        // not, the request holds only write.
        for (String p: permissions) {
            result = ContextCompat.checkSelfPermission(this.getBaseContext(), p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),100);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grandResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grandResults);
        // Code 100 matches the request made in checkPermissions: the save goes on only when every
        // permission was granted. Any other code closes the screen.
        if(requestCode == 100) {
            // A cancelled request delivers an empty result array. Starting from length > 0 means
            // that case does not save, and each result must then be granted.
            boolean granted = grandResults.length > 0;
            for (int result : grandResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                downloadQrCode();
            }
        }else {
            finish();
        }
    }

}

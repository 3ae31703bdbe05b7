/*
 * Opens the camera to scan QR and EAN-13 codes, returns the first result to the caller and
 * finishes at once. The camera runs only between onResume and onPause, and this activity is
 * registered as the result handler each time before the camera starts.
 */
package com.jalrorix.commonlib.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jalrorix.commonlib.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle("扫码");
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        formats.add(BarcodeFormat.EAN_13);
        setContentView(R.layout.activity_scanner);
        scannerView = (ZXingScannerView) findViewById(R.id.scanner);
        scannerView.setFormats(formats);
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        scannerView.setAutoFocus(true);
    }

    @Override
    public void handleResult(Result result) {
        Intent intent = new Intent();
        intent.putExtra("result", result.getText());
        // The format goes back as its enum name, such as "QR_CODE", next to the decoded text under
        // "result".
        intent.putExtra("result_format", result.getBarcodeFormat().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here releases the camera whenever the screen leaves the foreground.
        scannerView.stopCamera();
    }

}

package com.velnotra.switchpasspos;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeView;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.widget.ScannerOverlayView;

/**
 * The scanner screens' base (layout activity_qr_scanner): camera view with a dimmed overlay around
 * the scan window, the subclass's title, Cancel and Back returning RESULT_CANCELED. Each decoded
 * code goes to {@link #onBarcodeScanned} on the main thread; decoding then stops until
 * {@link #restartDecoding}. Without the camera permission the screen closes.
 */
public abstract class BaseStyledQrScannerActivity extends AppCompatActivity {

    private static final int CAMERA_REQUEST_CODE = 1002;

    protected BarcodeView barcodeView;

    private final BarcodeCallback barcodeCallback = result -> onBarcodeScanned(result.getText());

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        barcodeView = findViewById(R.id.barcodeScannerView);
        ((TextView) findViewById(R.id.textScannerTitle)).setText(getScannerTitleResId());
        if (!shouldShowTopBanner()) {
            findViewById(R.id.includeScannerBanner).setVisibility(View.GONE);
        }
        findViewById(R.id.buttonCancelScan).setOnClickListener(v -> cancelScan());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                cancelScan();
            }
        });
        View window = findViewById(R.id.viewScannerWindow);
        ScannerOverlayView overlay = findViewById(R.id.viewScannerOverlay);
        // Bounds exist only after layout.
        window.post(() -> overlay.setCutout(
                window.getLeft() - overlay.getLeft(),
                window.getTop() - overlay.getTop(),
                window.getRight() - overlay.getLeft(),
                window.getBottom() - overlay.getTop(),
                16 * getResources().getDisplayMetrics().density));

        onScannerViewsReady();
        barcodeView.decodeSingle(barcodeCallback);
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        barcodeView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        barcodeView.pause();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_REQUEST_CODE) {
            return;
        }
        if (hasCameraPermission()) {
            barcodeView.resume();
            return;
        }
        Toast.makeText(this, R.string.permissions_required, Toast.LENGTH_LONG).show();
        cancelScan();
    }

    protected abstract int getScannerTitleResId();

    /** Whether the top banner container is shown; it stays hidden until a banner appears. */
    protected boolean shouldShowTopBanner() {
        return false;
    }

    /** Called from onCreate once the views are bound, before decoding starts. */
    protected void onScannerViewsReady() {
    }

    protected abstract void onBarcodeScanned(String rawValue);

    /**
     * Decodes the next code, e.g. after an invalid one. Posted: BarcodeView stops a single decode
     * right after its callback returns, which would undo a restart made inside the callback.
     */
    protected void restartDecoding() {
        barcodeView.post(() -> barcodeView.decodeSingle(barcodeCallback));
    }

    /** Stops the camera and finishes; safe when the activity is already finishing. */
    protected void finishScanner() {
        if (barcodeView != null) {
            barcodeView.pause();
        }
        if (!isFinishing()) {
            finish();
        }
    }

    private void cancelScan() {
        setResult(RESULT_CANCELED);
        finishScanner();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}

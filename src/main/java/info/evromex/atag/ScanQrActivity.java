/*
 * Shows a live camera preview for scanning a QR code and keeps the screen on. Once camera
 * permission is held, whether from the start or after the request, it waits for the
 * ProcessCameraProvider and hands it to an ImportTask on the main thread. A denial shows a toast
 * and closes the screen.
 */
package info.evromex.atag;

import com.google.common.util.concurrent.ListenableFuture;

import actions.SnackbarAction;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.camera.view.PreviewView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.camera.lifecycle.ProcessCameraProvider;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui2.ImportTask;

public class ScanQrActivity extends AppCompatActivity {

    public static final int DEFAULT_CODE = 0;

    public PreviewView previewView;
    public ExecutorService executor;
    /**
     * Atomic, so a check-and-set on it is a single step even when camera callbacks and the main
     * thread both touch it.
     */
    public final AtomicBoolean scanning = new AtomicBoolean(false);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scan_qr);

        previewView = findViewById(R.id.preview_view);
        ImageButton cancelBtn = findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new SnackbarAction(6, this));

        // Single worker thread, stopped in onDestroy.
        executor = Executors.newSingleThreadExecutor();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 202 is matched in onRequestPermissionsResult to tell this request apart from others.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 202);
        } else {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
            // The listener runs on the main executor once the provider is ready; the same call is
            // made again after permission is granted.
            cameraProviderFuture.addListener(new ImportTask(this, 2, cameraProviderFuture), ContextCompat.getMainExecutor(this));
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running work and drops queued work; the null check covers
        // destruction before onCreate set the executor.
        if (executor != null) executor.shutdownNow();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 202) {
            // An empty result, which happens when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
                cameraProviderFuture.addListener(new ImportTask(this, 2, cameraProviderFuture), ContextCompat.getMainExecutor(this));
            } else {
                Toast.makeText(this, R.string.toast_error_camera, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

}

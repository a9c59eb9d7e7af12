/*
 * Stand-in for com.google.zxing.client.android.CaptureActivity, the barcode scanner activity of
 * zxing's Barcode Scanner app (not served by any registry; zxing core is): shows the camera
 * preview in the SurfaceView with the id preview_view, if the layout has one, and decodes the
 * preview frames with zxing core (formats from the SCAN_FORMATS extra). A scan started by the
 * SCAN intent goes to handleDecodeExternally, which by default returns SCAN_RESULT and
 * SCAN_RESULT_FORMAT; any other scan shows its text, and scanning starts again on resume.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        String formats = getIntent().getStringExtra("SCAN_FORMATS");
        if (formats != null) {
            List<BarcodeFormat> list = new ArrayList<BarcodeFormat>();
            for (String format : formats.split(",")) {
                list.add(BarcodeFormat.valueOf(format.trim()));
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, list);
        }
        reader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        if (camera == null) {
            return;
        }
        SurfaceView preview = (SurfaceView) findViewById(getResources().getIdentifier("preview_view", "id", getPackageName()));
        if (preview != null) {
            holder = preview.getHolder();
            holder.addCallback(this);
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                surfaceCreated(holder);
            }
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        if (holder != null) {
            holder.removeCallback(this);
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            // no preview picture; decoding goes on
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        if (data == null || data.length < size.width * size.height) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        cam.setPreviewCallback(null);
        Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        if (ACTION_SCAN.equals(getIntent().getAction())) {
            handleDecodeExternally(result, barcode);
        } else {
            Toast.makeText(this, result.getText(), Toast.LENGTH_LONG).show();
        }
    }

    /** Hands the result of a scan started by the SCAN intent back to the caller. */
    protected void handleDecodeExternally(Result rawResult, Bitmap barcode) {
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra("SCAN_RESULT", rawResult.getText());
        intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}

/*
 * Scans a barcode from the camera preview and returns its text as this activity's result. The
 * camera is opened in onResume and released in onPause. The surface callbacks track whether the
 * preview surface exists. Whichever of onResume or surfaceCreated happens second starts the
 * preview, so it runs only when both the camera and the surface are present. Each frame is decoded
 * in onPreviewFrame, and the first successful decode sets RESULT_OK with the "result" extra and
 * finishes. MainActivity.onActivityResult reads that extra.
 */
package com.lanvaria.utrack;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 扫描条码：后置摄像头的预览帧交给ZXing解码，读到第一个条码即把内容(extra "result")返回
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	/**
	 * Null while paused or after opening failed; every use either checks it or runs only after
	 * onResume has set it.
	 */
	private Camera camera;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed, so onResume knows whether it may
	 * start the preview at once or must wait for the surface.
	 */
	private boolean hasSurface;
	/**
	 * One reader is reused for every frame and reset after each decode attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() without an id opens the first back-facing camera and returns null when
			// the device has none. A camera that is in use or refused throws RuntimeException,
			// which is folded into the same null case.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			// 打不开摄像头
			setResult(RESULT_CANCELED);
			finish();
		} else if (hasSurface) {
			startPreview(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame is delivered for a camera that
			// is being released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only luminance is used: PlanarYUVLuminanceSource reads the first width*height bytes, the
		// Y plane of the default NV21 preview format. The crop covers the whole frame, unmirrored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Clearing the callback first stops later frames from decoding again and setting a
			// second result while the activity finishes.
			camera.setPreviewCallback(null);
			setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
			finish();
		} catch (ReaderException e) {
			// 这一帧里没有条码，等下一帧
		} finally {
			// Runs on success and failure alike, so no state from this frame carries into the
			// next.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}

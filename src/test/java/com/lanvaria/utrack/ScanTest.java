/*
 * Runs a scan end to end. Clicking the scan button on home starts CaptureActivity for a result,
 * and generated frames are fed through the camera's preview callback. The returned text is then
 * delivered back to MainActivity's input field.
 */
package com.lanvaria.utrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@SuppressWarnings("deprecation")
public class ScanTest extends AppTestCase {

	/** An NV21 frame of the preview size, white, with a Code 128 barcode of text across its middle. */
	private static byte[] frame(Camera.Size size, String text) {
		// NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane,
		// so a 640x480 preview needs 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma; only the luminance plane, set to white here, matters to the
		// decoder.
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		if (text != null) {
			// The barcode spans the full width and half the height.
			BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, size.width, size.height / 2);
			for (int y = 0; y < bars.getHeight(); y++) {
				for (int x = 0; x < bars.getWidth(); x++) {
					if (bars.get(x, y)) {
						// Bars are drawn into the luminance plane shifted down by a quarter of the
						// height, so at 480 rows they cover rows 120 to 359.
						frame[(y + size.height / 4) * size.width + x] = 0;
					}
				}
			}
		}
		return frame;
	}

	@Test
	public void scannedNumberLandsInTheInput() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.ib_scan).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		// The fake holder never creates a surface, so surfaceCreated is called by hand. Because
		// onResume has already opened the camera, this starts the preview and registers the
		// callback.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// The camera is private to CaptureActivity and is read by reflection so frames can be
		// pushed through its shadow.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();

		// A blank frame decodes to nothing, and the activity keeps waiting.
		shadowOf(camera).invokePreviewCallback(frame(size, null));
		assertFalse(capture.isFinishing());

		shadowOf(camera).invokePreviewCallback(frame(size, "EA100000001CN"));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// Hands CaptureActivity's result to MainActivity as the system would, which runs
		// onActivityResult.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		assertEquals("EA100000001CN", ((EditText) main.findViewById(R.id.editText1)).getText().toString());
	}
}

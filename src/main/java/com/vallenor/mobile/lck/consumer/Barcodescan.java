/*
 * Scans the camera preview for a QR code and returns its text. onResume opens the camera, reads
 * the preview size and starts a decode thread. The preview starts once both the camera and the
 * surface exist, whichever comes second: onResume or surfaceCreated. onPreviewFrame hands a single
 * frame to the decode thread, and decode reports back to the main-thread handler. On success the
 * handler finishes with the text; on failure it clears the decoding flag so the next frame is
 * taken. onPause releases the camera and quits the thread, and the next onResume builds both
 * again.
 */
package com.vallenor.mobile.lck.consumer;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;
import com.vallenor.mobile.create.R;

import java.io.IOException;

/**
 * QR scanner: decodes the camera's preview frames until one holds a QR code, then returns RESULT_OK with its
 * text in the extra "RESULT" (e.g. "SSID\npassword"); Cancel, Back or no camera return RESULT_CANCELED.
 */
public class Barcodescan extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "Barcodescan";
	Camera camera;
	private int previewWidth, previewHeight;
	private SurfaceHolder holder;
	private boolean hasSurface = false;
	/**
	 * Stays true from handing a frame over until decode_failed comes back, so later frames are
	 * dropped. After a success it stays true, so no second result is sent before finish.
	 */
	private boolean decoding = false;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private final QRCodeReader reader = new QRCodeReader();

	/**
	 * Bound to the main looper, so setResult, finish and the decoding flag are touched only on the
	 * UI thread, never on the decode thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode_succeeded) {
				setResult(RESULT_OK, new Intent().putExtra("RESULT", (String) msg.obj));
				finish();
			} else if (msg.what == R.id.decode_failed) {
				decoding = false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_scan);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() returns null when there is no back-facing camera and throws when the
			// camera is busy or not permitted; both cases end at the null check below.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "camera: " + e);
		}
		if (camera == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Read once here and sent with every frame, because the byte array carries no dimensions.
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		// A new thread on every resume, since onPause quits the previous one.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode)
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			}
		};
		// A frame may have been in flight when the last pause quit the thread, so its
		// decode_failed never clears the flag; resetting here restarts scanning.
		decoding = false;
		camera.setPreviewCallback(this);
		if (hasSurface)
			startPreview();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is removed before release so no frame reaches onPreviewFrame for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (decodeThread != null) {
			decodeThread.quit();
			decodeThread = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			// setPreviewDisplay needs a created surface, which is why both callers check
			// hasSurface or camera first.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "preview: " + e);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// one frame at a time; the frames that come while one is decoded are skipped
		if (decoding || decodeHandler == null || data == null)
			return;
		decoding = true;
		// arg1 and arg2 carry the width and height; obj carries the frame.
		decodeHandler.obtainMessage(R.id.decode, previewWidth, previewHeight, data).sendToTarget();
	}

	private void decode(byte[] data, int width, int height) {
		String text = null;
		try {
			// The default preview format, NV21, begins with a width*height luminance plane, which
			// this source reads uncropped and unmirrored. For example, 640x480 uses the first
			// 307200 bytes.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width,
					height, false);
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException | IllegalArgumentException e) {
			// no QR code in this frame: go on with the next one
		} finally {
			// The reader is shared across frames, so it is reset after each attempt, whether it
			// succeeded or not.
			reader.reset();
		}
		if (text != null)
			handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
		else
			handler.sendEmptyMessage(R.id.decode_failed);
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		hasSurface = true;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		// When the surface comes back, surfaceCreated starts the preview again.
		hasSurface = false;
	}
}

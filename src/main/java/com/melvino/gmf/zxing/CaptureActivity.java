/*
 * Runs a full-screen camera preview and turns preview frames into barcode text, finishing with
 * RESULT_OK and the text under "result" as soon as one frame decodes. The camera opens only once
 * both a decode thread and a surface exist: onResume starts the thread and opens the camera if
 * hasSurface is set, and surfaceCreated opens it when the surface first appears. onPause and
 * surfaceDestroyed close it again. Frames reach onPreviewFrame on the main thread, and at most one
 * at a time is posted to the decode thread. A hit is posted back to the main thread for deliver,
 * and the volatile decoding and finished flags are shared by both threads.
 */
package com.melvino.gmf.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Barcode / QR code scanner. It shows the camera preview (android.hardware.Camera) and decodes
 * preview frames with ZXing until one holds a code, then returns RESULT_OK with the text in the
 * extra "result"; leaving with back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceView surfaceView;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume reopens the camera only
	 * while it is true, because setPreviewDisplay needs a live surface.
	 */
	private boolean hasSurface = false;
	private Camera camera;
	/**
	 * Read back from the camera after setParameters rather than taken from the chosen size, so
	 * frames are always read at the size the driver actually delivers.
	 */
	private int previewWidth, previewHeight;

	/**
	 * One reader serves every decode; its hints are set once in onCreate and decodeLuminance
	 * resets it after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Created anew in every onResume and quit in onPause; decodeHandler is nulled with it, so
	 * onPreviewFrame drops any frame that arrives while paused.
	 */
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	/** A frame is being decoded; later frames are skipped until it is done. */
	private volatile boolean decoding = false;
	/** A code was found; nothing more is decoded. */
	private volatile boolean finished = false;

	/**
	 * Starts a one-shot autofocus every 2000 ms while a camera is open and no code has been found;
	 * it is posted only when continuous focus is unavailable, and closeCamera removes it.
	 */
	private final Runnable autoFocusTask = new Runnable() {
		@Override
		public void run() {
			if (camera != null && !finished) {
				try {
					camera.autoFocus(null);
				} catch (Exception e) {
				}
				// The task reposts itself only from inside this branch, so it stops once the
				// camera is closed or a code is found; autoFocus errors are swallowed so the loop
				// keeps running.
				mainHandler.postDelayed(this, 2000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Limits decoding to the twelve listed formats, so each frame tries fewer readers, and
		// reads text as UTF-8.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		formats.add(BarcodeFormat.EAN_13);
		formats.add(BarcodeFormat.EAN_8);
		formats.add(BarcodeFormat.UPC_A);
		formats.add(BarcodeFormat.UPC_E);
		formats.add(BarcodeFormat.CODE_128);
		formats.add(BarcodeFormat.CODE_39);
		formats.add(BarcodeFormat.CODE_93);
		formats.add(BarcodeFormat.ITF);
		formats.add(BarcodeFormat.CODABAR);
		formats.add(BarcodeFormat.QR_CODE);
		formats.add(BarcodeFormat.DATA_MATRIX);
		formats.add(BarcodeFormat.PDF_417);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		reader.setHints(hints);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		surfaceView = new SurfaceView(this);
		root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		TextView tip = new TextView(this);
		tip.setText("将条码/二维码置于取景框内，即可自动扫描");
		tip.setTextColor(Color.WHITE);
		tip.setBackgroundColor(0x80000000);
		tip.setGravity(Gravity.CENTER);
		// 12 dp converted to pixels, e.g. 24 px of padding at density 2.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		tip.setPadding(pad, pad, pad, pad);
		root.addView(tip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);

		// Registered last; the camera is opened later by surfaceCreated, not here.
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		decodeThread = new HandlerThread("barcode-decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
		if (hasSurface) {
			openCamera(surfaceView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		// Closing the camera first stops new frames before the thread quits. decoding is reset
		// because a frame posted but discarded by quit would otherwise leave it true and block
		// every frame after the next resume.
		closeCamera();
		if (decodeThread != null) {
			decodeThread.quit();
			decodeThread = null;
			decodeHandler = null;
		}
		decoding = false;
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A repeated surfaceCreated without a surfaceDestroyed in between does not open the camera
		// a second time.
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	/**
	 * The preview size is fixed when the camera opens, so size changes are ignored.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared before closing so that a later onResume does not open the camera on a dead
		// surface.
		hasSurface = false;
		closeCamera();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	void openCamera(SurfaceHolder holder) {
		// Returns early if a camera is already open or a code was found, so calls from both
		// onResume and surfaceCreated open at most one camera.
		if (camera != null || finished) {
			return;
		}
		try {
			int cameraId = backCameraId();
			camera = Camera.open(cameraId);
			Camera.Parameters params = camera.getParameters();
			// Null only for an empty or missing size list, in which case the driver's default size
			// stays.
			Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
			if (size != null) {
				params.setPreviewSize(size.width, size.height);
			}
			List<String> focusModes = params.getSupportedFocusModes();
			// Continuous-picture focus is preferred; otherwise plain auto focus is driven by
			// autoFocusTask. If neither mode is supported, the focus mode is left alone but the
			// task is still posted, and its failures are swallowed.
			boolean continuous = focusModes != null
					&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			if (continuous) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			camera.setParameters(params);

			Camera.Size actual = camera.getParameters().getPreviewSize();
			previewWidth = actual.width;
			previewHeight = actual.height;

			// Orientation, display, callback and startPreview run in this order, so every frame
			// arrives after previewWidth and previewHeight have been set.
			camera.setDisplayOrientation(displayOrientation(cameraId));
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
			if (!continuous) {
				// The first focus runs 500 ms after the preview starts, then every 2000 ms.
				mainHandler.postDelayed(autoFocusTask, 500);
			}
		} catch (Exception e) {
			// Any failure while opening releases whatever was opened, shows a toast and ends the
			// screen as cancelled.
			closeCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	void closeCamera() {
		// Removed first so that no focus call can reach a released camera.
		mainHandler.removeCallbacks(autoFocusTask);
		if (camera != null) {
			try {
				// The callback is cleared before stopPreview so that no further frames reach
				// onPreviewFrame; errors from either call are ignored so that release still runs.
				camera.setPreviewCallback(null);
				camera.stopPreview();
			} catch (Exception e) {
			}
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		final Handler h = decodeHandler;
		// Drops the frame when a code is already found, a decode is in flight, the activity is
		// paused (no handler), or there is no data.
		if (finished || decoding || h == null || data == null) {
			return;
		}
		// Set before posting, so frames that arrive while this one is decoded are skipped instead
		// of queued.
		decoding = true;
		// Copied into locals so the posted task uses the size this frame was taken at, even if the
		// camera is reopened in the meantime.
		final int w = previewWidth;
		final int hgt = previewHeight;
		h.post(new Runnable() {
			@Override
			public void run() {
				String text = decode(data, w, hgt);
				// Cleared whether or not a code was found, so the next frame can be taken.
				decoding = false;
				// finished is checked and set only on the decode thread, so only the first hit is
				// delivered.
				if (text != null && !finished) {
					finished = true;
					// deliver touches the camera and the activity, so it runs on the main thread.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							deliver(text);
						}
					});
				}
			}
		});
	}

	/**
	 * Decodes one NV21 preview frame; returns the barcode text, or null when the frame holds none.
	 * The frame is tried as it is and turned by 90 degrees (the preview shown upright in portrait is
	 * the sensor frame turned).
	 */
	public String decode(byte[] nv21, int width, int height) {
		// Only the Y plane is used, so the array needs at least width × height bytes; a 1280×720
		// frame needs 921600.
		if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height) {
			return null;
		}
		// The frame is rotated only on a miss, so a frame with no code costs two decode attempts.
		String text = decodeLuminance(nv21, width, height);
		if (text == null) {
			// Width and height swap because the rotated plane is height wide.
			text = decodeLuminance(rotateY(nv21, width, height), height, width);
		}
		return text;
	}

	private String decodeLuminance(byte[] yuv, int width, int height) {
		try {
			// Covers the whole frame, unmirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0,
					width, height, false);
			// Any failure to find or read a code ends in the catch and returns null.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (Exception e) {
			return null;
		} finally {
			// Reset in finally so that state from one attempt never carries into the next.
			reader.reset();
		}
	}

	/** The Y plane turned 90 degrees clockwise: width x height becomes height x width. */
	static byte[] rotateY(byte[] data, int width, int height) {
		// Holds only luminance; the NV21 chroma bytes after the Y plane are dropped.
		byte[] out = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Source (x, y) goes to row x, column height−1−y of an output that is height wide.
				// For width 3 and height 2, (0,0) lands at out[1], the top right, and (2,1) lands
				// at out[4].
				out[x * height + (height - 1 - y)] = data[y * width + x];
			}
		}
		return out;
	}

	void deliver(String text) {
		// Closed before finishing, so no more frames arrive while the result is set.
		closeCamera();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("result", text);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns the first back-facing camera, or 0 when there is none.
	 */
	static int backCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int n = Camera.getNumberOfCameras();
		for (int i = 0; i < n; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Worked example: a back camera with orientation 90 and display rotation 0 gives
	 * (90−0+360)%360 = 90. A front camera with orientation 270 and rotation 90 gives (270+90)%360
	 * = 0, then (360−0)%360 = 0.
	 */
	int displayOrientation(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/** The largest supported preview size no wider than 1280 (enough to read barcodes quickly). */
	static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		Camera.Size best = null;
		for (Camera.Size s : sizes) {
			// Only the width is bounded, and on equal area the earlier size wins. From 1920×1080,
			// 1280×720 and 640×480, this picks 1280×720.
			if (s.width <= 1280 && (best == null || s.width * s.height > best.width * best.height)) {
				best = s;
			}
		}
		// If every size is wider than 1280, the first listed size is used.
		return best != null ? best : sizes.get(0);
	}
}

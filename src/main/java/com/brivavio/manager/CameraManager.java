/*
 * Wraps the legacy android.hardware.Camera behind one shared instance. The instance registers on a
 * SurfaceView's holder to track whether the surface exists, opens the camera with an NV21 preview
 * of a fixed size and forwards every preview frame to the FrameCallback. The calls go in order:
 * openCamera, then startPreview, then stopPreview or closeCamera. Every method reads the same
 * camera field.
 */
package com.brivavio.manager;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brivavio.callback.FrameCallback;
import com.brivavio.utils.BrivavioLog;

@SuppressWarnings("deprecation")
public class CameraManager implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Built by the first getInstance and dropped by destroyInstance.
	 */
	private static CameraManager instance = null;

	private Camera camera;
	private final SurfaceHolder holder;
	private boolean surfaceCreate = false;
	private int width;
	private int height;
	private FrameCallback frameCallback;

	public static CameraManager getInstance(Context context, SurfaceView surfaceView) {
		// The arguments count only on this first call; later calls return the existing object
		// whatever they pass, which is why getInstance(null, null) works once it exists. The
		// context is never used.
		if (instance == null) {
			instance = new CameraManager(surfaceView);
		}
		return instance;
	}

	public static void destroyInstance() {
		// Only drops the reference: the camera is not closed and the old object stays registered
		// on its holder, so call closeCamera first.
		instance = null;
	}

	private CameraManager(SurfaceView surfaceView) {
		holder = surfaceView.getHolder();
		// Registering lets surfaceCreated and surfaceDestroyed keep surfaceCreate current.
		holder.addCallback(this);
	}

	public boolean isSurfaceCreate() {
		return surfaceCreate;
	}

	/**
	 * Opens the camera with an NV21 preview of width x height; false on any failure.
	 */
	public boolean openCamera(int width, int height) {
		// Stored so that reopenCamera can reopen at the same size.
		this.width = width;
		this.height = height;
		try {
			// Camera.open() returns null when there is no back-facing camera; the next line then
			// throws, and that is caught as a false result.
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(width, height);
			parameters.setPreviewFormat(ImageFormat.NV21);
			// A size the camera rejects makes setParameters throw; camera stays assigned, so
			// closeCamera still releases it.
			camera.setParameters(parameters);
			return true;
		} catch (Exception e) {
			BrivavioLog.e(e);
			return false;
		}
	}

	public boolean startPreview() {
		try {
			// Called before openCamera, camera is null and the exception is caught, so this
			// returns false.
			camera.setPreviewDisplay(holder);
			// Makes onPreviewFrame receive every frame.
			camera.setPreviewCallback(this);
			camera.startPreview();
			return true;
		} catch (Exception e) {
			BrivavioLog.e(e);
			return false;
		}
	}

	public void reopenCamera() {
		closeCamera();
		// The results are ignored; failures show up only in the log.
		openCamera(width, height);
		startPreview();
	}

	public void setFrameCallback(FrameCallback frameCallback) {
		this.frameCallback = frameCallback;
	}

	public void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	public void closeCamera() {
		if (camera != null) {
			// Cleared before release so that no frame is delivered for a released camera.
			camera.setPreviewCallback(null);
			camera.release();
			// Nulling makes stopPreview and closeCamera harmless to repeat.
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames that arrive before setFrameCallback are dropped.
		if (frameCallback != null) {
			frameCallback.onFrameCallback(data);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceCreate = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreate = false;
	}
}

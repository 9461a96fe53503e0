/*
 * Receives each camera preview frame; CameraManager passes the NV21 bytes unchanged.
 */
package com.brivavio.callback;

public interface FrameCallback {
	void onFrameCallback(byte[] data);
}

/*
 * Receives each raw scale read; only the first size bytes are valid.
 */
package com.brivavio.callback;

public interface WeightCallback {
	void onDataCallback(byte[] buffer, int size);
}

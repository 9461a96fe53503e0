/*
 * Decodes barcodes from NV21 frames whose size was given to open(), keeping at most maxDecodeNum
 * texts, and stores integer properties by id. open() only records the dimensions and must come
 * before decodeImage. Each frame gets a new reader, so nothing carries over between frames. The
 * properties map has no effect on decoding.
 */
package com.brivavio.manager;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the barcodes in NV21 frames with ZXing.
 */
public class DecoderManager {

	private static DecoderManager instance = null;

	private final Map<Integer, Integer> properties = new HashMap<Integer, Integer>();
	/**
	 * Default 1: a frame with two barcodes yields one text.
	 */
	private int maxDecodeNum = 1;
	private int width;
	private int height;

	/**
	 * The context is unused; one shared instance, as in the other managers.
	 */
	public static DecoderManager getInstance(Context context) {
		if (instance == null) {
			instance = new DecoderManager();
		}
		return instance;
	}

	public static void destroyInstance() {
		instance = null;
	}

	public boolean open(int width, int height) {
		this.width = width;
		this.height = height;
		return true;
	}

	/**
	 * The texts of at most maxDecodeNum barcodes in the frame, or null when none is found.
	 */
	public String[] decodeImage(byte[] data) {
		// Uses only the luma plane, the first width*height bytes, uncropped and unmirrored; chroma
		// is ignored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			// The multiple reader searches the image in parts to find several codes, and throws
			// NotFoundException when it finds none, for example in an all-black frame.
			Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
					.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
			// Keeps the reader's first results in the reader's order, not their position in the
			// image: with 2 found and a maximum of 1, the array holds 1. A maximum of 0 gives an
			// empty array, not null.
			String[] barcodeArr = new String[Math.min(results.length, maxDecodeNum)];
			for (int i = 0; i < barcodeArr.length; i++) {
				barcodeArr[i] = results[i].getText();
			}
			return barcodeArr;
		} catch (NotFoundException e) {
			return null;
		}
	}

	public int setMaxDecodeNum(int maxDecodeNum) {
		this.maxDecodeNum = maxDecodeNum;
		// Always 1, whatever the value.
		return 1;
	}

	public int getMaxDecodeNum() {
		return maxDecodeNum;
	}

	public int setProperty(int id, int value) {
		properties.put(id, value);
		// Always 1; a repeated id overwrites its value.
		return 1;
	}

	/**
	 * The value set for id, or -1 when it was never set.
	 */
	public int getProperty(int id) {
		Integer value = properties.get(id);
		return value == null ? -1 : value;
	}

	public void close() {
		// ZXing holds nothing open between frames.
	}
}

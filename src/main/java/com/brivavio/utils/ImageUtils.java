/*
 * Converts an NV21 frame to ARGB pixels with integer arithmetic and saves it as a PNG under
 * external storage. Write failures are logged, not thrown.
 */
package com.brivavio.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/**
	 * Saves an NV21 frame in colour as &lt;external storage&gt;/brivavio/&lt;name&gt;.png.
	 */
	public static void SaveImageAsPNG(String name, byte[] data, int width, int height) {
		// data must hold width*height*3/2 bytes: the luma plane, then interleaved V,U rows at half
		// resolution.
		int[] argb = new int[width * height];
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				// BT.601 in integers, scaled by 1024: the chroma pair (V, U) is shared by 2x2 pixels.
				int y = 1192 * Math.max((data[j * width + i] & 0xff) - 16, 0);
				// For pixel i=5, j=3 at width 640, this is 307200 + 1*640 + 4 = 307844: V is at
				// that index and U follows.
				int uv = width * height + (j >> 1) * width + (i & ~1);
				int v = (data[uv] & 0xff) - 128;
				int u = (data[uv + 1] & 0xff) - 128;
				// A white pixel, Y 255 with chroma 128: y = 1192*239 = 284888, with u and v 0, so
				// every channel is clamped to 255.
				argb[j * width + i] = 0xff000000 | channel(y + 1634 * v) << 16
						| channel(y - 833 * v - 400 * u) << 8 | channel(y + 2066 * u);
			}
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "brivavio");
		// The result is ignored; an existing folder is fine, and a failed open of the file is
		// logged below.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			BrivavioLog.e(e);
		}
	}

	private static int channel(int value) {
		// Clamps to 0..262143, which >>10 maps onto 0..255; for example, 284888 becomes 255 and a
		// negative value becomes 0.
		return Math.min(Math.max(value, 0), 262143) >> 10;
	}
}

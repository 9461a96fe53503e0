/*
 * Shows a scanning session and serves as the shared fixture for HSIManagerTest. It builds a temp
 * device folder, opens HSIManager at 640x480 and then fires surfaceCreated by hand. It then feeds
 * a synthetic frame holding two barcodes until the complete callback sets scanned. The static dev
 * and scanned are shared across calls, so the steps go in order: devices, open, scan, and finally
 * close and destroyInstance.
 */
package com.brivavio;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brivavio.bean.CommodityInfo;
import com.brivavio.manager.CameraManager;
import com.brivavio.manager.HSIManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Plays the host of a scanning station: mvn test -Dtest=ScanExample. The tests reuse its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

	/**
	 * Two symbologies, both drawn into frame().
	 */
	public static final String[] BARCODES = {"6901234567892", "HELLO-42"};
	/** The device folder of the last devices(). */
	public static File dev;
	/**
	 * Set by the callback, reset in open(), and polled by scan().
	 */
	private static CommodityInfo scanned;

	@Test
	public void example() throws Exception {
		HSIManager manager = open(true);
		CommodityInfo info = scan();
		System.out.println("weight " + info.getWeight() + " barcodes " + Arrays.toString(info.getBarcodeArr())
				+ " image " + image(info));
		manager.close();
		// Dropped after close so a later run builds fresh managers.
		HSIManager.destroyInstance();
	}

	/**
	 * A device folder with plain files for the conveyor, exposure and lamps, and the scale stand-in
	 * streaming 12.00 when asked.
	 */
	public static void devices(boolean scale) throws Exception {
		// A new folder on every call, so tests don't share device state.
		dev = Files.createTempDirectory("dev").toFile();
		for (String name : new String[] {"transporter", "exposure", "lamp_red", "lamp_green"}) {
			// Empty files, because Device.write never creates a missing one.
			new File(dev, name).createNewFile();
		}
		if (scale) {
			// Runs stubs/scale with the ttyS1 path and an argument and waits for it to exit;
			// nothing else here creates ttyS1, so without a scale that device is absent.
			new ProcessBuilder("stubs/scale", new File(dev, "ttyS1").getPath(), "=00.21").inheritIO().start().waitFor();
		}
		// Device reads the property at each lookup, so managers opened after this use the new
		// folder.
		System.setProperty("brivavio.dev", dev.getPath());
	}

	/**
	 * open(640, 480) before the surface exists, then the surface appearing.
	 */
	public static HSIManager open(boolean scale) throws Exception {
		devices(scale);
		SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
		HSIManager manager = HSIManager.getInstance(RuntimeEnvironment.getApplication(), view);
		// Reset before the callback is set, so an earlier result is not returned.
		scanned = null;
		manager.setCompleteCallback(info -> scanned = info);
		manager.setProperty(260, 2);
		manager.open(640, 480);
		surfaceCreated(view);
		return manager;
	}

	public static void surfaceCreated(SurfaceView view) {
		SurfaceHolder holder = view.getHolder();
		// Robolectric's fake holder keeps the registered callbacks; calling surfaceCreated on each
		// acts like the surface appearing, so CameraManager's flag becomes true.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/**
	 * Hands the camera a frame with both barcodes every 50 ms until onComplete arrives, for at most 10 s.
	 */
	public static CommodityInfo scan() throws Exception {
		byte[] frame = frame();
		Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(null, null), "camera");
		// 200 rounds of 50 ms give the 10 s limit; each frame goes through the shadow camera's
		// preview callback, and idling the main looper runs the tasks queued there.
		for (int t = 0; scanned == null && t < 200; t++) {
			shadowOf(camera).invokePreviewCallback(frame);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return scanned;
	}

	/**
	 * An NV21 640x480 frame, white with chroma 128, the EAN-13 on the left and the Code 128 on the right.
	 */
	public static byte[] frame() throws WriterException {
		// 460800 bytes: 307200 of luma, then 153600 of chroma.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, 0, 640 * 480, (byte) 255);
		// Chroma 128 makes the colour neutral, so the frame is grey to black.
		Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		BarcodeFormat[] formats = {BarcodeFormat.EAN_13, BarcodeFormat.CODE_128};
		for (int n = 0; n < 2; n++) {
			// A 300x200 bit matrix for each code.
			BitMatrix bars = new MultiFormatWriter().encode(BARCODES[n], formats[n], 300, 200);
			for (int y = 0; y < 200; y++) {
				for (int x = 0; x < 300; x++) {
					if (bars.get(x, y)) {
						// The codes fill rows 140..339, at x 10..309 for n=0 and 330..629 for n=1,
						// inside the 640x480 frame.
						nv21[(140 + y) * 640 + 10 + 320 * n + x] = 0;
					}
				}
			}
		}
		return nv21;
	}

	public static File image(CommodityInfo info) {
		// Matches ImageUtils' path, with the barcodes joined by underscores, for example
		// brivavio/6901234567892_HELLO-42.png; the order is the decoder's.
		return new File(Environment.getExternalStorageDirectory(), "brivavio/" + String.join("_", info.getBarcodeArr()) + ".png");
	}
}

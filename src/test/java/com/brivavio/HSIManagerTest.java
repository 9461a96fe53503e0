/*
 * Robolectric tests of HSIManager together with the device managers. Devices are files in a temp
 * folder made by ScanExample, the camera is Robolectric's shadow, and surface creation, frames and
 * scale readings are injected by hand. Results produced on other threads are polled for up to 5 s.
 * close() runs in its own thread so that a hang fails an assertion instead of blocking the run.
 * tearDown stops any worker a test left behind and resets the singleton.
 */
package com.brivavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.brivavio.bean.CommodityInfo;
import com.brivavio.manager.CameraManager;
import com.brivavio.manager.DecoderManager;
import com.brivavio.manager.HSIManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class HSIManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// A failed test may leave the static worker running, and the next close() would wait for it.
		Thread worker = ReflectionHelpers.getStaticField(HSIManager.class, "mDecodeThread");
		if (worker != null) {
			// mStopWorkThread is set before the interrupt and join, and mDecodeThread is cleared
			// only after that thread has ended.
			ReflectionHelpers.setField(ReflectionHelpers.getStaticField(HSIManager.class, "instance"), "mStopWorkThread", true);
			worker.interrupt();
			worker.join();
			ReflectionHelpers.setStaticField(HSIManager.class, "mDecodeThread", null);
		}
		HSIManager.destroyInstance();
		// Cleared so the next test starts without the watch thread.
		System.clearProperty("brivavio.watch");
	}

	private static String device(String name) throws Exception {
		// The raw file content as last written, for example "1".
		return new String(Files.readAllBytes(new File(ScanExample.dev, name).toPath()));
	}

	private static boolean within5s(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms, at most 100 times (5 s); the final check lets a condition that turns
		// true on the last wait still pass.
		for (int t = 0; !condition.getAsBoolean() && t < 100; t++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	private static void close(HSIManager manager) throws Exception {
		Thread closing = new Thread(manager::close);
		closing.start();
		// Waits at most 5 s, so a close() that never returns leaves the thread alive and fails the
		// next assertion.
		closing.join(5000);
		assertFalse("close() returns", closing.isAlive());
		// The test expects every close to turn the red lamp off.
		assertEquals("0", device("lamp_red"));
	}

	private static boolean logged(String text) {
		// ShadowLog records Log calls; a substring match finds the line.
		return ShadowLog.getLogsForTag("Brivavio").stream().anyMatch(log -> log.msg.contains(text));
	}

	@Test
	public void openWithSurfaceStartsAtOnceAndCloseStopsAll() throws Exception {
		// Without the scale no ttyS1 exists, and the test expects weighing to be off.
		ScanExample.devices(false);
		// With the transporter file missing, the test expects isEnableTransporter false.
		new File(ScanExample.dev, "transporter").delete();
		SurfaceView view = new SurfaceView(app);
		HSIManager manager = HSIManager.getInstance(app, view);
		// The surface exists before open, so the test expects the preview to be running as soon as
		// open returns.
		ScanExample.surfaceCreated(view);

		assertTrue(manager.open(640, 480));
		assertEquals("1", device("lamp_red"));
		assertFalse(manager.isEnableTransporter());
		assertFalse(manager.isEnableWeight());
		// The CameraManager already exists, so null arguments return it.
		Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(null, null), "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		Thread worker = ReflectionHelpers.getStaticField(HSIManager.class, "mDecodeThread");
		assertTrue(worker.isAlive());

		close(manager);
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(worker.isAlive());
	}

	@Test
	public void propertiesGoToTheirDevices() throws Exception {
		ScanExample.devices(false);
		HSIManager manager = HSIManager.getInstance(app, new SurfaceView(app));
		manager.open(640, 480);
		// The test expects id 256 to write its value into the exposure device and read it back.
		assertEquals(1, manager.setProperty(256, 30));
		assertEquals("30", device("exposure"));
		assertEquals(30, manager.getProperty(256));
		assertEquals(1, manager.setProperty(259, 0));
		assertEquals(0, manager.getProperty(259));
		assertEquals(1, manager.setProperty(260, 3));
		assertEquals(3, manager.getProperty(260));
		// An id never set reads -1 until it is stored.
		assertEquals(-1, manager.getProperty(7));
		assertEquals(1, manager.setProperty(7, 9));
		assertEquals(9, manager.getProperty(7));
		new File(ScanExample.dev, "exposure").delete();
		// With the exposure file gone, the write fails and the test expects -1.
		assertEquals(-1, manager.setProperty(256, 30));
		manager.close();
	}

	@Test
	public void destroyInstanceBuildsNewManagers() {
		HSIManager manager = HSIManager.getInstance(app, new SurfaceView(app));
		CameraManager cameraManager = CameraManager.getInstance(null, null);
		assertSame(manager, HSIManager.getInstance(null, null));
		HSIManager.destroyInstance();
		assertNotSame(manager, HSIManager.getInstance(app, new SurfaceView(app)));
		// The test expects destroyInstance to replace the CameraManager too.
		assertNotSame(cameraManager, CameraManager.getInstance(null, null));
	}

	@Test
	public void watchThreadLogsUntilClose() throws Exception {
		ScanExample.devices(false);
		System.setProperty("brivavio.watch", "true");
		HSIManager manager = HSIManager.getInstance(app, new SurfaceView(app));
		manager.open(640, 480);
		// The watch thread is expected to log a decode count while open.
		assertTrue(within5s(() -> logged("decode count >>>>>> 0")));
		manager.close();
		assertTrue(within5s(() -> logged("watchRunnable is stop")));
	}

	@Test
	public void scanDeliversWeightAndBarcodesAfterSavingTheFrame() throws Exception {
		// The scale runs, so the test expects both transporter and weight on.
		HSIManager manager = ScanExample.open(true);
		assertTrue(manager.isEnableTransporter() && manager.isEnableWeight());
		CommodityInfo info = ScanExample.scan();
		assertEquals("12.00", info.getWeight());
		// Compared as sets, because the decoder returns barcodes in its own order.
		assertEquals(Set.of(ScanExample.BARCODES), Set.of(info.getBarcodeArr()));
		// The saved frame is named after the barcodes, at the camera size.
		BufferedImage image = ImageIO.read(ScanExample.image(info));
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
		close(manager);
	}

	@Test
	public void scanWithoutScaleOrSaving() throws Exception {
		HSIManager manager = ScanExample.open(false);
		// The test expects id 259 set to 0 to leave the weight null and save no image.
		manager.setProperty(259, 0);
		assertFalse(manager.isEnableWeight());
		CommodityInfo info = ScanExample.scan();
		assertNull(info.getWeight());
		assertEquals(2, info.getBarcodeArr().length);
		assertFalse(ScanExample.image(info).exists());
		close(manager);
	}

	@Test
	public void weightSettlesOnNewestReadingsAndQueuedFramesKeepTheirOwn() throws Exception {
		ScanExample.devices(false);
		// An empty plain file: WeightManager's thread reaches end of stream at once, so readings
		// come only from weigh().
		new File(ScanExample.dev, "ttyS1").createNewFile();
		SurfaceView view = new SurfaceView(app);
		HSIManager manager = HSIManager.getInstance(app, view);
		ScanExample.surfaceCreated(view);
		List<CommodityInfo> infos = new ArrayList<>();
		manager.setCompleteCallback(infos::add);
		manager.open(640, 480);
		weigh(manager, "=00.", "=00.33", "=00.33", "=00.33");
		// Waits until the manager logs that it wants a frame.
		assertTrue(within5s(() -> logged("start to get image buffer")));
		// Waiting for a frame: the newest five stay, and 33,33,55,55,66 has not settled.
		weigh(manager, "=00.33", "=00.33", "=00.33", "=00.55", "=00.55", "=00.66");
		// An all-zero 640x480 NV21 frame, 460800 bytes, in which the decoder finds nothing.
		byte[] blank = new byte[640 * 480 * 3 / 2];
		manager.onFrameCallback(blank);
		// After the blank frame, the test expects the manager to log a weight of 66.00.
		assertTrue(within5s(() -> logged("weight buffer:66.00")));
		// The barcode frame is queued between blank frames, and two more readings of the same
		// weight follow.
		manager.onFrameCallback(ScanExample.frame());
		manager.onFrameCallback(blank);
		weigh(manager, "=00.66", "=00.66");
		assertTrue(within5s(() -> {
			// Runs the tasks queued on the main looper, where the test expects onComplete to
			// arrive.
			shadowOf(Looper.getMainLooper()).idle();
			return !infos.isEmpty();
		}));
		assertEquals("66.00", infos.get(0).getWeight());
		Thread.sleep(1000); // weighing again, with the scale silent
		close(manager);
	}

	private static void weigh(HSIManager manager, String... readings) {
		for (String reading : readings) {
			// Feeds bytes and length the way WeightManager's reader thread would.
			manager.onDataCallback(reading.getBytes(), reading.length());
		}
	}

	@Test
	public void decoderFindsNoneOrAtMostMax() throws Exception {
		DecoderManager decoder = DecoderManager.getInstance(app);
		decoder.open(640, 480);
		// A blank frame gives null, not an empty array.
		assertNull(decoder.decodeImage(new byte[640 * 480 * 3 / 2]));
		String[] barcodes = decoder.decodeImage(ScanExample.frame());
		// The default maximum of 1 keeps one of the two barcodes.
		assertEquals(1, barcodes.length);
		assertTrue(Set.of(ScanExample.BARCODES).contains(barcodes[0]));
	}
}

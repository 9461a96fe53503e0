/*
 * Runs a repeated weigh-then-scan cycle that uses the camera, decoder, scale, conveyor, exposure
 * and lamp singletons. Scale readings reach weightQueue through onDataCallback, and camera frames
 * reach frameQueue through onFrameCallback. One worker thread waits for a steady weight, lets
 * frames into the queue, and decodes them until barcodes are found. It then posts the result to
 * the Handler for the CompleteCallback and runs the conveyor. open() starts the cycle, and close()
 * stops the worker by putting one item into each queue before joining it. An optional watch thread
 * logs the shared flags and timestamps.
 */
package com.brivavio.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.brivavio.bean.CommodityInfo;
import com.brivavio.callback.CompleteCallback;
import com.brivavio.callback.FrameCallback;
import com.brivavio.callback.WeightCallback;
import com.brivavio.utils.ImageUtils;
import com.brivavio.utils.BrivavioLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

public class HSIManager implements FrameCallback, WeightCallback{

	/**
	 * 开启或关闭传送机构
	 */
	private boolean enableTransporter = true;
	/**
	 * 开启或关闭电子秤系统
	 */
	private boolean enableWeight = true;
	/**
	 * false表示不识别，true表示识别
	 */
	private boolean enableDecode = false;
	
	/**
	 * Built lazily by getInstance. Only the Context and SurfaceView from the first call are kept,
	 * and arguments to later calls are ignored until destroyInstance clears this field.
	 */
	private static HSIManager instance = null;
	
	private CameraManager cameraManager;
	private DecoderManager decoderManager;
	private TransporterManager transporterManager;
	private WeightManager weightManager;
	private ExposureManager exposureManager;
	
	/**
	 * Sized by open() to one frame. Its length sets how many bytes each incoming frame copy keeps,
	 * and close() puts it into frameQueue to wake the worker.
	 */
	private byte[] cameraBuffer;
	
	/**
	 * Both queues are static, so a new instance after destroyInstance still sees their contents
	 * until close() clears them.
	 */
	private static ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<byte[]>(3,true);//采用队列方式存储image
	private static ArrayBlockingQueue<String> weightQueue = new ArrayBlockingQueue<String>(5,true);//存储称重的数据
	private boolean mStopWorkThread = false;
	/**
	 * Static and checked for null before starting, so open() and the surface-ready message never
	 * run two workers at once.
	 */
	private static Thread mDecodeThread = null;
	private int width;
	private int height;
	
	private CompleteCallback completeCallback = null;
	
	/**
	 * 1表示保存，其他值表示不保存
	 */
	private int saveImage = 1;
	
	private Context context;
	
	public static HSIManager getInstance(Context context, SurfaceView surfaceView){
		if (instance == null) {
			instance = new HSIManager(context, surfaceView);
		}
		return instance;
	}
	
	/**
	 * Collects the device manager singletons. Nothing is opened here; that waits for open().
	 */
	private HSIManager(Context context, SurfaceView surfaceView){
		BrivavioLog.trace();
		
		this.context = context;
		
		if (cameraManager == null) {
			cameraManager = CameraManager.getInstance(context, surfaceView);
		}
		if (decoderManager == null) {
			decoderManager = DecoderManager.getInstance(context);
		}
		if (transporterManager == null) {
			transporterManager = TransporterManager.getInstance();
		}
		if (weightManager == null) {
			weightManager = WeightManager.getInstance();
		}
		if (exposureManager == null) {
			exposureManager = ExposureManager.getInstance();
		}
	}
	
	/**
	 * Makes open() and close() run one at a time. The callbacks and the worker do not take this
	 * lock.
	 */
	private static final Object mLocker = new Object();
	/**
	 * 设置摄像头出图宽和高，并打开各个设备
	 * @param width
	 * @param height
	 */
	public boolean open(int width, int height){
		BrivavioLog.trace();
		synchronized (mLocker) {
			// The decode count restarts for each session.
			count = 0;
			this.width = width;
			this.height = height;
			IndicatorLampManager.redOn(true);
			// Holds 1.5 bytes per pixel, e.g. 640x480 gives 460800 bytes.
			cameraBuffer = new byte[width * height * 3/2];
			
			// The transporter and weight flags follow whether each device opened. A scale that
			// fails to open makes the worker skip weighing.
			enableTransporter = transporterManager.open();
			
			enableWeight = weightManager.open();
			if (enableWeight) {
				weightManager.setWeightCallback(this);
			}
			
			mStopWorkThread = false;
			
			boolean ret = false;
			// Because && stops early, the camera is not opened when the decoder fails to open.
			// Only this pair decides the return value.
			if(decoderManager.open(width, height) && cameraManager.openCamera(width, height)){
				// When the surface is not yet ready, starting the preview and the worker is put
				// off to the polling thread below.
				if(cameraManager.isSurfaceCreate()){
					BrivavioLog.d("Surface is create");
					if(!cameraManager.startPreview()){
						cameraManager.reopenCamera();
					}
					cameraManager.setFrameCallback(this);
					if (mDecodeThread == null) {
						mDecodeThread = new Thread(workRunnable);
						mDecodeThread.start();
					}
				}else{
					BrivavioLog.d("Surface is not create");
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Checks every 10 ms for at most 300 tries, about 3 seconds.
								// Message 0 then makes the Handler start the preview and the
								// worker. If the surface never appears, open() has still returned
								// true.
								int num = 300;
								int t = 0;
								do {
									if (t==num) {
										break;
									}
									t++;
									Thread.sleep(10);
									if (cameraManager.isSurfaceCreate() && !mStopWorkThread) {
										handler.sendEmptyMessage(0);
										break;
									}
								} while (true);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				ret = true;
			}
			
			// The exposure device is opened whatever the camera result was.
			exposureManager.open();
			
			if (BrivavioLog.isShowWatch()) {
				stopWatchThread = false;
				if (watchThread == null) {
					watchThread = new Thread(watchRunnable);
					watchThread.start();
				}
			}
			return ret;
		}
	}
	
	public void close(){
		BrivavioLog.trace();
		synchronized (mLocker) {
			try {
				count = 0;
				wait = false;
				completeCallback = null;
				IndicatorLampManager.redOn(false);
				// The stop flag is set before the queue items are offered, so the worker sees it
				// once its blocking take() calls return.
				mStopWorkThread = true;
				BrivavioLog.d("wait work runnable");
				// These items only wake a worker blocked in take(). Without them, join() could
				// wait forever.
				weightQueue.offer("00.00");
				if (cameraBuffer != null) {
					frameQueue.offer(cameraBuffer);
				}
				if (mDecodeThread != null) {
					mDecodeThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally{
				mDecodeThread = null;
			}
			// Clears any wake-up items left after the join, so the next open() starts with empty
			// queues.
			frameQueue.clear();
			decoderManager.close();
			cameraManager.stopPreview();
			cameraManager.closeCamera();
			weightManager.close();
			transporterManager.close();
			exposureManager.close();
			weightQueue.clear();
			if (watchThread != null) {
				// The watch thread checks this flag every 100 ms and ends within one step.
				stopWatchThread = true;
				watchThread = null;
			}
		}
	}
	
	/**
	 * Id 256 writes the exposure and reads it back, giving 1 on a match and -1 otherwise. Id 259
	 * sets the image-saving flag, id 260 sets the decoder's maximum decode number, and any other
	 * id goes to the decoder. Any exception gives -1.
	 */
	public int setProperty(int id, int value){
		BrivavioLog.trace();
		try {
			int ret = 0;
			switch (id) {
			case 256:
				exposureManager.write(value);
				ret = (value==exposureManager.read())?1:-1;
				break;
			case 259:
				saveImage = value;
				ret = 1;
				break;
			case 260:
				ret = decoderManager.setMaxDecodeNum(value);
				break;

			default:
				ret = decoderManager.setProperty(id, value);
				break;
			}
			
			return ret;
		} catch (Exception e) {
			BrivavioLog.e(e);
			return -1;
		}
		
	}
	
	/**
	 * Mirrors setProperty for the same ids. Any exception gives -1.
	 */
	public int getProperty(int id){
		BrivavioLog.trace();
		BrivavioLog.d("id:"+id);
		try {
			int ret = 0;
			switch (id) {
			case 256:
				ret = exposureManager.read();
				break;
			case 259:
				ret = saveImage;
				break;
			case 260:
				ret = decoderManager.getMaxDecodeNum();
				break;

			default:
				ret = decoderManager.getProperty(id);
				break;
			}
			return ret;
		} catch (Exception e) {
			BrivavioLog.e(e);
			return -1;
		}
	}
	
	/**
	 * Drops the device singletons and this instance, so the next getInstance call builds new ones.
	 */
	public static void destroyInstance(){
		CameraManager.destroyInstance();
		DecoderManager.destroyInstance();
		WeightManager.destroyInstance();
		TransporterManager.destroyInstance();
		ExposureManager.destroyInstance();
		if (instance != null) {
			instance = null;
		}
	}
	
	public boolean isEnableTransporter() {
		return enableTransporter;
	}

	public void setEnableTransporter(boolean enableTransporter) {
		this.enableTransporter = enableTransporter;
	}

	public boolean isEnableWeight() {
		return enableWeight;
	}

	public void setEnableWeight(boolean enableWeight) {
		this.enableWeight = enableWeight;
	}
	
	public void setCompleteCallback(CompleteCallback completeCallback) {
		this.completeCallback = completeCallback;
	}
	
	/**
	 * Must stay above the two timestamp fields, because their initializers call getCurrentTime,
	 * which uses this formatter.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
	private String CameraCallbackTime = getCurrentTime();
	@Override
	public void onFrameCallback(byte[] data) {
		// enableDecode lets frames in only while the worker is waiting for or decoding a frame.
		// The worker turns it on before each take() and off after a successful decode.
		if (enableDecode) {
			CameraCallbackTime = getCurrentTime();
			BrivavioLog.d("put camera buffer");
			// Only cameraBuffer.length bytes are copied, so data must hold at least one full
			// frame. Each offer queues its own copy, so a later frame leaves earlier queued ones
			// alone. offer drops the frame when the queue already holds 3.
			byte[] frame = new byte[cameraBuffer.length];
			System.arraycopy(data, 0, frame, 0, frame.length);
			frameQueue.offer(frame);
		}
	}

	private String weightCallbackTime = getCurrentTime();
	@Override
	public void onDataCallback(byte[] buffer, int size) {
		weightCallbackTime = getCurrentTime();
		BrivavioLog.d("put weight buffer");
		// Takes the 5 characters after the first '=' and reverses them, e.g. "=00.21" gives
		// "12.00". Without '=', indexOf is -1 and the first 5 characters are used. A shorter
		// reading is skipped. When the queue is full, the oldest reading gives way.
		String res = new String(buffer, 0, size);
		// With "=" at index 3, the string needs at least 9 characters, so that the 5 characters
		// after it exist.
		if (res.length() < res.indexOf("=") + 6) {
			return;
		}
		StringBuffer sb = new StringBuffer(res.substring(res.indexOf("=") + 1, res.indexOf("=")
				+ 6)).reverse();
		while (!weightQueue.offer(sb.toString())) {
			weightQueue.poll();
		}
	}
	
	boolean workRunnableStart = false;
	/**
	 * This field is separate from the local wait in the worker loop, which hides it there. close()
	 * sets only this field.
	 */
	boolean wait = true;
	/**
	 * Each pass waits for a steady weight when weighing is on, then decodes frames. A pass with no
	 * barcode starts over, so a new steady weight is needed before more frames are read.
	 */
	private Runnable workRunnable = new Runnable() {
		@Override
		public void run() {
			BrivavioLog.d("work runnable start");
			workRunnableStart = true;
			do {
				try {
					CommodityInfo commodityInfo = null;
					
					if (enableWeight) {//如果启用电子秤就获取电子秤的数据，否则就不获取
						BrivavioLog.d("start to get weight data,weightQueue size:"+weightQueue.size());
						// Blocks until a reading arrives. close() puts "00.00" in the queue so
						// this take() returns.
						String weight = weightQueue.take();
						
						
						// The wait ends after two more readings equal to the current one, or on
						// close(). i restarts on a change, so e.g. A,A,B,B,B ends on the third B.
						int i = 0;
						boolean wait = true;
						while (wait && !mStopWorkThread) {
							String temp = weightQueue.take();
							BrivavioLog.d("weight buffer:"+temp);
							if (!weight.equals(temp)) {
								weight = temp;
								i = 0;
							}else{
								i++;
							}
							if (i==2) {
								wait = false;
							}
						}
						
						BrivavioLog.d("get weight data:"+weight);
						commodityInfo = new CommodityInfo();
						commodityInfo.setWeight(weight);
					}
					
					// Frames that arrive between here and a successful decode stay queued, so up
					// to 3 of them can be decoded in the next pass.
					enableDecode = true;
					BrivavioLog.d("start to get image buffer,frameQueue size:"+frameQueue.size());
					byte[] data = frameQueue.take();
					if (data != null) {
						BrivavioLog.d("get image buffer , start to decode...");
						// A null result means no barcode was found, and the pass ends without any
						// callback.
						String[] barcodeArr = decoderManager.decodeImage(data);
						if (barcodeArr != null) {
							if (saveImage == 1) {
								StringBuffer sb = new StringBuffer();
								// Joins the codes with "_", e.g. ["A","B"] gives "A_B", which is
								// passed to SaveImageAsPNG along with the raw frame.
								for (int i = 0; i < barcodeArr.length; i++) {
									sb.append(barcodeArr[i]);
									if (i!=barcodeArr.length -1) {
										sb.append("_");
									}
								}
								ImageUtils.SaveImageAsPNG(sb.toString(),data, width, height);
							}
							
							enableDecode = false;
							if (commodityInfo == null) {
								commodityInfo = new CommodityInfo();
							}
							commodityInfo.setBarcodeArr(barcodeArr);
							IndicatorLampManager.greenOn(true);
							if (completeCallback != null) {
								// The result goes through the Handler, so onComplete runs on the
								// Handler's thread and not on the worker.
								Message msg = Message.obtain();
								msg.what = 1;
								msg.obj = commodityInfo;
								handler.sendMessage(msg);
							}
							
							BrivavioLog.d("\r\nenableDecode >>>>>> "+enableDecode+
									"\r\nenableWeight >>>>>> "+enableWeight
									+"\r\nenableTransporter >>>>>> "+enableTransporter
									+"\r\nsaveImage >>>>>> "+saveImage
									+"\r\nexposure >>>>>> "+exposureManager.getExposure());
							//如果启用传送机构就传送，否则就不传送
							if (enableTransporter) {
								transporterManager.revolve(500);
							}
							
							IndicatorLampManager.greenOn(false);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (!mStopWorkThread);
			BrivavioLog.d("work runnable exit");
			workRunnableStart = false;
		}
	};

	/**
	 * The default Handler constructor binds to the Looper of the thread that builds this instance.
	 * Message 0 comes from the surface polling thread and message 1 from the worker.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if(!cameraManager.startPreview()){
					cameraManager.reopenCamera();
				}
				cameraManager.setFrameCallback(HSIManager.this);
				if (mDecodeThread == null) {
					mDecodeThread = new Thread(workRunnable);
					mDecodeThread.start();
				}
				break;
				
			case 1:
				// Counts each result delivered, even when no callback is set at that moment.
				count++;
				CommodityInfo commodityInfo = (CommodityInfo) msg.obj;
				if (completeCallback != null) {
					completeCallback.onComplete(commodityInfo);
				}
				break;

			default:
				break;
			}
		}
		
	};
	
	private Thread watchThread;
	boolean stopWatchThread = false; 
	private Runnable watchRunnable = new Runnable() {
		@Override
		public void run() {
			BrivavioLog.w("watchRunnable is start..."); 
			while (!stopWatchThread) {
				try {
					BrivavioLog.w("*************************************************************"
							+"\r\nenableDecode >>>>>> "+enableDecode+
							"\r\nenableWeight >>>>>> "+enableWeight
							+"\r\nenableTransporter >>>>>> "+enableTransporter
							+"\r\nsaveImage >>>>>> "+saveImage
							+"\r\nexposure >>>>>> "+exposureManager.getExposure()
							+"\r\nweightCallbackTime >>>>>> "+weightCallbackTime
							+"\r\nCameraCallbackTime >>>>>> "+CameraCallbackTime
							+"\r\ndecode count >>>>>> "+count
							+"\r\nworkRunnableStart >>>>>> "+workRunnableStart);
					// Waits 301 steps of 100 ms, about 30 seconds, between logs, checking the stop
					// flag at each step.
					int num = 301;
					int t = 0;
					do {
						if (t==num || stopWatchThread) {
							break;
						}
						t++;
						Thread.sleep(100);
					} while (true);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			BrivavioLog.w("watchRunnable is stop..."); 
		}
	};
	
	/**
	 * Number of results handed to the Handler since the last open() or close(), shown by the watch
	 * log.
	 */
	private int count;
	/**
	 * Uses the shared formatter. The timestamps it returns are only logged.
	 */
	private String getCurrentTime(){
        Date date = new Date(System.currentTimeMillis());
        return simpleDateFormat.format(date);
	}
}

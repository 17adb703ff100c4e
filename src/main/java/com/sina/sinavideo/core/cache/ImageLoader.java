/*
 * Loads images into ImageViews through a memory cache, a soft-reference overflow map, a disk cache
 * and network downloads. display() runs on the main thread. It tags the view with the URL, checks
 * the in-memory caches, and otherwise pushes an ImageRequest onto a stack. dispatch() passes one
 * request at a time to a background HandlerThread, which checks the disk cache and, on a miss,
 * submits a LoadTask to a thread pool. Replies come back to resultHandler on the main thread,
 * which shows the bitmap only if the view's tag still equals the URL, then dispatches the next
 * request. release() stops the worker and recycles cached bitmaps.
 */
package com.sina.sinavideo.core.cache;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.sinavideo.request.RequestExecutor;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.LogHub;
import com.sina.sinavideo.util.NetworkUtils;
import com.sina.sinavideo.util.ui.ToastManager;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One loader per process, built by create() on the main thread. Because resultHandler and
 * mainHandler are created in the constructor, they are bound to that thread's looper.
 */
public final class ImageLoader {
	private static final String TAG = "ImageLoader";

	/**
	 * Applied by showBitmap each time a bitmap is shown, on the main thread. The caches keep the
	 * unprocessed bitmap, so the processor runs again on every cache hit.
	 */
	public interface BitmapProcessor {
		Bitmap process(Bitmap bitmap);
	}

	public interface Callback {
	}

	/**
	 * Carries the parameters of one display call from the main thread to the worker thread and the
	 * pool. A reqWidth and reqHeight of 0 mean no size was resolved. Nonzero values become part of
	 * the cache keys. filePath is the disk cache file, or the URL itself for local files.
	 */
	final class ImageRequest {
		BitmapProcessor processor;
		ImageView view;
		String url;
		String filePath;
		int placeholderId;
		int reqWidth = 0;
		int reqHeight = 0;
		long startTime;
		boolean saveToDisk;
		boolean localOnly = false;

		ImageRequest(ImageView view, String url, String filePath, int placeholderId, int reqWidth, int reqHeight, BitmapProcessor processor,
				boolean saveToDisk, boolean localOnly) {
			this.view = view;
			this.url = url;
			this.filePath = filePath;
			this.placeholderId = placeholderId;
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
			this.startTime = -1;
			this.processor = processor;
			this.saveToDisk = saveToDisk;
			this.localOnly = localOnly;
		}
	}

	/**
	 * Runs on the "ImageLoader" HandlerThread. Message 1 processes one request and message 3 stops
	 * the looper.
	 */
	final class WorkerHandler extends Handler {
		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message message) {
			if (message == null) {
				return;
			}
			switch (message.what) {
			case 1:
				Bitmap cachedBitmap = null;
				if (message.obj != null && message.obj instanceof ImageRequest) {
					ImageRequest imageRequest = (ImageRequest) message.obj;
					String urlPath = imageRequest.url;
					if (urlPath == null) {
						break;
					}
					int reqWidth = imageRequest.reqWidth;
					int reqHeight = imageRequest.reqHeight;
					// Sized requests use the URL with the width and height appended as their key.
					// For example, "a.jpg" at 200x300 gives "a.jpg200300". Unsized requests use
					// the URL alone and pass -1 for both sizes.
					if (diskCache != null) {
						if (reqWidth != 0 && reqHeight != 0) {
							cachedBitmap = diskCache.getThumbnail(urlPath + reqWidth + reqHeight, imageRequest.filePath, reqWidth, reqHeight);
						} else {
							cachedBitmap = diskCache.getThumbnail(urlPath, imageRequest.filePath, -1, -1);
						}
					}
					// On a disk hit the bitmap is put into memory only if the key is absent. The
					// bitmap is also sent to resultHandler below for display.
					if (cachedBitmap != null) {
						if (reqWidth != 0 && reqHeight != 0) {
							if (memoryCache.get(urlPath + reqWidth + reqHeight) == null) {
								memoryCache.put(urlPath + reqWidth + reqHeight, cachedBitmap);
							}
						} else if (memoryCache.get(urlPath) == null) {
							memoryCache.put(urlPath, cachedBitmap);
						}
					} else if (!imageRequest.localOnly && NetworkUtils.isNetworkAvailable(context)) {
						if (downloadEnabled) {
							LoadTask loadTask = new LoadTask(imageRequest);
							// 20 is the bound of taskQueue. LoadTask equality compares URL hash
							// codes, so contains() asks whether the same URL is already waiting.
							// If it is not, the oldest waiting task is removed and cancelled to
							// make room. If it is, this null reply stands in for the one sent at
							// the end of this case, so the request still gets a single reply.
							if (taskQueue.size() >= 20) {
								if (!taskQueue.contains(loadTask)) {
									((LoadTask) taskQueue.remove()).cancel();
								} else {
									if (resultHandler != null) {
										Message msg = resultHandler.obtainMessage(2, null);
										resultHandler.sendMessage(msg);
									}
									break;
								}
							}
							executor.execute(loadTask);
						} else {
							// Clearing the tag lets a later display() with the same URL pass the
							// early-return check in display instead of being skipped.
							if (urlPath.equals(((String) imageRequest.view.getTag()))) {
								imageRequest.view.setTag(null);
							}
						}
					} else {
						if (urlPath.equals(((String) imageRequest.view.getTag()))) {
							imageRequest.view.setTag(null);
						}
					}
				}
				// When a download was started, cachedBitmap is still null here. The reply only
				// frees the dispatcher, and the LoadTask posts its own result to mainHandler.
				if (resultHandler != null) {
					Message msg = resultHandler.obtainMessage(2, cachedBitmap);
					resultHandler.sendMessage(msg);
				}
				break;
			case 3:
				// Sent by release() to end the worker thread.
				Looper.myLooper().quit();
				break;
			default:
				break;
			}
		}
	}

	private static ImageLoader	instance;

	private RequestExecutor		httpRequester;
	private Context				context;
	/**
	 * Passed to the disk cache as its scale.
	 */
	private float				density;
	/**
	 * screenWidth and screenHeight are the last fallback in resolveSize.
	 */
	private int					screenWidth;
	private int					screenHeight;
	private DiskLruCache		diskCache;
	private android.support.v4.util.LruCache<String, Bitmap> memoryCache;
	private Map<String, SoftReference<Bitmap>> softCache;
	/**
	 * Once true, memoryCache evictions recycle bitmaps instead of moving them to softCache.
	 */
	private boolean				released;
	private Handler				mainHandler;
	private Callback			callback;
	private ThreadPoolExecutor	executor;
	private BlockingQueue<Runnable> taskQueue;
	private final int			sdkVersion;

	private Handler				workerHandler;
	/**
	 * LIFO, so the most recently requested view is served first.
	 */
	private Stack<ImageRequest>	taskStack	= new Stack<ImageRequest>();
	/**
	 * Requests sent to the worker, in order. Each message 2 reply removes the head of this queue.
	 */
	private Queue<ImageRequest>	pendingQueue	= new LinkedList<ImageRequest>();
	/**
	 * True when no request is at the worker. dispatch() sends a new request only while this is
	 * true.
	 */
	private boolean				idle		= true;

	/**
	 * When false, no download starts and the view's tag is cleared instead.
	 */
	private boolean				downloadEnabled	= true;

	/**
	 * Bound to the creating (main) thread. At most one request is outstanding, because dispatch
	 * waits for idle, so the head of pendingQueue is the request this reply answers. A bitmap
	 * whose view tag has changed belongs to a view that was reused for another URL, and it is
	 * dropped.
	 */
	private Handler				resultHandler	= new Handler() {

		@Override
		public final void handleMessage(Message message) {
			if (message != null) {
				switch (message.what) {
				case 2:
					ImageRequest imageRequest = null;
					try {
						imageRequest = pendingQueue.remove();
					} catch (NoSuchElementException ex) {
						ex.printStackTrace();
					}
					if (imageRequest == null || imageRequest.view == null || imageRequest.view.getTag() == null || imageRequest.url == null) {
						break;
					}
					if (message.obj != null && message.obj instanceof Bitmap) {
						Bitmap bitmap = (Bitmap) message.obj;
						if (bitmap == null) {
							break;
						}
						if (imageRequest.url.equals(((String) imageRequest.view.getTag()))) {
							showBitmap(imageRequest.view, bitmap, false, imageRequest.processor);
						}
					}
					break;
				default:
					break;
				}
			}
			// Idle is restored and the next request is dispatched even when the reply carried no
			// bitmap.
			idle = true;
			if (workerHandler != null) {
				dispatch();
				return;
			}
		}
	};

	private ImageLoader(Context context, RequestExecutor requestExecutor) {
		this.context = context.getApplicationContext();
		DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
		this.density = displayMetrics.density;
		this.screenWidth = displayMetrics.widthPixels;
		this.screenHeight = displayMetrics.heightPixels;
		this.mainHandler = new Handler();
		this.httpRequester = requestExecutor;
		// The bound of 20 is also checked by WorkerHandler before it submits a task.
		this.taskQueue = new LinkedBlockingQueue<Runnable>(20); 
		// 4 core threads and a maximum of 5. With this bounded queue, a fifth thread starts only
		// when 20 tasks are already waiting. DiscardOldestPolicy then drops the oldest waiting
		// task.
		executor = new ThreadPoolExecutor(4, 5, 1L, TimeUnit.SECONDS, 
				taskQueue, new ThreadFactory() {
					private final AtomicInteger threadNumber = new AtomicInteger(1);

					@Override
					 public final Thread newThread(Runnable runnable) {
						 return new Thread(runnable, "ImageLoader #" + this.threadNumber.getAndIncrement());
					 }
				},new ThreadPoolExecutor.DiscardOldestPolicy());
		 this.sdkVersion = Build.VERSION.SDK_INT;
		 int memoryClass = ((ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		 Logger.debug(TAG, "ImageLoader  =========== memClass = " + memoryClass);
		 // The memory class is capped at 32 MB and one eighth of it, in bytes, is used. For
		 // example, a memory class of 64 becomes 32, so the cache holds 33554432 / 8 = 4194304
		 // bytes.
		 if(memoryClass>32){
			 memoryClass = 32;
		 }
		 int cacheSize = 1048576 * memoryClass;
		 cacheSize /= 8;
		 Logger.debug(TAG, "ImageLoader  =========== cacheSize = " + cacheSize);
		 this.memoryCache = new android.support.v4.util.LruCache<String,Bitmap>(cacheSize){
			 
			 @Override
		     protected int sizeOf(String key, Bitmap value) {
		       // Sizes are counted in bytes, matching the byte budget above.
		       return ImageLoader.this.sizeOf(value);
		 }
		      
		 @Override
		 protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		     if (ImageLoader.this.released) {
		    	  if(oldValue != null){
			    	  oldValue.recycle();
		    	  }
		     }else if (!TextUtils.isEmpty(key)) {
		    	 try{
			    	 if(oldValue != null){
			    		 ImageLoader.this.softCache.put(key, new SoftReference<Bitmap>(oldValue));
			    		 return;
			    	 } else {
			    		 SoftReference<Bitmap> referenceValue = ImageLoader.this.softCache.remove(key);
			    		 Bitmap bitmapValue = null;
			    		 if (referenceValue != null) {
			    			 bitmapValue = referenceValue.get();
			    		 }
			    		 if (bitmapValue != null && bitmapValue.isRecycled() != true) {
			    			 bitmapValue.recycle();
			    		 }
			    	 }
		    	 } catch (Exception ex) {
		    		 Logger.errorWithThrowable(TAG, "key = " + key + " - oldValue = " + oldValue, ex);
		    		 ex.printStackTrace();
		    	 }
		     }
		 }
		 
		 };
		 
		 // The true argument makes iteration follow access order, so the least recently used entry
		 // is evicted once size exceeds 30. Every eviction also calls System.gc(). The map is
		 // synchronized because download threads fill it through entryRemoved while the main
		 // thread reads it.
		 softCache = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<Bitmap>>(15, 0.75F, true){
		 	private static final long serialVersionUID = 1L;
			@Override
		 	protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
		 		boolean bRet = false;
	     		    if(this.size() > 30) {
		 		System.gc();
		 		bRet = true;
	     		    }
		 	  	return bRet;
			}
		});
	     // The disk cache may fail to open. A toast is then shown, and the null-checked disk steps
	     // are skipped.
	     this.diskCache = DiskLruCache.open(this.context, false);
	     Logger.debug(TAG, "mDensity = " + this.density + " -- mDiskCache == " + this.diskCache);
	     if(this.diskCache == null){
	    	ToastManager.peekInstance().show("sdcard已写保护,图片无法加载！", Toast.LENGTH_LONG);
	     }else{
	    	 this.diskCache.setScale(this.density);
	     }
	}

	/**
	 * Must run on the main thread. The first call's context and executor are kept and later
	 * arguments are ignored until release(), after which the next call builds a new loader.
	 * getInstance() returns null until this has run.
	 */
	public static synchronized ImageLoader create(Context context, RequestExecutor requestExecutor)
	{
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("Cannot instantiate outside UI thread.");
		}
		if (instance == null || instance.released) {
			instance = new ImageLoader(context, requestExecutor);
		}
		return instance;
	}

	public static ImageLoader getInstance()
	{
		return instance;
	}

	/**
	 * @param imageView
	 *            在视图中可显示图片的视图
	 * @param url
	 *            要显示图片的URL地址
	 */
	public final void display(ImageView imageView, String url)
	{
		// Uses the default placeholder, no processor, no disk save, and allows network loading.
		display(imageView, url, R.drawable.picture_icon_default, null, false, false);
	}

	public final void display(ImageView imageView, String url, int placeholderId, BitmapProcessor processor, boolean saveToDisk, boolean localOnly)
	{
		display(imageView, url, null, placeholderId, processor, saveToDisk, localOnly);
	}

	/**
	 * Ends by either showing a memory-cached bitmap at once or enqueuing an ImageRequest. The
	 * filePath argument only affects the placeholder lookup. The request gets its own path,
	 * derived from the URL.
	 */
	public final void display(ImageView imageView, String url, String filePath, int placeholderId, BitmapProcessor processor, boolean saveToDisk,
			boolean localOnly) {
		File cacheFile = null;
		Bitmap cachedBitmap = null;
		int reqWidth = 0;
		int reqHeight = 0;
		if (imageView == null) {
			return;
		}
		// A view already tagged with this URL is loading or showing it, so a repeat call does
		// nothing. The failure paths clear the tag so that a retry can get through.
		if (imageView.getTag() != null && imageView.getTag().toString().equals(url)) {
			return;
		}
		// The placeholder is set only for a positive resource id. When filePath is given, a bitmap
		// cached under that path is shown in place of the placeholder. An OutOfMemoryError leaves
		// the view without a placeholder, but loading continues.
		if (placeholderId > 0) {
			if (TextUtils.isEmpty(filePath)) {
				try {
					imageView.setImageResource(placeholderId);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			} else {
				cachedBitmap = getCachedBitmap(filePath);
				if (cachedBitmap != null) {
					imageView.setImageBitmap(cachedBitmap);
				} else {
					try {
						imageView.setImageResource(placeholderId);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The tag is set even for an empty URL, in which case nothing more happens. Every later
		// stage compares the tag against the request's URL.
		imageView.setTag(url);
		if (!TextUtils.isEmpty(url)) {
			// Any URL not starting with "http" is treated as a local file path. Local loads are
			// sized to the view, so "/sdcard/a.jpg" at 200x300 is looked up as
			// "/sdcard/a.jpg200300". Network loads keep sizes of 0 and use the URL alone as the
			// key.
			if (!url.startsWith("http")) {
				localOnly = true;
			}
			if (localOnly) {
				ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
				// A view not yet added to a parent has no layout params; its size is then resolved
				// as unknown.
				reqWidth = resolveSize(imageView, layoutParams == null ? 0 : layoutParams.width, true);
				reqHeight = resolveSize(imageView, layoutParams == null ? 0 : layoutParams.height, false);
				cachedBitmap = getCachedBitmap(url + reqWidth + reqHeight);
			} else {
				cachedBitmap = getCachedBitmap(url);
			}
			if (cachedBitmap != null) {
				showBitmap(imageView, cachedBitmap, false, processor);
			} else {
				// For local loads the URL is the file itself. For network loads the file is the
				// disk cache file for the URL, or null when there is no disk cache.
				String filePathTemp = filePath;
				if (localOnly) {
					filePathTemp = url;
				} else if (diskCache == null) {
					filePathTemp = null;
				} else {
					cacheFile = diskCache.getCacheFile(url);
					if (cacheFile == null) {
						filePathTemp = null;
					} else {
						filePathTemp = cacheFile.getAbsolutePath();
					}
				}
				// A disk save with no target file is dropped. The view keeps its placeholder and
				// its tag, so a repeat call with the same URL on this view returns early.
				if (saveToDisk && filePathTemp == null) {
					return;
				} else {
					enqueue(new ImageRequest(imageView, url, filePathTemp, placeholderId, reqWidth, reqHeight, processor, saveToDisk, localOnly));
				}
			}
		}
	}

	/**
	 * @param imageView
	 *            在视图中可显示图片的视图
	 * @param url
	 *            要显示图片的URL地址
	 * @param placeholderId
	 *            默认显示本地图片的id
	 * @param processor
	 *            BitmapProcessor实例 执行Bitmap成像
	 */
	public final void display(ImageView imageView, String url, int placeholderId, BitmapProcessor processor)
	{
		// Saves downloads to disk and allows network loading.
		display(imageView, url, placeholderId, processor, true, false);
	}

	/**
	 * @param imageRequest
	 *            用于查找目标的id,bitmap和各种设置
	 */
	private void enqueue(ImageRequest imageRequest)
	{
		// Waiting requests for the same view are dropped, so only its latest URL waits. For
		// example, a row reused from URL A to URL B loses A's request and B goes on top. A request
		// already at the worker is not affected; its result is filtered by the tag instead.
		Iterator<ImageRequest> itr = this.taskStack.iterator();
		while(itr.hasNext()){
			if(itr.next().view == imageRequest.view){
				itr.remove();
			}
		}
		
		this.taskStack.push(imageRequest);
		dispatch();
	}

	private void dispatch()
	{
		// The worker thread is started on the first dispatch.
		if (this.workerHandler == null) {
			HandlerThread workThread = new HandlerThread("ImageLoader");
			workThread.start();
			this.workerHandler = new WorkerHandler(workThread.getLooper());
		}
		// Pops the newest waiting request and records it in pendingQueue, so resultHandler can
		// match the reply to it.
		if ((idle) && (taskStack.size() > 0)) {
			ImageRequest imageRequest = taskStack.pop();
			Message msg = this.workerHandler.obtainMessage(1, imageRequest);
			this.workerHandler.sendMessage(msg);
			this.idle = false;
			this.pendingQueue.add(imageRequest);
		}
	}
	
	/**
	 * Every call in this class passes false for isScale, so the bitmap, or the processor's result,
	 * is set directly. The fade branch would cross-fade from transparent over 300 ms when there is
	 * no processor and no callback.
	 */
	private void showBitmap(ImageView imageView, Bitmap bitmap, boolean isScale, BitmapProcessor processor) {

		Bitmap processedBitmap = null;
		boolean needScale = false;
		
		if (processor != null) {
			processedBitmap = processor.process(bitmap);
			needScale = true;
		} else {
			processedBitmap = bitmap;
		}
		if (isScale && !needScale) {
			if (this.callback != null) {
				
			} else {
				TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] { new ColorDrawable(android.R.color.transparent),
						new BitmapDrawable(processedBitmap) });
				transitionDrawable.setCrossFadeEnabled(true);
				imageView.setImageDrawable(transitionDrawable);
				transitionDrawable.startTransition(300);
			}
		} else {
			imageView.setImageBitmap(processedBitmap);
		}
		
	}
	
	/**
	 * Returns the content stream of the response from the RequestExecutor. Exceptions are rethrown
	 * unchanged, so LoadTask can react by type.
	 */
	private InputStream openStream(String url)
			throws Exception {
		try {
			return this.httpRequester.sendRequest(url).getEntity().getContent();
		} catch (UnknownHostException e) {
			throw e;
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * An http path maps to its disk cache file, or to null when there is no disk cache. Any other
	 * non-empty path is used as a file. An empty path gives null.
	 */
	public final File getCacheFile(String filePath) {
		File cacheFile = null;
		if (TextUtils.isEmpty(filePath)) {
			return null;
		}
		if (filePath.startsWith("http")) {
			cacheFile = null;
			if (diskCache != null) {
				cacheFile = diskCache.getCacheFile(filePath);
			}
		} else {
			cacheFile = new File(filePath);
		}
		return cacheFile;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public final int sizeOf(Bitmap cacheBitmap) {
		if (this.sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1){
			return cacheBitmap.getByteCount();
		}
		return cacheBitmap.getRowBytes() * cacheBitmap.getHeight();
		
	}
	
	/**
	 * Runs on a pool thread. It downloads one URL, optionally writes it to disk, decodes it sized
	 * to the view, caches it in memory and posts it for display.
	 */
	public final class LoadTask implements Runnable {
		
		private ImageRequest	request;

		public LoadTask(ImageRequest request) {
			this.request = request;
		}

		@Override
		public final int hashCode() {
			int result;
			try {
				if (request != null && request.url != null) {
					result = request.url.hashCode();
				}
				else {
					result = super.hashCode();
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogHub.log("W", TAG, "hashCode === has exception!");
				Log.w(TAG, "hashCode === has exception!", e);
				try {
					result = super.hashCode();
				} catch (Exception ex) {
					result = 0;
				}
			}
			return result;
		}

		@Override
		public final boolean equals(Object o) {
			// Compares hash codes only, with any object.
			if ( o == null ) return false;
			return this.hashCode() == o.hashCode();
		}

		@Override
		public final void run() {
			InputStream stream = null;
			Bitmap cachedBitmap = null;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			String url = request.url;
			try {
				// With downloads disabled, the stream stays null and the task returns after
				// clearing the tag.
				if (ImageLoader.this.downloadEnabled) {
					stream = openStream(url);
				} else {
					if (url.equals((String) this.request.view.getTag())) {
						this.request.view.setTag(null);
					}
				}
				if (stream == null) {
					return;
				}
				String key = url;
				String filePath = null;
				ViewGroup.LayoutParams params = null;

				if (this.request.saveToDisk) {
					String sizeSuffix = null;
					if (this.request.reqWidth != 0 && this.request.reqHeight != 0) {
						sizeSuffix = "_" + this.request.reqWidth + "_" + this.request.reqHeight;
						key = url + sizeSuffix;
						try {
							filePath = ImageLoader.this.diskCache.getCacheFile(key).getAbsolutePath();
						} catch (Exception e) {
							e.printStackTrace();
							filePath = this.request.filePath + sizeSuffix;
						} 
					} else {
						filePath = this.request.filePath;
					}
					// The stream is consumed into the file here, so the thumbnail below is decoded
					// from that file rather than from the stream.
					ImageLoader.this.diskCache.save(key, stream, filePath);
				}

				if (this.request.saveToDisk && this.request.reqWidth != 0 && this.request.reqHeight != 0) {
					cachedBitmap = ImageLoader.this.diskCache.getThumbnail(key, filePath, this.request.reqWidth, this.request.reqHeight);
				} else if (this.request.saveToDisk) {
					ImageView view = this.request.view;
					params = view.getLayoutParams();
					cachedBitmap = ImageLoader.this.diskCache.getThumbnail(key, filePath, resolveSize(view, params == null ? 0 : params.width, true),
							resolveSize(view, params == null ? 0 : params.height, false));
				} else if (this.request.reqWidth != 0 && this.request.reqHeight != 0) {
					cachedBitmap = DiskLruCache.decodeStreamSampled(stream, this.request.reqWidth, this.request.reqHeight);
				} else {
					ImageView view = this.request.view;
					params = view.getLayoutParams();
					cachedBitmap = DiskLruCache.decodeStreamSampled(stream, resolveSize(view, params == null ? 0 : params.width, true),
							resolveSize(view, params == null ? 0 : params.height, false));
				}
				if (cachedBitmap != null) {
					if (key != null) {
						// Cached under the URL, or the suffixed key, so a later display of the
						// same URL finds it in memory.
						ImageLoader.this.memoryCache.put(key, cachedBitmap);
					}
				}
			} catch (UnknownHostException e) {
				Logger.debug(TAG, "UnknownHostException 应该是断网了 = " + url);
				if (url.equals(((String) this.request.view.getTag()))) {
					this.request.view.setTag(null);
				}
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				Logger.debug(TAG, "SocketTimeoutException 读流超时 = " + url);
				if (url.equals(((String) this.request.view.getTag()))) {
					this.request.view.setTag(null);
				}
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				if (url.equals(((String) this.request.view.getTag()))) {
					this.request.view.setTag(null);
				}
				e.printStackTrace();
			} catch (Exception e) {
				Logger.debug(TAG, "Exception 其他异常 = " + url);
				if (url.equals(((String) this.request.view.getTag()))) {
					this.request.view.setTag(null);
				}
				e.printStackTrace();
			}
			// The result is posted only while the view still shows this URL and the loader has not
			// been released, since release nulls mainHandler.
			if (cachedBitmap != null && url.equals(((String) this.request.view.getTag()))) {
				if (ImageLoader.this.mainHandler != null) {
					Handler mainHandler = ImageLoader.this.mainHandler;
					final ImageView imageView = this.request.view;
					final Bitmap bitmap = cachedBitmap;
					final BitmapProcessor bitmapProcessor = this.request.processor;
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							ImageLoader.this.showBitmap(imageView, bitmap, false, bitmapProcessor);
						}
					});
				}
			}
		}

		/**
		 * Used on a task removed from the pool's queue, which the pool will not run. Clearing the
		 * tag lets the view request the URL again.
		 */
		public final void cancel() {
			if (this.request != null) {
				if (request.url.equals(((String) this.request.view.getTag()))) {
					this.request.view.setTag(null);
				}
			}
			this.request = null;
		}
	}

	/**
	 * released must be set before memoryCache.evictAll() is called, because from then on the
	 * entryRemoved override recycles each old value it is handed instead of parking it in
	 * softCache. mainHandler is nulled, so finished LoadTasks no longer post results. A later
	 * create() builds a new loader in place of the released one.
	 */
	public final void release() {
		if (workerHandler != null) {
			// The quit message is queued first, then pending work messages and replies are
			// removed, so the worker handles nothing after it.
			workerHandler.sendEmptyMessage(3);
			workerHandler.removeMessages(1);
			resultHandler.removeMessages(2);
		}
		mainHandler = null;
		// Waiting downloads are dropped without cancel().
		taskQueue.clear();
		pendingQueue.clear();
		taskStack.clear();
		if (memoryCache != null) {
			released = true; 
			memoryCache.evictAll(); 
		}
		if (softCache != null) {
			try {
				synchronized (softCache) {
					for (Map.Entry<String, SoftReference<Bitmap>> entry : softCache.entrySet()) {
						Bitmap bitmapItem = entry.getValue().get();
						if (bitmapItem != null && bitmapItem.isRecycled() != true) {
							bitmapItem.recycle();
						}
					}
				}
			} catch (Exception ex) {
				Logger.errorWithThrowable(TAG, "ImageLoader had exception!", ex);
			}
			try {
				softCache.clear();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Drops the application context.
		context = null;
	}

	/**
	 * When memoryCache.get(key) returns null, a still-live soft entry is handed back to
	 * memoryCache.put and removed from softCache. A cleared reference is simply removed.
	 */
	private Bitmap getCachedBitmap(String key) {
		SoftReference<Bitmap> sb = null;
		Bitmap cachedBitmap = null;
		cachedBitmap = memoryCache.get(key);
		if (cachedBitmap == null && softCache.size() > 0) {
			sb = softCache.get(key);
			if (sb != null) {
				cachedBitmap = sb.get();
				if (cachedBitmap == null) {
					softCache.remove(key);
				} else {
					// The put comes before the remove, and it may evict other entries into
					// softCache through entryRemoved.
					memoryCache.put(key, cachedBitmap);
					softCache.remove(key);
				}
			}
		}
		return cachedBitmap;
	}

	/**
	 * Tries several sources in order. First the view's measured size, unless the layout value is
	 * WRAP_CONTENT. Next a positive layout-param value. Then ImageView's max-size field. Last the
	 * screen size. For example, an unlaid-out view (width 0) with MATCH_PARENT (-1) and no max
	 * width resolves to screenWidth. A layout width of 200 resolves to 200.
	 */
	private int resolveSize(ImageView view, int size, boolean isWidth) {
		int result = 0;
		if (size == ViewGroup.LayoutParams.WRAP_CONTENT) {
			result = 0;
		} else if (isWidth) {
			result = view.getWidth();
		} else {
			result = view.getHeight();
		}
		if (result <= 0) {
			result = size;
		}
		if (result <= 0) {
			if (isWidth) {
				result = readIntField(view, "mMaxWidth");
			} else {
				result = readIntField(view, "mMaxHeight");
			}
		}
		if (result <= 0) {
			if (isWidth) {
				result = screenWidth;
			} else {
				result = screenHeight;
			}
		}
		return result;
	}

	/**
	 * Reads an int field declared by ImageView through reflection. Values of 0 or less,
	 * Integer.MAX_VALUE, and any reflection failure all return 0, which resolveSize treats as
	 * unknown.
	 */
	private static int readIntField(Object target, String fieldName) {
		try {
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int i = ((Integer) field.get(target)).intValue();
			if (i > 0 && i < Integer.MAX_VALUE) {
				return i;
			}
		} catch (Exception e) {
		}
		return 0;
	}
}

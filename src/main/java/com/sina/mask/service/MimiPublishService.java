/*
 * Publishes queued posts one at a time: each new post is saved to MimiStore and queued, its
 * pictures are uploaded one request at a time, and then its text is submitted. Queue work runs as
 * messages on a private HandlerThread (1 publish, 2 quit, 3 reset retry counts), while
 * startPublish and the request callbacks synchronize on the service. A post that keeps failing
 * goes back to the queue head; when no queued post may retry, counts are reset after a minute.
 * Losing the network pauses scheduling until a reconnect resets counts and resumes it.
 */
package com.sina.mask.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sina.mask.SinaMaskApplication;
import com.sina.mask.data.models.Mimi;
import com.sina.mask.database.MimiStore;
import com.sina.mask.json.response.MimiAddResponseModel;
import com.sina.mask.json.response.UploadImgResponseModel;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.mask.utils.ImageCompressor;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.NetworkMonitor;
import com.sina.sinavideo.util.receiver.NetworkBroadcastReceiver;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MimiPublishService extends Service implements RequestCallback,NetworkBroadcastReceiver.NetworkChangeListener{
	private UploadHandler handler;
	/**
	 * Ids of the outstanding picture upload and text submit; a callback whose id matches neither,
	 * such as after resetCurrent sets both to -1, is ignored.
	 */
	private int uploadRequestId;
	private int addRequestId;

	/**
	 * Posts not yet published, loaded from the store on create; new posts go to the tail, the
	 * publish step takes from the tail, and failed posts are requeued at the head.
	 */
	private LinkedList<Mimi> pending;
	private Mimi current;
	
	private SinaMaskRequest uploader;
	private boolean busy=false;
	private boolean resetScheduled=false;
	
	//防止切换网络的过程中队列中请求一直失败
	private boolean networkReady=true;
	
	public static boolean running = false;
	
	/**
	 * Position in the current post's picture array; -1 before the first picture is chosen.
	 */
	private int picIndex = -1;
	/**
	 * Time sent with every picture upload and with the text submit of the current post.
	 */
	private long publishTime = -1;
	
	final class UploadHandler extends Handler{
		public UploadHandler(Looper looper){
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://publish
				// Takes the newest post; if it has used up its retries, it goes back to the head
				// and the first post that can still request is published instead. If none can, a
				// single count reset is scheduled one minute later.
				current=takeLast();
				if (current!=null) {
					if(current.canRequest()){
						startPublish(current);
					}else{
						Mimi mimi=pollRequestable();
						requeueFirst(current);

						if(mimi!=null){
							current=mimi;
							startPublish(current);
						}else{
							resetCurrent();
							
							Logger.debug("MimiPublishService", "sendResetRequestCountMessage mHadResetMsg = " + resetScheduled);
							if(!resetScheduled){
								resetScheduled=true;
								if(handler!=null){
									handler.removeMessages(3);
									handler.sendEmptyMessageDelayed(3, 60 * 1000);
								}
							}
						}
					}
				}
				break;
			case 2://destroy
				// Posted from onDestroy after it drops the queued publish and reset messages, which
				// would read the queue that onDestroy clears.
				Looper.myLooper().quit();
				break;
			case 3:
				resetScheduled = false;
				
				// Gives every queued post its retries back so later publish steps can pick it
				// again.
				LinkedList<Mimi> list=pending;
				int count = list.size();
				for (int i = 0; i < count; i++) {
					list.get(i).resetRequestCount();
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Collapses repeated triggers into one pending publish message; nothing is queued while busy,
	 * offline or after destroy.
	 */
	private void scheduleUpload(){
		if (!busy&&networkReady&&handler!=null) {
			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
		}
	}
	
	private Mimi takeLast() {
		Mimi mimi = null;
		if(pending.size()>0){
			synchronized (pending) {
				mimi=pending.removeLast();
			}
		}
		return mimi;
	}
	
	private void requeueFirst(Mimi mimi) {
		synchronized (pending) {
			pending.addFirst(mimi);
		}
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		Logger.debug("MimiPublishService", "onBind  === ");
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Logger.debug("MimiPublishService", "onCreate  === ");
		MimiPublishService.running = true;
		
		// Posts left in the store by an earlier instance are reloaded so they still get published.
		List<Mimi> list=MimiStore.queryMimis(getApplicationContext());
		pending = new LinkedList<Mimi>(list);
		
		uploader=((SinaMaskApplication)getApplication()).getRequestManager();
		
		if (handler==null) {
			HandlerThread ht = new HandlerThread(MimiPublishService.class.getSimpleName());
			ht.start();
			handler=new UploadHandler(ht.getLooper());
		}
		
		NetworkMonitor.addListener(this);

		// Runs in the foreground under notification id 1 while the service exists.
		Notification notification = new Notification();
		notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
		startForeground(1, notification);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		Logger.debug("MimiPublishService", "onStartCommand  action = " + action);
		
		if("com.sina.mask.service.intent.action.PUSH_ADD".equals(action)){
			Mimi mimi=(Mimi) intent.getSerializableExtra("com.sina.mask.service.intent.action.extra.DATA");
			
			if(mimi!=null){
				// The store row id is kept on the post so later status and picture-progress
				// updates target that row.
				mimi.setDbId((int) MimiStore.insertMimi(this,mimi));
				synchronized (pending) {
					pending.add(mimi);
				}
				scheduleUpload();
			}
		}else if("com.sina.mask.service.intent.action.DEL_ALL".equals(action)){
			// Clears the queue, the store and pending publish and reset messages. A request
			// already in flight is not cancelled; resetCurrent makes its reply match no request.
			pending.clear();
			MimiStore.deleteMimis(this);
			
			if (handler!=null) {
				handler.removeMessages(1);
				handler.removeMessages(3);
			}
			resetCurrent();
		}else{
			scheduleUpload();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		Logger.debug("MimiPublishService", "onDestroy  === ");
		MimiPublishService.running = false;
		
		stopForeground(true);
		NetworkMonitor.removeListener(this);
		if (handler!=null) {
			handler.removeMessages(1);
			handler.removeMessages(3);
			handler.sendEmptyMessage(2);
			handler = null;
		}
		if (pending!=null) {
			pending.clear();
			pending = null;
		}
		if (uploader != null) {
			uploader.cancelCallback(this);
		}
		super.onDestroy();
		
		uploader = null;
	}
	
	public final synchronized void startPublish(Mimi mimi) {
		// Only one publish runs at a time; busy is cleared only by resetCurrent. Synchronized with
		// the callbacks, which a request that fails at once (no network) calls before its id is stored.
		if (busy||uploader==null) {
			return;
		}
		busy=true;
		// getPicArray(0) returns null for a text-only post, which is submitted directly.
		String[] pics = mimi.getPicArray(0);
		if (pics != null) {
			publishTime=mimi.getTime();
			// The first attempt stamps the post's time and persists it, so retries of the same
			// post send the same time.
			if(publishTime<=0){
				publishTime=System.currentTimeMillis();
				mimi.setTime(publishTime);
				MimiStore.updateMimiTime(getApplicationContext(), mimi.getDbId(), publishTime);
			}
			
			uploadPictures(pics,mimi);
		}else{
			submitText(mimi);
		}
	}
	
	private void resetCurrent(){
		current = null;
		uploadRequestId = -1;
		addRequestId = -1;
		busy=false;
		picIndex = -1;
		publishTime=-1;
	}
	
	@Override
	public final synchronized void notifySuccess(int requestId, Object obj) {
		RequestMarker markerResult = (RequestMarker) obj;
		
		// A successful picture resets the retry count, records the index as uploaded in the store
		// and continues with the next picture; a reply without data is handled as a failure.
		if(uploadRequestId==requestId){
			boolean isSuccess=false;
			if (markerResult!=null&&markerResult instanceof UploadImgResponseModel) {
				UploadImgResponseModel.DataObj data = ((UploadImgResponseModel) markerResult).getData();
				final Mimi m = current;
				if(data!=null){
					isSuccess=true;
					m.resetRequestCount();
					MimiStore.updatePicsIndex(getApplicationContext(),m.getDbId(), m.setPubPicsIndex(true,picIndex), true, m.getPub_pics_index_fail());
					uploadPictures(m.getPicArray(0), m);
				}
			}
			
			if(!isSuccess){
				notifyFailure(requestId, null);
			}
		}else if(addRequestId==requestId){
			boolean isSuccess=false;
			if (markerResult!=null&&markerResult instanceof MimiAddResponseModel) {
				MimiAddResponseModel response = (MimiAddResponseModel) markerResult;
				// Only code A00006 counts as success: the row gets status 1 and the service moves
				// on to the next post. Any other code goes through notifyFailure.
				if("A00006".equals(response.getCode())){
					isSuccess=true;
					MimiStore.updateMimiStatus(getApplicationContext(), 1, current.getDbId());
					resetCurrent();
					scheduleUpload();
				}
			}
			if(!isSuccess){
				notifyFailure(requestId, null);
			}
		}
	}
	
	@Override
	public final synchronized void notifyFailure(int requestId, HttpError e) {
		// The failed index is saved to the fail list. While the post may still request,
		// uploadPictures continues and comes back to the failed picture after its scan; otherwise
		// the post is requeued at the head and the service moves on.
		if(uploadRequestId==requestId){
			final Mimi m = current;
			String failedIndex = m.setPubPicsIndex(false,picIndex);
			MimiStore.updatePicsIndex(getApplicationContext(),m.getDbId(), failedIndex, false,null);
			m.addRequestCount();
			
			boolean canRetry=m.canRequest();
			if(canRetry){
				uploadPictures(m.getPicArray(0), m);
			}else{
				requeueFirst(m);
				
				resetCurrent();
				scheduleUpload();
			}
		}else if(addRequestId==requestId){
			final Mimi m = current;
			if(m!=null){
				// A failed text submit sets the row status to -1, counts one more attempt and
				// requeues the post at the head.
				MimiStore.updateMimiStatus(getApplicationContext(),-1, m.getDbId());
				m.addRequestCount();
				requeueFirst(m);
				
				resetCurrent();
				scheduleUpload();
			}
		
		}
	}
	
	/**
	 * Advances picIndex to the next picture not yet uploaded. When the scan ends, it retries the
	 * first failed index; if there is none, it submits the text. Pictures for which ensureWithinLimit
	 * is false are marked done without a request.
	 */
	private void uploadPictures(String[] pics, Mimi m) {
		while (true) {
			// Example: with 3 pictures and picIndex -1, the scan checks indexes 0, 1 and 2 and
			// stops at the first one that checkIndexHadUploaded reports as not uploaded.
			int size=pics.length-1;
			boolean hadCompleted = true;
			while (picIndex < size) {
				picIndex = picIndex + 1;
				
				boolean hasUploaded = m.checkIndexHadUploaded(picIndex);
				if(!hasUploaded){
					hadCompleted=false;
					break;
				}
			}
			
			//有失败的就直接重传失败的图片
			if(hadCompleted){
				String failedIndexes = m.getPub_pics_index_fail();
				if(!TextUtils.isEmpty(failedIndexes)){
					// Only an index followed by a comma is taken, so "2,5," retries picture 2,
					// while a value with no comma falls through to submitting the text.
					int index = failedIndexes.indexOf(",");
					if(index>=0){
						String firstFailedIndex = failedIndexes.substring(0,index);
						
						picIndex = Integer.valueOf(firstFailedIndex);
						hadCompleted = false;
					}
				}
			}
			if(hadCompleted){
				submitText(m);
				return;
			}
			
			File f = new File(pics[picIndex]);
			String name = f.getName();
			String format = "jpeg";
			// The format is the file name's last underscore-separated part, so img_12_png gives
			// png; a name without an underscore yields the whole name.
			String[] strs = name.split("_");
			if (strs != null && strs.length > 0) {
				format = strs[strs.length - 1];
			}
			boolean withinLimit = ImageCompressor.ensureWithinLimit(f, format);
			if (withinLimit) {
				// Picture numbers sent with the upload start at 1, and the coordinates are sent as
				// strings.
				uploadRequestId = uploader.uploadImage(f, format, publishTime, picIndex + 1, "" + m.getLatitude(), "" + m.getLongitude(), this);
				return;
			}
			// mark this picture as done and continue with the next one
			MimiStore.updatePicsIndex(getApplicationContext(),m.getDbId(), m.setPubPicsIndex(true,picIndex), true, m.getPub_pics_index_fail());
		}
	}
	
	private void submitText(Mimi m) {
		addRequestId=uploader.addMimi(m.getContent(),m.getTels(),m.getTid(),
				""+m.getLatitude(),""+m.getLongitude(),publishTime,this);
	}

	/**
	 * Removes and returns the first queued post that may still request, or null if there is none.
	 */
	private Mimi pollRequestable() {
		Mimi mimi = null;
		
		LinkedList<Mimi> list=pending;
		int size=list.size();
		for (int i = 0; i < size; i++) {
			Mimi item = list.get(i);
			if(item.canRequest()){
				synchronized (pending) {
					mimi=pending.remove(i);
				}
				break;
			}
		}
		
		return mimi;
	}

	@Override
	public final void onNetworkConnected() {
		resumeScheduling();
	}

	@Override
	public final void onNetworkChanged() {
		resumeScheduling();
	}

	@Override
	public final void onNetworkDisconnected() {
		// Only stops new publish steps from being scheduled; a publish already running is left
		// alone.
		networkReady=false;
	}

	private void resumeScheduling() {
		// Acts only after a disconnect: it resets retry counts at once, dropping a pending delayed
		// reset, and then schedules a publish.
		if(!networkReady){
			networkReady=true;
			if(handler!=null){
				if(resetScheduled){
					handler.removeMessages(3);
				}
				handler.sendEmptyMessage(3);
			}
			
			scheduleUpload();
		}
	}
}

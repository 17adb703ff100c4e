/*
 * Publishes queued shines to the server one at a time: a shine's pictures are uploaded one by one
 * through ShineApiClient.uploadImage, then the shine itself is sent with addShine. Queue work runs
 * on a private HandlerThread through messages 1 (publish next), 2 (quit) and 3 (reset retry
 * counts). The synchronized notifySuccess and notifyFailure callbacks advance or abandon the
 * current shine and record progress through ShineDao. currentShine, picIndex, shineTime, the two
 * request ids and publishing describe the one shine in flight, and resetCurrent clears them
 * together. Network callbacks pause scheduling while disconnected and resume it with fresh retry
 * counts.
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
import com.sina.mask.api.ShineApiClient;
import com.sina.mask.db.dao.ShineDao;
import com.sina.mask.data.models.Shine;
import com.sina.mask.json.response.ShineAddResponseModel;
import com.sina.mask.json.response.UploadImgResponseModel;
import com.sina.mask.utils.ImageCompressor;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.NetworkMonitor;
import com.sina.sinavideo.util.receiver.NetworkBroadcastReceiver;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class PublishService extends Service implements RequestCallback<RequestMarker>, NetworkBroadcastReceiver.NetworkChangeListener {
    /**
     * True between onCreate and onDestroy.
     */
    public static boolean running = false;
    private Handler handler;
    private ShineApiClient apiClient;
    /**
     * Ids returned by addShine and uploadImage. The callbacks compare the finished request's id
     * against them to tell the two kinds of reply apart, and resetCurrent sets both to -1.
     */
    private int addRequestId;
    private int uploadRequestId;
    /**
     * Shines waiting to publish. New ones are appended and taken from the end, while retried ones
     * go back to the front, so the newest shine is tried first.
     */
    private LinkedList<Shine> pendingShines;
    private Shine currentShine;
    /**
     * True from startPublish until resetCurrent; scheduleNext does nothing while it is set.
     */
    private boolean publishing = false;
    /**
     * True while a delayed message 3 is queued, so case 1 schedules only one at a time.
     */
    private boolean resetPending = false;
    /**
     * Index into the current shine's picture array of the picture being uploaded. -1 means none
     * has started; uploadPictures increments it before use.
     */
    private int picIndex = -1;
    /**
     * Timestamp sent with every upload request and with the add request of the current shine.
     */
    private long shineTime = -1;
    /**
     * Cleared on disconnect; scheduleNext does nothing while it is false.
     */
    private boolean networkReady = true;

    /**
     * Runs the service's queue messages on the handler thread's looper.
     */
    private final class PublishHandler extends Handler {
        public PublishHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                // Takes the newest shine. If its retries are used up, the first requestable shine
                // from the front is published instead and the taken one goes back to the front. If
                // no shine can be requested, the state is cleared and a count reset is queued 60
                // seconds later. An empty queue leaves everything idle.
                case 1:
                    currentShine = takeLastShine();
                    if (currentShine != null) {
                        if (currentShine.canRequest()) {
                            startPublish(currentShine);
                        } else {
                            Shine shine = takeRequestableShine();
                            restoreShine(currentShine);
                            if (shine != null) {
                                currentShine = shine;
                                startPublish(shine);
                            } else {
                                resetCurrent();
                                Logger.debug("MimiPublishService", "sendResetRequestCountMessage mHadResetMsg = " + resetPending);
                                if (!resetPending) {
                                    resetPending = true;
                                    if (handler != null) {
                                        handler.removeMessages(3);
                                        handler.sendEmptyMessageDelayed(3, 60000L);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    // Ends the handler thread's loop; onDestroy sends this message.
                    Looper.myLooper().quit();
                    break;
                case 3:
                    // Makes every pending shine requestable again. This case does not send message
                    // 1 itself; resumeQueue follows its message 3 with scheduleNext.
                    resetPending = false;
                    LinkedList<Shine> shines = pendingShines;
                    int size = shines.size();
                    int i = 0;
                    while (i < size) {
                        shines.get(i).resetRequestCount();
                        i++;
                    }
                    break;
            }
        }
    }

    @Override
    public final synchronized void notifySuccess(int requestId, RequestMarker response) {
        // An upload reply counts as success only if it is an UploadImgResponseModel with non-null
        // data. Anything else is handled as a failure of the same request.
        if (uploadRequestId == requestId) {
            if (response != null && response instanceof UploadImgResponseModel) {
                UploadImgResponseModel.DataObj data = ((UploadImgResponseModel) response).getData();
                Shine shine = currentShine;
                if (data != null) {
                    // Success resets the retry count, marks picIndex as uploaded in the stored
                    // record, then continues with the next picture of the same shine.
                    shine.resetRequestCount();
                    ShineDao.updatePicsIndex(getApplicationContext(), shine.getDbid(), shine.setPubPicsIndex(true, picIndex), true, shine.getPub_pics_index_fail());
                    uploadPictures(shine.getPicArray(0), shine);
                    return;
                }
            }
            notifyFailure(requestId, null);
        } else if (addRequestId == requestId) {
            if (response != null && response instanceof ShineAddResponseModel) {
                // Only the response code A00006 counts as a successful add. The shine already left
                // pendingShines when it was taken, so on success it is only given state 1 in the
                // database before the next shine is scheduled.
                if ("A00006".equals(((ShineAddResponseModel) response).getCode())) {
                    ShineDao.updateState(getApplicationContext(), 1, currentShine.getDbid());
                    resetCurrent();
                    scheduleNext();
                    return;
                }
            }
            notifyFailure(requestId, null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("MimiPublishService", "onBind  === ");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("MimiPublishService", "onCreate  === ");
        running = true;
        // The queue starts from whatever ShineDao.queryAll returns, so stored shines are picked up
        // again when the service is created.
        List<Shine> list = ShineDao.queryAll(getApplicationContext());
        pendingShines = new LinkedList<Shine>(list);
        apiClient = ((SinaMaskApplication) getApplication()).getApiClient();
        // The handler thread is created once, and handleMessage runs on its looper.
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("MimiPublishService");
            handlerThread.start();
            handler = new PublishHandler(handlerThread.getLooper());
        }
        NetworkMonitor.addListener(this);
        // Runs in the foreground with notification id 1 and an empty Notification.
        Notification notification = new Notification();
        notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Logger.debug("MimiPublishService", "onStartCommand  action = " + action);
        if ("com.sina.mask.service.intent.action.PUSH_ADD".equals(action)) {
            // The shine is inserted first so it carries its database id before it is queued.
            // Because it is appended at the end, takeLastShine returns it next.
            Shine shine = (Shine) intent.getSerializableExtra("com.sina.mask.service.intent.action.extra.DATA");
            if (shine != null) {
                shine.setDbid(ShineDao.insert(this, shine));
                synchronized (pendingShines) {
                    pendingShines.add(shine);
                }
                scheduleNext();
            }
        } else if ("com.sina.mask.service.intent.action.DEL_ALL".equals(action)) {
            pendingShines.clear();
            ShineDao.deleteAll(this);
            if (handler != null) {
                // Drops queued publish and reset messages. A request already sent is not
                // cancelled; resetCurrent makes its reply match no request.
                handler.removeMessages(1);
                handler.removeMessages(3);
            }
            resetCurrent();
        } else {
            // Any other start, including a null intent, only tries to publish.
            scheduleNext();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Logger.debug("MimiPublishService", "onDestroy  === ");
        running = false;
        stopForeground(true);
        if (handler != null) {
            // Queued publish and reset messages would read the queue cleared below.
            handler.removeMessages(1);
            handler.removeMessages(3);
            // Message 2 quits the looper. Setting handler to null afterwards turns scheduleNext
            // and resumeQueue into no-ops.
            handler.sendEmptyMessage(2);
            handler = null;
        }
        if (pendingShines != null) {
            pendingShines.clear();
            pendingShines = null;
        }
        if (apiClient != null) {
            apiClient.cancelCallback(this);
        }
        NetworkMonitor.removeListener(this);
        super.onDestroy();
        apiClient = null;
    }

    private void scheduleNext() {
        // Removing a message 1 that is already queued keeps at most one publish message waiting.
        if (!publishing && networkReady && handler != null) {
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Removes and returns the newest queued shine, or null when the queue is empty; only the
     * removal is locked.
     */
    private Shine takeLastShine() {
        if (pendingShines.size() <= 0) {
            return null;
        }
        Shine shine;
        synchronized (pendingShines) {
            shine = pendingShines.removeLast();
        }
        return shine;
    }

    /**
     * Returned shines go to the front, so takeLastShine reaches them only after newer ones.
     */
    private void restoreShine(Shine shine) {
        synchronized (pendingShines) {
            pendingShines.addFirst(shine);
        }
    }

    public final synchronized void startPublish(Shine shine) {
        // Calls made while another shine is publishing are ignored. Synchronized with the
        // callbacks, which a request that fails at once (no network) calls before its id is stored.
        if (!publishing && apiClient != null) {
            publishing = true;
            String[] picArray = shine.getPicArray(0);
            if (picArray != null) {
                // A shine with no time gets the current time, saved to the database as well, so
                // retries and later runs send the same timestamp with each picture and with the
                // add request.
                shineTime = shine.getTime();
                if (shineTime <= 0) {
                    shineTime = System.currentTimeMillis();
                    shine.setTime(shineTime);
                    ShineDao.updateTime(getApplicationContext(), shine.getDbid(), shineTime);
                }
                uploadPictures(picArray, shine);
                return;
            }
            // A shine without pictures is submitted directly, and shineTime keeps its -1 from
            // resetCurrent or from the field's start value.
            submitShine(shine);
        }
    }

    @Override
    public final synchronized void notifyFailure(int requestId, HttpError requestError) {
        Shine shine;
        // A failed upload marks picIndex as not uploaded and counts a retry. While retries remain,
        // uploading resumes from the next index, because uploadPictures increments picIndex first;
        // the failed picture comes back only through the failed-index string once the last index
        // is passed. Otherwise the shine returns to the front of the queue and the next one is
        // scheduled.
        if (uploadRequestId == requestId) {
            shine = currentShine;
            String pubPicsIndex = shine.setPubPicsIndex(false, picIndex);
            ShineDao.updatePicsIndex(getApplicationContext(), shine.getDbid(), pubPicsIndex, false, null);
            shine.addRequestCount();
            if (shine.canRequest()) {
                uploadPictures(shine.getPicArray(0), shine);
                return;
            }
            restoreShine(shine);
            resetCurrent();
            scheduleNext();
        } else if (addRequestId == requestId && (shine = currentShine) != null) {
            // A failed add stores state -1, counts a retry, requeues the shine at the front and
            // schedules the next publish.
            ShineDao.updateState(getApplicationContext(), -1, shine.getDbid());
            shine.addRequestCount();
            restoreShine(shine);
            resetCurrent();
            scheduleNext();
        }
    }

    private void uploadPictures(String[] pics, Shine shine) {
        // Files that fail the check are marked as uploaded and the next picture is tried
        while (true) {
            boolean allUploaded;
            // Advances picIndex to the next picture that checkIndexHadUploaded reports as not
            // uploaded, and stops at the last index. Example: with 3 pictures and picIndex -1, the
            // first pass tries index 0; once picIndex reaches 2, the array counts as done.
            while (true) {
                int lastIndex = pics.length - 1;
                if (picIndex >= lastIndex) {
                    allUploaded = true;
                    break;
                }
                picIndex++;
                if (!shine.checkIndexHadUploaded(picIndex)) {
                    allUploaded = false;
                    break;
                }
            }
            if (allUploaded) {
                // Past the end, the text before the first comma in getPub_pics_index_fail becomes
                // the index to upload again. With no comma, or an empty string, the shine is
                // submitted.
                String failedIndexes = shine.getPub_pics_index_fail();
                if (!TextUtils.isEmpty(failedIndexes)) {
                    int commaIndex = failedIndexes.indexOf(",");
                    if (commaIndex >= 0) {
                        picIndex = Integer.valueOf(failedIndexes.substring(0, commaIndex));
                        allUploaded = false;
                    }
                }
                if (allUploaded) {
                    submitShine(shine);
                    return;
                }
            }
            File file = new File(pics[picIndex]);
            // The format is the last underscore-separated part of the file name, so a_1_png gives
            // png; a name without underscores is used whole.
            String[] nameParts = file.getName().split("_");
            String format = "jpeg";
            if (nameParts != null && nameParts.length > 0) {
                format = nameParts[nameParts.length - 1];
            }
            if (ImageCompressor.ensureWithinLimit(file, format)) {
                // The position sent is 1-based, so index 0 is sent as 1.
                uploadRequestId = apiClient.uploadImage(file, format, shineTime, picIndex + 1, "" + shine.getLatitude(), "" + shine.getLongitude(), this);
                return;
            }
            ShineDao.updatePicsIndex(getApplicationContext(), shine.getDbid(), shine.setPubPicsIndex(true, picIndex), true, shine.getPub_pics_index_fail());
        }
    }

    private void submitShine(Shine shine) {
        int cateid = shine.getCateid();
        // A category id of zero or below is sent as an empty string.
        addRequestId = apiClient.addShine(shine.getContent(), cateid > 0 ? String.valueOf(shine.getCateid()) : "", shine.getCatename(), shine.getAnonymous(), "" + shine.getLatitude(), "" + shine.getLongitude(), shineTime, this);
    }

    /**
     * Clears every field that describes the shine in flight, so the next startPublish can proceed.
     */
    private void resetCurrent() {
        currentShine = null;
        uploadRequestId = -1;
        addRequestId = -1;
        publishing = false;
        picIndex = -1;
        shineTime = -1;
    }

    /**
     * Removes and returns the first shine, counting from the front, whose canRequest is true, or
     * null if there is none.
     */
    private Shine takeRequestableShine() {
        int size = pendingShines.size();
        int i = 0;
        while (i < size) {
            if (!pendingShines.get(i).canRequest()) {
                i++;
            } else {
                Shine shine;
                synchronized (pendingShines) {
                    shine = pendingShines.remove(i);
                }
                return shine;
            }
        }
        return null;
    }

    @Override
    public final void onNetworkConnected() {
        resumeQueue();
    }

    @Override
    public final void onNetworkChanged() {
        resumeQueue();
    }

    @Override
    public final void onNetworkDisconnected() {
        // Only blocks new scheduling; a request already in flight is not stopped here.
        networkReady = false;
    }

    private void resumeQueue() {
        // Acts only after a disconnect, so a change event while connected does nothing. A queued
        // delayed reset is replaced by an immediate one. Message 3 is queued on the same looper
        // before the message 1 from scheduleNext, so counts are reset before the next shine is
        // picked.
        if (!networkReady) {
            networkReady = true;
            if (handler != null) {
                if (resetPending) {
                    handler.removeMessages(3);
                }
                handler.sendEmptyMessage(3);
            }
            scheduleNext();
        }
    }
}

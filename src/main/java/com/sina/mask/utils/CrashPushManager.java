/*
 * Uploads crash log files from two directories to a configured URL one file at a time, and deletes
 * each file once the server accepts it. Network callbacks call scheduleUpload, which posts message
 * 3, and the handler then starts run on a new thread. run rescans both directories into
 * pendingFiles and posts the first file as message 1. Message 1 POSTs that file, and on success
 * deletes it and posts the next, so files go out in sequence. The uploading and uploadFailed flags
 * are shared by the callbacks, the scan thread and the handler, and they stop a second scan from
 * starting while a chain runs.
 */
package com.sina.mask.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sina.sinavideo.util.FileCopier;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.NetworkUtils;
import com.sina.sinavideo.util.receiver.NetworkBroadcastReceiver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 
 * 发送Crash日志管理类
 */
public final class CrashPushManager implements NetworkBroadcastReceiver.NetworkChangeListener, Runnable {
	/**
	 * Handles three message codes: 1 uploads one packed log, 2 quits this handler's looper, and 3
	 * starts a thread that runs the owner's scan.
	 */
	final class PushHandler extends Handler {
		CrashPushManager owner;

		@Override
		public final void handleMessage(Message message) {
			if (message == null) {
				return;
			}
			HttpURLConnection connection;
			String[] logInfo;
			String path;
			URL url;
			boolean result;

			switch (message.what) {
			case 1:
				// With no network, every queued upload is dropped and both flags are cleared, so
				// the next connectivity callback can start a fresh scan.
				if (NetworkUtils.isNetworkAvailable(owner.context)) {
					owner.uploading = true;
				} else {
					owner.uploading = false;
					owner.uploadFailed = false;
					removeMessages(1);
					break;
				}
				result = false;
				url = null;
				try {
					url = new URL(owner.pushUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				if (url != null) {
					// obj is "path<=>modified date<=>text", as built by uploadFirstPending.
					logInfo = message.obj.toString().split("<=>");
					if (logInfo == null) {
						break;
					} else if (logInfo.length < 3) {
						try {
							path = logInfo[0];
							FileCopier.deleteFile(new File(path));
							owner.pendingFiles.remove(path);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}

					// 尝试发送
					path = logInfo[0];
					String modifyDate = logInfo[1];
					String logData = logInfo[2];
					// Makes up to four attempts (i = 0..3), and stops early on success or when the
					// network drops.
					for (int i = 0; i <= 3; i++) {
						connection = null;
						try {
							connection = CrashPushManager.openPostConnection(url);
							connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							connection.connect();

							DataOutputStream out = new DataOutputStream(connection.getOutputStream());

							// Every log text is sent with this fixed label and a space in front of
							// it.
							String labelledLog = "20141121_1140";
							labelledLog = labelledLog + " " + logData;
							// pushBodyFormat receives the modification date first, then the
							// prefixed log text, each form-encoded as UTF-8.
							out.write(String.format(owner.pushBodyFormat, URLEncoder.encode(modifyDate, "utf-8"),
									URLEncoder.encode(labelledLog, "utf-8")).getBytes("utf-8"));
							out.flush();
							out.close();

							int responseCode = connection.getResponseCode();
							Logger.debug("CrashPushManager", "response == " + responseCode);
							String responseContent = new String(CrashPushManager.readStream(connection.getInputStream()), "utf-8");
							Logger.debug("CrashPushManager", "responseContent == " + responseContent);
							// Success needs HTTP 200 and a non-empty body that contains either
							// marker string; any other reply counts as a failed attempt.
							if (responseCode == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(responseContent)
									&& (responseContent.indexOf("000120") >= 0 || responseContent.indexOf("succ") >= 0)) {
								result = true;
							}

							Logger.debug("CrashPushManager", "responseContent ==success  " + result);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (connection != null) {
								connection.disconnect();
							}
						}

						// The path is deleted and removed before uploadFirstPending runs, so that
						// call picks the next file and the uploads chain one at a time.
						if (result) {
							owner.uploadFailed = false;
							FileCopier.deleteFile(new File(path));
							owner.pendingFiles.remove(path);
							owner.uploadFirstPending();
							break;
						}

						if (!NetworkUtils.isNetworkAvailable(owner.context)) {
							owner.uploading = false;
							break;
						}
					}
				}

				// If every attempt fails, or the URL is invalid, the same message is posted again
				// after 200 seconds. Meanwhile uploadFailed stops uploadFirstPending from sending.
				if (!result) {
					owner.uploadFailed = true;
					removeMessages(1);
					owner.sendDelayed(message.obj.toString(), 200 * 1000);
				}
				break;
			case 2:
				Looper.myLooper().quit();
				break;
			case 3:
				new Thread(owner).start();
				break;
			default:
				break;
			}
		}
	}

	private static final FilenameFilter logFilter = new FilenameFilter() {
		@Override
		public final boolean accept(File dir, String name) {
			return name.endsWith(".log");
		}
	};
	private File crashDir;
	private Context context;
	private SimpleDateFormat dateFormat;
	private File externalCrashDir;
	private PushHandler handler;
	private List<String> pendingFiles;
	private String pushBodyFormat;
	private String pushUrl;
	/**
	 * Set when every attempt has failed; cleared by a success, by network loss or by a new
	 * schedule.
	 */
	private boolean uploadFailed;
	/**
	 * True while a scan or upload chain is active; scheduleUpload starts nothing while it is set.
	 */
	private boolean uploading;

	/**
	 * Posts message 1 carrying the packed log; does nothing when no handler is set.
	 */
	private void sendDelayed(String logData, long time) {
		if (this.handler != null) {
			Message message = this.handler.obtainMessage();
			message.what = 1;
			message.obj = logData;
			this.handler.sendMessageDelayed(message, time);
		}
	}

	/**
	 * Prepares a POST connection with a 10 s connect timeout and a 2 s read timeout but does not
	 * connect it; the caller sets headers and calls connect.
	 */
	public static HttpURLConnection openPostConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(10 * 1000);
		connection.setReadTimeout(2 * 1000);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(true);
		return connection;
	}

	/**
	 * 实现NetworkChangeListener
	 */
	@Override
	public final void onNetworkConnected() {
		scheduleUpload();
	}

	/**
	 * 实现NetworkChangeListener
	 */
	@Override
	public final void onNetworkChanged() {
		scheduleUpload();
	}

	/**
	 * 实现NetworkChangeListener
	 */
	@Override
	public final void onNetworkDisconnected() {
		this.uploading = false;
		this.uploadFailed = false;
		this.handler.removeMessages(1);
		this.handler.removeMessages(3);
	}

	private void scheduleUpload() {
		// A callback that arrives while uploading is ignored, so two chains never overlap.
		if (!uploading) {
			uploading = true;
			uploadFailed = false;
			this.handler.sendEmptyMessage(3);
		}
	}

	/**
	 * 停止发送
	 */
	public final void stopUploads() {
		// Queued uploads and scans are removed first, so the looper quits without handling them.
		this.handler.removeMessages(1);
		this.handler.removeMessages(3);
		this.handler.sendEmptyMessage(2);
	}

	@Override
	public final void run() {
		// Starts from an empty list so that files deleted since the last scan are not retried. The
		// crash dir is scanned before the external one, so its files go first.
		this.pendingFiles.clear();
		if (!NetworkUtils.isNetworkAvailable(this.context)) {
			this.uploading = false;
			return;
		}
		this.uploading = true;
		scanLogFiles(this.crashDir);
		scanLogFiles(this.externalCrashDir);
		uploadFirstPending();
	}

	private void uploadFirstPending() {
		int size = this.pendingFiles.size();
		Logger.debug("CrashPushManager", "readPushFile  ---  size = " + size);
		if (size > 0) {
			String path = this.pendingFiles.get(0);
			File file = new File(path);
			try {
				String logData = path + "<=>" + dateFormat.format(file.lastModified()) + "<=>" + CrashPushManager.readFileText(file);
				// Sends only while a chain is active and not waiting out a failed retry; otherwise
				// the file stays on disk for a later scan.
				if (this.uploading && !this.uploadFailed) {
					sendDelayed(logData, 0L);
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Nothing left to send: the next network callback may scan again.
			this.uploading = false;
		}
	}

	private void scanLogFiles(File dir) {
		if (dir == null) {
			return;
		}
		File[] files = dir.listFiles(logFilter);
		if (files != null && files.length > 0) {
			for (File f : files) {
				Logger.debug("CrashPushManager", " name = " + f.getName() + " -- " + f.isFile());
				if (f.isFile())
					this.pendingFiles.add(f.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns the whole file as text in the platform default charset, read with one read call.
	 * Returns null if the file is missing or reading fails.
	 */
	private static String readFileText(File file) {
		FileInputStream inputStream = null;
		String r = null;
		try {
			if (!file.exists()) {
				return null;
			}
			byte[] buffer = new byte[(int) file.length()];
			inputStream = new FileInputStream(file);
			inputStream.read(buffer);
			r = new String(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			return r;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return r;
	}

	/**
	 * Reads the stream to its end in 1 KB chunks and then closes it; returns null for a null
	 * stream.
	 */
	public static byte[] readStream(InputStream input) throws Exception {
		if (input != null) {
			byte[] arr;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int i;
			while ((i = input.read(buffer)) != -1) {
				output.write(buffer, 0, i);
			}
			arr = output.toByteArray();
			output.close();
			input.close();
			return arr;
		}
		return null;
	}
}

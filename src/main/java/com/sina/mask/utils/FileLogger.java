/*
 * Writes the app's log lines to a new file on external storage each session, and can pack logs and
 * crash files into one zip. start creates a dedicated handler thread and posts message 0, which
 * prunes old log files and opens a file named by timestamp. start then installs LogWriter as the
 * LogHub listener. LogWriter formats each line on the caller's thread and posts it as message 1,
 * so every file write happens in order on the handler thread. Message 2 flushes the stream and
 * zips the log and crash directories. stop detaches the listener, drops queued lines, quits the
 * thread and closes the stream.
 */
package com.sina.mask.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.sina.sinavideo.util.DateFormatter;
import com.sina.sinavideo.util.LogHub;
import com.sina.sinavideo.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileLogger {
	private Context context;
	private Handler fileHandler;
	private HandlerThread fileThread;
	private BufferedOutputStream logStream;
	private File logDir;
	private File currentLogFile;
	private LogWriter logListener;
	/**
	 * Written after each line, so every entry ends in CRLF.
	 */
	private byte[] lineSeparator = "\r\n".getBytes();

	public final void start(Context context) {
		this.context = context;
		this.fileThread = new HandlerThread("FileLogThread");
		this.fileThread.start();
		this.fileHandler = new Handler(this.fileThread.getLooper(), new Handler.Callback() {
			@Override
			public final boolean handleMessage(Message message) {
				boolean result = true;
				switch (message.what) {
				case 0:
					long timeStamp = System.currentTimeMillis();
					String currentDate = DateFormatter.formatDate(timeStamp);
					// The date string for 24 hours earlier. Files whose names start with neither
					// this string nor today's are deleted below.
					String previousDate = DateFormatter.formatDate(timeStamp - 24 * 60 * 60 * 1000);
					// Null when external storage is unavailable. logDir then stays null, and
					// LogWriter discards every line.
					FileLogger.this.logDir = FileLogger.this.context.getExternalFilesDir("logfiles");
					if (FileLogger.this.logDir != null) {
						if (!FileLogger.this.logDir.exists()) {
							FileLogger.this.logDir.mkdirs();
						}

						// 只保留今天和昨天的日志文件
						File[] lists = FileLogger.this.logDir.listFiles();
						String fname;
						if (lists != null) {
							for (File file : lists) {
								if (file != null && file.isFile()) {
									fname = file.getName();
									if (!fname.startsWith(currentDate) && !fname.startsWith(previousDate))
										file.delete();
								}
							}
						}

						String startTime = new SimpleDateFormat("yyyy-MM-dd HHmmss").format(new Date());
						// Named by start time to the second, so each start normally gets its own
						// file.
						FileLogger.this.currentLogFile = new File(FileLogger.this.logDir, startTime + ".log");
						try {
							if (!FileLogger.this.currentLogFile.exists())
								FileLogger.this.currentLogFile.createNewFile();
							// FileOutputStream without append truncates any existing file of the
							// same name.
							FileLogger.this.logStream = new BufferedOutputStream(new FileOutputStream(FileLogger.this.currentLogFile));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					break;
				case 1:
					String logContent = (String) message.obj;
					if (logContent == null) {
						break;
					}
					try {
						// Lines are buffered, and they reach disk only when the buffer fills, on
						// message 2, or on close in stop.
						if (FileLogger.this.logStream != null) {
							FileLogger.this.logStream.write(logContent.getBytes());
							FileLogger.this.logStream.write(FileLogger.this.lineSeparator);
						}
						break;
					} catch (Exception e) {
						// Write errors are swallowed, and the handler thread keeps running.
						break;
					}
				case 2:
					try {
						if (FileLogger.this.logStream != null)
							FileLogger.this.logStream.flush();
					} catch (IOException e) {
					}
					// The flush comes first so the current log file is complete before it is
					// zipped.
					FileLogger.this.zipLogs();
					break;
				}
				return result;
			}
		});
		this.fileHandler.sendEmptyMessage(0);
		this.logListener = new LogWriter();
		LogHub.listener = this.logListener;
	}

	public final void stop() {
		LogHub.listener = null;
		if (this.fileHandler != null) {
			// Only pending writes are removed; quitting the looper then discards anything still
			// queued.
			this.fileHandler.removeMessages(1);
			this.fileHandler = null;
		}
		if (this.fileThread != null) {
			this.fileThread.getLooper().quit();
			this.fileThread = null;
		}
		try {
			if (this.logStream != null) {
				this.logStream.close();
				this.logStream = null;
			}
			this.currentLogFile = null;
			this.logDir = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gathers every child of the log dir and of the internal and external crash dirs. Returns null
	 * when there are none, when external storage is missing or when zipping fails; otherwise
	 * returns the zip path.
	 */
	private String zipLogs() {
		File logsZipFile;
		File zipDir;
		String zipFilePath = null;
		
		ArrayList<File> zipFiles = new ArrayList<File>();
		ArrayList<File> files = listChildren(this.logDir);
		if (files != null) {
			zipFiles.addAll(files);
		}

		files = listChildren(new File(this.context.getFilesDir(), "crash"));
		if (files != null) {
			zipFiles.addAll(files);
		}

		files = listChildren(this.context.getExternalFilesDir("crash"));
		if (files != null) {
			zipFiles.addAll(files);
		}

		if (zipFiles.size() == 0) {
			return zipFilePath;
		}

		// The zip is rewritten at the same fixed path on each call.
		zipDir = this.context.getExternalFilesDir("zipfiles");
		if (zipDir != null) {
			if (!zipDir.exists()) {
				zipDir.mkdirs();
			}

			logsZipFile = new File(zipDir, "sinavideolog.zip");
			try {
				ZipUtils.zip(zipFiles, logsZipFile);
				zipFilePath = logsZipFile.getAbsolutePath();
			} catch (IOException e) {
			}

		}

		return zipFilePath;
	}

	/**
	 * Returns null only for a null dir; an empty or unlistable dir gives an empty list.
	 */
	private static ArrayList<File> listChildren(File dir) {
		if (dir == null) {
			return null;
		}
		ArrayList<File> files = new ArrayList<File>();

		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				files.add(child);
			}
		}

		return files;
	}

	public final class LogWriter implements LogHub.LogListener {
		@Override
		public final void onLog(String tag, String clazz, String data) {
			// Drops lines until message 0 has set logDir on the handler thread, and also after
			// stop.
			if (FileLogger.this.logDir == null) {
				return;
			}
			if ((FileLogger.this.fileHandler == null) || (clazz == null) || (data == null)) {
				return;
			}
			// Each line reads: timestamp, " :[pid:tid] (tag) ", class, a space, then data.
			StringBuilder s = new StringBuilder(DateFormatter.formatDateTime(System.currentTimeMillis()));
			s.append(" :[").append(Process.myPid()).append(':').append(Process.myTid()).append("] (").append(tag).append(") ").append(clazz)
					.append(' ').append(data);
			try {
				FileLogger.this.fileHandler.sendMessage(FileLogger.this.fileHandler.obtainMessage(1, s.toString()));
			} catch (Exception e) {
				Logger.errorWithThrowable("LogSendManager", "writeLog sendMessage has exception!", e);
			}
		}
	}

	public static final class ZipUtils {

		private static void addToZip(File file, ZipOutputStream out, String rpath) throws FileNotFoundException, IOException {
			String entryName;
			// Builds the entry path relative to the zipped root. With rpath "" the file a.log
			// becomes "a.log"; with rpath "crash" it becomes "crash" plus the platform separator
			// plus "a.log".
			rpath = rpath + (rpath.trim().length() == 0 ? "" : File.separator) + file.getName();

			entryName = new String(rpath.getBytes("8859_1"), "GB2312");
			byte bufferAry[];
			int size;
			BufferedInputStream input;
			File[] files;

			// Directories are recursed with their own path as the prefix and get no entry of their
			// own.
			if (file.isDirectory()) {
				files = file.listFiles();
				for (File f : files) {
					addToZip(f, out, entryName);
				}
			} else {
				bufferAry = new byte[1024 * 1024];
				input = new BufferedInputStream(new FileInputStream(file), 1024 * 1024);
				out.putNextEntry(new ZipEntry(entryName));
				while ((size = input.read(bufferAry)) != -1) {
					out.write(bufferAry, 0, size);
				}

				input.close();
				out.flush();
				out.closeEntry();
			}
		}

		/**
		 * Each file in the collection becomes a top-level entry, and each directory becomes a
		 * folder of entries.
		 */
		public static void zip(Collection<File> files, File zipFile) throws IOException {
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1024 * 1024));
			for (File f : files) {
				addToZip(f, out, "");
			}

			out.close();
		}

	}

}

/*
 * Logs an uncaught exception, shows a toast and writes the stack trace to a log file on a helper
 * thread, then waits before handing control to the subclass through onCrashReported. The
 * constructor picks the crash directory: the app's external "crash" files directory, created if it
 * is missing, or otherwise a "crash" folder under the internal files directory. The helper thread
 * prepares its own Looper so the toast can be shown off the main thread. The fixed sleep on the
 * crashing thread is what gives the helper time to show the toast and write the report before
 * onCrashReported runs.
 */
package com.sina.mask.utils;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.mask.request.SinaMaskRequest;
import com.sina.sinavideo.util.FileCopier;
import com.sina.sinavideo.util.Logger;
import com.sina.sinavideo.util.ui.ToastManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Default exception handler
 * @category Utility
 */
public abstract class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * CrashLog suffix
     */
    public static String LOG_SUFFIX = ".log";

    /** Crash context */
    private Context context;

    /** Crash directory */
    private File crashDir;

    public CrashHandler(Context context) {
        this.context = context;
        // getExternalFilesDir returns null when external storage is unavailable, and that case
        // falls through to the internal directory below.
        crashDir = context.getExternalFilesDir("crash");
        if(crashDir != null) {
            if (!crashDir.exists()) {
                crashDir.mkdirs();
            }
        }
        else {
            crashDir = new File(context.getFilesDir(), "crash");
        }
        Logger.debug("SinaExceptionHandler","mParent  === " + (crashDir == null ? null: crashDir.getAbsolutePath()));
    }


	@Override
	public void uncaughtException(final Thread thread, final Throwable throwable) {
        Logger.errorWithThrowable("SinaExceptionHandler", "uncaughtException Thread = "  
                + thread, throwable);  

        // Pop up prompts
		new Thread() {
			public void run() {
				// Toast needs a Looper on the calling thread; loop() at the end keeps this thread
				// alive so the toast can actually display.
				Looper.prepare();
				try {
                    ToastManager.peekInstance().showResource(R.string.sinamask_crash_exit, Toast.LENGTH_SHORT);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// write report to the crash directory.
				writeCrashReport(thread, throwable);
				Looper.loop();
			}
		}.start();

		// Nothing joins on the helper thread, so this 3.5 second wait is the only ordering between
		// the report being written and onCrashReported.
		SystemClock.sleep(3500);
        onCrashReported();
	}

	/**
	 * Write the crash stack to disk for future study
	 */
	private void writeCrashReport(Thread thread, Throwable throwable) {  
	    String buildtime = "20141121_1140";
	    
        Logger.errorWithThrowable("SinaExceptionHandler", "sendCrashReport write crash! app build time = " + buildtime, throwable);
        if (crashDir == null) {
            throwable.printStackTrace();
            return;
        }

        StringWriter w = new StringWriter();
        throwable.printStackTrace(new PrintWriter(w));

        // Names follow crash-app-yyyyMMdd-HHmmss-SSS.log; the millisecond field keeps two crashes
        // within the same second from sharing a name.
        File crash = new File(crashDir,
                "crash-app-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS")
                        .format(new Date()) + LOG_SUFFIX);
        
        // Save the crash information to a file
        FileCopier.writeLog(crash, "cv="+SinaMaskRequest.appVersion + "."+buildtime+"\n"+w.toString());

        // Save last crash file
        File saveCrashFile = new File(crashDir, "LAST_CRASH");
        // Also copies the report under the fixed name LAST_CRASH, so the most recent one can be
        // found without listing the directory.
        FileCopier.copy(crash, saveCrashFile);

	}
    
    /**
     * Runs on the crashing thread after the wait; what happens to the process afterwards is left
     * to the subclass.
     */
    public abstract void onCrashReported();
    
}

package com.sina.mask.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.sina.mask.R;
import com.sina.mask.utils.BitmapUtils;

import java.io.File;

/**
 * The photo steps of the island screens: the take/choose dialog, the camera intent, the file a
 * photo or a crop goes to, and the scaling of a large camera picture.
 */
public final class PhotoHelper {

	/** Items: 0 take a photo, 1 choose from the album. */
	public static void showPhotoDialog(Activity activity, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity).setItems(R.array.take_photo_choose_photo, listener).show();
	}

	/** A new file name in the app's photo directory (external cache, else internal cache). */
	public static String createPhotoPath(Context context) {
		File dir = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "photos");
		dir.mkdirs();
		return new File(dir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
	}

	/** The camera intent writing to file. */
	public static Intent getCaptureIntent(File file) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	/** Saves a copy at most about 720 pixels wide beside the picture; null when that fails. */
	public static String processImage(float width, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(1, (int) (width / 720));
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap == null ? null : BitmapUtils.saveBitmap(bitmap, path + "_s.jpg", 90);
	}
}

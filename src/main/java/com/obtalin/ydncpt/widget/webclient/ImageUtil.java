/*
 * Builds the intents for taking a photo or picking one from the gallery, and turns their outcome
 * back into a file path. For a photo, the path comes from the EXTRA_OUTPUT Uri put on the request
 * intent, because the camera's reply isn't read. For a pick, it comes from the returned Uri:
 * directly for file Uris and through a MediaStore query otherwise.
 */
package com.obtalin.ydncpt.widget.webclient;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class ImageUtil {

	/*
	 * 拍照: 照片存到DCIM/Camera下, 文件地址放在EXTRA_OUTPUT里
	 */
	public static Intent takeBigPicture() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		// A millisecond timestamp gives each shot its own file name.
		File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		return intent;
	}

	/*
	 * 从相册选择图片
	 */
	public static Intent choosePicture() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		return intent;
	}

	/*
	 * 图片的文件路径: 拍照时是EXTRA_OUTPUT的文件, 选图时是返回的Uri所指的文件
	 */
	public static String retrievePath(Context context, Intent sourceIntent, Intent dataIntent) {
		Uri uri = null;
		if (sourceIntent != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(sourceIntent.getAction())) {
			uri = sourceIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		} else if (dataIntent != null) {
			uri = dataIntent.getData();
		}
		if (uri == null) {
			return null;
		}
		// A file Uri gives its path directly, whether or not the file exists yet.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
				null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// An empty cursor yields null, and the cursor is closed in every case.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}

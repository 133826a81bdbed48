/*
 * Finds where the app keeps a named file and copies streams. getFile uses the external storage
 * directory when a card is mounted and the app cache directory otherwise, and creates the folder
 * if it is missing, so the chosen place can change between calls.
 */
package com.elrira.xiaoer.until;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本地文件管理
 *
 */
public class FileManager {
	/**
	 * 应用在存储卡上的目录
	 */
	public static String FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/xiaoer/";

	/**
	 * 获取folder目录下名为name的文件，目录不存在时创建；没有存储卡时放在缓存目录下
	 * @param context
	 * @param folder
	 * @param name
	 * @return
	 */
	public static File getFile(Context context, String folder, String name) {
		File dir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = new File(FILE_PATH + folder);
		} else {
			dir = new File(context.getCacheDir(), folder);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, name);
	}

	/**
	 * 把输入流的内容复制到输出流
	 * @param is
	 * @param os
	 * @throws IOException
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		// Copies in 1024-byte chunks until read returns -1; neither stream is closed or flushed
		// here, so the caller owns both.
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
	}
}

/*
 * Loads images by URL through three tiers: a memory LruCache, files in a cache folder named by the
 * URL's hash code, and an HTTP download on a fixed pool of three threads. The load methods check
 * memory and disk on the caller's thread and deliver a hit at once; otherwise they mark the URL in
 * loading and queue a GetBitmapRunnable. That runnable downloads the image, writes the file,
 * decodes it into the memory cache and posts the bitmap through a Handler, which sets it on the
 * ImageView or passes it to the caller's handler. Requests for a URL that is already downloading
 * are parked in waiting and get the same bitmap when the download ends. Static helpers decode
 * scaled bitmaps, compress bitmaps to JPEG files and turn bitmaps into streams.
 */
package com.elrira.xiaoer.until;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 获取网络图片的工具类
 */
public class BitmapUtil {
	/**
	 * Single shared instance, created by getInstance.
	 */
	private static BitmapUtil bitmapUtil;
	private final int POOL_SIZE = 3;
	public final String CACHE_FOLDER_NAME="Cache";
	/**
	 * sizeOf is not overridden, so each bitmap counts as one unit: at most 30 are held, and the
	 * least recently used is dropped first.
	 */
	private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(30);
	/**
	 * At most three downloads run at once; further ones queue until a thread is free.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(POOL_SIZE);
	/**
	 * URLs with a download in progress; the list is touched from pool threads and the caller's
	 * thread, so it is a synchronized list.
	 */
	private List<String> loading;
	/**
	 * Messages of views that asked for a URL while it was downloading, keyed by URL; guarded by
	 * loading. Each is sent with the downloaded bitmap.
	 */
	private Map<String, List<Message>> waiting = new HashMap<String, List<Message>>();
	private File cacheDir;
	private Context mContext;

	private BitmapUtil(Context context) {
		// With external storage mounted, files go under FileManager.FILE_PATH plus the Cache
		// folder name; otherwise they go into the app's own cache directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(FileManager.FILE_PATH+CACHE_FOLDER_NAME);
		} else {
			cacheDir = context.getCacheDir();
		}
		// The folder is created up front so later writes in saveBitmap find it; the result of
		// mkdirs is only printed.
		if(!cacheDir.exists()){
			boolean result=cacheDir.mkdirs();
			System.out.println(result);
		}
		loading = Collections.synchronizedList(new ArrayList<String>());
		mContext = context;
	}
	
	/**
	 * Creates the instance on the first call and keeps that call's context; contexts passed later
	 * are ignored.
	 */
	public static BitmapUtil getInstance(Context context){
		if(bitmapUtil==null){
			bitmapUtil=new BitmapUtil(context);
		}
		return bitmapUtil;
	}

	/**
	 * 从缓存中根据url获取并设置图片
	 * 
	 * @param url
	 * @param handler
	 * @param section
	 */
	public void loadBitmap(String url, Handler handler, int section) {
		// While a URL is downloading, a repeat request waits for that download instead of
		// starting another.
		if (!loading.contains(url)) {
			// When memory misses, this may read the file from disk on the calling thread.
			Bitmap bitmap = getBitmap(url);
			if (bitmap != null) {
				Message message = handler.obtainMessage();
				message.obj = bitmap;
				// section comes back as what, so the caller's handler can tell which request this
				// is.
				message.what = section;
				handler.sendMessage(message);
			} else {
				// Marked before submitting, so a second request for this URL during the download
				// goes to waitFor.
				loading.add(url);
				GetBitmapRunnable runnable = new GetBitmapRunnable(url, handler);
				runnable.section = section;
				executorService.submit(runnable);
			}
		} else {
			waitFor(url, handler.obtainMessage(section));
		}
	}

	/**
	 * 从缓存中根据url获取并设置图片
	 * 
	 * @param url
	 * @param imageView
	 */
	public void loadBitmap(String url, ImageView imageView) {
		if (!loading.contains(url)) {
			Bitmap bitmap = getBitmap(url);
			if (bitmap != null) {
				Object tag = imageView.getTag();
				// A tag naming another URL means the view now shows something else, so the bitmap
				// is not set; an untagged view always takes it.
				if (tag == null || url.equals(tag)) {
					imageView.setImageBitmap(bitmap);
				}
			} else {
				loading.add(url);
				BitmapHandler handler = new BitmapHandler(url, imageView);
				GetBitmapRunnable runnable = new GetBitmapRunnable(url, handler);
				executorService.submit(runnable);
			}
		} else {
			// The message targets a new BitmapHandler for this view, so a waiting request sets the
			// image on its own view when the download ends.
			waitFor(url, new BitmapHandler(url, imageView).obtainMessage());
		}
	}

	/**
	 * 根据图片的高，计算出宽，缩放并设置图片
	 * 
	 * @param url
	 * @param imageView
	 * @param scaleHeight
	 */
	public void loadBitmapScale(String url, ImageView imageView, int scaleHeight) {
		if (!loading.contains(url)) {
			Bitmap bitmap = getBitmap(url);
			if (bitmap != null) {
				bitmapScale(url, bitmap, imageView, scaleHeight);
			} else {
				loading.add(url);
				BitmapScaleHandler handler = new BitmapScaleHandler(url, imageView, scaleHeight);
				GetBitmapRunnable runnable = new GetBitmapRunnable(url, handler);
				executorService.submit(runnable);
			}
		} else {
			waitFor(url, new BitmapScaleHandler(url, imageView, scaleHeight).obtainMessage());
		}
	}

	/**
	 * Keeps the message until the URL's download ends; if it has just ended, sends the cached
	 * bitmap at once.
	 */
	private void waitFor(String url, Message message) {
		synchronized (loading) {
			if (loading.contains(url)) {
				if (!waiting.containsKey(url)) {
					waiting.put(url, new ArrayList<Message>());
				}
				waiting.get(url).add(message);
				return;
			}
		}
		// Reached when the download finished between the caller's check and this lock; the bitmap
		// is read from the cache, and nothing is sent if the download failed.
		message.obj = getBitmap(url);
		if (message.obj != null) {
			message.sendToTarget();
		}
	}

	@SuppressWarnings("deprecation")
	private void bitmapScale(String url, Bitmap bitmap, ImageView imageView, int scaleHeight) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// The width keeps the aspect ratio: a 400 by 200 bitmap with scaleHeight 100 gives (100 /
		// 200.0) * 400 = 200.
		int scaleWidth = (int) ((scaleHeight / (h * 1.0)) * w);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// The view's size is changed even when the tag check below skips setting the image.
		params.width = scaleWidth;
		params.height = scaleHeight;
		Object tag = imageView.getTag();
		if (tag == null || url.equals(tag)) {
			imageView.setImageBitmap(bitmap);
		}
	}

	@SuppressLint("HandlerLeak")
	private class BitmapHandler extends Handler {
		String url;
		ImageView imageView;

		public BitmapHandler(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;
			if (bitmap != null) {
				Object tag = imageView.getTag();
				if (tag == null || url.equals(tag)) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	private class BitmapRoundHandler extends Handler {
		String url;
		ImageView imageView;

		public BitmapRoundHandler(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;
			if (bitmap != null) {
				Object tag = imageView.getTag();
				if (tag == null || url.equals(tag)) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private class BitmapScaleHandler extends BitmapHandler {
		int scaleHeight;

		public BitmapScaleHandler(String url, ImageView imageView, int scaleHeight) {
			super(url, imageView);
			this.scaleHeight = scaleHeight;
		}

		@Override
		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;
			if (bitmap != null) {
				bitmapScale(url, bitmap, imageView, scaleHeight);
			}
		}
	}

	/**
	 * 获取网络图片
	 * 
	 * @param path
	 * @return
	 */
	private Bitmap getBitmapFromNet(String path) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Connecting and reading may each wait up to 30 seconds; any failure, including a
			// timeout or a bad URL, is caught and yields null.
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			// The response body is written to disk and decoded from there, so the returned bitmap
			// is the one read back from the cached file.
			bitmap = saveBitmap(path, is);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 得到一个file对象
	 * 
	 * @param name
	 * @return
	 */
	public File getFile(String name) {
		// The file is named by the decimal hash code of the string, which may be negative (e.g.
		// -1234); the same string always maps to the same file.
		String filename = String.valueOf(name.hashCode());
		File file = new File(cacheDir, filename);
		return file;
	}

	/**
	 * 保存压缩处理后的bitmap
	 * @param name 图片的url
	 * @param bitmap
	 */
	public void saveBitmap(String name,Bitmap bitmap){
		// The given bitmap is cached at once; the stream overload then writes a quality-100 JPEG
		// of it and replaces this entry with the bitmap decoded from that file.
		bitmapCache.put(name, bitmap);
		InputStream inputStream=bitmap2InputStream(bitmap);
		saveBitmap(name, inputStream);
	}
	/**
	 * 存bitmap到本地
	 * 
	 * @param path
	 * @param is
	 * @return
	 */
	private Bitmap saveBitmap(String path, InputStream is) {
		Bitmap bitmap = null;
		// The tmp name hashes differently, so the download lands in its own file and reaches the
		// URL's file name only through the rename.
		File tmpFile = getFile(path + ".tmp");
		File file = getFile(path);
		try {
			FileOutputStream fos = new FileOutputStream(tmpFile);
			// If copying throws, the rename is skipped and null is returned.
			FileManager.copyStream(is, fos);
			tmpFile.renameTo(file);
			fos.close();
			bitmap = getBitmapFromFile(file);
			if (bitmap != null) {
				// The decoded bitmap goes into memory, so the next getBitmap for this URL skips
				// the disk.
				bitmapCache.put(path, bitmap);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 从缓存中获取bitmap
	 * 
	 * @param url
	 * @return
	 */
	public Bitmap getBitmap(String url) {
		// Memory is checked first, and a disk hit is put into memory; null when neither has the
		// URL.
		Bitmap bitmap = bitmapCache.get(url);
		if (bitmap == null) {
			File file = getFile(url);
			bitmap = getBitmapFromFile(file);
			if (bitmap != null) {
				bitmapCache.put(url, bitmap);
			}
		}
		return bitmap;
	}
	
/**
 * 获取圆角bitmap
 * @param url
 * @return
 */
	public Bitmap getRoundBitmap(String url) {
		// Shares the URL key with getBitmap: on a disk hit the rounded bitmap is cached, and if
		// the plain one is already in memory it is returned unrounded.
		Bitmap bitmap = bitmapCache.get(url);
		if (bitmap == null) {
			File file = getFile(url);
			bitmap = getBitmapFromFile(file);
			if (bitmap != null) {
				bitmap=RoundCorner.toRoundBitmap(bitmap);
				bitmapCache.put(url, bitmap);
			}
		}
		return bitmap;
	}

	
	private static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    // There is no subsampling unless one side exceeds the request. E.g. 3000 wide by 1000 high
	    // with 500 by 500 requested: widthRatio 6, heightRatio 2, so inSampleSize is 2.
	    if (height > reqHeight || width > reqWidth) {
	        // Calculate ratios of height and width to requested height and width
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        // take the smaller ratio so the result is not smaller than requested
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    return inSampleSize;
	}
	
	public static Bitmap getScaleBitmap(String filePath, int reqWidth, int reqHeight){
        final BitmapFactory.Options options = new BitmapFactory.Options();  
        options.inPreferredConfig = Bitmap.Config.RGB_565;  
        // The first decode only fills outWidth and outHeight and returns no bitmap; the second
        // uses the computed sample size. RGB_565 takes two bytes per pixel.
        options.inJustDecodeBounds = true;  
        //compute options object inSampleSize parameter
        BitmapFactory.decodeFile(filePath, options);  
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);  
        // Must be cleared, or the second decode would again return only the bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
	}
	
	public static void compressBmpToFile(Bitmap bmp,File file){  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        int options = 60;
        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);  
        // Quality drops by 10 while the output is over 200 KB by integer division (at least 201 *
        // 1024 bytes); it tries at most 60, 50, ... 0, and the last attempt is written whatever
        // its size.
        while (baos.toByteArray().length / 1024 > 200 && options > 0) { 
            baos.reset();
            options -= 10;
            bmp.compress(Bitmap.CompressFormat.JPEG, options, baos); 
        }
        try {
			// A write failure is only printed; the caller gets no result to check.
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}  
   }  
	/**
	 * 从文件中获取bitmap
	 * 
	 * @param file
	 * @return
	 */
	public static Bitmap getBitmapFromFile(File file) {
		Bitmap bitmap = null;
		// A missing file or a failed decode gives null.
		if (file.exists()) {
			try {
				FileInputStream fs = new FileInputStream(file);
				if (fs != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inDither = false;
					options.inPurgeable = true;
					options.inInputShareable = true;
					// 16 KB scratch buffer used while decoding.
					options.inTempStorage = new byte[16 * 1024];
					bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
					fs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * bitmap转成inputStream
	 * @param bm
	 * @return
	 */
	public static InputStream bitmap2InputStream(Bitmap bm) {  
		InputStream is = null;
		// A null bitmap gives a null stream.
		if(bm==null){
			return is;
		}
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    // The whole JPEG, at quality 100, is held in memory.
	    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
	    is = new ByteArrayInputStream(baos.toByteArray());  
	    return is;  
	}  
	
	/**
	 * 根据url获取bitmap的线程
	 *
	 */
	private class GetBitmapRunnable implements Runnable {
		private String url;
		private Handler handler;
		/**
		 * Set only by the handler overload of loadBitmap; elsewhere it stays 0, and the ImageView
		 * handlers ignore what.
		 */
		private int section;

		GetBitmapRunnable(String url, Handler handler) {
			this.url = url;
			this.handler = handler;
		}

		/**
		 * A failed download sends no message, so neither the handler nor the waiting ones are
		 * called; the URL is freed for retry either way.
		 */
		public void run() {
			Bitmap bitmap = getBitmapFromNet(url);
			if (bitmap != null) {
				Message message = handler.obtainMessage();
				message.obj = bitmap;
				message.what = section;
				handler.sendMessage(message);
			}
			// A request for this URL that came in before this point waits, and is sent the
			// bitmap here.
			List<Message> waiters;
			// Uses the same lock as waitFor, so a request either joins the waiters before this
			// removal or finds loading cleared and reads the cached bitmap.
			synchronized (loading) {
				loading.remove(url);
				waiters = waiting.remove(url);
			}
			if (bitmap != null && waiters != null) {
				for (Message message : waiters) {
					message.obj = bitmap;
					message.sendToTarget();
				}
			}
		}
	}

	/**
	 * 清除文件缓存
	 */
	public void clearFileCache() {
		// listFiles gives null when the folder is missing or unreadable; delete does not recurse,
		// so a non-empty subfolder stays.
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files)
			f.delete();
	}

	
	/**
	 * 清除内存缓存
	 */
	public void clearMemoryCache() {
		// Empties memory only; files on disk stay, so later loads read them again.
		bitmapCache.evictAll();
	}
}

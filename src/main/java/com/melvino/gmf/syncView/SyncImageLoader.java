package com.melvino.gmf.syncView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.melvino.gmf.http.ImageHelper;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads list images in the background: downloads on a worker thread, decodes, keeps the bitmaps in a
 * memory cache by URL and hands the result to the listener on the main thread. A result that arrives
 * after its ImageView was recycled for another row is dropped.
 */
public class SyncImageLoader {

	public interface OnImageLoadListener {
		void onImageLoad(ImageView iv, Drawable drawable);

		void onError(ImageView iv);
	}

	/** Shared by all loaders, so a row built by a new adapter still finds its image. */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize()) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** The URL each ImageView is waiting for; only touched on the main thread. */
	private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

	public SyncImageLoader() {
	}

	static int cacheSize() {
		// an eighth of the heap, at least 4 MB
		long max = Runtime.getRuntime().maxMemory() / 8;
		return (int) Math.max(4 * 1024 * 1024, Math.min(max, Integer.MAX_VALUE));
	}

	/**
	 * Starts loading imageUrl for iv; position is the adapter row that asked. The listener is called
	 * on the main thread, once, unless iv has been given another URL meanwhile.
	 */
	public void loadImage(final ImageView iv, final int position, final String imageUrl,
			final OnImageLoadListener listener) {
		if (iv == null || listener == null) {
			return;
		}
		if (imageUrl == null || imageUrl.length() < 1) {
			pending.remove(iv);
			listener.onError(iv);
			return;
		}
		pending.put(iv, imageUrl);

		Bitmap cached = cache.get(imageUrl);
		if (cached != null) {
			deliver(iv, imageUrl, cached, listener);
			return;
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				try {
					byte[] bytes = ImageHelper.getImageViewInputStream(imageUrl);
					if (bytes != null && bytes.length > 0) {
						bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					}
				} catch (Throwable e) {
					bmp = null;
				}
				if (bmp != null) {
					cache.put(imageUrl, bmp);
				}
				deliver(iv, imageUrl, bmp, listener);
			}
		});
	}

	/** Posts the result to the main thread (or runs it there now), skipping stale views. */
	private void deliver(final ImageView iv, final String imageUrl, final Bitmap bmp,
			final OnImageLoadListener listener) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (!imageUrl.equals(pending.get(iv))) {
					return; // the view now belongs to another row
				}
				pending.remove(iv);
				if (bmp == null) {
					listener.onError(iv);
				} else {
					listener.onImageLoad(iv, new BitmapDrawable(iv.getResources(), bmp));
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}
}

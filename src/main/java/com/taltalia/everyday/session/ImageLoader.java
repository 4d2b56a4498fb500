/*
 * Loads bitmaps for image views from an in-memory LRU cache, a local file or a download, decodes
 * them scaled down, and fills the view on the main thread through AsyncTask subclasses. One shared
 * instance holds three things: the cache, a map from each path to a numeric id whose string is the
 * cache key, and currentBitmap, which display() shows ahead of anything else. displaySized() tries
 * the cache first, then decodes the file at path, or else downloads from url, saves the bytes to
 * path and decodes them, caching the result. loadBitmap() follows the same order but hands the
 * bitmap to a LoadCallback and caches nothing. invalidate() drops the instance, so the next
 * getInstance() starts with an empty cache, an empty id map and no currentBitmap.
 */
package com.taltalia.everyday.session;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.taltalia.coach.BytesCallback;
import com.taltalia.coach.ImageUploader;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.UserCallback;
import com.taltalia.coach.User;
import com.taltalia.coach.UserService;
import com.taltalia.everyday.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageLoader {
    // Image will only be cached during the runtime
    private LruCache<String, Bitmap> memoryCache;
    /**
     * The avatar edge in dp. It is converted to pixels with AppUtils.dpToPx, so display() and
     * uploadAvatar decode to a square of that many dp.
     */
    private final int defaultSize = 90;

    private static ImageLoader instance;
    /**
     * Maps each path to its id. The cache stores bitmaps under the id's decimal string, so the
     * first path cached gets id 1 and key "1".
     */
    private HashMap<String, Integer> keyIds;
    /**
     * getKeyId adds one before assigning, so 0 is never given to a path.
     */
    private static final Integer initialId = 0;

    /**
     * Only getKeyId takes this lock; cacheBitmap and getCachedBitmap read keyIds without it.
     */
    private final Object lock = new Object();
    /**
     * display() shows this in preference to its path and url. uploadAvatar, FileBitmapTask and
     * DownloadBitmapTask set it, and a failed decode in those tasks stores null here.
     */
    private Bitmap currentBitmap;

    private ImageLoader() {
    }

    public interface LoadCallback {
        void onLoaded(Bitmap bitmap);
        void onFailed();
    }

    /**
     * Creates the instance lazily. The cache and the id map are built together whenever the cache
     * is missing, so both start empty after invalidate().
     */
    public static ImageLoader getInstance() {
        if (ImageLoader.instance == null) {
            ImageLoader.instance = new ImageLoader();
        }
        if (ImageLoader.instance.memoryCache == null) {
            ImageLoader.instance.initMemoryCache();
            ImageLoader.instance.keyIds = new HashMap<String, Integer>();
        }
        return ImageLoader.instance;
    }

    /**
     * Returns the id already held for key. Otherwise it assigns the smallest id above 0 not yet
     * used as a value and records it: with 1 and 2 taken, a new key steps through 1 and 2 and gets
     * 3. Each step calls containsValue, which scans the whole map.
     */
    private Integer getKeyId(String key) {
        Integer keyId = initialId;
        synchronized(lock) {
            if (keyIds.containsKey(key)) {
                return keyIds.get(key);
            }
            keyId += 1;
            while (keyIds.containsValue(keyId)) {
                keyId += 1;
            }
            keyIds.put(key, keyId);
        }
        return keyId;
    }

    /**
     * Drops the singleton instead of clearing it, so code still holding the old reference keeps
     * the old cache; the next getInstance() builds a fresh one.
     */
    public static void invalidate() {
        Log.d("RUNNING_BM", "invalid all runtime bitmap");
        ImageLoader.instance = null;
    }

    private void initMemoryCache() {

        // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        int bytesPerKB = 1024;
        final long MAX_MEMORY_SIZE = Runtime.getRuntime().maxMemory();
        // The budget is an eighth of the heap limit, in KB. A 64 MB limit of 67108864 bytes gives
        // 65536 KB, so the cache holds 8192 KB.
        final int cacheSize = (int) (MAX_MEMORY_SIZE / bytesPerKB) / 8;
        Log.d("RUNNING_BM", String.format("cache size is: %d", cacheSize));
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // A bitmap of 291600 bytes counts as 284 KB because the division rounds down, so
            // bitmaps under 1 KB count as zero.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / bytesPerKB;
            }
        };
    }

    public void cacheBitmap(String path, Bitmap bitmap) {
        // A file or download that does not decode gives no bitmap, and the cache takes no null.
        if (bitmap == null) {
            return;
        }
        Integer keyId;
        // Repeated paths reuse their id, so a new bitmap for the same path replaces the old cache
        // entry.
        if (keyIds.containsKey(path)) {
            keyId = keyIds.get(path);
        } else {
            keyId = getKeyId(path);
        }
        memoryCache.put(Integer.toString(keyId), bitmap);
    }

    public Bitmap getCachedBitmap(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        Integer keyId;
        // Unknown paths fall back to key "0", which cacheBitmap never stores, so the lookup
        // returns null.
        if (keyIds.containsKey(path)) { keyId = keyIds.get(path); } else { keyId = ImageLoader.initialId; }
        return memoryCache.get(Integer.toString(keyId));
    }

    /**
     * Decodes the file twice. The bounds-only pass fills outWidth and outHeight without allocating
     * pixels, and AppUtils.calculateInSampleSize turns those into the subsampling factor for the
     * real pass. Returns null if the file does not decode.
     */
    private Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = AppUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Makes the same two passes over a byte array. data must not be null, because data.length is
     * read first.
     */
    private Bitmap decodeSampledBytes(byte[] data, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Calculate inSampleSize
        options.inSampleSize = AppUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Uploads the file at path. On success it decodes the user's image path at the default size
     * into currentBitmap before calling back, so a display() made from the callback shows the new
     * avatar. On error it only shows the error, and the callback never fires.
     */
    public void uploadAvatar(String path, final Activity activity, final RunningDataCache.UserInfoCallback callback) {
        File file = new File(path);
        UserService.getInstance().uploadAvatar(file, activity, new UserCallback() {
            @Override
            public void onStatus(User user) {
                final int size = (int) AppUtils.dpToPx(defaultSize, activity);
                currentBitmap = decodeSampledFile(user.getImagePath(), size, size);
                callback.onUserInfo(user);
            }

            @Override
            public void onError(ResultStatus status) {
                AppUtils.showError(activity, status);
            }
        });
    }

    /**
     * Once currentBitmap exists, this always shows it, whatever path and url are. It never reads
     * or writes the cache.
     */
    public void display(final String path, final String url, final Context context, final ImageView view) {
        // Try to display bitmap directly
        if (currentBitmap != null) {
            view.setImageBitmap(currentBitmap);
            return;
        }
        // A url is required even when the file at path exists; without one the view is left as it
        // is.
        if (path == null || url == null || url.isEmpty()) {
            return;
        }

        final int size = (int) AppUtils.dpToPx(defaultSize, context);
        File file = new File(path);
        // Both branches decode a 90 dp square and store it in currentBitmap rather than in the
        // cache.
        if (file.exists()) {
            FileBitmapTask displayTask = new FileBitmapTask(view, size, size);
            displayTask.execute(path);
        } else {
            // Try to download image
            ImageUploader.getInstance().downloadImage(url, path, context, new BytesCallback() {
                // A failed download leaves the view unchanged.
                @Override
                public void onError(ResultStatus status) {
                }

                @Override
                public void onBytes(byte[] data) {
                    DownloadBitmapTask downloadTask = new DownloadBitmapTask(view, data, size, size);
                    downloadTask.execute(path);
                }
            });
        }
    }

    // Load by default size
    public void displayDefault(String path, String url, Context context, ImageView imageView) {
        displaySized(path, url, context, imageView, 0, 0);
    }

    /**
     * Checks the cache first; getCachedBitmap returns null for a null or empty path, so the guard
     * below still runs.
     */
    public void displaySized(final String path, final String url, final Context context, final ImageView imageView, final int reqWidth, final int reqHeight) {
        // Try to display bitmap directly
        Bitmap bitmap = getCachedBitmap(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        if (path == null || url == null || url.isEmpty()) {
            return;
        }
        File file = new File(path);
        // A local file is decoded and cached. Otherwise the bytes are downloaded, written to path,
        // decoded and cached, so later calls find the cache or the file.
        if (file.exists()) {
            BitmapTask displayTask = new BitmapTask(imageView, reqWidth, reqHeight);
            displayTask.execute(path);
        } else {
            // Try to download image
            ImageUploader.getInstance().downloadImage(url, path, context, new BytesCallback() {
                @Override
                public void onError(ResultStatus status) {
                }

                @Override
                public void onBytes(byte[] data) {
                    ByteArrayBitmapTask displayTask = new ByteArrayBitmapTask(imageView, data, reqWidth, reqHeight);
                    displayTask.execute(path);
                }
            });
        }
    }

    // Should this be run on another thread?
    private void saveFile(String path, byte[] data) {
        // Open and write failures are printed and ignored, so the file can be missing or partly
        // written while callers still decode the bytes they hold.
        File file = new File(path);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.d("RUNNING_BM", "save downloaded image failed");
                }
            }
        }
    }

    /**
     * Checks the cache, then a local file decoded on the calling thread, then a download. Nothing
     * it loads is put in the cache.
     */
    public void loadBitmap(final String path, final String url, final Context context, final LoadCallback callback) {
        final Bitmap bitmap = getCachedBitmap(path);
        if (bitmap != null) {
            callback.onLoaded(bitmap);
            return;
        }
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            if (file.exists()) {
                // A file that does not decode yields onLoaded(null), not onFailed().
                Bitmap bm = decodeSampledFile(path, 0, 0);
                callback.onLoaded(bm);
                return;
            }
        }
        // With no url the result is onLoaded(null); onFailed() is reached only from a download
        // error.
        if (url == null || url.isEmpty()) {
            callback.onLoaded(null);
        } else {
            ImageUploader.getInstance().downloadImage(url, path, context, new BytesCallback() {
                @Override
                public void onError(ResultStatus status) {
                    callback.onFailed();
                }

                @Override
                public void onBytes(byte[] data) {
                    // The bytes are saved to path before decoding, so the next call finds the file
                    // locally; with no path they are only decoded.
                    if (path != null) {
                        saveFile(path, data);
                    }
                    Bitmap bm = decodeSampledBytes(data, 0, 0);
                    callback.onLoaded(bm);
                }
            });
        }
    }

    // The WeakReference means we won't leak the images if views have been destroyed, YES!
    class BitmapTask extends AsyncTask {

        protected final WeakReference<ImageView> imageRef;
        protected String path = null;

        protected int reqWidth, reqHeight;

        public BitmapTask(ImageView imageView, int reqWidth, int reqHeight) {
            this.imageRef = new WeakReference<ImageView>(imageView);
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
        }

        /**
         * Runs on the AsyncTask worker thread. It decodes the file and caches the result under
         * path; cacheBitmap skips a null decode.
         */
        protected Bitmap loadInBackground(String... params) {
            path = params[0];
            Bitmap bitmap;
            bitmap = decodeSampledFile(path, reqWidth, reqHeight);
            cacheBitmap(path, bitmap);
            return bitmap;
        }

        /**
         * The raw AsyncTask passes Object[], so execute must be given the path String first or the
         * cast fails.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((String) params[0]);
        }

        protected void showBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            ImageView imageView = imageRef.get();
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            showBitmap((Bitmap) bitmap);
        }
    }

    /**
     * Used by display(). It stores the decode in currentBitmap instead of the cache, so later
     * display() calls show it for any path.
     */
    private class FileBitmapTask extends BitmapTask {
        public FileBitmapTask(ImageView imageView, int reqWidth, int reqHeight) {
            super(imageView, reqWidth, reqHeight);
        }

        @Override
        protected Bitmap loadInBackground(String... params) {
            path = params[0];
            Bitmap bitmap;
            bitmap = decodeSampledFile(path, reqWidth, reqHeight);
            currentBitmap = bitmap;
            return bitmap;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((String) params[0]);
        }
    }

    /**
     * Used by displaySized() after a download. It writes the bytes to path before decoding, so the
     * file exists for the next call, then caches the result.
     */
    private class ByteArrayBitmapTask extends BitmapTask {
        protected byte[] data;

        public ByteArrayBitmapTask(ImageView imageView, byte[] data, int reqWidth, int reqHeight) {
            super(imageView, reqWidth, reqHeight);
            this.data = data;
        }

        @Override
        protected Bitmap loadInBackground(String... params) {
            path = params[0];
            Bitmap bitmap;
            saveFile(path, data);
            bitmap = decodeSampledBytes(data, reqWidth, reqHeight);
            cacheBitmap(path, bitmap);
            return bitmap;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((String) params[0]);
        }
    }

    /**
     * Used by display(). It works like its parent but stores the result in currentBitmap and skips
     * the cache.
     */
    private class DownloadBitmapTask extends ByteArrayBitmapTask {

        public DownloadBitmapTask(ImageView imageView, byte[] data, int reqWidth, int reqHeight) {
            super(imageView, data, reqWidth, reqHeight);
        }

        @Override
        protected Bitmap loadInBackground(String... params) {
            path = params[0];
            Bitmap bitmap;
            saveFile(path, data);
            bitmap = decodeSampledBytes(data, reqWidth, reqHeight);
            currentBitmap = bitmap;
            return bitmap;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((String) params[0]);
        }
    }
}

/*
 * Loads images into ImageViews through an in-memory LruCache keyed by full URL and a directory of
 * files named after each URL's last path segment. getBitmap tries memory, then disk, then a
 * background download. A download goes to putBitmap, which fills the memory cache and writes a
 * JPEG copy on another thread. getBitmapCacheInstance shares one instance, but the constructor is
 * public and each instance has its own memory cache.
 */
package third;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import api.HttpRequestApi;

import common.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapCache {
    private static BitmapCache bitmapCache;
    private LruCache<String, Bitmap> mCache;

    public static BitmapCache getBitmapCacheInstance() {
        if (bitmapCache == null)
            bitmapCache = new BitmapCache();
        return bitmapCache;
    }

    public BitmapCache() {
        // The 10 MiB limit counts bytes because sizeOf returns row bytes times height. A 100 x 100
        // ARGB_8888 bitmap counts 40,000.
        mCache = new LruCache<String, Bitmap>(10 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * Returns a bitmap only on a memory or disk hit. On the download path it returns null and the
     * view is filled later. The disk path sets the image directly, so this must run on the UI
     * thread.
     */
    public Bitmap getBitmap(final Context context, final String url, final ImageView imageView) {
        Bitmap result = mCache.get(url);
        final String imagePath = getImagePath(context);
        if (result == null) {
            // Disk files match on the name after the last slash, so URLs ending in the same name
            // share one file.
            int k = url.lastIndexOf("/");
            final String name = url.substring(k + 1);
            File[] files = new File(imagePath).listFiles();
            // listFiles gives null when the directory does not exist yet, so it is treated as
            // empty.
            if (files == null)
                files = new File[]{};
            int i = 0;
            while (i < files.length) {
                File file = files[i];
                if (TextUtils.equals(name, file.getName()))
                    break;
                i++;
            }
            if (i < files.length) {
                result = getSDBitmap(imagePath + "/" + name);
                // A file still being written does not decode yet; nothing is kept for it.
                if (result != null) mCache.put(url, result);
                imageView.setImageBitmap(result);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = HttpRequestApi.getHttpBitmap(url);
                        // This runs off the UI thread, so the view is updated through its message
                        // queue. A null download sets an empty image and nothing is stored.
                        imageView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        }, 0);
                        if (bitmap != null)
                            putBitmap(context, url, bitmap);
                    }
                }).start();
            }
        } else {
            final Bitmap cached = result;
            imageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(cached);
                }
            }, 0);
        }
        return result;
    }

    public void putBitmap(final Context context, String url, final Bitmap bitmap) {
        mCache.put(url, bitmap);
        int k = url.lastIndexOf("/");
        final String name = url.substring(k + 1);
        putSDBitmap(context, name, bitmap);
    }

    private Bitmap getSDBitmap(String path) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Decodes at full size in ARGB_8888 with a 1 MiB scratch buffer. decodeFile returns null
        // when the file cannot be decoded.
        op.inTempStorage = new byte[1024 * 1024];
        op.inPreferredConfig = Config.ARGB_8888;
        op.inPurgeable = true;
        op.inInputShareable = true;
        op.inSampleSize = 1;
        return BitmapFactory.decodeFile(path, op);
    }

    private String getImagePath(Context context) {
        return AppUtils.getFilePath(context) + "/Images";
    }

    private void putSDBitmap(final Context context, final String name, final Bitmap bitmap) {
        // Each call starts its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String imagePath = getImagePath(context);
                File file = new File(imagePath);
                if (!file.exists())
                    file.mkdirs();
                // The file gets JPEG data at quality 100 whatever its extension, and an existing
                // file is overwritten.
                file = new File(imagePath + "/" + name);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}

package com.selnenia.vivabahrain.data.providers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.selnenia.vivabahrain.lib.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Images kept in memory (a least-recently-used cache of an eighth of the heap) and in files under
 * the app's cache folder. An image is found by its file name, the size it was asked at and its
 * type, so a thumbnail and a full copy of the same file are kept apart.
 */
public class ImageCacheProvider {

    public enum IMAGETYPE {NORMAL, THUMBNAIL, BACKDROP}

    /**
     * How long a cached file is used before it is fetched again.
     */
    public enum CacheTime {
        TM(30L * 24 * 60 * 60 * 1000);

        private final long maxAgeMs;

        CacheTime(long maxAgeMs) {
            this.maxAgeMs = maxAgeMs;
        }
    }

    /**
     * NA when either image is missing.
     */
    public enum IMAGECOMPARE {NA, SAME, DIFFERENT}

    private static final int TIMEOUT_MS = 15000;

    private final LruCache<String, Bitmap> memoryCache;
    private final File directory;
    private final Object lockObject = new Object();

    public ImageCacheProvider(Context context) {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        directory = new File(context.getCacheDir(), "images");
    }

    public Bitmap getMemCacheResourceImage(Resources res, int resourceId, Size size) {
        String key = getKey("res" + resourceId, size, IMAGETYPE.NORMAL.ordinal());
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(res, resourceId);
            if (bitmap == null)
                return null;

            bitmap = scale(bitmap, size, true);
            memoryCache.put(key, bitmap);
        }

        return bitmap;
    }

    public Bitmap getMemCacheImage(String fileName, Size size, int imageType) {
        if (fileName == null)
            return null;

        return memoryCache.get(getKey(fileName, size, imageType));
    }

    /**
     * The image from memory, or from its file when that is younger than cacheTime; fileName may
     * also be a full path that writeFileImage returned. A file past its time is deleted.
     */
    public Bitmap getCachedImage(Context context, String fileName, CacheTime cacheTime, Size size, int dpi, boolean doUpscaleIfNeeded, int imageType) {
        if (fileName == null)
            return null;

        Bitmap bitmap = getMemCacheImage(fileName, size, imageType);
        if (bitmap != null)
            return bitmap;

        File file = getFile(fileName);
        synchronized (lockObject) {
            if (!file.exists())
                return null;

            if (System.currentTimeMillis() - file.lastModified() > cacheTime.maxAgeMs) {
                file.delete();
                return null;
            }

            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        if (bitmap == null)
            return null;

        if (dpi > 0)
            bitmap.setDensity(dpi);
        bitmap = scale(bitmap, size, doUpscaleIfNeeded);
        memoryCache.put(getKey(fileName, size, imageType), bitmap);
        return bitmap;
    }

    /**
     * Fetches the image, keeps its file under fileName and the bitmap in memory. null when it
     * cannot be fetched or read.
     */
    public Bitmap downloadImage(String url, String fileName, Size size, boolean doUpscaleIfNeeded, IMAGETYPE imageType) {
        if (url == null || fileName == null)
            return null;

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            byte[] bytes;
            try (InputStream inputStream = connection.getInputStream()) {
                bytes = readAll(inputStream);
            }

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null)
                return null;

            writeFile(getFile(fileName), bytes, null);
            bitmap = scale(bitmap, size, doUpscaleIfNeeded);
            memoryCache.put(getKey(fileName, size, imageType.ordinal()), bitmap);
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Writes the bytes (or, without them, the stream) to the cache file named after name and
     * returns its full path, or null when writing fails.
     */
    public String writeFileImage(Context context, byte[] bytes, InputStream inputStream, String name, CacheTime cacheTime) {
        File file = getFile(name);
        return writeFile(file, bytes, inputStream) ? file.getAbsolutePath() : null;
    }

    public IMAGECOMPARE isSameImage(Bitmap bitmap1, Bitmap bitmap2) {
        if (bitmap1 == null || bitmap2 == null)
            return IMAGECOMPARE.NA;

        return bitmap1.sameAs(bitmap2) ? IMAGECOMPARE.SAME : IMAGECOMPARE.DIFFERENT;
    }

    private String getKey(String fileName, Size size, int imageType) {
        return fileName + "|" + imageType + "|" + (size == null ? "0x0" : size.getWidth() + "x" + size.getHeight());
    }

    private File getFile(String fileName) {
        File file = new File(fileName);
        if (file.isAbsolute() && file.exists())
            return file;

        return new File(directory, fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    private boolean writeFile(File file, byte[] bytes, InputStream inputStream) {
        synchronized (lockObject) {
            if (!directory.exists() && !directory.mkdirs())
                return false;

            try (OutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(bytes != null ? bytes : readAll(inputStream));
                return true;
            } catch (Exception e) {
                file.delete();
                return false;
            }
        }
    }

    private static byte[] readAll(InputStream inputStream) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = inputStream.read(chunk)) != -1)
            buffer.write(chunk, 0, read);

        return buffer.toByteArray();
    }

    /**
     * Fits the bitmap inside the size, keeping its proportions; a smaller bitmap is enlarged only
     * when upscale is set. Without a size the bitmap is kept as it is.
     */
    private static Bitmap scale(Bitmap bitmap, Size size, boolean upscale) {
        if (size == null || size.getWidth() <= 0 || size.getHeight() <= 0)
            return bitmap;

        float ratio = Math.min((float) size.getWidth() / bitmap.getWidth(), (float) size.getHeight() / bitmap.getHeight());
        if (ratio == 1f || (ratio > 1f && !upscale))
            return bitmap;

        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        scaled.setDensity(bitmap.getDensity());
        return scaled;
    }
}

package com.valdera.scrollchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileCacheManager {
    private static final String TAG = "FileCacheManager";
    private static final String CACHE_DIR = "scroll_cache";
    private static final String IMAGES_DIR = "images";
    private static final String VIDEOS_DIR = "videos";
    private static final String AUDIO_DIR = "audio";
    private static final String FILES_DIR = "files";
    /**
     * The product is 104857600 bytes, which still fits in an int before it is widened to long;
     * checkCacheSize compares the summed sizes of files in the type folders against it.
     */
    private static final long MAX_CACHE_SIZE = 100 * 1024 * 1024; // 100MB
    private static final String PREFS_NAME = "scroll_prefs";
    /**
     * Stored as an int, 1 for on and 0 for off, not as a boolean; both the load and save methods
     * use getInt/putInt with this convention.
     */
    private static final String KEY_AUTO_SAVE = "autoSaveFiles";
    /**
     * Holds the JSON array written by saveCacheIndex in the same preferences file as the auto-save
     * flag.
     */
    private static final String KEY_CACHE_INDEX = "cacheIndex";

    private Context context;
    private MainActivity activity;
    private WebView webView;
    private File cacheRootDir;
    /**
     * Keyed by original URL; it is filled by downloads and by loadCacheIndex, persisted on every
     * change, and emptied by clearOldCache, while lookups such as getCachedFile go to the
     * filesystem instead.
     */
    private ConcurrentHashMap<String, CacheEntry> cacheIndex;
    /**
     * Bound to the main looper, so every Runnable passed to runOnUiThread runs on the UI thread,
     * where WebView calls must be made.
     */
    private Handler mainHandler;
    /**
     * Set once in getInstance and never reset, so all callers share the index, the flags and the
     * WebView reference.
     */
    private static FileCacheManager instance;

    // Настройки качества (из настроек приложения)
    private String photoQuality = "Стандартное";
    /**
     * This value is only passed through to processVideo; photoQuality selects a case in
     * compressImage and must match one of its labels exactly to change the defaults.
     */
    private String videoQuality = "HD (720p)";
    /**
     * Written from the UI or JavaScript bridge thread and read from download threads;
     * cacheFileFromUrl checks it once before and once after the download.
     */
    private boolean autoSaveEnabled = true;

    /**
     * The order matters: the cache root must be chosen before loadCacheIndex checks each stored
     * localPath for existence.
     */
    private FileCacheManager(Context context) {
        this.context = context;
        this.cacheIndex = new ConcurrentHashMap<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        initCacheDirectory();
        loadCacheIndex();
        loadAutoSaveSetting();
    }

    /**
     * Stores the application context rather than the caller's, so the long-lived singleton does
     * not keep an Activity alive; later calls ignore their argument.
     */
    public static synchronized FileCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileCacheManager(context.getApplicationContext());
        }
        return instance;
    }

    // Загрузить настройку автосохранения
    private void loadAutoSaveSetting() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key yields 1, so auto-save starts on. A value stored under the key with
            // another type makes getInt throw, and the catch then falls back to on.
            autoSaveEnabled = prefs.getInt(KEY_AUTO_SAVE, 1) == 1;
            Log.d(TAG, "Auto-save setting loaded: " + (autoSaveEnabled ? "ON" : "OFF"));
        } catch (Exception e) {
            Log.e(TAG, "Error loading auto-save setting", e);
            autoSaveEnabled = true; // по умолчанию включено
        }
    }

    // Сохранить настройку автосохранения
    public void saveAutoSaveSetting(boolean enabled) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_AUTO_SAVE, enabled ? 1 : 0);
            // apply writes asynchronously; the in-memory flag below is updated right away, so the
            // next download sees the new value before the write reaches disk.
            editor.apply();
            autoSaveEnabled = enabled;
            Log.d(TAG, "Auto-save setting saved: " + (enabled ? "ON" : "OFF"));
        } catch (Exception e) {
            Log.e(TAG, "Error saving auto-save setting", e);
        }
    }

    // Проверить, включено ли автосохранение
    public boolean isAutoSaveEnabled() {
        return autoSaveEnabled;
    }

    private boolean shouldSaveFile(String url, String mimeType) {
        if (!autoSaveEnabled) {
            Log.d(TAG, "Auto-save disabled, skipping cache for: " + url);
            return false;
        }
        return true;
    }

    /**
     * Until this is called webView is null, and every callback in this class is skipped without
     * error, so pages get no answer.
     */
    public void setActivity(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Strings are kept as given; an unrecognized photo value makes compressImage fall back to its
     * 1200 px / 85 defaults.
     */
    public void updateQualitySettings(String photoQuality, String videoQuality) {
        this.photoQuality = photoQuality;
        this.videoQuality = videoQuality;
        Log.d(TAG, "Quality settings updated: photo=" + photoQuality + ", video=" + videoQuality);
    }


    /**
     * Uses the app-specific external files directory when external storage is mounted, otherwise
     * internal storage, and creates the root plus the four type folders; mkdirs results are not
     * checked.
     */
    private void initCacheDirectory() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheRootDir = new File(context.getExternalFilesDir(null), CACHE_DIR);
        } else {
            cacheRootDir = new File(context.getFilesDir(), CACHE_DIR);
        }

        if (!cacheRootDir.exists()) {
            cacheRootDir.mkdirs();
        }

        // Создаем поддиректории
        new File(cacheRootDir, IMAGES_DIR).mkdirs();
        new File(cacheRootDir, VIDEOS_DIR).mkdirs();
        new File(cacheRootDir, AUDIO_DIR).mkdirs();
        new File(cacheRootDir, FILES_DIR).mkdirs();
    }

    // Имя файла в кэше — MD5 от URL
    private String generateFileName(String url) {
        // The 16 digest bytes become 32 lowercase hex characters; getCachedFile relies on this
        // being deterministic to find a file again from its URL alone.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(url.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xFF turns a negative byte into 0–255, and the padding keeps two
                // digits per byte: byte 0x0A gives "a", which becomes "0a".
                String h = Integer.toHexString(0xFF & b);
                if (h.length() == 1) hex.append('0');
                hex.append(h);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Falls back to the decimal String hashCode, which can start with a minus sign and is
            // far shorter than the hex digest.
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * Any type other than image, video or audio, including "file", maps to the files folder.
     */
    private File getTypeDirectory(String type) {
        switch (type) {
            case "image":
                return new File(cacheRootDir, IMAGES_DIR);
            case "video":
                return new File(cacheRootDir, VIDEOS_DIR);
            case "audio":
                return new File(cacheRootDir, AUDIO_DIR);
            default:
                return new File(cacheRootDir, FILES_DIR);
        }
    }

    /**
     * A MIME prefix wins over the URL. For a MIME type such as application/octet-stream or null,
     * the URL's lowercase path decides, with query and fragment removed, so "A.JPG?x=1" becomes
     * "a.jpg" and is an image.
     */
    private String detectFileType(String url, String mimeType) {
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) return "image";
            if (mimeType.startsWith("video/")) return "video";
            if (mimeType.startsWith("audio/")) return "audio";
        }

        // split always returns at least one element, so index 0 is safe even for a URL with no '?'
        // or '#'; matches() must cover the whole string, so the extension has to be at the very
        // end.
        String lowerUrl = url.toLowerCase().split("[?#]")[0];
        if (lowerUrl.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp|svg)")) return "image";
        if (lowerUrl.matches(".*\\.(mp4|avi|mov|wmv|flv|mkv|webm)")) return "video";
        if (lowerUrl.matches(".*\\.(mp3|wav|ogg|m4a|aac|flac)")) return "audio";

        return "file";
    }

    private String getFileExtension(String url) {
        int lastDot = url.lastIndexOf('.');
        if (lastDot > 0 && lastDot < url.length() - 1) {
            String extension = url.substring(lastDot + 1).split("[?#]")[0];
            if (extension.length() <= 5 && !extension.contains("/")) {
                return "." + extension;
            }
        }
        return "";
    }

    // Сжатие изображения
    private byte[] compressImage(byte[] imageData, String quality) {
        // Always re-encodes a decodable image as JPEG, scaling it down first if either side
        // exceeds the limit for the chosen quality; any exception returns the input bytes
        // unchanged.
        try {
            // Декодируем изображение
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            // Non-image or unsupported data, for example an SVG, makes decodeByteArray return
            // null, and the bytes are stored as downloaded.
            if (bitmap == null) {
                return imageData; // Возвращаем оригинал если не удалось декодировать
            }

            // Определяем параметры качества
            int maxWidth = 1200;
            int maxHeight = 1200;
            int compressionQuality = 85;

            // Strings outside these three cases leave the defaults set above in place, which equal
            // the standard case.
            switch (quality) {
                case "Стандартное":
                    maxWidth = 1200;
                    maxHeight = 1200;
                    compressionQuality = 85;
                    break;
                case "Высокое":
                    maxWidth = 1920;
                    maxHeight = 1920;
                    compressionQuality = 95;
                    break;
                case "Экономия трафика":
                    maxWidth = 800;
                    maxHeight = 800;
                    compressionQuality = 70;
                    break;
            }

            // Проверяем размер изображения
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Bitmap resizedBitmap = bitmap;
            String logPrefix = "Image compressed (no resize): ";

            // Если изображение больше максимального размера, масштабируем
            if (width > maxWidth || height > maxHeight) {
                // Scales by the longer side. For 3000×2000 at standard quality the ratio is
                // 1200/3000 = 0.4, giving 1200×800; for 1000×1500 the height is larger, so the
                // ratio becomes 1200/1500 = 0.8, giving 800×1200.
                float ratio = (float) maxWidth / width;
                if (height > width) {
                    ratio = (float) maxHeight / height;
                }

                width = Math.round(width * ratio);
                height = Math.round(height * ratio);

                resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                // The original is no longer needed once the scaled copy exists; without resizing,
                // resizedBitmap is the same object and is recycled after compress instead.
                bitmap.recycle();
                logPrefix = "Image compressed: ";
            }

            // Сжимаем в JPEG с указанным качеством
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Output is always JPEG whatever the source format, so transparency in PNG or WebP
            // input is not kept.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, outputStream);
            resizedBitmap.recycle();

            byte[] compressedData = outputStream.toByteArray();
            outputStream.close();

            Log.d(TAG, logPrefix + imageData.length + " -> " + compressedData.length + " bytes (quality: " + quality + ")");
            return compressedData;

        } catch (Exception e) {
            Log.e(TAG, "Error compressing image: " + e.getMessage());
            return imageData; // Возвращаем оригинал при ошибке
        }
    }

    // Обработка видео: пока файл возвращается без изменений
    private File processVideo(File originalFile, String quality) {
        // Returns the same File object, so cacheFile in the caller keeps pointing at the renamed
        // file.
        Log.d(TAG, "Video would be processed with quality: " + quality);
        return originalFile;
    }

    // Метод кэширования файла из URL
    public void cacheFileFromUrl(String url, String mimeType, String callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Attempting to cache file: " + url);

                    // Проверяем настройку автосохранения
                    if (!autoSaveEnabled) {
                        Log.d(TAG, "Auto-save is disabled, skipping cache for: " + url);
                        // Все равно вызываем callback с исходным URL
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // callback is a JavaScript function name inserted into the script
                                // as is; only the argument goes through escapeJson before being
                                // wrapped in single quotes.
                                if (callback != null && !callback.isEmpty() && webView != null) {
                                    String js = "javascript:" + callback + "('" + escapeJson(url) + "');";
                                    webView.evaluateJavascript(js, null);
                                }
                            }
                        });
                        return;
                    }

                    // Проверяем, не кэширован ли уже файл
                    File cachedFile = getCachedFile(url);
                    // Reuses any file found by hash in any type folder, so a second request for
                    // the same URL returns at once without a network call.
                    if (cachedFile != null && cachedFile.exists()) {
                        Log.d(TAG, "File already cached: " + cachedFile.getAbsolutePath());
                        // Если файл уже кэширован, возвращаем путь к нему
                        final String filePath = "file://" + cachedFile.getAbsolutePath();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null && !callback.isEmpty() && webView != null) {
                                    String js = "javascript:" + callback + "('" + escapeJson(filePath) + "');";
                                    webView.evaluateJavascript(js, null);
                                }
                            }
                        });
                        return;
                    }

                    // Определяем тип файла
                    String type = detectFileType(url, mimeType);
                    File typeDir = getTypeDirectory(type);

                    // Создаем уникальное имя файла
                    String fileName = generateFileName(url);
                    String extension = getFileExtension(url);
                    // The hash plus the URL's own extension. getCachedFile finds this name later
                    // through its prefix match on the hash.
                    File cacheFile = new File(typeDir, fileName + extension);

                    Log.d(TAG, "Saving to: " + cacheFile.getAbsolutePath());

                    // Скачиваем файл
                    URL fileUrl = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
                    connection.setRequestMethod("GET");
                    // Both limits are 15 seconds; a timeout throws, and the outer catch answers
                    // the page with the original URL.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    Log.d(TAG, "Response code: " + responseCode);

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "Original file size: " + connection.getContentLengthLong());

                        // Изображения читаем в память для сжатия, остальное — во временный файл
                        // вне папок типов, чтобы недокачанный файл не считался кэшированным
                        ByteArrayOutputStream memory = new ByteArrayOutputStream();
                        // Images go to memory so they can be recompressed. Other types go to a
                        // temp file in the cache root itself, whose hash-prefixed name ends in
                        // .part and which is not inside a type folder, so getCachedFile, the file
                        // list and the size count never see it.
                        File partFile = type.equals("image") ? null : File.createTempFile(fileName, ".part", cacheRootDir);
                        try (InputStream input = new BufferedInputStream(connection.getInputStream());
                             OutputStream outputStream = partFile == null ? memory : new FileOutputStream(partFile)) {
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            int totalBytesRead = 0;
                            // totalBytesRead is only logged; the data goes to whichever stream was
                            // chosen above.
                            while ((bytesRead = input.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                                totalBytesRead += bytesRead;
                            }
                            Log.d(TAG, "Downloaded " + totalBytesRead + " bytes");
                        } catch (IOException e) {
                            // Removes the partial temp file before rethrowing, so the outer catch
                            // answers the page with the original URL.
                            if (partFile != null) partFile.delete();
                            throw e;
                        }

                        // For non-image types nothing was written to memory, so this array is
                        // empty and only partFile holds the data.
                        byte[] fileData = memory.toByteArray();

                        // Проверяем, не отключили ли автосохранение во время загрузки
                        if (!autoSaveEnabled) {
                            // A second check lets a setting changed during a long download still
                            // take effect; the downloaded data is discarded and nothing enters the
                            // index.
                            Log.d(TAG, "Auto-save was disabled during download, discarding file");
                            if (partFile != null) partFile.delete();
                            // Вызываем callback с исходным URL
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null && !callback.isEmpty() && webView != null) {
                                        String js = "javascript:" + callback + "('" + escapeJson(url) + "');";
                                        webView.evaluateJavascript(js, null);
                                    }
                                }
                            });
                            return;
                        }

                        // Держим кэш в пределах MAX_CACHE_SIZE до записи нового файла
                        checkCacheSize();

                        // Обрабатываем в зависимости от типа файла
                        if (type.equals("image")) {
                            // Сжимаем изображение
                            fileData = compressImage(fileData, photoQuality);

                            // Сохраняем сжатое изображение
                            try (FileOutputStream output = new FileOutputStream(cacheFile)) {
                                output.write(fileData);
                            }
                        } else if (type.equals("video")) {
                            // Обрабатываем видео
                            // Сначала сохраняем оригинал
                            partFile.renameTo(cacheFile);

                            // Затем обрабатываем с указанным качеством
                            cacheFile = processVideo(cacheFile, videoQuality);
                        } else {
                            // Для других файлов сохраняем как есть
                            partFile.renameTo(cacheFile);
                        }

                        // Before this check the cache is trimmed by checkCacheSize, and the image
                        // or part file is written or renamed. renameTo results are not checked, so
                        // existence here decides whether the entry is recorded.
                        if (cacheFile.exists()) {
                            Log.d(TAG, "File saved successfully, final size: " + cacheFile.length());

                            // Добавляем в индекс кэша
                            cacheIndex.put(url, new CacheEntry(url, cacheFile.getAbsolutePath(), type, cacheFile.length(), cacheFile.getName()));
                            // Persists the whole index on every addition so it survives a restart.
                            saveCacheIndex();

                            // Возвращаем путь к кэшированному файлу
                            final String filePath = "file://" + cacheFile.getAbsolutePath();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null && !callback.isEmpty() && webView != null) {
                                        String js = "javascript:" + callback + "('" + escapeJson(filePath) + "');";
                                        webView.evaluateJavascript(js, null);
                                    }
                                }
                            });
                        } else {
                            // This branch only logs; no callback is sent to the page for this
                            // case.
                            Log.e(TAG, "File was not created!");
                        }
                    } else {
                        // Any status other than 200, including 3xx that the connection does not
                        // follow, becomes an IOException handled by the catch below.
                        Log.e(TAG, "HTTP error: " + responseCode);
                        connection.disconnect();
                        throw new IOException("HTTP error: " + responseCode);
                    }
                } catch (Exception e) {
                    // Covers malformed URLs, network and HTTP errors and write failures alike; the
                    // page always receives the original URL.
                    Log.e(TAG, "Error caching file: " + e.getMessage());
                    e.printStackTrace();
                    // Страница не ждет вечно: как и без автосохранения, получает исходный URL
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null && !callback.isEmpty() && webView != null) {
                                String js = "javascript:" + callback + "('" + escapeJson(url) + "');";
                                webView.evaluateJavascript(js, null);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Called before the new file is written, so the file about to be stored is not counted, and
     * the limit is checked only at download time. Going over the limit clears everything through
     * clearOldCache rather than just the oldest entries.
     */
    private void checkCacheSize() {
        long totalSize = getCacheSizeBytes();
        if (totalSize > MAX_CACHE_SIZE) {
            clearOldCache();
        }
    }

    /**
     * Only files inside first-level folders of the root are summed; loose files in the root, such
     * as .part temp files, are not counted.
     */
    private long getCacheSizeBytes() {
        long totalSize = 0;
        File[] dirs = cacheRootDir.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    totalSize += getFolderSize(dir);
                }
            }
        }
        return totalSize;
    }

    /**
     * Not recursive: nested folders inside a type folder add nothing.
     */
    private long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * Deletes every entry in every subfolder of the root, not by age, and leaves the folders
     * themselves and any files directly in the root.
     */
    private void clearOldCache() {
        // Удаляем все файлы из поддиректорий кэша
        File[] dirs = cacheRootDir.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                }
            }
        }
        // The index is emptied and saved even if some deletions failed, so the index can list
        // fewer files than remain on disk.
        cacheIndex.clear();
        saveCacheIndex();
    }

    /**
     * Public entry point for a full wipe; it shares clearOldCache with the automatic size check.
     */
    public void clearAllCache() {
        clearOldCache();
    }

    /**
     * Uses binary units: 1536 bytes gives "1.5 KB". String.format uses the default locale, so the
     * decimal separator may be a comma.
     */
    public String getCacheSizeHuman() {
        long size = getCacheSizeBytes();
        if (size < 1024) return size + " B";
        // 1024 * 1024 * 1024 is 1073741824, still within int range, so the comparisons against the
        // long size behave as expected.
        if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
        if (size < 1024 * 1024 * 1024) return String.format("%.1f MB", size / (1024.0 * 1024));
        return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * Returns a new bridge object each time; all of them act on this same singleton.
     */
    public JavaScriptInterface getJavaScriptInterface() {
        return new JavaScriptInterface();
    }

    // JavaScript интерфейс для WebView
    public class JavaScriptInterface {
        /**
         * WebView runs bridge methods on a background thread, not the UI thread; this one returns
         * at once because the download runs on its own thread.
         */
        @android.webkit.JavascriptInterface
        public void cacheFile(String url, String mimeType, String callback) {
            cacheFileFromUrl(url, mimeType, callback);
        }

        @android.webkit.JavascriptInterface
        public String getCachedFileUrl(String url) {
            // Runs the filesystem scan synchronously on the bridge thread and returns null, which
            // reaches the page as null, when nothing matches.
            File cachedFile = getCachedFile(url);
            if (cachedFile != null && cachedFile.exists()) {
                return Uri.fromFile(cachedFile).toString();
            }
            return null;
        }

        @android.webkit.JavascriptInterface
        public boolean isFileCached(String url) {
            // Checks the folders rather than the index, so a file deleted through deleteFile no
            // longer counts as cached.
            return getCachedFile(url) != null;
        }

        @android.webkit.JavascriptInterface
        public void clearCache() {
            clearAllCache();
        }

        @android.webkit.JavascriptInterface
        public long getCacheSize() {
            // Walks the type folders synchronously on the bridge thread, with the same scope as
            // getCacheSizeBytes.
            return getCacheSizeBytes();
        }

        @android.webkit.JavascriptInterface
        public void getCachedFilesList(String callback) {
            // Список собирается в фоновом потоке, результат передается в callback
            getCachedFilesListNative(callback);
        }

        @android.webkit.JavascriptInterface
        public void getFileInfo(String filePath, String callback) {
            // Получаем информацию о конкретном файле
            getFileInfoNative(filePath, callback);
        }

        @android.webkit.JavascriptInterface
        public void deleteFile(String filePath, String callback) {
            // Удаляем файл
            deleteFileNative(filePath, callback);
        }

        @android.webkit.JavascriptInterface
        public void updateQualitySettings(String photoQuality, String videoQuality) {
            FileCacheManager.this.updateQualitySettings(photoQuality, videoQuality);
        }

        @android.webkit.JavascriptInterface
        public void updateAutoSaveSetting(boolean enabled) {
            saveAutoSaveSetting(enabled);
            Log.d(TAG, "Auto-save setting updated from JS: " + (enabled ? "ON" : "OFF"));
        }

        @android.webkit.JavascriptInterface
        public boolean isAutoSaveEnabled() {
            return autoSaveEnabled;
        }
    }

    // Класс для хранения информации о кэшированном файле
    private static class CacheEntry {
        /**
         * Each field is written under a key of the same name by saveCacheIndex and read back by
         * loadCacheIndex.
         */
        String originalUrl;
        String localPath;
        String type;
        long size;
        long timestamp;
        String fileName;

        CacheEntry(String originalUrl, String localPath, String type, long size, String fileName) {
            this.originalUrl = originalUrl;
            this.localPath = localPath;
            this.type = type;
            this.size = size;
            // New entries get the current time; loadCacheIndex overwrites this afterwards with the
            // stored value.
            this.timestamp = System.currentTimeMillis();
            this.fileName = fileName;
        }
    }

    // Загрузка индекса кэша; записи, чьих файлов больше нет, пропускаются
    private void loadCacheIndex() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // With no saved index the default "[]" yields zero entries. A malformed element throws
            // and stops the loop, but entries already added stay in the map.
            JSONArray entries = new JSONArray(prefs.getString(KEY_CACHE_INDEX, "[]"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject json = entries.getJSONObject(i);
                // Entries whose file no longer exists are dropped on load; they disappear from
                // storage at the next saveCacheIndex.
                if (!new File(json.getString("localPath")).exists()) continue;
                CacheEntry entry = new CacheEntry(json.getString("originalUrl"), json.getString("localPath"),
                        json.getString("type"), json.getLong("size"), json.getString("fileName"));
                // Restores the original time, which the constructor had set to now.
                entry.timestamp = json.getLong("timestamp");
                cacheIndex.put(entry.originalUrl, entry);
            }
            Log.d(TAG, "Cache index loaded: " + cacheIndex.size() + " entries");
        } catch (Exception e) {
            Log.e(TAG, "Error loading cache index", e);
        }
    }

    // Сохранение индекса кэша
    private void saveCacheIndex() {
        try {
            // Rebuilds the full array from the map each time instead of appending, so removals and
            // overwrites are reflected.
            JSONArray entries = new JSONArray();
            for (CacheEntry entry : cacheIndex.values()) {
                JSONObject json = new JSONObject();
                json.put("originalUrl", entry.originalUrl);
                json.put("localPath", entry.localPath);
                json.put("type", entry.type);
                json.put("size", entry.size);
                json.put("timestamp", entry.timestamp);
                json.put("fileName", entry.fileName);
                entries.put(json);
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // apply is asynchronous; concurrent saves from several download threads each write a
            // full snapshot, and the last one applied wins.
            prefs.edit().putString(KEY_CACHE_INDEX, entries.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Error saving cache index", e);
        }
    }

    // Получение кэшированного файла по URL
    public File getCachedFile(String url) {
        // Depends only on the URL hash and the filesystem, not on cacheIndex; folders are searched
        // in the order images, videos, audio, files, and the first match wins.
        String fileName = generateFileName(url);

        // Проверяем во всех директориях
        String[] typeDirs = {IMAGES_DIR, VIDEOS_DIR, AUDIO_DIR, FILES_DIR};
        for (String typeDirName : typeDirs) {
            // Matches a file stored with no extension, which happens when getFileExtension
            // returned "".
            File file = new File(new File(cacheRootDir, typeDirName), fileName);
            if (file.exists()) {
                return file;
            }

            // Проверяем также файлы с расширениями
            File typeDir = new File(cacheRootDir, typeDirName);
            File[] files = typeDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Catches the hash-plus-extension names. Any file whose name starts with the
                    // 32-character hash counts as the same URL.
                    if (f.getName().startsWith(fileName)) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    // Нативные методы для работы с кэшированными файлами
    private void getCachedFilesListNative(final String callback) {
        // The callback name is required here, since every path below calls it, including the error
        // path.
        Log.d(TAG, "getCachedFilesListNative called with callback: " + callback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray filesArray = new JSONArray();

                    Log.d(TAG, "Cache root: " + cacheRootDir.getAbsolutePath());

                    // Проверяем, существует ли корневая директория
                    if (!cacheRootDir.exists()) {
                        // Reports an empty list rather than an error, the same as the exception
                        // path below.
                        Log.e(TAG, "Cache root directory does not exist!");
                        // Возвращаем пустой массив
                        sendEmptyFileList(callback);
                        return;
                    }

                    // Проходим по всем директориям кэша
                    String[] typeDirs = {IMAGES_DIR, VIDEOS_DIR, AUDIO_DIR, FILES_DIR};
                    // Lists what is on disk, not the index, so files missing from the index still
                    // appear; nested folders are skipped by isFile.
                    for (String typeDirName : typeDirs) {
                        File typeDir = new File(cacheRootDir, typeDirName);
                        Log.d(TAG, "Checking directory: " + typeDir.getAbsolutePath());

                        if (typeDir.exists() && typeDir.isDirectory()) {
                            File[] files = typeDir.listFiles();
                            Log.d(TAG, "  Files in " + typeDirName + ": " + (files != null ? files.length : 0));

                            if (files != null) {
                                for (File file : files) {
                                    if (file.isFile()) {
                                        Log.d(TAG, "    Found file: " + file.getName() + " (" + file.length() + " bytes)");

                                        JSONObject fileInfo = new JSONObject();
                                        fileInfo.put("path", file.getAbsolutePath());
                                        fileInfo.put("name", file.getName());
                                        fileInfo.put("size", file.length());
                                        fileInfo.put("modified", file.lastModified());
                                        // The type comes from the name's extension, not from the
                                        // folder, so a file stored without an extension reports
                                        // "file" even in the images folder.
                                        fileInfo.put("type", getFileTypeFromPath(file.getName()));
                                        filesArray.put(fileInfo);
                                    }
                                }
                            }
                        } else {
                            Log.d(TAG, "  Directory does not exist: " + typeDirName);
                        }
                    }

                    // Sent as a JSON string inside a quoted JavaScript string, so the page
                    // receives text it must parse itself.
                    final String result = filesArray.toString();
                    Log.d(TAG, "Sending file list JSON: " + result);

                    // Возвращаем результат в main thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                String js = "javascript:" + callback + "('" + escapeJson(result) + "');";
                                Log.d(TAG, "Executing JS: " + js);
                                webView.evaluateJavascript(js, null);
                            } else {
                                Log.e(TAG, "webView is null!");
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Error getting file list: " + e.getMessage());
                    e.printStackTrace();

                    // Возвращаем пустой массив при ошибке
                    sendEmptyFileList(callback);
                }
            }
        }).start();
    }

    private void sendEmptyFileList(final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // The literal '[]' needs no escaping; the callback still receives a string, as
                    // in the success path.
                    String js = "javascript:" + callback + "('[]');";
                    webView.evaluateJavascript(js, null);
                }
            }
        });
    }

    private void getFileInfoNative(final String filePath, final String callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(filePath);
                    // Files that resolve outside the cache root are treated like missing ones, and
                    // the callback receives null.
                    if (isInsideCacheDir(file) && file.exists() && file.isFile()) {
                        JSONObject fileInfo = new JSONObject();
                        fileInfo.put("path", file.getAbsolutePath());
                        fileInfo.put("name", file.getName());
                        fileInfo.put("size", file.length());
                        fileInfo.put("modified", file.lastModified());
                        fileInfo.put("type", getFileTypeFromPath(file.getName()));

                        final String result = fileInfo.toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null) {
                                    String js = "javascript:" + callback + "('" + escapeJson(result) + "');";
                                    webView.evaluateJavascript(js, null);
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null) {
                                    // Here null is a real JavaScript null, not a quoted string,
                                    // unlike the success branch.
                                    String js = "javascript:" + callback + "(null);";
                                    webView.evaluateJavascript(js, null);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                String js = "javascript:" + callback + "(null);";
                                webView.evaluateJavascript(js, null);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void deleteFileNative(final String filePath, final String callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    File file = new File(filePath);
                    // Only an existing regular file under the cache root is deleted. cacheIndex
                    // keeps its entry until the next clear, or until a restart drops it on load.
                    if (isInsideCacheDir(file) && file.exists() && file.isFile()) {
                        success = file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final boolean result = success;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            // The boolean is wrapped in quotes, so the page receives the string
                            // 'true' or 'false'; in JavaScript both are truthy unless compared as
                            // text.
                            String js = "javascript:" + callback + "('" + result + "');";
                            webView.evaluateJavascript(js, null);
                        }
                    }
                });
            }
        }).start();
    }

    private boolean isInsideCacheDir(File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
            // separator stops a sibling such as "scroll_cache2" from matching, and it also keeps
            // the root folder itself from matching.
            String root = cacheRootDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    private String getFileTypeFromPath(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        String extension = "";
        if (lastDot > 0 && lastDot < fileName.length() - 1) {
            extension = fileName.substring(lastDot + 1).toLowerCase();
        }

        // Uses the same extension lists as detectFileType, applied to the lowercase text after the
        // last dot; a name with no dot or a trailing dot yields "" and so "file".
        if (extension.matches("jpg|jpeg|png|gif|bmp|webp|svg")) {
            return "image";
        } else if (extension.matches("mp4|avi|mov|wmv|flv|mkv|webm")) {
            return "video";
        } else if (extension.matches("mp3|wav|ogg|m4a|aac|flac")) {
            return "audio";
        } else {
            return "file";
        }
    }

    // Экранирование строки для вставки в JS-литерал в одинарных кавычках
    private String escapeJson(String str) {
        // Backslashes are doubled first so the escapes added afterwards are not doubled again;
        // "it's" becomes it\'s, which is safe inside the single-quoted literal built by the
        // callers.
        return str.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    private void runOnUiThread(Runnable runnable) {
        // Always posts, even from the main thread, so the Runnable runs on a later loop pass
        // rather than immediately.
        if (mainHandler != null) {
            mainHandler.post(runnable);
        }
    }

}

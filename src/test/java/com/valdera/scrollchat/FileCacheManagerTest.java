package com.valdera.scrollchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Drives the cache through the bridge MainActivity registers, as the page does. */
@RunWith(RobolectricTestRunner.class)
public class FileCacheManagerTest {

    private static final byte[] TEXT = "строка 1\nline 2\n".getBytes(StandardCharsets.UTF_8);

    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private HttpServer server;
    private WebView webView;
    private FileCacheManager.JavaScriptInterface bridge;

    @Before
    public void setUp() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3390EC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            downloads.merge(path, 1, Integer::sum);
            byte[] body = path.endsWith(".png") ? png.toByteArray() : TEXT;
            // /missing.* is not found; /cut.* breaks off in the middle of a chunked body
            boolean cut = path.startsWith("/cut");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, cut ? 0 : body.length);
            exchange.getResponseBody().write(body);
            if (cut) {
                exchange.getResponseBody().flush();
                throw new IOException("cut");
            }
            exchange.close();
        });
        server.start();
        start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A new start of the app: a new FileCacheManager behind a newly launched MainActivity. */
    private void start() throws Exception {
        TestSupport.resetFileCacheManager();
        webView = TestSupport.launch(null);
        bridge = (FileCacheManager.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("FileCacheManager");
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the page's callback is called; returns its JavaScript. */
    private String awaitCallback(String callback) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("javascript:" + callback + "(")) return js;
            assertTrue("no " + callback, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the page's callback is called; returns its string as the page reads it. */
    private String awaitString(String callback) throws Exception {
        String js = awaitCallback(callback);
        return js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")).replaceAll("\\\\(.)", "$1");
    }

    /** Caches the URL as the page does and returns the callback's argument. */
    private String cache(String url, String mimeType, String callback) throws Exception {
        bridge.cacheFile(url, mimeType, callback);
        return awaitString(callback);
    }

    private File cachedFile(String url, String mimeType, String callback) throws Exception {
        return new File(cache(url, mimeType, callback).substring("file://".length()));
    }

    @Test
    public void imageIsReencodedToThePhotoQualityAndCachedOnce() throws Exception {
        bridge.updateQualitySettings("Экономия трафика", "HD (720p)");

        String path = cache(url("/photo.png"), "image/png", "cb1");

        assertTrue(path, path.startsWith("file://") && path.contains("/scroll_cache/images/"));
        byte[] saved = Files.readAllBytes(new File(path.substring("file://".length())).toPath());
        assertEquals((byte) 0xFF, saved[0]);
        assertEquals((byte) 0xD8, saved[1]);
        assertEquals(800, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
        assertEquals(path, cache(url("/photo.png"), "image/png", "cb2"));
        assertEquals(1, (int) downloads.get("/photo.png"));
        assertTrue(bridge.isFileCached(url("/photo.png")));
        assertEquals(path, bridge.getCachedFileUrl(url("/photo.png")));
    }

    @Test
    public void otherFilesAreSavedAsDownloaded() throws Exception {
        File file = cachedFile(url("/notes.txt"), "text/plain", "cb");

        assertEquals("files", file.getParentFile().getName());
        assertArrayEquals(TEXT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFailedDownloadGivesBackTheOriginalUrlAndCachesNothing() throws Exception {
        assertEquals(url("/missing.txt"), cache(url("/missing.txt"), "text/plain", "cb1"));
        assertEquals(url("/cut.mp4"), cache(url("/cut.mp4"), "video/mp4", "cb2"));

        assertFalse(bridge.isFileCached(url("/missing.txt")));
        assertFalse(bridge.isFileCached(url("/cut.mp4")));
    }

    @Test
    public void withAutoSaveOffTheOriginalUrlComesBackAndTheChoiceIsKept() throws Exception {
        bridge.updateAutoSaveSetting(false);

        assertEquals(url("/notes.txt"), cache(url("/notes.txt"), "text/plain", "cb"));
        assertFalse(bridge.isFileCached(url("/notes.txt")));
        assertNull(downloads.get("/notes.txt"));
        start();
        assertFalse(bridge.isAutoSaveEnabled());
    }

    @Test
    public void cachedFilesCanBeListedInspectedAndDeletedButNothingOutside() throws Exception {
        File file = cachedFile(url("/notes.txt"), "text/plain", "cb");
        File outside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "outside.txt");
        Files.write(outside.toPath(), TEXT);

        bridge.getCachedFilesList("list");
        JSONArray list = new JSONArray(awaitString("list"));
        assertEquals(1, list.length());
        assertEquals(file.getAbsolutePath(), list.getJSONObject(0).getString("path"));

        bridge.getFileInfo(file.getAbsolutePath(), "info");
        JSONObject info = new JSONObject(awaitString("info"));
        assertEquals(TEXT.length, info.getLong("size"));
        bridge.getFileInfo(outside.getAbsolutePath(), "outsideInfo");
        assertEquals("javascript:outsideInfo(null);", awaitCallback("outsideInfo"));

        bridge.deleteFile(outside.getAbsolutePath(), "outsideDeleted");
        assertEquals("javascript:outsideDeleted('false');", awaitCallback("outsideDeleted"));
        assertTrue(outside.exists());
        bridge.deleteFile(file.getAbsolutePath(), "deleted");
        assertEquals("javascript:deleted('true');", awaitCallback("deleted"));
        assertFalse(file.exists());
    }

    @Test
    public void cacheSizeCountsTheFilesAndClearingEmptiesIt() throws Exception {
        cache(url("/notes.txt"), "text/plain", "cb");
        assertEquals(TEXT.length, bridge.getCacheSize());
        assertEquals(TEXT.length + " B", FileCacheManager.getInstance(RuntimeEnvironment.getApplication()).getCacheSizeHuman());

        bridge.clearCache();

        assertEquals(0, bridge.getCacheSize());
        assertFalse(bridge.isFileCached(url("/notes.txt")));
    }

    @Test
    public void aFullCacheIsClearedBeforeTheNewFileIsWritten() throws Exception {
        File old = cachedFile(url("/old.txt"), "text/plain", "cb1");
        try (RandomAccessFile bulk = new RandomAccessFile(new File(old.getParentFile(), "bulk.bin"), "rw")) {
            bulk.setLength(101L * 1024 * 1024);
        }

        File fresh = cachedFile(url("/new.txt"), "text/plain", "cb2");

        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertEquals(TEXT.length, bridge.getCacheSize());
    }

    @Test
    public void theIndexIsSavedAndLoadedWithoutFilesThatAreGone() throws Exception {
        File gone = cachedFile(url("/a.txt"), "text/plain", "cb1");
        cache(url("/b.txt"), "text/plain", "cb2");
        assertTrue(gone.delete());

        start();
        cache(url("/c.txt"), "text/plain", "cb3");

        String index = RuntimeEnvironment.getApplication().getSharedPreferences("scroll_prefs", 0)
                .getString("cacheIndex", null);
        assertFalse(index, index.contains("/a.txt"));
        assertTrue(index, index.contains("/b.txt") && index.contains("/c.txt"));
    }
}

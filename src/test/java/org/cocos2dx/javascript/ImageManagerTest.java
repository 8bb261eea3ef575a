/*
 * Robolectric tests of ImageManager.saveLocalImage, ImageManager.saveUrlImage and
 * FileUtils.saveBitmap. Before each test, the app is started and a 6x4 PNG is written into the
 * cache folder; the same bytes are served from a local HttpServer, so local and downloaded images
 * are identical. A test then grants or withholds storage, calls ImageManager, waits for the answer
 * script through awaitScripts, and inspects either the MediaStore through gallery() or the system
 * wallpaper through Robolectric's shadow. Answer codes checked here are 0 for saved, 2 when
 * storage is not yet granted and 3 when the image does not load.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

    /**
     * Requested together; the permission test expects exactly this array in this order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private AppActivity activity;
    private HttpServer server;
    private String path;
    private String url;

    @Before
    public void startAppAndServeAnImage() throws IOException {
        activity = Game.start();
        // The 6x4 size is what gallery() and the wallpaper check use to recognise this image.
        BufferedImage image = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        File file = new File(activity.getCacheDir(), "puzzle.png");
        Files.write(file.toPath(), png.toByteArray());
        path = file.getAbsolutePath();
        // Port 0 binds a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/puzzle.png", exchange -> {
            // Only /puzzle.png is served; any other path gets the server's 404, which the
            // missing-URL test relies on.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/puzzle.png";
    }

    @After
    public void stopServer() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private void grantStorage() {
        // Granted to the application, which is what the permission checks read.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    }

    /** Glide answers on the main looper, and only while it idles. */
    private static List<String> awaitScripts(int count) throws InterruptedException {
        // Polls up to 400 times at 25 ms each, about 10 s, idling each round so Glide's posted
        // answers run. It returns whatever has arrived, even fewer than count, so the caller's
        // assertion shows what is missing.
        for (int i = 0; i < 400 && Game.scripts().size() < count; i++) {
            Game.idle();
            Thread.sleep(25);
        }
        return Game.scripts();
    }

    /** Each published image in the gallery: its folder and size. */
    private List<String> gallery() throws IOException {
        List<String> images = new ArrayList<>();
        // RELATIVE_PATH and IS_PENDING exist in MediaStore from API 29, so these checks need that
        // level or above.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.IS_PENDING},
                null, null, null)) {
            while (cursor.moveToNext()) {
                // The _ID column is appended to the collection URI to open each stored image.
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // Gives, for example, "Pictures/image pending=0 6x4": the folder, whether the
                    // item is still pending, and the decoded size.
                    images.add(cursor.getString(1) + " pending=" + cursor.getInt(2) + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
                }
            }
        }
        return images;
    }

    private static String script(String function, String path, String type, int code) {
        // script("saveLocalImageBack", "/a.png", "photo", 0) gives
        // saveLocalImageBack("/a.png","photo",0); nothing is escaped, so paths with quotes or
        // backslashes would not match.
        return function + "(\"" + path + "\",\"" + type + "\"," + code + ")";
    }

    @Test
    public void localImageIsSavedToTheGallery() throws Exception {
        grantStorage();
        ImageManager.saveLocalImage(path, "photo");
        assertEquals(Collections.singletonList(script("saveLocalImageBack", path, "photo", 0)), awaitScripts(1));
        // pending=0 shows the image was published, not left pending.
        assertEquals(Collections.singletonList("Pictures/image pending=0 6x4"), gallery());
    }

    @Test
    public void downloadedImageIsSavedToTheGallery() throws Exception {
        grantStorage();
        ImageManager.saveUrlImage(url, "photo");
        assertEquals(Collections.singletonList(script("saveUrlImageBack", url, "photo", 0)), awaitScripts(1));
        assertEquals(Collections.singletonList("Pictures/image pending=0 6x4"), gallery());
    }

    @Test
    public void anImageThatDoesNotLoadAnswersCode3() throws Exception {
        grantStorage();
        ImageManager.saveLocalImage(path + ".missing", "photo");
        // Waiting for the first answer keeps the two answers in a known order.
        awaitScripts(1);
        // missing.png is not served, so the download gets a 404.
        String missingUrl = url.replace("puzzle", "missing");
        ImageManager.saveUrlImage(missingUrl, "photo");
        assertEquals(List.of(script("saveLocalImageBack", path + ".missing", "photo", 3),
                script("saveUrlImageBack", missingUrl, "photo", 3)), awaitScripts(2));
        assertEquals(Collections.emptyList(), gallery());
    }

    @Test
    public void typeWallpaperInAnyCaseSetsTheWallpaperWithoutAskingForStorage() throws Exception {
        // Storage is never granted here, yet "WallPaper" and "wallpaper" both succeed, so the type
        // is matched without regard to case and needs no storage permission.
        ImageManager.saveUrlImage(url, "WallPaper");
        assertEquals(Collections.singletonList(script("saveUrlImageBack", url, "WallPaper", 0)), awaitScripts(1));
        ImageManager.saveLocalImage(path, "wallpaper");
        assertEquals(script("saveLocalImageBack", path, "wallpaper", 0), awaitScripts(2).get(1));
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // Width 6 shows the served image became the wallpaper; the empty gallery shows nothing was
        // stored.
        assertEquals(6, wallpaper.getWidth());
        assertEquals(Collections.emptyList(), gallery());
    }

    @Test
    public void withoutStorageItAnswersCode2AsksAndSavesOnceGranted() throws Exception {
        ImageManager.saveLocalImage(path, "photo");
        assertEquals(Collections.singletonList(script("saveLocalImageBack", path, "photo", 2)), awaitScripts(1));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 10086 is the request code AppActivity must forward back for the save to resume.
        assertEquals(10086, request.requestCode);
        assertEquals(List.of(STORAGE), List.of(request.requestedPermissions));

        grantStorage();
        // A granted result resumes the pending save, whose second answer is code 0 for the same
        // path.
        activity.onRequestPermissionsResult(10086, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(script("saveLocalImageBack", path, "photo", 0), awaitScripts(2).get(1));
        assertEquals(Collections.singletonList("Pictures/image pending=0 6x4"), gallery());
    }

    @Test
    public void aDeniedOrEmptyAnswerOpensTheAppsSettingsPage() throws Exception {
        ImageManager.saveUrlImage(url, "photo");
        awaitScripts(1);
        // One denied entry, and an empty result, each open the app's settings page instead of
        // saving.
        activity.onRequestPermissionsResult(10086, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(10086, STORAGE, new int[0]);
        for (int i = 0; i < 2; i++) {
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals(Uri.parse("package:free.jigsaw.art.oceanpuzzle"), settings.getData());
        }
        // The single script is the code-2 answer to the first call; neither result adds an answer.
        assertEquals(1, Game.scripts().size());
        assertEquals(Collections.emptyList(), gallery());
    }

    @Test
    public void saveBitmapPublishesABitmapInTheGalleryClosesItAndRefusesNull() throws Exception {
        assertTrue(FileUtils.saveBitmap(activity, Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888)));
        // /proc/self/fd lists this process's open file descriptors on Linux; the count after one
        // save must not grow after a second one, so saveBitmap leaves no stream open.
        int openFiles = new File("/proc/self/fd").list().length;
        assertTrue(FileUtils.saveBitmap(activity, Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888)));
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        assertEquals(List.of("Pictures/image pending=0 3x5", "Pictures/image pending=0 3x5"), gallery());
        // A null bitmap makes saveBitmap return false, and nothing is added to the gallery.
        assertFalse(FileUtils.saveBitmap(activity, null));
    }
}

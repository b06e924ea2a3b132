/*
 * Robolectric tests for the app's update check, run against a local HttpServer whose address is
 * stored in Prefs under update_url. Each test serves an update.json reply, starts an activity and
 * drains background work. It then checks three things: the APK written to the download directory,
 * the PackageInstaller sessions, and any ACTION_VIEW intent the app started. The release latch is
 * passed to the APK server, and tearDown counts it down so no request stays blocked when the
 * server stops.
 */
package com.elrivo.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.elrivo.browser.manager.StorageManager;
import com.elrivo.browser.util.Prefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** AppUpdateHelper against a local update server whose address is set through Prefs. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Counted down in tearDown and in the destroy test; countDown on a latch already at zero does
     * nothing, so the second call is harmless.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private byte[] apk;
    private File downloaded;

    @Before
    public void setUp() throws Exception {
        // These bytes are what the server hands out, and the download must match them exactly.
        apk = Files.readAllBytes(Paths.get("target/app.ap_"));
        server = TestSupport.apkServer(apk, release);
        // The tests check this file's content after a download, or that it does not exist at all.
        downloaded = new File(StorageManager.getInstance().getDownloadDir(), "app.apk");
    }

    @After
    public void tearDown() {
        // The latch is opened before stop so any handler waiting on it can return.
        release.countDown();
        server.stop(0);
    }

    /** Serves the reply as update.json, points the setting at it and starts the app's first screen. */
    private AtomicInteger startWithReply(String reply) {
        // The returned counter lets tests assert how many times update.json was requested.
        AtomicInteger hits = TestSupport.serve(server, "/update.json", reply.getBytes(StandardCharsets.UTF_8), null);
        Prefs.putPreference("update_url", TestSupport.address(server, "/update.json"));
        Robolectric.buildActivity(MainActivity.class).setup();
        return hits;
    }

    /**
     * For example, newVersion(2, "/app.apk") gives {"versionCode": 2, "url": "<server
     * address>/app.apk"}.
     */
    private String newVersion(int versionCode, String path) {
        return "{\"versionCode\": " + versionCode + ", \"url\": \"" + TestSupport.address(server, path) + "\"}";
    }

    /**
     * Other started intents are popped and discarded; the method returns null once the queue is
     * empty.
     */
    private Intent startedFromApp() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent;
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        startWithReply(newVersion(2, "/app.apk"));
        TestSupport.drain();
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        PackageInstaller.SessionInfo session = TestSupport.installer().getAllSessions().get(0);
        assertEquals("com.elrivo.browser", session.getAppPackageName());
        // Failing the session and idling the main looper delivers the result, after which an
        // ACTION_VIEW install intent through the fileprovider is expected.
        shadowOf(TestSupport.installer()).setSessionFails(session.getSessionId());
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = startedFromApp();
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("com.elrivo.browser.fileprovider", intent.getData().getAuthority());
    }

    @Test
    public void sameVersionBadReplyOrNoServerDownloadNothing() throws Exception {
        startWithReply(newVersion(1, "/app.apk"));
        TestSupport.drain();
        // This clears the once-per-process flag so the next launch checks again.
        MyApp.setHelperStarted(false);
        // HttpServer.createContext throws if the path is already registered, so the old context
        // must go first.
        server.removeContext("/update.json");
        startWithReply("<html>not found</html>");
        TestSupport.drain();
        MyApp.setHelperStarted(false);
        // Nothing is expected to listen here, so the request fails.
        Prefs.putPreference("update_url", "http://127.0.0.1:1/update.json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.drain();
        assertFalse(downloaded.exists());
        assertTrue(TestSupport.installer().getAllSessions().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyedActivityHearsNothingOfARunningDownload() throws Exception {
        AtomicInteger hits = TestSupport.serve(server, "/update.json", newVersion(2, "/slow.apk").getBytes(StandardCharsets.UTF_8), null);
        Prefs.putPreference("update_url", TestSupport.address(server, "/update.json"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // This polls for at most about five seconds until slow.apk appears, showing the download
        // has begun.
        for (int i = 0; i < 500 && !new File(StorageManager.getInstance().getDownloadDir(), "slow.apk").exists(); i++) {
            Thread.sleep(10);
        }
        // The activity is destroyed before the latch opens, so the download finishes only after it
        // is gone.
        controller.pause().stop().destroy();
        release.countDown();
        TestSupport.drain();
        assertEquals(1, hits.get());
        assertTrue(TestSupport.installer().getAllSessions().isEmpty());
        assertNull(startedFromApp());
    }

    @Test
    public void updateCheckStartsOncePerProcess() throws Exception {
        AtomicInteger hits = startWithReply(newVersion(1, "/app.apk"));
        // A second activity in the same process must not trigger another request.
        Robolectric.buildActivity(WebActivity.class).setup();
        TestSupport.drain();
        assertEquals(1, hits.get());
    }
}

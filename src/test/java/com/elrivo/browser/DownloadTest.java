/*
 * Drives a download from the web page through to the install step, using a local HTTP server that
 * serves the packaged app bytes. Each test starts WebActivity and feeds a URL to the WebView's
 * download listener. It then waits with TestSupport.drain or by polling the main looper, and
 * checks the download and install rows, the saved file, toasts and install sessions. The release
 * latch is shared with the /slow.apk handler, which holds back half the body until it is counted
 * down, so a test can watch a download in progress.
 */
package com.elrivo.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrivo.browser.manager.StorageManager;
import com.elrivo.browser.util.Prefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** A download from a page: DownloadView's row, DownloadManager over HTTP, InstallView and ApkInstaller. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Counted down in tearDown as well, so a /slow.apk handler still waiting returns before the
     * server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private byte[] apk;
    private WebActivity activity;
    private ViewGroup downloads;
    private ViewGroup installs;

    @Before
    public void setUp() throws Exception {
        // These bytes are both what the server sends and what the saved file must equal.
        apk = Files.readAllBytes(Paths.get("target/app.ap_"));
        server = TestSupport.apkServer(apk, release);
        Prefs.putPreference("update_url", TestSupport.address(server, "/update.json")); // none: no update
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        // Consuming it here leaves later getNextStartedActivity checks with only what the test
        // itself starts.
        shadowOf(activity).getNextStartedActivity(); // the permission request
        downloads = activity.findViewById(R.id.layoutDownload);
        installs = activity.findViewById(R.id.layoutInstall);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Calls the listener the activity set on the WebView, as a page link would. The content
     * disposition is empty, and the title checks show the file name taken from the URL's last
     * segment.
     */
    private void downloadFromPage(String url) {
        shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getDownloadListener()
                .onDownloadStart(url, "agent", "", "application/vnd.android.package-archive", apk.length);
    }

    private String rowText(ViewGroup layout, int id) {
        return ((TextView) layout.getChildAt(0).findViewById(id)).getText().toString();
    }

    /** Downloads app.apk through the page and returns the install session it ends in. */
    private int downloadAndInstall() throws Exception {
        downloadFromPage(TestSupport.address(server, "/app.apk"));
        TestSupport.drain();
        // The last session in the list is taken as the one this download created; the package name
        // check shows the APK was read.
        List<PackageInstaller.SessionInfo> sessions = TestSupport.installer().getAllSessions();
        assertEquals("com.elrivo.browser", sessions.get(sessions.size() - 1).getAppPackageName());
        return sessions.get(sessions.size() - 1).getSessionId();
    }

    @Test
    public void downloadShowsOneRowPerUrlWithTheFileName() {
        String url = TestSupport.address(server, "/slow.apk");
        downloadFromPage(url);
        downloadFromPage(url);
        // The second start of the same URL adds no row.
        assertEquals(1, downloads.getChildCount());
        assertEquals("slow.apk", rowText(downloads, R.id.tvTitle));
        // No main looper idle runs between the start and these checks, so the row still shows its
        // starting value.
        assertEquals("0%", rowText(downloads, R.id.tvProgress));
    }

    @Test
    public void finishedDownloadGoesToAnInstallRow() throws Exception {
        downloadAndInstall();
        File file = new File(StorageManager.getInstance().getDownloadDir(), "app.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // A finished download leaves the download layout and gets a row in the install layout,
        // named and iconed from the APK.
        assertEquals(0, downloads.getChildCount());
        assertEquals(1, installs.getChildCount());
        assertEquals("Elrivo Browser", rowText(installs, R.id.tvName));
        assertNotNull(((ImageView) installs.getChildAt(0).findViewById(R.id.ivIcon)).getDrawable());
        assertEquals(activity.getString(R.string.tip_download_succ_and_install), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installOutcomeShowsTheTipOrOpensTheSystemInstaller() throws Exception {
        shadowOf(TestSupport.installer()).setSessionSucceeds(downloadAndInstall());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tip_install_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(0, installs.getChildCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second download in the same test, this time with a failing session, must open the
        // system installer with a content URI from the app's FileProvider authority.
        shadowOf(TestSupport.installer()).setSessionFails(downloadAndInstall());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, installs.getChildCount());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.elrivo.browser.fileprovider", intent.getData().getAuthority());
    }

    @Test
    public void failedDownloadRemovesTheRowAndCanBeQueuedAgain() throws Exception {
        String missing = TestSupport.address(server, "/missing.apk");
        // /missing.apk has no context on the server, so it gets a 404. The second URL points at a
        // port whose server is already stopped, so its connection is refused.
        downloadFromPage(missing);
        HttpServer closed = TestSupport.server();
        String refused = TestSupport.address(closed, "/app.apk");
        closed.stop(0);
        downloadFromPage(refused);
        assertEquals(2, downloads.getChildCount());
        TestSupport.drain();
        assertEquals(0, downloads.getChildCount());
        assertEquals(0, installs.getChildCount());
        assertTrue(TestSupport.installer().getAllSessions().isEmpty());
        // A URL that failed can be started again and gets a new row.
        downloadFromPage(missing);
        assertEquals(1, downloads.getChildCount());
    }

    @Test
    public void progressRisesWhileTheFileStreams() throws Exception {
        downloadFromPage(TestSupport.address(server, "/slow.apk"));
        // Mirrors the row's integer percentage for half the bytes: for 1001 bytes, 1001 / 2 = 500
        // and 500 * 100 / 1001 = 49, giving "49%".
        String half = (apk.length / 2 * 100L / apk.length) + "%";
        // Polls up to 500 times 10 ms, idling the main looper each time so posted progress updates
        // reach the row.
        for (int i = 0; i < 500 && !half.equals(rowText(downloads, R.id.tvProgress)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(half, rowText(downloads, R.id.tvProgress));
        // The bar's maximum is the byte count, not 100.
        assertEquals(apk.length, ((ProgressBar) downloads.getChildAt(0).findViewById(R.id.pbProgress)).getMax());
        release.countDown();
        TestSupport.drain();
        assertEquals(0, downloads.getChildCount());
    }
}

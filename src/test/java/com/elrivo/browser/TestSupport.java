/*
 * Helpers the Robolectric tests call: waiting on MyApp's executor and the main looper, restarting
 * the app over the same data, imitating the soft keyboard, and reading installer and image state.
 * They also run a local HTTP server that serves fixed bodies, optionally stopping halfway until a
 * latch is released.
 */
package com.elrivo.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** What the Robolectric tests share: waiting for background work, a restart, a local server. */
class TestSupport {
    /** Runs the executor's queued work and the main looper's posts, repeated for work queued by work. */
    static void drain() throws Exception {
        // Each round waits for an empty task on MyApp's executor, then runs the main looper's
        // posts; three rounds follow work that hops between the two up to three times.
        for (int i = 0; i < 3; i++) {
            MyApp.getExecutor().submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A new MyApp on the same app data, as after a restart of the process. */
    static MyApp restartApp() {
        Application old = RuntimeEnvironment.getApplication();
        MyApp app = new MyApp();
        // Attaching the old base context gives the new instance the same files and preferences, so
        // onCreate starts over that data.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, old.getBaseContext()));
        app.onCreate();
        return app;
    }

    /** Plays the soft keyboard under adjustResize: the content view shrinks to half, or grows back. */
    static void keyboard(Activity activity, boolean shown) {
        View window = activity.getWindow().getDecorView();
        View content = activity.findViewById(android.R.id.content);
        // Shown, the content is set to half the window height, for example 1080 to 540; hidden, it
        // goes back to MATCH_PARENT. The idle lets the layout pass and any listeners run.
        content.getLayoutParams().height = shown ? window.getHeight() / 2 : ViewGroup.LayoutParams.MATCH_PARENT;
        content.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PackageInstaller installer() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
    }

    static int imageRes(ImageView view) {
        // The resource id the drawable was created from, as Robolectric records it.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * A server of the APK at /app.apk, and at /slow.apk held back at half until release. The APK
     * may end at the install screen: FileProvider caches its roots per authority for the JVM,
     * while each Robolectric test gets new app folders, so the last test's roots are forgotten.
     */
    static HttpServer apkServer(byte[] apk, CountDownLatch release) throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        HttpServer server = server();
        serve(server, "/app.apk", apk, null);
        serve(server, "/slow.apk", apk, release);
        return server;
    }

    /** An HTTP server on 127.0.0.1 at a free port. */
    static HttpServer server() throws Exception {
        // Port 0 lets the system pick a free port; address reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so a /slow.apk handler waiting on its latch does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * Serves body at path and counts the requests. With a release latch, half of it goes out at
     * once and the rest once the latch is released.
     */
    static AtomicInteger serve(HttpServer server, String path, byte[] body, CountDownLatch release) {
        AtomicInteger hits = new AtomicInteger();
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            // For a 1001-byte body with a latch, 500 bytes go out first and 501 after release;
            // without one the whole body goes at once and the second write sends nothing.
            int half = release == null ? body.length : body.length / 2;
            // The full length is declared up front, so the client knows the total even while the
            // body stops halfway.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, half);
            // Flushing pushes the first half to the client before the handler blocks.
            exchange.getResponseBody().flush();
            try {
                if (release != null) release.await();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            exchange.getResponseBody().write(body, half, body.length - half);
            exchange.close();
        });
        return hits;
    }

    static String address(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}

package com.elrivo.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;

/** What the Robolectric tests share: waiting for background work, a restart, a local server. */
class TestSupport {
    /** Runs the executor's queued work and the main looper's posts, twice for work queued by work. */
    static void drain() throws Exception {
        for (int i = 0; i < 3; i++) {
            MyApp.getExecutor().submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A new MyApp on the same app data, as after a restart of the process. */
    static MyApp restartApp() {
        Application old = RuntimeEnvironment.getApplication();
        MyApp app = new MyApp();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, old.getBaseContext()));
        app.onCreate();
        return app;
    }

    /** Plays the soft keyboard under adjustResize: the content view shrinks to half, or grows back. */
    static void keyboard(Activity activity, boolean shown) {
        View window = activity.getWindow().getDecorView();
        View content = activity.findViewById(android.R.id.content);
        content.getLayoutParams().height = shown ? window.getHeight() / 2 : ViewGroup.LayoutParams.MATCH_PARENT;
        content.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int imageRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** An HTTP server on 127.0.0.1 at a free port. */
    static HttpServer server() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static String address(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}

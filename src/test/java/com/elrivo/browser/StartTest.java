/*
 * Starts the app the way the launcher would: the launch intent is looked up from the package
 * manager rather than naming a class, and its activity is built with that intent. The test prints
 * and then checks the application class, the first screen and its search box. It also checks that
 * start-up set a download folder, asked for permissions and started the helper.
 */
package com.elrivo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.elrivo.browser.manager.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: Android creates MyApp from the manifest, then the launcher activity. Prints
 * what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheLauncherActivity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loaded by name so the test follows whatever the manifest declares as launcher.
        Class<?> cls = Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();
        EditText box = activity.findViewById(R.id.etInput);
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("First screen: " + activity.getClass().getName());
        System.out.println("Search box: hint \"" + box.getHint() + "\", text \"" + box.getText() + "\", focused " + box.isFocused());

        assertTrue(app instanceof MyApp);
        assertEquals(MainActivity.class, activity.getClass());
        assertTrue(box.isShown() && box.isFocused());
        assertNotNull(StorageManager.getInstance().getDownloadDir());
        // No permission is granted beforehand, so all four are asked.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertTrue(MyApp.isHelperStarted());
    }
}

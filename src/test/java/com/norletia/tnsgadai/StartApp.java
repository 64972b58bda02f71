package com.norletia.tnsgadai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.norletia.tnsgadai.app.AppController;

import org.junit.Test;

/**
 * The start (README): runs the launcher activity of the manifest under Robolectric against the
 * backend stand-in, follows the screens it opens by itself and prints what the first one shows.
 * Not a test: surefire's default includes don't match its name.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AppController.getInstance().getPackageName());
        // The first launcher activity of the manifest. get(0) throws if the manifest declares
        // none.
        ResolveInfo launcher = AppController.getInstance().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity screen = start(activityClass(launcher.activityInfo.name), null);
        // follow the screens that open by themselves (routing, session check), 3 s each at most
        for (int hop = 0; hop < 5; hop++) {
            long end = System.currentTimeMillis() + 3000;
            // Runs the main looper every 50 ms until the screen starts another one or 3 s pass.
            while (shadowOf(screen).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                sleep();
            }
            // Nothing started within 3 s: this screen is the one printed.
            if (shadowOf(screen).peekNextStartedActivity() == null) break;
            screen = next(screen);
        }
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        System.out.println(texts(screen.getWindow().getDecorView()));
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unchecked cast: the launcher's class name is taken to be an Activity.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Starts a StubServer that serves the firmware directory, then points the app's end-point property
 * at its port and API path. It then resolves the launcher activity from the manifest and builds it
 * through resume under Robolectric. Finally it prints the launcher's class, its title and every
 * visible text of its window, then stops the server.
 */
package com.selretro.orii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

/**
 * The app's start on its host here (not a test; README's start command runs it): the REST
 * stand-in server on 127.0.0.1, the end-point setting pointed at it, and the launcher activity
 * started under Robolectric as Android starts it. Prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 is passed and the port actually in use is read back through getPort for the
        // end-point URL.
        StubServer server = StubServer.start(0, new File("target/firmware"));
        System.setProperty("orii.endpoint", "http://127.0.0.1:" + server.getPort() + "/api/v0.4");

        Application app = RuntimeEnvironment.getApplication();
        // The launcher is taken from the package manager rather than named, so the printout
        // follows whatever activity the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, as the system does for a
        // launch intent.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work that startup queued on the main looper, so the printed tree shows its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + launcher.getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Walks the view tree depth first. isShown is false for a view whose own visibility or whose
     * ancestor's hides it, so a hidden group is skipped with all its children.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field falls back to its hint, so an empty email box prints its hint;
            // getHint may be null, which the next check covers.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

package com.velvovia.vpn.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import co.mellevel.lib.TestBackend;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's launcher (README): runs the backend replacement and the app as its host
 * would, on a phone-sized screen, and saves what the screen shows to target/screenshot.png. Not a
 * test: surefire leaves it alone, and main() runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * One backend replacement serves the whole run; it starts before the app and stops after it.
     */
    @ClassRule
    public static TestBackend backend = new TestBackend();

    /**
     * Exits 1 if the run failed, after printing each failure's trace, so a script can tell the
     * outcome from the exit code.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The scan checks sites of the backend replacement: no run reaches outside this machine.
        String api = "http://127.0.0.1:" + BackendServer.API_PORT;
        HomeScreen.sites("", api + "/query/servers_list_sdk/", api + "/query/servers_list_sdk/", api + "/none/");
        Context app = RuntimeEnvironment.getApplication();
        // The launcher activity is read from the manifest's launch intent, not named here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Eight seconds of the app's time, past the splash, while the server list comes in.
        for (int step = 0; step < 160; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short real-time sleep lets the backend threads answer between clock steps: about
            // 0.8 s of real time in all.
            Thread.sleep(5);
        }
        View screen = activity.getWindow().getDecorView();
        // At w360dp-h640dp-xhdpi (2 px per dp) the screen is 720 x 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; target/ must already exist there or the
        // stream fails to open.
        File file = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + launcher.getSimpleName() + ": " + file.getAbsolutePath());
    }
}

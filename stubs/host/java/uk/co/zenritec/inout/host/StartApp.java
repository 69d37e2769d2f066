/*
 * The start command: Robolectric stands in for the device and starts the app as Android would.
 * It looks up the launcher activity in the manifest, creates it with the real BreatheApplication
 * and Hilt, takes it through create, start and resume, lets it run for a few seconds of device
 * time, writes target/start-window.png (the activity's window) and target/start-frame.png (the
 * wave surface's last frame), then pauses, stops and destroys it. It presses nothing in the app.
 *
 *   mvn test -Dtest=StartApp                          a first start: the terms dialog is up
 *   mvn test -Dtest=StartApp -Dstart.accepted=true    a start after the terms were accepted
 *
 * For the second, the device holds the settings that an earlier session saved after acceptance.
 */
package uk.co.zenritec.inout.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import uk.co.zenritec.inout.R;
import uk.co.zenritec.inout.Settings;
import uk.co.zenritec.inout.userinterface.WaveView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplaySurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final long RUN_MILLIS = 5000;
    private static final long STEP_MILLIS = 50;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The device's decoder: every sound the app loads can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        if (Boolean.getBoolean("start.accepted")) {
            Settings earlier = new Settings();
            earlier.readSettings(context);
            earlier.termsAccepted = true;
            earlier.saveSettings(context);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        String name = launchers.get(0).activityInfo.name;
        launch.setClassName(context, name);
        System.out.println("starting " + name);

        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch);
        Activity activity = controller.setup().get();

        // Device time runs with real time, so the wave's render thread draws as on a device.
        for (long ran = 0; ran < RUN_MILLIS; ran += STEP_MILLIS) {
            Thread.sleep(STEP_MILLIS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        write(shot, "target/start-window.png");

        Bitmap frame = DisplaySurface.of((WaveView) activity.findViewById(R.id.wave_view)).lastFrame();
        assertNotNull("the wave surface posted no frame", frame);
        write(frame, "target/start-frame.png");

        controller.pause().stop().destroy();
        System.out.println("ended " + name);
    }

    private static void write(Bitmap bitmap, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}

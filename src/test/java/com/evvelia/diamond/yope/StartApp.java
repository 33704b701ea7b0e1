/*
 * Renders one activity of the app to a PNG file for a visual check. It picks the activity from
 * system properties and registers the two audio services as bindable, so the activity's bind calls
 * reach live instances. It then builds the activity through its lifecycle, lets background work
 * settle, and draws the decor view into a bitmap. Native graphics mode lets the canvas draw real
 * pixels, and the qualifiers give a 360×640 dp screen at xhdpi, which is 720×1280 pixels.
 */
package com.evvelia.diamond.yope;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric and writes a PNG of its screen:
 * mvn -q test -Dtest=StartApp -Dpng=screen.png [-Dactivity=ClassName]
 * Without -Dactivity it opens the launcher activity of the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String name = System.getProperty("activity", "");
        // A name with a dot is a full class name; otherwise it is resolved in the app package, so
        // -Dactivity=MainActivity opens pkg.MainActivity.
        Intent intent = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg)
                : new Intent().setClassName(pkg, name.contains(".") ? name : pkg + "." + name);
        ServiceHost host = new ServiceHost();
        // The device plays every source for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Registered before the activity is built, so bind calls made during setup already find
        // the binders.
        host.bindable(AudioService.class, "com.evvelia.diamond.yope.audio.action.START", "com.evvelia.diamond.yope.audio.action.PLAY");
        host.bindable(AudioCacheService.class, "com.evvelia.diamond.yope.AudioCache.action.START");
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible, so the views are
        // laid out and have a size to draw.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // The condition never holds, so this always pumps for the full settle time (1500 ms by
        // default, or -Dsettle) and its false result is ignored.
        host.waitFor(() -> false, Long.getLong("settle", 1500L));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "screen.png"))) {
            // Quality 100 has no effect on lossless PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

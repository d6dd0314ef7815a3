/*
 * Starts the app under Robolectric as the launcher would and reports what the first screen shows.
 * It resolves the launcher activity from the package manager, builds it through setup with the
 * launch intent, runs AppHost, then prints the action bar title, each laid-out list row and the
 * visible playback controls, and draws the decor view into a PNG.
 */
package com.mivorio.dev781143.app1014554;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its launcher would: the manifest's launcher activity, with the services it
 * starts and binds. Prints what the screen shows and saves it as target/screenshot.png.
 * Not part of the test suite; run with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // get(0) takes the first match and throws if the package declares no launcher activity.
        ResolveInfo launcher = host.app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The cast is unchecked because Class.forName returns an untyped class, hence the
        // suppression above.
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);

        // Naming the class makes the intent explicit, so it targets the resolved activity.
        launch.setClassName(host.app, launcher.activityInfo.name);

        // setup drives the activity through create, start, resume and becoming visible before the
        // screen is read.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

        host.run();

        View decor = activity.getWindow().getDecorView();

        System.out.println("Title bar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());

        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);

        // getChildCount counts only rows laid out as child views, so rows outside the 640dp-tall
        // screen are not printed.
        for (int index = 0; index < rows.getChildCount(); ++index) {
            View row = rows.getChildAt(index);

            System.out.println("Row " + index + ": "
                    + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + (row.isActivated() ? "  (current)" : ""));
        }

        System.out.println("Controls: "
                + ((TextView) activity.findViewById(R.id.track_title)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.time_total)).getText() + " | "
                + describe(activity, R.id.indicator_shuffle) + describe(activity, R.id.prev)
                + describe(activity, R.id.play) + describe(activity, R.id.pause)
                + describe(activity, R.id.next) + describe(activity, R.id.indicator_repeat));

        // At xhdpi one dp is two pixels, so the 360dp width gives a bitmap 720 pixels wide.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);

        // NATIVE graphics mode makes this draw produce real pixels rather than an empty bitmap.
        decor.draw(new Canvas(picture));

        // A relative path, resolved against the working directory, so the target folder must
        // already exist.
        File file = new File("target/screenshot.png");

        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static String describe(Activity activity, int id) {
        View button = activity.findViewById(id);

        // Buttons that are invisible or gone add an empty string, so the output lists only
        // controls on screen.
        return (button.getVisibility() == View.VISIBLE) ? "[" + button.getContentDescription() + "] " : "";
    }
}

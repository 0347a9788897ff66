/*
 * Runs the app's start as one Robolectric test and reports what it shows. It starts StandInServer,
 * makes the content providers, launches the launcher activity, then waits on two preference keys
 * for the first answers before walking the action bar, the screen fragment and the side menu to
 * print their visible texts. Finally it draws the decor view into a PNG; the NATIVE graphics mode
 * gives that drawing real pixels, and the qualifiers fix the screen size the picture gets.
 */
package com.calvarix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvarix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): runs the app under Robolectric, its host here, doing only the
 * device's part: a phone's screen, the stand-in server on 8642, external storage mounted, the
 * manifest's content providers made at process start, a tap on the app's icon (the manifest's
 * launcher activity, CalvaRixApplication first), the main looper running until the first answers
 * (remote config, products) are in. Then it prints the texts on screen and saves a picture of it
 * as target/screens/start.png. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Context context = RuntimeEnvironment.getApplication();
        // Each provider the manifest declares is loaded by class name and registered under its own
        // authority before any activity runs, so queries from the first screens find it.
        for (ProviderInfo provider : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        // getLaunchIntentForPackage finds the activity with the MAIN and LAUNCHER filter, so the
        // run follows the manifest instead of naming a class.
        Intent tap = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, tap).setup().get();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Polls at most 500 turns of 20 ms, about 10 s, until both keys exist; each idle runs what
        // pool threads have posted. When time runs out it goes on and prints whatever is there.
        for (int i = 0; i < 500 && !(prefs.contains("complete_report_cb_id") && prefs.contains("membershipsArrayList")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs the work queued by the answers that set the keys.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== Action bar");
        print(((AppCompatActivity) activity).getSupportActionBar().getCustomView(), "  ");
        // The fragment held in R.id.root tells which screen is showing.
        System.out.println("== Screen: " + ((AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.root).getClass().getSimpleName());
        print(activity.findViewById(R.id.root), "  ");
        System.out.println("== Left menu (the menu button opens it)");
        print(activity.findViewById(R.id.sliding_root), "  ");
        // getNextStartedActivity gives the first activity started and not yet taken, or null when
        // the start opened none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("== Opened over it: " + next.getComponent().getClassName());
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view has the size laid out for the configured screen; ARGB_8888 keeps full
        // colour and alpha.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screens/start.png");
        // mkdirs makes target/screens on a first run; later runs overwrite the same file.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: " + file.getAbsolutePath());
    }

    /** Prints the texts of the shown views under view, in layout order. */
    private static void print(View view, String indent) {
        // A hidden view ends its subtree, so texts under a GONE or INVISIBLE parent are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their labels print; empty texts are skipped
        // and line breaks become " / " to keep one line per view.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order with the same indent, so the output stays flat.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

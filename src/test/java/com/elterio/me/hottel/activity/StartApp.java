/*
 * Runs the app from its launcher entry under Robolectric against a local backend replacement and a
 * running Parse server, walking splash, login and main screens in the order each opens the next.
 * start() points HottelServerApi at the backend before any activity is built, then gives each
 * screen the intent its predecessor started, read through next(). show() numbers each screen with
 * the screen field, prints its visible text through print() and writes a PNG of its drawn window;
 * native graphics mode is what makes that drawing produce real pixels.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elterio.me.hottel.ParseTestServer;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.HottelServerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, as the README's start command runs it: the backend replacement and Parse, then the
 * launcher's activity and the screens it opens, each printed and saved as target/screens/N-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.elterio.me.hottel.GlobalApplicationTest.OnDevice.class, instrumentedPackages = {"com.parse", "com.kakao"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    // Counter for saved screens; show() pre-increments it, so the first file is
    // 1-SplashActivity.png and the third 3-MainActivity.png.
    private int screen;

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(0);
        HottelServerApi.setBaseUrl(server.baseUrl());
        ParseTestServer.ensureRunning(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url));
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // Resolves the launcher activity from the manifest; the printed class name shows which
        // activity the launch intent targets before it is handed to SplashActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        System.out.println("Launcher: " + launch.getComponent().getClassName());

        Activity splash = show(Robolectric.buildActivity(SplashActivity.class, launch).setup().get());
        Activity login = show(Robolectric.buildActivity(LoginActivity.class, next(splash)).setup().get());
        login.findViewById(R.id.button_kakaotalk).performClick();
        // Runs the work the click posted to the main looper, so LoginActivity has started its next
        // activity before next(login) reads it.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(login)).setup().get();
        ListView list = main.findViewById(R.id.recycler_view);
        // Waits until the list has an adapter with more than one item, so the saved screen shows
        // loaded content rather than an empty list.
        ScreensTest.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        show(main);
        server.stop();
    }

    private static Intent next(Activity activity) {
        // Takes the next intent Robolectric recorded as started by this activity; if it started
        // none the result is null and getComponent throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println(activity.getClass().getSimpleName() + " opens " + intent.getComponent().getClassName());
        return intent;
    }

    /** Prints the screen's visible text and saves its drawing. */
    private Activity show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = ++screen + "-" + activity.getClass().getSimpleName();
        System.out.println("== " + name);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file.getAbsolutePath());
        return activity;
    }

    private static void print(View view) {
        // A hidden or gone view ends the walk for its whole subtree, so children of an invisible
        // container are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

package com.selnenia.vivabahrain;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README.md): starts the backend stand-in, opens the launcher under Robolectric, follows the
 * screens the app opens until it settles, prints the screen and its texts and saves a PNG of it.
 * Options: -Dhost.login=MSISDN:PASSWORD signs in a seeded account first; -Dhost.screen=ActivityName opens that screen
 * instead of the launcher; -Dhost.png=FILE (default target/host/screen.png); -Dhost.settle=MS (default 4000) is how long
 * the app must start nothing new before the screen counts as settled.
 * Not a test: its name keeps it out of `mvn test`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost extends AppTestBase {

    @Test
    public void run() throws Exception {
        String login = System.getProperty("host.login", "");
        if (login.contains(":")) {
            String msisdn = login.substring(0, login.indexOf(':'));
            DataResult result = signIn(msisdn, login.substring(login.indexOf(':') + 1));
            System.out.println("[host] sign-in of " + msisdn + ": " + result.getCode());
            // a returning user: the app keeps the menu it loaded last time, so the launcher opens the main screen
            if (result.succeeded()) DataAccess.getInstance().getMenuNative(true, true);
        }

        String screen = System.getProperty("host.screen", "");
        Activity activity;
        if (screen.isEmpty()) {
            activity = launchLauncher();
        } else {
            String name = screen.contains(".") ? screen : getClass().getPackage().getName() + "." + screen;
            activity = startActivity(new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name)));
        }
        System.out.println("[host] opened " + describe(activity));

        long settle = Long.getLong("host.settle", 4000);
        long end = System.nanoTime() + 60_000_000_000L;
        while (System.nanoTime() < end) {
            Intent[] next = new Intent[1];
            long quietUntil = System.nanoTime() + settle * 1_000_000L;
            waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    || System.nanoTime() > quietUntil, settle + TIMEOUT_MS, "");
            if (next[0] == null) break;
            if (next[0].getComponent() == null) {
                // not one of the app's screens (a permission prompt, the browser...): the system would answer it
                System.out.println("[host] the app asked the system for " + next[0].getAction());
                continue;
            }
            try {
                activity = startActivity(next[0]);
            } catch (RuntimeException | AssertionError e) {
                // The screen the app chose does not open yet: say why, and show the screen before it.
                System.out.println("[host] the app opened " + next[0].getComponent().getClassName() + ", which failed: " + e);
                for (StackTraceElement frame : e.getStackTrace())
                    if (frame.getClassName().startsWith("com.selnenia")) System.out.println("[host]     at " + frame);
                break;
            }
            System.out.println("[host] the app opened " + describe(activity));
        }

        Activity shown = currentActivity() != null ? currentActivity() : activity;
        System.out.println("[host] screen: " + shown.getClass().getName());
        for (String text : visibleTexts(shown)) System.out.println("[host]   " + text.replace('\n', ' '));

        File png = new File(System.getProperty("host.png", "target/host/screen.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] PNG: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}

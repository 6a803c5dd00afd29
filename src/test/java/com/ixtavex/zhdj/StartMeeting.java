/*
 * Opens the host app's meeting screen against the local servers and prints what it shows in real
 * time. It starts the shared servers or uses running ones, writes the SDK config and has
 * ConfigLoader read it again, then launches AdvanceLiveActivity with extras that system properties
 * can override. While the main looper runs, new toasts, dialog texts, appended log lines and head
 * changes are printed. A PNG screenshot is saved, the screen is closed, and the looper runs three
 * more seconds.
 */
package com.ixtavex.zhdj;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alberio.wsrtcsdk.utils.ConfigLoader;
import com.alberio.wsrtcsdk.utils.FileUtils;
import com.ixtavex.zhdj.wsrtc.activity.advance.AdvanceLiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import stubserver.LocalServers;

import static org.robolectric.Shadows.shadowOf;

/** The start (README "Start"), not a *Test: the host app opening the meeting screen against the local servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMeeting {
    /**
     * Last seen texts of the log and head views, compared on each pass so only changes get
     * printed.
     */
    private String content = "", head = "";
    /**
     * Number of toasts and dialogs already printed; they only grow.
     */
    private int toasts, dialogs;

    @Test
    public void start() throws Exception {
        try {
            LocalServers.startShared();
        } catch (IllegalStateException e) { // ports taken: a first start runs them
            System.out.println("[start] servers already running, using them");
        }
        // The constructor is private, so an instance is made by reflection only to write the SDK
        // config into the external directory.
        Constructor<LocalServers> c = LocalServers.class.getDeclaredConstructor();
        c.setAccessible(true);
        c.newInstance().writeSdkConf(FileUtils.getExternalDirectory(""));
        // loadConfigFile is private; calling it makes ConfigLoader read the config just written
        // instead of what it loaded before.
        Method load = ConfigLoader.class.getDeclaredMethod("loadConfigFile");
        load.setAccessible(true);
        load.invoke(ConfigLoader.getInstance());

        // Every extra has a default and can be set with a system property of the same name, e.g.
        // -DUserId=u3.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvanceLiveActivity.class)
                .putExtra("ChannelName", arg("ChannelName", "1001")).putExtra("CreateUserId", arg("CreateUserId", "u1"))
                .putExtra("UserId", arg("UserId", "u2")).putExtra("Token", arg("Token", "local-token"))
                .putExtra("SiteId", Integer.parseInt(arg("SiteId", "1")))
                .putExtra("PullUrl", arg("PullUrl", "rtmp://127.0.0.1/live/1001"))
                .putExtra("Spokers", Integer.parseInt(arg("Spokers", "0")));
        System.out.println("[start] " + RuntimeEnvironment.getApplication().getClass().getSimpleName() + " " + intent.getExtras());
        ActivityController<AdvanceLiveActivity> screen = Robolectric.buildActivity(AdvanceLiveActivity.class, intent).setup();
        // Run time is given in seconds, default 30, i.e. 30000 ms.
        run(screen.get(), Long.parseLong(arg("seconds", "30")) * 1000);

        View decor = screen.get().getWindow().getDecorView();
        // Bitmap the size of the decor view; with NATIVE graphics mode, drawing into it renders
        // real pixels.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The PNG is written two directories above the folder holding the robolectric.properties
        // resource, named after the user, e.g. start-u2.png.
        File png = new File(new File(getClass().getResource("/robolectric.properties").toURI()).getParentFile().getParentFile(),
                "start-" + arg("UserId", "u2") + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot " + png);
        screen.pause().stop().destroy();
        // The looper runs three more seconds after destroy, so work the teardown queued still runs
        // and prints.
        run(screen.get(), 3000); // the leave goes out from the RTC thread
        System.out.println("[start] screen closed");
    }

    private static String arg(String name, String value) {
        // System property of that name, or the given default.
        return System.getProperty(name, value);
    }

    /** Runs the main looper in real time, task by task, printing what the screen shows as it changes. */
    private void run(AdvanceLiveActivity a, long millis) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each 50 ms of real time also moves the shadow clock 50 ms, so delayed main-looper tasks
        // come due at about wall-clock pace.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            show(a); // what other threads did
            while (!main.isIdle()) {
                // Tasks run one at a time, with a print after each, so short-lived toasts and text
                // changes are seen.
                main.runOneTask();
                show(a);
            }
        }
    }

    private void show(AdvanceLiveActivity a) throws Exception {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Toast text is read from ShadowToast's private text field by reflection.
        Field f = ShadowToast.class.getDeclaredField("text");
        f.setAccessible(true);
        // Prints only toasts shown since the last pass.
        for (; toasts < shown.size(); toasts++) {
            System.out.println("[toast] " + f.get(Shadow.extract(shown.get(toasts))));
        }
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (; dialogs < ds.size(); dialogs++) {
            System.out.println("[dialog] " + texts(ds.get(dialogs).getWindow().getDecorView()));
        }
        String text = ((TextView) a.findViewById(R.id.content_log)).getText().toString();
        // Only an extension of the old log is printed: from "a\n" to "a\nb\n" gives "b\n",
        // prefixed with "[log] " and with the trailing "[log] " the replace leaves stripped. A log
        // that no longer starts with the old text prints nothing and is just remembered.
        if (text.length() > content.length() && text.startsWith(content)) {
            System.out.print("[log] " + text.substring(content.length()).replace("\n", "\n[log] ").replaceAll("\\[log] $", ""));
        }
        content = text;
        text = ((TextView) a.findViewById(R.id.head_log)).getText().toString();
        if (!text.equals(head)) {
            // Printed on one line, with line breaks shown as " | ".
            System.out.println("[head] " + text.trim().replace("\n", " | "));
        }
        head = text;
    }

    private static String texts(View v) {
        // Invisible views and their subtrees contribute nothing.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        } else if (v instanceof TextView) {
            // Non-empty TextViews give their text and a space; empty ones give nothing.
            return ((TextView) v).length() > 0 ? ((TextView) v).getText() + " " : "";
        }
        StringBuilder sb = new StringBuilder();
        // The instanceof check in the loop condition makes a plain View that is not a group return
        // an empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}

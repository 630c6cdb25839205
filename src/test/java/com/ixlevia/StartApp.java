package com.ixlevia;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevia.cameraplus.visual.HostCamera;
import com.ixlevia.cameraplus.visual.HostMedia;
import com.ixlevia.host.PackServer;
import com.ixlevia.photostudio.app.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: the Application from the manifest, then the launcher activity
 * (or the activity that -Dstart.action resolves to, or -Dstart.class names, with
 * -Dstart.extras=key=value,... and -Dstart.data=uri). The pack server stand-in runs on this
 * machine and the setting PACK_SERVER_URL points at it. It prints the visible view tree and
 * writes target/screenshot.png.
 * -Dstart.grant=false leaves the permissions ungranted. The device has a back and a front camera;
 * -Dstart.camera=false starts without a camera, =back with the back one only, =busy with both held
 * by another app. -Dstart.clicks=id,... clicks those views in turn (by id name, else by text, in
 * the dialog on top if one shows; "back" presses the back key), bringing up an activity a click
 * starts, and lists the media store; -Dstart.wait=seconds lets that much more of the app's time
 * pass first.
 * -Dstart.prefs=KEY=value,... sets app settings before the start. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = {HostMedia.Recorder.class, HostMedia.Scanner.class,
        HostCamera.Service.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        if (!"false".equals(System.getProperty("start.grant"))) {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            ShadowApplication shadowApp = shadowOf(app);
            shadowApp.grantPermissions(info.requestedPermissions);
        }
        String camera = System.getProperty("start.camera", "");
        if (!"false".equals(camera)) {
            addCamera(app, "0", CameraCharacteristics.LENS_FACING_BACK);
        }
        if (!"false".equals(camera) && !"back".equals(camera)) {
            addCamera(app, "1", CameraCharacteristics.LENS_FACING_FRONT);
        }
        if ("busy".equals(camera)) {
            HostCamera.holdCamera(app, "0");
            HostCamera.holdCamera(app, "1");
        }
        HostCamera.installMediaStore();
        AppContextProvider.getSettings().putString("PACK_SERVER_URL", PackServer.start().getUrl());
        String prefs = System.getProperty("start.prefs");
        if (prefs != null && !prefs.isEmpty()) {
            for (String pair : prefs.split(",")) {
                String[] kv = pair.split("=", 2);
                AppContextProvider.getSettings().putString(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }

        Intent intent = intentFromProperties(app);
        String className = System.getProperty("start.class");
        if (className != null && !className.isEmpty()) {
            intent.setClassName(app, className);
        }
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) {
            throw new IllegalStateException("No activity for " + intent);
        }
        intent.setClassName(app, resolved.activityInfo.name);
        System.out.println("Activity: " + resolved.activityInfo.name + " for " + intent);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // work started on other threads (the pack list, downloads) answers on the main thread
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        HostCamera.attachSurfaces(activity.getWindow().getDecorView());
        String clicks = System.getProperty("start.clicks");
        if (clicks != null && !clicks.isEmpty()) {
            activity = click(activity, clicks.split(","));
            for (long s = Long.getLong("start.wait", 0); s > 0; s--) {
                settle();
            }
            printMediaStore(app);
        }

        if (activity.isFinishing()) {
            System.out.println("Activity finishing: " + activity.getClass().getName());
        }
        View root = topRoot(activity);
        if (root != activity.getWindow().getDecorView()) {
            System.out.println("Dialog on top:");
        }
        printTree(root, "");
        writeScreenshot(root, new File("target/screenshot.png"));
    }

    /** The showing dialog's views, else the activity's. */
    private static View topRoot(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the views by id name or text, one after the other, letting the host run between clicks. */
    private static Activity click(Activity activity, String[] ids) throws Exception {
        for (String id : ids) {
            if ("back".equals(id)) {
                System.out.println("Back");
                activity.onBackPressed();
                settle();
                continue;
            }
            View root = topRoot(activity);
            View view = root.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
            if (view == null) {
                view = withText(root, id);
            }
            if (view == null) {
                throw new IllegalStateException("No view #" + id + " in " + activity.getClass().getName());
            }
            System.out.println("Click #" + id);
            view.performClick();
            settle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                activity = Robolectric.buildActivity(cls, started).setup().get();
                System.out.println("Activity: " + cls.getName());
                settle();
                HostMedia.preparePlayers(activity.getWindow().getDecorView());
                settle();
            }
        }
        return activity;
    }

    /** About a second of the app's time, for the camera thread, loaders and delayed posts. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            HostCamera.idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    private static void printMediaStore(Application app) {
        Cursor rows = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE}, null, null, null);
        while (rows != null && rows.moveToNext()) {
            System.out.println("Media store: " + rows.getString(0) + " (media type " + rows.getInt(1) + ")");
        }
        if (rows != null) {
            rows.close();
        }
    }

    static void addCamera(Application app, String id, int facing) {
        HostCamera.addCamera(app, id, facing);
    }

    private static Intent intentFromProperties(Application app) {
        String action = System.getProperty("start.action");
        Intent intent;
        if (action == null || action.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else {
            intent = new Intent(action).setPackage(app.getPackageName());
        }
        String data = System.getProperty("start.data");
        if (data != null && !data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        String extras = System.getProperty("start.extras");
        if (extras != null && !extras.isEmpty()) {
            for (String pair : extras.split(",")) {
                String[] kv = pair.split("=", 2);
                intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return intent;
    }

    private static void printTree(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void writeScreenshot(View root, File file) throws Exception {
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A TextureView (the camera preview) clears its area in software drawing: show it black,
        // as a preview without frames would.
        Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shown);
        canvas.drawColor(android.graphics.Color.BLACK);
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap = shown;
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}

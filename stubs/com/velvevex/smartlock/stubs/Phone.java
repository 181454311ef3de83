package com.velvevex.smartlock.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the phone around the app under Robolectric: Bluetooth on, location granted as a
 * user would, the activities the app starts brought up in turn, and taps, typing, back and time
 * passing on its screen.
 */
public class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Intents the app sent outside itself (links, system requests). */
    public final List<Intent> outside = new ArrayList<>();
    private int toastsSeen = 0;

    public Phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, "");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Starts the app as the launcher does. */
    public Phone launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Brings up one of the app's screens directly. */
    public Phone start(Intent intent) {
        showNext(intent);
        settle();
        return this;
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** Taps the view idName on the dialog on top, or on the screen when no dialog shows. */
    public Phone tap(String idName) {
        find(idName).performClick();
        settle();
        return this;
    }

    /** Taps row position of the list idName. */
    public Phone tapRow(String idName, int position) {
        AdapterView<?> list = (AdapterView<?>) find(idName);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
        return this;
    }

    public Phone type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
        settle();
        return this;
    }

    public Phone back() {
        Dialog dialog = dialog();
        if (dialog != null)
            dialog.onBackPressed();
        else
            top().onBackPressed();
        settle();
        return this;
    }

    /** The user leaves the app for a moment and comes back to the same screen. */
    public Phone awayAndBack() {
        activities.get(activities.size() - 1).pause().stop().restart().resume().windowFocusChanged(true);
        settle();
        return this;
    }

    public Phone waitSeconds(double seconds) {
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
        return this;
    }

    /** The dialog on top of the screen, if one shows. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The toast shown since the last call, or null. */
    public String newToast() {
        if (ShadowToast.shownToastCount() == toastsSeen)
            return null;
        toastsSeen = ShadowToast.shownToastCount();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts the screen (or the dialog on it) shows, top to bottom. */
    public List<String> texts(boolean inDialog) {
        List<String> texts = new ArrayList<>();
        View root = inDialog ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        collectTexts(root, texts);
        return texts;
    }

    public void savePng(String path) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0)
            id = app.getResources().getIdentifier(idName, "id", "android");
        View view = dialog() != null ? dialog().findViewById(id) : top().findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("no view " + idName + (dialog() != null ? " on the dialog" : " on " + top().getClass().getSimpleName()));
        return view;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0)
                texts.add(text.toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), texts);
        }
    }

    /** Runs what is due and brings up, or takes down, the screens the app asked for. */
    private void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName()))
                    showNext(next);
                else
                    outside.add(next);
            } else if (!activities.isEmpty() && top().isFinishing()) {
                activities.remove(activities.size() - 1).pause().stop().destroy();
                if (!activities.isEmpty())
                    activities.get(activities.size() - 1).restart().resume().windowFocusChanged(true);
            } else {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void showNext(Intent intent) {
        if (!activities.isEmpty())
            activities.get(activities.size() - 1).pause();
        Class<? extends Activity> screen;
        try {
            screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
        if (!activities.isEmpty())
            activities.get(activities.size() - 1).stop();
        activities.add(controller);
    }
}

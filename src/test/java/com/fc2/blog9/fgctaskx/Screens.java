package com.fc2.blog9.fgctaskx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: start screens as the app does and read what they show. */
final class Screens {
    private Screens() {
    }

    static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs what the main thread has due, and what is posted up to a second ahead. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    static MainFragment tab(MainActivity activity, int position) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment && f.getArguments().getInt("POSITION") == position) {
                return (MainFragment) f;
            }
        }
        return null;
    }

    static ListView list(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /** The task ids of a tab's rows, in list order. */
    static List<String> ids(MainFragment fragment) {
        ListView list = list(fragment, R.id.listTaskList);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((TaskDetail) list.getAdapter().getItem(i)).getCode());
        }
        return ids;
    }

    /** The row view of a list at a position, as the adapter draws it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static int indexOf(MainFragment fragment, String id) {
        return ids(fragment).indexOf(id);
    }

    static String shown(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar on the screen, or null. */
    static String snackbar(Activity activity) {
        TextView view = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }
}

package com.fc2.blog9.fgctaskx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: start screens as the app does and read what they show. */
final class Screens {
    private Screens() {
    }

    static ActivityController<MainActivity> startMain() {
        forgetSnackbars();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Material keeps the snackbar on screen in a static manager, which outlives a test; a new
     * test's first snackbar would wait for the last test's one to leave.
     */
    private static void forgetSnackbars() {
        try {
            Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the main thread has due, and what is posted up to a second ahead. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Idles until a condition holds, for work that a thread of its own hands to the main thread. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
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

    /** Taps the row of a task on the All tab and starts the detail screen it asks for. */
    static DetailActivity openDetail(String id) {
        MainActivity main = startMain().get();
        MainFragment all = tab(main, 0);
        ListView list = list(all, R.id.listTaskList);
        int position = indexOf(all, id);
        list.performItemClick(row(list, position), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        idle();
        return detail;
    }

    /** Opens Settings from the main menu and returns its preference fragment. */
    static PreferenceFragment openSettings() {
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.menuSetting);
        PrefarencesActivity settings = Robolectric.buildActivity(PrefarencesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a preference and returns the intent it started, or null. */
    static Intent tap(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    /** The title that the screen's toolbar shows. */
    static String title(Activity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /** Selects a menu item through the toolbar's own menu, as a tap does. */
    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Chooses the share item, then the one share target, and returns the text it was sent. */
    static String share(Activity activity) throws Exception {
        ComponentName target = new ComponentName("share.target", "share.target.Send");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(target);
        pm.addIntentFilterForActivity(target, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        menu(activity, R.id.menuShareAction);
        Menu sub = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menuShareAction).getSubMenu();
        sub.performIdentifierAction(sub.getItem(0).getItemId(), 0);
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The text of the snackbar on the screen, or null. The snackbar is taken off as it is read:
     * Material holds a waiting snackbar only weakly, so one queued behind it could be lost.
     */
    static String snackbar(Activity activity) {
        TextView view = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        if (view == null) {
            return null;
        }
        forgetSnackbars();
        View layout = (View) view.getParent().getParent();
        ((ViewGroup) layout.getParent()).removeView(layout);
        return view.getText().toString();
    }
}

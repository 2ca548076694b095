package com.fc2.blog9.fgctaskx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would (its launcher activity, MainActivity) under Robolectric and
 * prints what the main screen shows: the toolbar, the tabs and the rows of every tab's list.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("== " + toolbar.getTitle());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int t = 0; t < tabs.getTabCount(); t++) {
            System.out.println("-- tab " + tabs.getTabAt(t).getText()
                    + (tabs.getSelectedTabPosition() == t ? " (selected)" : ""));
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof MainFragment && f.getArguments().getInt("POSITION") == t) {
                    printRows((ListView) f.getView().findViewById(R.id.listTaskList));
                }
            }
        }
    }

    private static void printRows(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder("   ");
            for (int id : new int[]{R.id.txvStartDate, R.id.txvTitle, R.id.txvRewardSummary,
                    R.id.txvCategory, R.id.txvStatus, R.id.txvTaskOpen}) {
                TextView v = row.findViewById(id);
                if (v.getVisibility() == View.VISIBLE) line.append(" | ").append(v.getText());
            }
            System.out.println(line);
        }
    }
}

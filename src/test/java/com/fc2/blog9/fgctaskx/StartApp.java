package com.fc2.blog9.fgctaskx;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        MainActivity activity = Screens.startMain().get();

        System.out.println("== " + Screens.title(activity));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int t = 0; t < tabs.getTabCount(); t++) {
            System.out.println("-- tab " + tabs.getTabAt(t).getText()
                    + (tabs.getSelectedTabPosition() == t ? " (selected)" : ""));
            printRows(Screens.list(Screens.tab(activity, t), R.id.listTaskList));
        }
    }

    private static void printRows(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = Screens.row(list, i);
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

/*
 * Robolectric tests for MainActivity from a fresh start: the database build, the All, New and
 * Current tabs and what each lists, search, the incomplete filter, multi-select status writes, the
 * round trip through the detail screen, the return from settings, scroll position and the menu
 * intents. Tabs are MainFragments fetched by index, and rows are read through their ids or adapter
 * items. Several tests stop the activity and start a new one to show that state kept in
 * preferences or the database carries over. One test adds a SQLite trigger to force a write to
 * fail partway through a batch.
 */
package com.fc2.blog9.fgctaskx;

import static com.fc2.blog9.fgctaskx.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The main screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void firstStartBuildsTheDatabaseAndListsTheTabs() {
        // A first start on an empty database shows both the build message and the finish message.
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        assertTrue(ShadowToast.showedToast(text(R.string.msg_dbinit)));
        assertTrue(ShadowToast.showedToast(text(R.string.msg_dbinit_finish)));
        // All: every task but the time-limited one that is over, by category then id sort
        assertEquals(Arrays.asList("A01", "A02", "A03", "F19", "F20", "B01", "B02", "E01",
                "C20", "C21", "C22", "D02", "G01"), ids(tab(activity, 0)));
        // New: NOTE3 on or after 20210801; the New tab opens first
        assertEquals(Arrays.asList("A03", "F19", "F20", "B01", "B02", "E01", "C22", "D02", "G01"),
                ids(tab(activity, 1)));
        // The New tab is selected on the first start.
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        // Current: status 3 only
        assertTrue(ids(tab(activity, 2)).isEmpty());

        // B01 is set to 3 and the All tab is selected before the activity is destroyed. The new
        // activity lists B01 under Current and opens on tab 0, so the chosen tab outlasts a
        // restart.
        activity.getDatabase().updateStatus("B01", "3");
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        controller.pause().stop().destroy();

        MainActivity again = startMain().get();
        assertEquals(Arrays.asList("B01"), ids(tab(again, 2)));
        assertEquals(0, ((TabLayout) again.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    @Test
    public void versionMessageShowsAfterAnUpgradeOnly() {
        // A stored last-run value of 11 makes the start show the version message and raise the
        // stored value to 12. On the next start the values match, so no dialog fragment exists.
        prefs().edit().putInt("LASTEXECVER", 11).commit();
        MainActivity activity = startMain().get();
        MessageDialogFragment dialog = (MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(12, prefs().getInt("LASTEXECVER", 0));

        MainActivity again = startMain().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("tag"));
    }

    @Test
    public void searchNarrowsTheRowsAndIsOffOnTheCurrentTab() {
        MainActivity activity = startMain().get();
        SearchView search = searchView(activity);
        // The query mixes cases and words, and three New rows match. Clearing it brings back all
        // nine.
        search.setQuery("bell SCARF", false);
        waitForRows(tab(activity, 1), 3);
        assertEquals(Arrays.asList("F20", "E01", "D02"), ids(tab(activity, 1)));
        search.setQuery("", false);
        waitForRows(tab(activity, 1), 9);
        assertTrue(searchView(activity).findViewById(R.id.search_button).isEnabled());

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        assertFalse(searchView(activity).findViewById(R.id.search_button).isEnabled());
    }

    @Test
    public void incompleteFilterSwitchesEveryTabAndLasts() {
        MainActivity activity = startMain().get();
        // The repository is reloaded after the write, so the filter sees A01 at status 1. Eight
        // All rows remain, and A01 is among those dropped.
        activity.getDatabase().updateStatus("A01", "1");
        activity.getDatabase().loadTasks(new String[]{null}, false);
        shadowOf(activity).clickMenuItem(R.id.menuFilterInComplete);
        idle();
        assertEquals(text(R.string.msg_filter_enable), snackbar(activity));
        assertEquals(Arrays.asList("A02", "A03", "F19", "F20", "B01", "B02", "E01", "D02"), ids(tab(activity, 0)));
        assertEquals(Arrays.asList("A03", "F19", "F20", "B01", "B02", "E01", "D02"), ids(tab(activity, 1)));

        // A new activity starts with the filter still on. The normal filter brings back all 13
        // rows and stores FILTER as false.
        MainActivity again = startMain().get();
        assertEquals(8, ids(tab(again, 0)).size());
        shadowOf(again).clickMenuItem(R.id.menuFilterNomal);
        idle();
        assertEquals(13, ids(tab(again, 0)).size());
        assertFalse(prefs().getBoolean("FILTER", true));
    }

    @Test
    public void multiSelectWritesTheCheckedStatusesToEveryTab() {
        MainActivity activity = startMain().get();
        MainFragment newTab = tab(activity, 1);
        // Status actions outside select mode only show an error snackbar.
        shadowOf(activity).clickMenuItem(R.id.menuComplete);
        idle();
        assertEquals(text(R.string.msg_err_multiselect), snackbar(activity));

        shadowOf(activity).clickMenuItem(R.id.menuMultiSelect);
        idle();
        ListView list = list(newTab, R.id.listTaskList);
        // Rows are found by id on the New tab, and the Hold written there also shows on the All
        // tab, so every tab is updated.
        View row = row(list, indexOf(newTab, "B01"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.chkChoice).getVisibility());
        ((CheckBox) row.findViewById(R.id.chkChoice)).performClick();
        ((CheckBox) row(list, indexOf(newTab, "F20")).findViewById(R.id.chkChoice)).performClick();
        shadowOf(activity).clickMenuItem(R.id.menuHold);
        idle();
        assertEquals(text(R.string.msg_multiselect_hold), snackbar(activity));
        assertEquals(2, statusShown(tab(activity, 0), "B01"));
        assertEquals(2, statusShown(newTab, "F20"));

        // Select all, release and mode clear in a row end with the same error snackbar seen before
        // select mode was on.
        shadowOf(activity).clickMenuItem(R.id.menu_select_selectall);
        shadowOf(activity).clickMenuItem(R.id.menu_select_release);
        shadowOf(activity).clickMenuItem(R.id.menu_select_mode_clear);
        idle();
        assertEquals(text(R.string.msg_err_multiselect), snackbar(activity));
        // a write that fails takes the whole batch back and claims no success
        SQLiteDatabase db = new TaskDbHelper(activity).getWritableDatabase();
        // The trigger aborts the insert of F20's row into STATUS partway through the batch. No
        // snackbar and A03 still at 0 show that the rows written before it were rolled back too.
        db.execSQL("create trigger FAIL before insert on STATUS when NEW.TASK_ID = 'F20' begin select raise(abort, 'fail'); end");
        shadowOf(activity).clickMenuItem(R.id.menu_select_selectall);
        shadowOf(activity).clickMenuItem(R.id.menuComplete);
        idle();
        assertNull(snackbar(activity));
        assertEquals(0, statusShown(tab(activity, 0), "A03"));
        db.execSQL("drop trigger FAIL");
        db.close();
        // The selection outlasts the failed attempt, so a second Complete with no new select all
        // now writes the batch. B01 goes from Hold to 1.
        shadowOf(activity).clickMenuItem(R.id.menuComplete);
        idle();
        assertEquals(1, statusShown(tab(activity, 0), "A03"));
        assertEquals(1, statusShown(newTab, "B01"));
        assertEquals(0, statusShown(newTab, "C22"));  // a repeating task is not selectable
    }

    @Test
    public void tappingARowOpensTheDetailAndItsStatusesComeBack() {
        MainActivity activity = startMain().get();
        MainFragment newTab = tab(activity, 1);
        ListView list = list(newTab, R.id.listTaskList);
        int position = indexOf(newTab, "A03");
        // Opening A03 passes the task followed by its prerequisites, in the same order its detail
        // buttons use.
        list.performItemClick(row(list, position), position, position);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertArrayEquals(new String[]{"A03", "A02", "B01"}, opened.getStringArrayExtra("TASK_ID"));

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, opened).setup().get();
        idle();
        shadowOf(detail).clickMenuItem(R.id.menuCurrent);
        detail.onBackPressed();
        // The detail's result intent is fed back to the main activity. A03 then shows 3 on the New
        // and All tabs and appears under Current, with no restart.
        shadowOf(activity).receiveResult(opened, android.app.Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        idle();
        assertEquals(3, statusShown(newTab, "A03"));
        assertEquals(3, statusShown(tab(activity, 0), "A03"));
        assertEquals(Arrays.asList("A03"), ids(tab(activity, 2)));
    }

    @Test
    public void backFromSettingsReloadsAndAppliesTheAreaView() {
        MainActivity activity = startMain().get();
        shadowOf(activity).clickMenuItem(R.id.menuSetting);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings screen opens for a result; even a cancelled result reloads the lists and
        // applies AREAVIEW, which puts the area into each row's reward line.
        assertEquals(PrefarencesActivity.class.getName(), settings.getComponent().getClassName());
        prefs().edit().putBoolean("AREAVIEW", true).commit();
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(text(R.string.msg_setting_change), snackbar(activity));
        ListView list = list(tab(activity, 0), R.id.listTaskList);
        assertEquals("2020 Area: North", shown(row(list, 0), R.id.txvRewardSummary));
    }

    @Test
    public void eachTabKeepsItsScrollPositionOverAPause() {
        ActivityController<MainActivity> controller = startMain();
        ListView list = list(tab(controller.get(), 0), R.id.listTaskList);
        // Pausing stores the first visible position in the "scroll" preferences under a key per
        // tab, and a new activity scrolls its list back to it.
        list.setSelection(5);
        idle();
        controller.pause();
        assertEquals(5, RuntimeEnvironment.getApplication().getSharedPreferences("scroll", 0).getInt("KEY_100_POS", -1));
        controller.stop().destroy();

        ListView again = list(tab(startMain().get(), 0), R.id.listTaskList);
        assertEquals(5, again.getFirstVisiblePosition());
    }

    @Test
    public void menuOpensTheNoteHelpAndStorePage() {
        MainActivity activity = startMain().get();
        // Note opens BaseActivity in operation mode 700, Help passes the HELP display mode, and
        // the store entry starts a market: URI.
        shadowOf(activity).clickMenuItem(R.id.menuNote);
        Intent note = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(700, note.getIntExtra("OPERATION_MODE", 0));
        shadowOf(activity).clickMenuItem(R.id.menuHelp);
        assertEquals("HELP", shadowOf(activity).getNextStartedActivity().getStringExtra("DISPLAY_MODE"));
        shadowOf(activity).clickMenuItem(R.id.menuGooglePlay);
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // With activity checking on, Robolectric makes startActivity throw when nothing resolves
        // the intent. The app catches it and shows the abort toast instead.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.menuGooglePlay);
        assertEquals(text(R.string.msg_playstore_abort), ShadowToast.getTextOfLatestToast());
    }

    private static SearchView searchView(MainActivity activity) {
        // Idling first lets the toolbar menu finish building, so the search item's action view can
        // be found.
        idle();
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menuTaskSearch).getActionView();
    }

    /** The filter runs on its own thread and hands its result to the main thread. */
    private static void waitForRows(MainFragment fragment, int count) {
        waitFor(() -> ids(fragment).size() == count);
    }

    private static int statusShown(MainFragment fragment, String id) {
        // The status is the int held by the adapter's TaskDetail at the row of that id, for
        // example 2 after Hold.
        return ((TaskDetail) list(fragment, R.id.listTaskList).getAdapter().getItem(indexOf(fragment, id))).getStatus();
    }
}

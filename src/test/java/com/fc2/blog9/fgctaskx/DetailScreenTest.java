/*
 * Robolectric tests for DetailActivity and its task tree, mostly opened with openDetail. The
 * fragment held in R.id.content switches between the detail view and TaskTreeFragment, and content
 * reads whichever is current. The tests cover the shown fields, the status menu and the map it
 * hands back to the caller, nested prerequisite buttons with the FAB that walks back, the share,
 * search, clipboard and note intents, and tree multi-select. nodes and statuses read TaskNode
 * items straight from the tree adapter through each. The last test edits the TASK table directly
 * to point a task at an id that does not exist.
 */
package com.fc2.blog9.fgctaskx;

import static com.fc2.blog9.fgctaskx.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

/** The detail screen and the task tree, reached from the main list. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {

    @Test
    public void detailShowsTheTaskAndItsPrerequisites() {
        // The detail screen leaves the toolbar title empty. In this layout txvStartDate shows the
        // task id and txvTaskID shows the date, so later tests read the current task from
        // txvStartDate.
        DetailActivity detail = openDetail("A03");
        assertEquals("", title(detail));
        View view = content(detail).getView();
        assertEquals("Open the gate", shown(view, R.id.txvTitle));
        assertEquals("Use the map and the bread to open the gate.", shown(view, R.id.txvDescription));
        assertEquals("Gate key", shown(view, R.id.txvRewardSummary));
        // The bonus line stays GONE while RESOURCEDISP is off. The second half of this test
        // switches that setting on and opens G01 to see it.
        assertEquals(View.GONE, view.findViewById(R.id.txvBonus).getVisibility());
        assertEquals("Once", shown(view, R.id.txvCycle));
        assertEquals(text(R.string.status_notyet), shown(view, R.id.txvStatus));
        assertEquals("Main", shown(view, R.id.txvCategory));
        assertEquals("A03", shown(view, R.id.txvStartDate));
        assertEquals("2021/9/1", shown(view, R.id.txvTaskID));
        // Prerequisite buttons read "title (id)". An unused third slot is INVISIBLE, not GONE, so
        // it still takes its place in the layout.
        assertEquals("Cross the river (A02)", shown(view, R.id.btnPrecond1));
        assertEquals("Help the baker (B01)", shown(view, R.id.btnPrecond2));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.btnPrecond3).getVisibility());

        // commit writes synchronously, so the next detail opened already reads the setting. C21 at
        // status 4 shows a check mark beside G01's C21 button, and C21's own status line shows the
        // update date in place of a label.
        prefs().edit().putBoolean("RESOURCEDISP", true).commit();
        new TaskRepository(detail, new TaskDbHelper(detail)).updateStatus("C21", "4");
        view = content(openDetail("G01")).getView();
        assertEquals("Bonus 5 / 14 / 140 / 3", shown(view, R.id.txvBonus));
        assertEquals("Clean the well (C21)", shown(view, R.id.btnPrecond1));
        assertEquals("✓", shown(view, R.id.txvPrecondStat1));
        view = content(openDetail("C21")).getView();
        assertEquals(TaskUtils.formatDate(TaskUtils.getTodayCompact()), shown(view, R.id.txvStatus));
    }

    @Test
    public void statusMenuStoresShowsAndHandsBackTheStatus() {
        DetailActivity detail = openDetail("A03");
        // Completing from the menu stores the status and shows a snackbar whose action offers the
        // follow-on task. A second Complete on the same task is refused with an error.
        menu(detail, R.id.menuComplete);
        View view = content(detail).getView();
        assertEquals(text(R.string.status_comp), shown(view, R.id.txvStatus));
        assertEquals(text(R.string.menu_options_followon), snackbarAction(detail));
        assertEquals(text(R.string.msg_multiselect_complete), snackbar(detail));
        menu(detail, R.id.menuComplete);
        assertEquals(text(R.string.msg_err_complete), snackbar(detail));
        menu(detail, R.id.menuHold);
        detail.onBackPressed();
        // Hold stores "2" in the repository, but the map handed back holds the integer 2 for the
        // task id, which the caller uses to update its rows.
        HashMap<?, ?> handedBack = (HashMap<?, ?>) shadowOf(detail).getResultIntent().getSerializableExtra("UPDATESTATUS");
        assertEquals(2, handedBack.get("A03"));
        TaskRepository stored = new TaskRepository(detail, new TaskDbHelper(detail));
        stored.loadTaskById("A03");
        assertEquals("2", stored.getStatus(0));

        DetailActivity last = openDetail("F20");
        menu(last, R.id.menuComplete);
        // F20 has no follow-on task, so the snackbar's action slot carries the not-exist message.
        assertEquals(text(R.string.msg_err_followontask_notexist), snackbarAction(last));
    }

    @Test
    public void prerequisiteButtonsNestAndTheFabReturnsToTheFirst() {
        DetailActivity detail = openDetail("A03");
        // The FAB stays hidden on the first detail and appears once a prerequisite is opened. From
        // two levels down, A03 to A02 to A01, one tap goes straight back to A03, not one level up.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.fab).getVisibility());
        content(detail).getView().findViewById(R.id.btnPrecond1).performClick();
        idle();
        assertEquals("A02", shown(content(detail).getView(), R.id.txvStartDate));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fab).getVisibility());
        content(detail).getView().findViewById(R.id.btnPrecond1).performClick();
        idle();
        assertEquals("A01", shown(content(detail).getView(), R.id.txvStartDate));
        detail.findViewById(R.id.fab).performClick();
        idle();
        assertEquals("A03", shown(content(detail).getView(), R.id.txvStartDate));
    }

    @Test
    public void tappingTheStatusShowsWhenItChanged() {
        DetailActivity detail = openDetail("B01");
        // After a status is set, tapping the status line shows the date of the last change.
        menu(detail, R.id.menuCurrent);
        detail.findViewById(R.id.txvStatus).performClick();
        idle();
        assertEquals("Last changed: " + TaskUtils.formatDate(TaskUtils.getTodayCompact()), snackbar(detail));
    }

    @Test
    public void shareSearchCopyAndNote() throws Exception {
        DetailActivity detail = openDetail("A01");
        // Share and web search both use the task title, and the area copy puts the area text
        // ("North" for A01) on the clipboard. A toolbar tap opens the note editor in operation
        // mode 700 with the task's id, title and info.
        assertEquals("Find the old map", share(detail));
        menu(detail, R.id.menuWeb);
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("Find the old map", web.getStringExtra(SearchManager.QUERY));
        menu(detail, R.id.menuAreaCopy);
        assertEquals(text(R.string.msg_areainfo_copy), snackbar(detail));
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("North", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        detail.findViewById(R.id.toolbar).performClick();
        Intent note = shadowOf(detail).getNextStartedActivity();
        assertEquals(700, note.getIntExtra("OPERATION_MODE", 0));
        assertEquals("A01", note.getStringExtra("TASK_ID"));
        assertEquals("Find the old map", note.getStringExtra("TASK_TITLE"));
        assertEquals("Bring a lamp.", note.getStringExtra("TASK_INFO"));

        DetailActivity noArea = openDetail("A03");
        menu(noArea, R.id.menuAreaCopy);
        // A03 has no area text, so the copy reports no data. The note menu starts the same note
        // intent as the toolbar tap.
        assertEquals(text(R.string.msg_areainfo_nodata), snackbar(noArea));
        menu(noArea, R.id.menuNote);
        assertEquals("Open the gate", shadowOf(noArea).getNextStartedActivity().getStringExtra("TASK_TITLE"));
    }

    @Test
    public void taskTreeAndFollowOnList() {
        DetailActivity detail = openDetail("F20");
        // F20's tree lists its prerequisites, not F20 itself, and the level numbers start at 1
        // below it. Row titles read "title(id)" with no space, unlike the buttons.
        content(detail).getView().findViewById(R.id.btnTaskTree).performClick();
        idle();
        TaskTreeFragment tree = (TaskTreeFragment) content(detail);
        ListView list = list(tree, R.id.list);
        // prerequisites depth-first, each one level below the task that needs it
        assertEquals(Arrays.asList("F19 1", "A03 2", "A02 3", "A01 4", "B01 3"), nodes(list));
        assertEquals("Climb the tower(F19)", shown(row(list, 0), R.id.txvTitle));
        // view mode 1 shows the compressed indent that TaskTreeBuilder works out, mode 2 none
        assertEquals("2:Find the old map(A01)", shown(row(list, 3), R.id.txvTitle));
        menu(detail, R.id.menuMode2);
        assertEquals("Find the old map(A01)", shown(row(list, 3), R.id.txvTitle));
        menu(detail, R.id.menuHelp);
        // Help in the tree shows its dialog fragment under the same "tag" the other screens use.
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("tag"));

        // multi-select: the header box stands for the root task
        menu(detail, R.id.menuMultiSelect);
        // Select mode shows the header box for the root and a box on every row.
        CheckBox header = tree.getView().findViewById(R.id.chkChoiceH);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.chkChoice).getVisibility());
        // The header is checked and then released, so the root is not part of the later write.
        header.setChecked(true);
        menu(detail, R.id.menu_select_release);
        // a row's box checks its subtree: A03 and what it needs
        ((CheckBox) row(list, 1).findViewById(R.id.chkChoice)).performClick();
        // a pause before select mode ends on its own leaves it ended
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuCurrent, 0);
        // The Current action is fired through the toolbar menu, and onPause runs before the main
        // looper idles.
        tree.onPause();
        idle();
        assertEquals(View.GONE, header.getVisibility());
        assertEquals(text(R.string.msg_multiselect_current), snackbar(detail));
        assertEquals(text(R.string.status_current), shown(tree.getView(), R.id.txvStatus));
        // F19 keeps 0, while A03 and the three tasks it needs get 3. The view mode chosen earlier
        // with menuMode2 is now stored as 2 in TREEVIEW.
        assertEquals(Arrays.asList("0", "3", "3", "3", "3"), statuses(list));
        assertEquals(2, prefs().getInt("TREEVIEW", 0));

        // a row opens its detail, with its own prerequisites
        list.performItemClick(row(list, 1), 1, 1);
        idle();
        assertEquals("Cross the river (A02)", shown(content(detail).getView(), R.id.btnPrecond1));
        // the FAB goes back to the tree, and from the tree to the first detail
        detail.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(content(detail) instanceof TaskTreeFragment);
        detail.findViewById(R.id.fab).performClick();
        idle();
        assertEquals("F20", shown(content(detail).getView(), R.id.txvStartDate));

        DetailActivity gate = openDetail("A03");
        // A long press lists the other direction: tasks one step on from A03, including F19, which
        // F20's tree showed as needing A03. The note menu here still targets A03.
        content(gate).getView().findViewById(R.id.btnTaskTree).performLongClick();
        idle();
        assertEquals(Arrays.asList("F19 1", "B02 1"), nodes(list(content(gate), R.id.list)));
        menu(gate, R.id.menuNote);
        assertEquals("A03", shadowOf(gate).getNextStartedActivity().getStringExtra("TASK_ID"));

        DetailActivity last = openDetail("F20");
        // F20 has no follow-on task, and A01 has no prerequisites, so each gives its own not-exist
        // message instead of a list.
        menu(last, R.id.menuFollowOn);
        assertEquals(text(R.string.msg_err_followontask_notexist), snackbar(last));
        DetailActivity first = openDetail("A01");
        content(first).getView().findViewById(R.id.btnTaskTree).performClick();
        idle();
        assertEquals(text(R.string.msg_err_followtask_notexist), snackbar(first));
    }

    @Test
    public void aPrerequisiteThatIsNoLongerThereIsPassedOver() {
        // Starting MainActivity first builds the database with its fixture tasks. The update
        // points F19's first prerequisite at an id that does not exist, and the handle is closed
        // before the detail opens it.
        SQLiteDatabase db = new TaskDbHelper(startMain().get()).getWritableDatabase();
        db.execSQL("update TASK set NOTE5 = 'Z99', NOTE6 = 'A03' where TASK_ID = 'F19'");
        db.close();
        DetailActivity detail = openDetail("F19");
        // A missing prerequisite gets the no-data label with its id; tapping it stays on F19. The
        // tree passes over Z99 and lists only the chain under A03.
        assertEquals(String.format(text(R.string.requirements_button_nodata), "Z99"),
                shown(content(detail).getView(), R.id.btnPrecond1));
        content(detail).getView().findViewById(R.id.btnPrecond1).performClick();
        idle();
        assertEquals("F19", shown(content(detail).getView(), R.id.txvStartDate));
        content(detail).getView().findViewById(R.id.btnTaskTree).performClick();
        idle();
        assertEquals(Arrays.asList("A03 1", "A02 2", "A01 3", "B01 2"), nodes(list(content(detail), R.id.list)));
    }

    private static Fragment content(DetailActivity detail) {
        // The R.id.content fragment is replaced as the user navigates, so callers read it again
        // after each idle.
        return detail.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static List<String> nodes(ListView list) {
        // Each node becomes "name level", for example "A01 4" in F20's tree.
        return each(list, node -> node.getName() + " " + node.getLevel());
    }

    private static List<String> statuses(ListView list) {
        return each(list, TaskNode::getStatus);
    }

    private static List<String> each(ListView list, Function<TaskNode, String> field) {
        // Items come from the adapter rather than from row views, so rows scrolled out of sight
        // are included too.
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            values.add(field.apply((TaskNode) list.getAdapter().getItem(i)));
        }
        return values;
    }

    private static String snackbarAction(DetailActivity detail) {
        // The action button's text is read from the window's decor view using Material's
        // snackbar_action id.
        return shown(detail.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action);
    }
}

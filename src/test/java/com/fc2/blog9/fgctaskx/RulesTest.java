/*
 * Checks, under Robolectric, the rules the main screen and its helpers apply. The tests start
 * MainActivity through the Screens helpers and read the All tab (position 0): which rows carry the
 * open mark and which rows a keyword filter keeps. They also run TaskTreeBuilder on made-up nodes
 * and the TaskUtils text functions directly. The readiness test changes a task's status in the
 * database, reloads the tasks and sets a flag before reading the tab again.
 */
package com.fc2.blog9.fgctaskx;

import static com.fc2.blog9.fgctaskx.Screens.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the screens rest on: readiness, the keyword filter, tree indents, status texts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void aTaskIsOpenWhenItsOneTimePrerequisitesAreComplete() {
        MainActivity main = startMain().get();
        MainFragment all = tab(main, 0);
        assertTrue(open(all, "A01"));    // no prerequisite
        assertFalse(open(all, "A02"));   // A01 is one-time and not complete
        assertFalse(open(all, "C21"));
        assertTrue(open(all, "G01"));    // a repeating prerequisite never blocks
        assertFalse(open(all, "A03"));   // A02 blocks, B01 alone would not

        // Status "1" is the complete status, as the status_comp check below shows; the reload and
        // setFlag call come before the tab is looked up again, so its rows reflect the new status.
        main.getDatabase().updateStatus("A01", "1");
        main.getDatabase().loadTasks(new String[]{null}, false);
        main.setFlag(0, false);
        all = tab(main, 0);
        assertFalse(open(all, "A01"));   // complete: no open mark
        assertTrue(open(all, "A02"));
        assertTrue(open(all, "C21"));
    }

    @Test
    public void keywordFilterMatchesAnyKeywordIgnoringCaseAndSymbols() {
        MainActivity main = startMain().get();
        MainFragment all = tab(main, 0);
        assertEquals(Arrays.asList("A01", "A03"), search(all, "[MAP]"));
        // Two ideographic spaces (U+3000) and an ASCII space all act as separators, leaving two
        // keywords, "old" and "bell"; a row matching either one is kept.
        assertEquals(Arrays.asList("A01", "F20", "E01"), search(all, "old\u3000\u3000 bell"));
        assertEquals(Arrays.asList("C21"), search(all, "(c21)"));
        // An empty query keeps all 13 rows.
        assertEquals(13, search(all, "").size());
    }

    @Test
    public void treeIndentsGrowOnlyWhereABranchNeedsIt() {
        // In a single chain each node has at most one child, so every node after the root stays at
        // indent 1.
        assertEquals(Arrays.asList(0, 1, 1, 1, 1), indents(0, 1, 2, 3, 4));
        // The second node at level 3 opens a branch, so the level-4 node between the two is pushed
        // to indent 2.
        assertEquals(Arrays.asList(0, 1, 1, 1, 2, 1), indents(0, 1, 2, 3, 4, 3));
        assertEquals(Arrays.asList(0, 1, 1, 1), indents(0, 1, 1, 1));
        try {
            indents(0, 1, 0);
            fail("a second root is not a tree");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void statusAndCycleTexts() {
        Context context = RuntimeEnvironment.getApplication();
        // Status "4" with an eight-digit date shows the date without leading zeros; a seven-digit
        // date falls back to the not-yet label.
        assertEquals("2024/5/1", TaskUtils.getStatusLabel(context, "4", "20240501"));
        assertEquals(text(R.string.status_notyet), TaskUtils.getStatusLabel(context, "4", "2024051"));
        assertEquals(text(R.string.status_comp), TaskUtils.getStatusLabel(context, "1", "20240501"));
        assertEquals(text(R.string.status_current), TaskUtils.getStatusText(context, "3"));
        try {
            TaskUtils.getStatusText(context, "5");
            fail("status 5 does not exist");
        } catch (RuntimeException expected) {
        }
        assertEquals("Limited time", TaskUtils.getCycleText(context, "5", 1));
        assertEquals("W", TaskUtils.getCycleText(context, "2", 2));
        assertEquals("Other", TaskUtils.getCycleText(context, "9", 1));
        // Empty strings are dropped and the rest keep their order.
        assertEquals(Arrays.asList("A", "C"), Arrays.asList(TaskUtils.nonEmptyStrings("A", "", "C", "")));
    }

    private static boolean open(MainFragment fragment, String id) {
        ListView list = list(fragment, R.id.listTaskList);
        // The row is drawn fresh by the adapter, so the open mark's visibility matches the current
        // data.
        return row(list, indexOf(fragment, id)).findViewById(R.id.txvTaskOpen).getVisibility() == View.VISIBLE;
    }

    private static List<String> search(MainFragment fragment, String query) {
        TaskListAdapter adapter = (TaskListAdapter) list(fragment, R.id.listTaskList).getAdapter();
        final boolean[] done = {false};
        // Filtering finishes off the test thread, so the listener sets a flag and waitFor idles
        // the main looper until the flag is set.
        adapter.getFilter().filter(query, count -> done[0] = true);
        waitFor(() -> done[0]);
        return ids(fragment);
    }

    private static List<Integer> indents(int... levels) {
        ArrayList<TaskNode> nodes = new ArrayList<>();
        for (int level : levels) {
            // Nodes get ids T0, T1 and so on, in input order.
            nodes.add(new TaskNode("T" + nodes.size(), level));
        }
        new TaskTreeBuilder().computeIndents(nodes);
        List<Integer> indents = new ArrayList<>();
        for (TaskNode node : nodes) {
            indents.add(node.getIndent());
        }
        return indents;
    }
}

/*
 * Robolectric tests for the maintenance screen in its backup and restore modes, and for the
 * database upgrade that runs when the app starts. Each test reaches a BaseActivity through the
 * settings screen with maintenance, writes statuses through TaskRepository, and then checks the
 * status text box, the clipboard, the share text or the message dialog. A restore goes through
 * execute, which pastes, taps Execute and confirms. dialogMessage then reads that dialog and
 * dismisses it, so the next restore is checked against a fresh one. The upgrade test writes an
 * old-version database file before MainActivity opens it.
 */
package com.fc2.blog9.fgctaskx;

import static com.fc2.blog9.fgctaskx.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Backup and restore of the statuses, and the database upgrade. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Test
    public void backupListsTheStatusesUnderADatedHeader() throws Exception {
        // With no statuses stored, the box is empty and shows only the backup hint, not a bare
        // header.
        BaseActivity empty = maintenance("BACKUP");
        assertEquals("Backup", title(empty));
        assertEquals("", statusText(empty).getText().toString());
        assertEquals(text(R.string.statuslist_hint_backup), statusText(empty).getHint().toString());

        // The statuses are written after the first screen opened, so a second backup screen is
        // built to read them.
        TaskRepository tasks = new TaskRepository(empty, new TaskDbHelper(empty));
        tasks.updateStatus("B01", "1");
        tasks.updateStatus("C20", "4");
        BaseActivity backup = maintenance("BACKUP");
        String today = TaskUtils.getTodayCompact();
        // Worked format: a "/ Backup" header with today's date, then one "id,status,yyyyMMdd" line
        // per stored status, each ending in a newline. The date is today's because updateStatus
        // stamped it just now.
        String expected = "/ Backup " + TaskUtils.getToday() + "\nB01,1," + today + "\nC20,4," + today + "\n";
        assertEquals(expected, statusText(backup).getText().toString());
        // Execute in backup mode copies the exact listing to the clipboard and confirms with a
        // toast.
        backup.findViewById(R.id.btnExecute).performClick();
        ClipboardManager clipboard = (ClipboardManager) backup.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text(R.string.msg_clipboard), ShadowToast.getTextOfLatestToast());
        assertEquals(expected, share(backup));
        menu(backup, R.id.menuHelp);
        assertEquals(text(R.string.simplehelp_backup_msg), dialogMessage(backup));
    }

    @Test
    public void restoreReplacesTheStatusesFromPastedLines() {
        BaseActivity restore = maintenance("RESTORE");
        assertEquals("Restore", title(restore));
        new TaskRepository(restore, new TaskDbHelper(restore)).updateStatus("A01", "1");
        // Input of spaces alone counts as no data, not as a bad line.
        execute(restore, "   ");
        assertEquals(text(R.string.msg_importerr_msg_nodata), dialogMessage(restore));

        // The "/" header line is skipped. "B01,3,20240501" keeps its own date, "C20,4," with an
        // empty date gets today's, and "F19,2" has no date field at all, so three statuses are
        // counted. A01, absent from the input, drops back to 0, so a restore replaces every status
        // rather than merging.
        execute(restore, "/ Backup 2024-05-01\nB01,3,20240501\nC20,4,\nF19,2");
        assertEquals("3 statuses restored.", dialogMessage(restore));
        TaskRepository tasks = new TaskRepository(restore, new TaskDbHelper(restore));
        tasks.loadTasks(new String[]{null}, false);
        assertEquals("0", tasks.getStatus(tasks.indexOfTask("A01")));
        assertEquals("3", tasks.getStatus(tasks.indexOfTask("B01")));
        assertEquals("20240501", tasks.getUpdateDate(tasks.indexOfTask("B01")));
        assertEquals(TaskUtils.getTodayCompact(), tasks.getUpdateDate(tasks.indexOfTask("C20")));
        assertEquals("2", tasks.getStatus(tasks.indexOfTask("F19")));

        // a backup pasted back restores the same statuses
        String backup = statusText(maintenance("BACKUP")).getText().toString();
        // B01 is changed after the backup text was taken, so finding 3 again shows that backup
        // output is accepted unchanged as restore input.
        tasks.updateStatus("B01", "0");
        execute(restore, backup);
        tasks.loadTasks(new String[]{null}, false);
        assertEquals("3", tasks.getStatus(tasks.indexOfTask("B01")));
        menu(restore, R.id.menuClear);
        assertEquals("", statusText(restore).getText().toString());
    }

    @Test
    public void restoreShowsTheFirstBadLineAndChangesNothing() {
        BaseActivity restore = maintenance("RESTORE");
        new TaskRepository(restore, new TaskDbHelper(restore)).updateStatus("A01", "1");
        // Each case is the input, the 1-based number of its first bad line, and the reason shown.
        // Status 5 is refused while 4 passed above. A "/" remark line still counts toward the line
        // number, and an id with no status field gives an empty reason.
        String[][] cases = {
                {"A01,1\nB01,x", "2", text(R.string.msg_importerr_msg_status)},
                {"B01,5", "1", text(R.string.msg_importerr_msg_status)},
                {"/remark\nZ99,1", "2", text(R.string.msg_importerr_msg_unmatch)},
                {"B01,1,20241301", "1", text(R.string.msg_importerr_msg_date)},
                {"B01,1,2024051", "1", text(R.string.msg_importerr_msg_date)},
                {"B01", "1", ""},
        };
        for (String[] c : cases) {
            execute(restore, c[0]);
            // Worked example: "A01,1\nB01,x" with number 2 picks index 1, "B01,x".
            String line = c[0].split("\n")[Integer.parseInt(c[1]) - 1];
            // The case input is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], "Line " + c[1] + ": " + c[2] + "\n" + line, dialogMessage(restore));
        }
        // A01 was set to 1 before the loop, and a restore that went through would have reset it to
        // 0. Finding it still 1 shows that none of the failing inputs changed anything, not even
        // the first case's valid leading line.
        TaskRepository tasks = new TaskRepository(restore, new TaskDbHelper(restore));
        tasks.loadTaskById("A01");
        assertEquals("1", tasks.getStatus(0));
    }

    @Test
    public void upgradeRebuildsTheTasksAndMovesTheStatuses() {
        // The stored user version decides the conversion. From version 2, C20 goes 1 to 3, C21 2
        // to 1 and C22 3 to 2, while from version 7 those three keep their values. In both cases
        // F19 goes 1 to 2, F20 goes 2 to 1 and A01 stays 1. The tab count shows the TASK table was
        // filled again, although the old one was created empty.
        oldDatabase(2);
        MainActivity main = startMain().get();
        assertTrue(ShadowToast.showedToast(text(R.string.msg_dbupdagade_finish)));
        assertEquals(13, ids(tab(main, 0)).size());
        assertEquals("C20=3 C21=1 C22=2 F19=2 F20=1 A01=1", statuses(main));

        // The first run left an upgraded database under this name, so it is deleted before the
        // version 7 file is written.
        RuntimeEnvironment.getApplication().deleteDatabase("FGCTASKX");
        oldDatabase(7);
        assertEquals("C20=1 C21=2 C22=3 F19=2 F20=1 A01=1", statuses(startMain().get()));
    }

    /** Opens Settings from the main menu, then its Backup or Restore item. */
    private static BaseActivity maintenance(String key) {
        // The tapped settings key gives the intent that starts the BaseActivity. The settings test
        // shows BACKUP and RESTORE carry operation modes 302 and 301.
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class, tap(openSettings(), key)).setup().get();
        idle();
        return base;
    }

    private static EditText statusText(Activity activity) {
        return activity.findViewById(R.id.edtStatusIOList);
    }

    /** Pastes the text, taps Execute and confirms. */
    private static void execute(BaseActivity restore, String text) {
        // Execute in restore mode is expected to ask for confirmation first; the result appears
        // only after the positive button of the latest AlertDialog is pressed.
        statusText(restore).setText(text);
        restore.findViewById(R.id.btnExecute).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String dialogMessage(BaseActivity activity) {
        // The result dialog is a DialogFragment under the tag "tag". Dismissing it and idling
        // removes it, so the next lookup under that tag finds the next dialog and not this one.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
        String message = ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        idle();
        return message;
    }

    /** A database left by an older version: TASK in any old form, STATUS with some statuses. */
    private static void oldDatabase(int version) {
        Context context = RuntimeEnvironment.getApplication();
        // The databases directory may not exist yet in a fresh test app, and openOrCreateDatabase
        // needs it.
        context.getDatabasePath("FGCTASKX").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("FGCTASKX"), null);
        // TASK gets only two columns and no rows, while STATUS uses the app's own create
        // statement, with each row holding id, status and date.
        db.execSQL("create table TASK (ID integer, TASK_ID text)");
        db.execSQL(context.getString(R.string.create_status_table));
        String[][] rows = {{"C20", "1"}, {"C21", "2"}, {"C22", "3"}, {"F19", "1"}, {"F20", "2"}, {"A01", "1"}};
        for (String[] row : rows) {
            db.execSQL("insert into STATUS values (?, ?, ?)", new Object[]{row[0], row[1], "20200101"});
        }
        // The version is written into the file, so the app's helper sees an old version and runs
        // its upgrade on first open.
        db.setVersion(version);
        db.close();
    }

    private static String statuses(MainActivity main) {
        // The pairs follow a fixed id order and are read from the started activity's repository,
        // so they match the expected strings exactly.
        TaskRepository tasks = main.getDatabase();
        StringBuilder text = new StringBuilder();
        for (String id : new String[]{"C20", "C21", "C22", "F19", "F20", "A01"}) {
            text.append(text.length() == 0 ? "" : " ").append(id).append('=').append(tasks.getStatus(tasks.indexOfTask(id)));
        }
        return text.toString();
    }
}

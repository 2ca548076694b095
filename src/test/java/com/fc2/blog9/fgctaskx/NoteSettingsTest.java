/*
 * Robolectric tests for the note editor (BaseActivity in operation mode 700), the settings screen,
 * and the help and about pages of DisplayActivity. The note text and the text sizes live in shared
 * preferences. The tests therefore seed or read those preferences directly, or destroy an activity
 * and build another to see what carries over. The settings test also reads the stored values back
 * through Settings and checks the intent each settings entry starts.
 */
package com.fc2.blog9.fgctaskx;

import static com.fc2.blog9.fgctaskx.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.text.util.Linkify;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The note editor, the settings, the help and about pages. */
@RunWith(RobolectricTestRunner.class)
public class NoteSettingsTest {

    @Test
    public void noteEditorLoadsEditsAndKeepsTheNote() throws Exception {
        // The saved note is seeded before any screen opens; the editor loads it from the NOTE
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("NOTE", 0).edit().putString("NOTE", "see http://a.example").commit();
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.menuNote);
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        BaseActivity base = controller.get();
        idle();
        assertEquals("Note", title(base));
        EditText note = base.findViewById(R.id.edtNoteText);
        assertEquals("see http://a.example", note.getText().toString());
        // URL format turns on Linkify web links and format clear sets the mask back to 0. Title
        // insert with no task behind the note is refused.
        menu(base, R.id.menuUrlFormat);
        assertEquals(Linkify.WEB_URLS, note.getAutoLinkMask());
        assertEquals(text(R.string.msg_urlformat), snackbar(base));
        menu(base, R.id.menuFormatClear);
        assertEquals(0, note.getAutoLinkMask());
        assertEquals(text(R.string.msg_formatclear), snackbar(base));
        menu(base, R.id.menuTitleInsert);
        assertEquals(text(R.string.msg_err_notask), snackbar(base));
        assertEquals("see http://a.example", share(base));
        menu(base, R.id.menuHelp);
        assertEquals("HELP", shadowOf(base).getNextStartedActivity().getStringExtra("DISPLAY_MODE"));

        // text size steps 18, 22, 26 (the largest: a message), then back to 14
        menu(base, R.id.menuTextSize_ico);
        assertEquals(22f, note.getTextSize(), 0.1);
        menu(base, R.id.menuTextSize_ico);
        assertEquals(text(R.string.msg_txtsizemax), snackbar(base));
        note.setText("edited text");
        note.setSelection(4);
        // Destroying the editor saves the edited text into the NOTE preferences.
        controller.pause().stop().destroy();
        assertEquals("edited text", RuntimeEnvironment.getApplication().getSharedPreferences("NOTE", 0).getString("NOTE", null));

        // from a task's detail: its title and info go in at the cursor
        DetailActivity detail = openDetail("A01");
        detail.findViewById(R.id.toolbar).performClick();
        BaseActivity taskNote = Robolectric.buildActivity(BaseActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        idle();
        note = taskNote.findViewById(R.id.edtNoteText);
        // The new editor keeps the size of 26 and the cursor at 4. Inserting the task's title with
        // its id and its info there turns "edited text" into "edit" plus the inserted lines plus
        // "ed text".
        assertEquals(26f, note.getTextSize(), 0.1);
        assertEquals(4, note.getSelectionStart());
        menu(taskNote, R.id.menuDetailInsert);
        assertEquals("editFind the old map (A01)\nBring a lamp.\ned text", note.getText().toString());
    }

    @Test
    public void settingsShowTheirChoicesAndOpenTheirPages() {
        PreferenceFragment fragment = openSettings();
        PrefarencesActivity settings = (PrefarencesActivity) fragment.getActivity();
        ListPreference language = (ListPreference) fragment.findPreference("LANGUAGE");
        ListPreference checkmark = (ListPreference) fragment.findPreference("CHECKMARK");
        // Each list preference shows its chosen entry as its summary, and the summary follows a
        // new value at once.
        assertEquals("Japanese", language.getSummary());
        assertEquals("✓", checkmark.getSummary());
        checkmark.setValue("3");
        assertEquals("★", checkmark.getSummary());
        fragment.findPreference("RESOURCEDISP").getSharedPreferences().edit().putBoolean("RESOURCEDISP", true).commit();
        Settings read = new Settings();
        // Settings reads the same stored values: check mark style 3 maps to "★", and resource
        // display is on.
        read.loadSettings(settings);
        assertEquals(3, read.getCheckmarkStyle());
        assertTrue(read.isResourceDisplay());
        assertEquals("★", TaskUtils.getCheckmark(settings, read.getCheckmarkStyle()));

        // Each settings entry starts its own intent: operation modes 302 and 301 for backup and
        // restore, ABOUT for the about page, and view intents for the two web pages.
        assertEquals(302, tap(fragment, "BACKUP").getIntExtra("OPERATION_MODE", 0));
        assertEquals(301, tap(fragment, "RESTORE").getIntExtra("OPERATION_MODE", 0));
        assertEquals("ABOUT", tap(fragment, "ABOUTAPP").getStringExtra("DISPLAY_MODE"));
        assertEquals(Intent.ACTION_VIEW, tap(fragment, "GUIDELINE").getAction());
        assertEquals(Intent.ACTION_VIEW, tap(fragment, "DEVELOPER").getAction());
        // With activity checking on, the view intent cannot resolve, and the app shows the abort
        // toast rather than failing.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(fragment, "DEVELOPER");
        assertEquals(text(R.string.msg_playstore_abort), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpAndAboutPagesRememberTheirTextSize() {
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.menuHelp);
        ActivityController<DisplayActivity> help = Robolectric.buildActivity(DisplayActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        TextView info = help.get().findViewById(R.id.txvInfo);
        // The help text starts with the running Android release. Its size goes from 18 to 22 with
        // one tap.
        assertTrue(info.getText().toString().startsWith("Android " + Build.VERSION.RELEASE));
        assertEquals(18f, info.getTextSize(), 0.1);
        shadowOf(help.get()).clickMenuItem(R.id.menuTextSize);
        assertEquals(22f, info.getTextSize(), 0.1);
        help.pause().stop().destroy();

        DisplayActivity about = Robolectric.buildActivity(DisplayActivity.class,
                new Intent().putExtra("DISPLAY_MODE", "ABOUT")).setup().get();
        info = about.findViewById(R.id.txvInfo);
        assertTrue(info.getText().toString().contains(text(R.string.app_name_long) + "\t1.2"));
        // The about page, opened later, starts at 22, so the size set on the help page is kept and
        // shared with the about page. The home button finishes the activity.
        assertEquals(22f, info.getTextSize(), 0.1);
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}

package com.fc2.blog9.fgctaskx;

import static com.fc2.blog9.fgctaskx.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs 1-9: the main screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void firstStartBuildsTheDatabaseAndListsTheTabs() {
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
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        // Current: status 3 only
        assertTrue(ids(tab(activity, 2)).isEmpty());

        activity.getDatabase().updateStatus("B01", "3");
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        controller.pause().stop().destroy();

        MainActivity again = startMain().get();
        assertEquals(Arrays.asList("B01"), ids(tab(again, 2)));
        assertEquals(0, ((TabLayout) again.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }
}

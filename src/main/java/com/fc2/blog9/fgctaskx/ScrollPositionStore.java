/*
 * Saves and restores a list scroll position and top offset for each task in the "scroll"
 * preferences file. makeKey adds the task ID to every key, so each task keeps its own pair.
 * restore fills the fields from storage, and save updates both the fields and storage. Each of
 * them opens the preferences and then drops the handle.
 */
package com.fc2.blog9.fgctaskx;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ScrollPositionStore
{
    private SharedPreferences prefs;
    private Context context;
    private int taskId;
    private int scrollPos;
    private int scrollTop;

    ScrollPositionStore(Context context, int taskId)
    {
        this.context = context;
        this.taskId = taskId;
        this.scrollPos = this.scrollTop = 0;
    }

    // Preference のキー名にするのにタスクIDをつける
    private String makeKey(String key)
    {
        // For example, task 7 with "POS" gives "KEY_7_POS".
        return "KEY_" + taskId + "_" + key;
    }

    public int getScrollPos()
    {
        return this.scrollPos;
    }

    public int getScrollTop()
    {
        return this.scrollTop;
    }

    public void restore()
    {
        prefs = this.context.getSharedPreferences("scroll", Context.MODE_PRIVATE);

        Log.d("FGCTaskX", "===> makePrefKey1" + makeKey("POS"));
        Log.d("FGCTaskX", "===> makePrefKey2" + makeKey("TOP"));
        // Missing keys give 0, the same values the constructor set.
        this.scrollPos = prefs.getInt(makeKey("POS"), 0);
        this.scrollTop = prefs.getInt(makeKey("TOP"), 0);

        prefs = null;
    }

    public void save(int position, int top)
    {
        prefs = context.getSharedPreferences("scroll", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        this.scrollPos = position;
        this.scrollTop = top;

        editor.putInt(makeKey("POS"), scrollPos);
        editor.putInt(makeKey("TOP"), scrollTop);
        editor.commit();
        prefs = null;
    }

}    // end of class

// end of file

/*
 * Reads app preferences from the default SharedPreferences into fields and writes selected ones
 * back. loadSettings must run before the getters return stored values. It must also run before any
 * setter, because the setters use the prefs handle it sets. Each setter updates its field and
 * commits the new value immediately, so the field and the stored value stay equal.
 */
package com.fc2.blog9.fgctaskx;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 *
 *  設定管理クラス
 *
 *     設定内容を退避、復元する
 *
 */
public class Settings
{
    private SharedPreferences prefs;

    // 設定変数
    private int language;
    private boolean resourceDisplay;
    private int checkmarkStyle;
    private boolean areaView;
    private int treeViewMode;
    private boolean filterEnabled;
    /**
     * These defaults apply until loadSettings runs, which uses the same values as fallbacks for
     * missing keys.
     */
    private int lastExecVersion = 0;
    private int latestTab = 1;

    // インスタンス生成して
    // loadSettings() すること
    //
    Settings() {
    }


    public int getLastExecVersion() {
        return lastExecVersion;
    }

    public int getLatestTab() {
        return latestTab;
    }

    public int getCheckmarkStyle() {
        return checkmarkStyle;
    }

    public int getTreeViewMode() {
        return treeViewMode;
    }

    public boolean isAreaView() {
         return areaView;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public boolean isResourceDisplay() {
        return resourceDisplay;
    }


    // 設定ロード
    // コンテキストを指定してSharedPreferenceをロードし、
    // 変数に取り込む
    //
    public void loadSettings(Context context)
    {
        Log.d("FGCTaskX","===> loadSetting");
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // LANGUAGE and CHECKMARK are stored as strings and parsed with Integer.valueOf, which
        // throws NumberFormatException for non-numeric text. Their defaults come from string
        // resources.
        String val = prefs.getString("LANGUAGE",
                context.getString(R.string.pref_language_default));
        language = Integer.valueOf(val);
        resourceDisplay = prefs.getBoolean("RESOURCEDISP",
                context.getResources().getBoolean(R.bool.pref_resourcedisp_default));
        val = prefs.getString("CHECKMARK", context.getString(R.string.pref_checkmark_default));
        checkmarkStyle = Integer.valueOf(val);
        areaView = prefs.getBoolean("AREAVIEW",
                context.getResources().getBoolean(R.bool.pref_areaview_default));
        lastExecVersion = prefs.getInt("LASTEXECVER", 0);
        // LATESTTAB falls back to 1, matching the field initializer.
        latestTab = prefs.getInt("LATESTTAB", 1);

        // TREEVIEW is read with getInt, unlike the string-valued keys, and its default comes from
        // an integer resource.
        treeViewMode = prefs.getInt("TREEVIEW",
                context.getResources().getInteger(R.integer.pref_viewmode_default));
        filterEnabled = prefs.getBoolean("FILTER",
                context.getResources().getBoolean(R.bool.pref_filter_default));

        Log.d("FGCTaskX", "mLanguage=" + language + " mResourceDisp=" + resourceDisplay +
                " mLastExecVer=" + lastExecVersion + " mLatestTab=" + latestTab + " mTreeView=" + treeViewMode + " mFilterEnable=" + filterEnabled);
    }

    public void setFilterEnabled(boolean enabled) {
        Log.d("FGCTaskX", "===> saveFilterEnable");
        filterEnabled = enabled;
        // settings更新
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the value is stored before the setter returns.
        editor.putBoolean("FILTER", filterEnabled);
        editor.commit();
    }

    public void setLastExecVersion(int val) {
        Log.d("FGCTaskX", "===> saveLastExecVer");
        lastExecVersion = val;
        // settings更新
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LASTEXECVER", lastExecVersion);
        editor.commit();
    }


    public void setLatestTab(int tabMode) {
        Log.d("FGCTaskX", "===> saveLatestTab");
        latestTab = tabMode;
        // settings更新
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LATESTTAB", latestTab);
        editor.commit();
    }

    public void setTreeViewMode(int viewMode) {
        Log.d("FGCTaskX", "===> saveTreeMode");
        treeViewMode = viewMode;
        // settings更新
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("TREEVIEW", treeViewMode);
        editor.commit();
    }


}    // end of class

package com.fc2.blog9.fgctaskx;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

/**
 * メイン画面
 *
 */
public class MainActivity extends AppCompatActivity
                implements MainFragment.MainFragmentListener {

    private static final String ACT_TAG = "FGCTaskX";

    private TaskDbHelper dbHelper;
    private TaskRepository taskStore;
    private Settings settings;

    private ViewPager pager;
    private TaskPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    /**
     * タブスクロールイベント
     * - 新たに表示されたタブにおいて、リスト選択状態の維持を行う
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Both pages start at -1; on the first scroll-state change, previousPage is seeded from
        // whatever selectedPage holds at that moment.
        private int previousPage = -1;

        private int selectedPage = -1;

        @Override
        public void onPageSelected(int position) {
            selectedPage = position;
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageScrollStateChanged(int state) {
            if (previousPage == -1) {
                previousPage = selectedPage;
            }
            // Work is done only once scrolling has settled on a different page.
            if (state == ViewPager.SCROLL_STATE_IDLE && previousPage != selectedPage) {
                //非アクティブとなったタブのリスト選択について選択解除する（アイコン表示戻し）
                MainFragment frag = (MainFragment) getSupportFragmentManager()
                        .findFragmentByTag(TaskUtils.getFragmentTag(pager, pagerAdapter, previousPage));
                if (frag != null) {
                    frag.onPageInactive();
                }
                // Recording the new page here means the next settle compares against this page and
                // deactivates it.
                previousPage = selectedPage;
                //アクティブとなったタブのリストについて、選択状態を復元する
                if (previousPage != -1) {
                    // The newly selected page restores its list selection; a missing fragment is
                    // skipped.
                    frag = (MainFragment) getSupportFragmentManager()
                            .findFragmentByTag(TaskUtils.getFragmentTag(pager, pagerAdapter, selectedPage));
                    if (frag != null) {
                        frag.onPageActive();
                    }
                }
            }
        }
    };

    /**
     * フラグメントからの要求処理（値指定なし）
     * @param mode - 要求モード
     */
    @Override
    public boolean getFlag(int mode) {
        // Same as setFlag with value false; value is read only by mode 1, so getFlag(1) turns the
        // incomplete filter off in every existing tab.
        return setFlag(mode, false);
    }

    /**
     * データベース（タスクリポジトリ）取得
     * @return タスクリポジトリ
     */
    @Override
    public TaskRepository getDatabase() {
        Log.d(ACT_TAG, "onFragmentInteraction:");
        return taskStore;
    }

    /**
     * フラグメントからの要求処理
     * @param mode - 要求モード（0:再読込 1:未完了フィルター設定 2:未完了フィルター状態取得 3:タスクフィルター状態取得 4:タスクフィルター反映）
     * @param value  - 設定する未完了フィルター状態(モード1のみ使用）
     * @return boolean - フィルター状態、またはtrue
     */
    @Override
    public boolean setFlag(int mode, boolean value) {

        Log.d(ACT_TAG, "onFragmentInteraction: mode=" + mode);
        // The default answer is true. This value is returned by modes 0 and 4, by unknown modes,
        // and by mode 1 when no tab fragment exists. The tab table that follows makes every loop
        // visit pager positions in the order 1, 0, 2.
        boolean tab_rtn = true;

        /**
         * タブ出力順指定テーブル
         */
        int[] tabTable = new int[] {
                1,
                0,
                2,
        };

        //Fragmentの取得
        FragmentManager fm = getSupportFragmentManager();

        switch(mode) {
            case 0 : //設定を再読込してリストをリロード
                // After reloading the settings, the switch falls out to the loop below, which
                // calls reloadList on each existing tab.
                settings.loadSettings(this);
                break;
            case 1 : //未完了フィルター状態変更
                // The loop below applies the filter to each existing tab and stores it in
                // Settings. If no tab fragment exists, Settings is left unchanged and true is
                // returned.
                break;
            case 2 : //未完了フィルター状態を返す
                return settings.isFilterEnabled();
            case 3 : //タスクフィルター状態を返す
                return settings.isAreaView();
            case 4 : //タスクフィルター状態を各タブに反映
                for (int tab_idx = 0; tab_idx < 3; tab_idx++) {
                    int position = tabTable[tab_idx];
                    //FragmentManagerのTagより取得
                    MainFragment frag = (MainFragment) fm
                            .findFragmentByTag(TaskUtils.getFragmentTag(pager, pagerAdapter, position));

                    if (frag != null ) {
                        frag.setTaskFilter(settings.isAreaView());
                    }
                }
                // Mode 4 returns here without reaching the shared loop below.
                return tab_rtn;
            default:
                // Unknown modes do nothing and report true.
                return tab_rtn;
        }

        //各タブへの反映
        for (int tab_idx = 0; tab_idx < 3; tab_idx++) {
            int position = tabTable[tab_idx];
            //FragmentManagerのTagより取得
            MainFragment frag = (MainFragment) fm
                    .findFragmentByTag(TaskUtils.getFragmentTag(pager, pagerAdapter, position));

            if (frag != null) {
                Log.d(ACT_TAG, "Exist fragment Tab:" + position);

                // Only modes 0 and 1 reach this loop; every other mode has already returned inside
                // the switch.
                if (mode == 0) {
                    frag.reloadList();
                } else if (mode == 1) {
                    frag.setIncompleteFilter(value);
                    settings.setFilterEnabled(value);
                    tab_rtn = settings.isFilterEnabled();
                } else {
                    throw new IllegalArgumentException(
                            "onFragmentInteraction parameter error");
                }
            }
        }
        return tab_rtn;
    }

    @Override
    public int getIntValue(String key) {
        Log.d(ACT_TAG, "onFragmentInteraction:");

        // The key is ignored; every call returns the checkmark style from Settings.
        return settings.getCheckmarkStyle();
    }

    /**
     * 状態マップ更新
     * @param statusMap - タスクIDごとの変更後状態値
     * @param tabPosition - 呼び出し元種別（2の場合、状態値3を含む時のみ完了タブを再読込する）
     */
    @Override
    public void updateStatusMap(HashMap<String, Integer> statusMap, int tabPosition) {

        Log.d(ACT_TAG, "onFragmentInteraction: statusMap.size()=" + statusMap.size());
        // An empty map changes nothing and reloads nothing.
        if(statusMap.size() > 0) {
            //展開内から変更対象のある場合、各リストのステータスを変更
            for (int idx = 0; idx < taskStore.getCount(); idx++) {
                // IDで探して、該当するものが存在すれば状態を変更する
                Integer value = statusMap.get(taskStore.getTaskId(idx));
                // Looks up each repository task by its id; tasks absent from the map keep their
                // status, and the new value is stored as text.
                if (value != null) {
                    // The status is held as text; for example, status 3 is stored as "3".
                    taskStore.setStatus(idx, value.toString());
                    Log.d(ACT_TAG, ":" + taskStore.getTaskId(idx) + " " + value);
                }
            }

            //状態値3のデータが含まれているか
            boolean isIDincluded = false;

            //タブ出力順指定テーブル
            int[] tabTable = new int[] {
                    1,
                    0,
                    2
            };
            //Fragmentの取得
            FragmentManager fm = getSupportFragmentManager();

            for (int tab_idx = 0; tab_idx < 3; tab_idx++) {
                int tab = tabTable[tab_idx];
                //FragmentManagerのTagより取得
                MainFragment frag = (MainFragment) fm
                        .findFragmentByTag(TaskUtils.getFragmentTag(pager, pagerAdapter, tab));

                if (frag != null) {
                    //各ListView表示更新
                    frag.updateListStatus(statusMap);
                    Log.d(ACT_TAG, "Exist fragment Tab:" + tab);
                } else {
                    Log.d(ACT_TAG, "Not Exist fragment Tab:" + tab);
                }
            }

            // StatusMapに状態値3のデータが含まれているかを判定
            for (String key : statusMap.keySet()) {
                // Status 3 marks an entry that forces the reload of tab 2. The reload runs when
                // tabPosition is not 2, or when it is 2 and some status is 3. For example,
                // tabPosition 0 always reloads tab 2; tabPosition 2 with only A mapped to 1 skips
                // the reload, but with A mapped to 3 it reloads.
                if (statusMap.get(key) == 3) {
                    isIDincluded = true;
                    break;
                }
            }

            // 完了タブのリロード
            if (tabPosition != 2 ||
                    (tabPosition == 2 && isIDincluded == true)) {
                //FragmentManagerのTagより取得
                MainFragment frag = (MainFragment) fm
                        .findFragmentByTag(TaskUtils.getFragmentTag(pager, pagerAdapter, 2));
                if (frag != null) {
                    frag.reloadList();
                }
            }
        }
    }

    // ------- Activityライフサイクル ------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(ACT_TAG, "MainActivity#onActivityResult");

       }

    /**
     * メイン画面生成
     * 　viewPager(タブ）とtaskStoreをセットアップ
     * @param savedInstanceState - Bundleオブジェクト
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //設定をロード
        settings = new Settings();
        settings.loadSettings(this);
        Log.d(ACT_TAG, "Setting TAB=" + settings.getLatestTab());

        //TAB生成
        pager = findViewById(R.id.pager);
        // With three pages and a limit of 2, every page created so far stays attached, so
        // findFragmentByTag can reach fragments of tabs that are not visible.
        pager.setOffscreenPageLimit(2);     //初回ロード後キャッシュ保持するページ数

        pagerAdapter = new TaskPagerAdapter(getSupportFragmentManager());

        //タブタイトルをロード
        pagerAdapter.loadTitles(this, "001");
        pager.setAdapter(pagerAdapter);

        //ページ切替時のリスナー
        pager.addOnPageChangeListener(pageChangeListener);

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager);

        //前回選択タブへ移動
        TabLayout.Tab tab = tabLayout.getTabAt(settings.getLatestTab());
        // Selects the tab index saved by onPause the last time the activity ran.
        tab.select();

        //データベースセットアップ
        // RepositoryとDbHelperを作成
        dbHelper = new TaskDbHelper(this);
        taskStore = new TaskRepository(this, dbHelper);
        // The repository loads its tasks right away, so listener calls from the fragments find
        // data in place.
        taskStore.loadTasks(new String[]{null}, false);

        //バージョン変更時、条件によりアップデートメッセージを表示して実行バージョンを更新する
        if (settings.getLastExecVersion() != TaskUtils.getVersionCode(this)) {
            Log.d(ACT_TAG, "バージョンに相違" + settings.getLastExecVersion() + "/" + TaskUtils.getVersionCode(this));
            // The update message appears when a previous version was recorded, or on a first run
            // only if the current version code is 12. For example, last 11 and current 13 shows
            // it; last 0 and current 13 shows nothing. In both cases the current code is then
            // recorded.
            if ((settings.getLastExecVersion() != 0) ||
                    (TaskUtils.getVersionCode(this) == 12)) {
                //アップデートメッセージ表示フラグメント生成
                //生成したダイアログフラグメントの表示
                MessageDialogFragment.newInstanceFromResources(this, R.string.msg_verup_title, R.string.msg_verup_button,
                        R.string.msg_verup_msg).show(getSupportFragmentManager(), "tag");
            }
            //設定部分更新
            settings.setLastExecVersion(TaskUtils.getVersionCode(this));
        }

    }

    //画面描画抑止(保存のみ行う））
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(ACT_TAG, "MainActivity#onPause");

        // The repository and helper are closed on every pause, and the current tab is stored so
        // onCreate can reselect it.
        taskStore.dbClose(); //データベースクローズ
        dbHelper.close();

        //設定を保存
        settings.setLatestTab(tabLayout.getSelectedTabPosition());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(ACT_TAG, "MainActivity#onResume");

    }

    //アクティビティ開始
    @Override
    protected void onStart() {

        super.onStart();
        Log.d(ACT_TAG, "MainActivity#onStart");

        // データベースオープン
        if (dbHelper == null) {
            // A new helper is created and handed to the repository only when the field is null;
            // onPause closes the helper without clearing the field.
            dbHelper = new TaskDbHelper(this);
            taskStore.setDbHelper(dbHelper);
        }

    }

}

/*
 * Shows the host's tasks as a list filtered by the operation mode passed to newInstance, and lets
 * the user search, multi-select and batch-change task statuses from the options menu. All data
 * comes from the TaskRepository returned by the MainFragmentListener host, which onAttach
 * requires. addItems filters repository rows into TaskListAdapter, and reloadList rebuilds them.
 * Status changes from the detail screen or a batch update go back to the host through
 * updateStatusMap. updateListStatus applies a status map to the rows and sets statusUpdated, which
 * onPageInactive reads to decide whether to rebuild. Scroll position is saved in onPause and
 * restored per operationMode.
 */
package com.fc2.blog9.fgctaskx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainFragment extends Fragment implements SearchView.OnQueryTextListener {
    // タブポジション
    private int position=0;
    // メイン画面の種類
    private int operationMode;

    /**
     * Assigned only in normal mode in onCreateOptionsMenu and set to null in select mode, so
     * cancelSearch must check for null before collapsing it.
     */
    private SearchView searchView;

    // 複数選択モード
    private boolean selectMode = false;

    // フィルタリング中フラグ
    private boolean filtering = false;

    // 完了分フィルタ状況
    private boolean filterIncomplete = false;

    // すべて表示フィルタ (true=すべて,false=＃カテゴリ5はサービス範囲内のみ）
    private boolean showAll = true;

    // ステータス更新フラグ
    private boolean statusUpdated = false;

    // ビュー
    private View rootView;

    // リストビュー
    private ListView listView;

    // リストアダプター
    private TaskListAdapter adapter;

    // タスク情報
    private ArrayList<TaskDetail> items;

    // activity
    private Activity activity;

    // リスナー
    private MainFragmentListener listener;

    /**
     * * Create a new instance of MainFragment, providing "position"
     * * as an argument.
     */
    public static MainFragment newInstance(int mode_in,int position_in) {
        // Both values go into the arguments Bundle under keys that onCreate reads back, so the
        // framework can restore them when it recreates the fragment.
        Log.d("FGCTaskX",">>>MainFragment#newInstance"+mode_in + " position="+position_in);
        MainFragment f = new MainFragment();

        Bundle args = new Bundle();
        args.putInt("OPERATION_MODE",mode_in);
        args.putInt("POSITION", position_in);
        f.setArguments(args);

        return f;
    }

    /**
     * インターフェースリスナー
     */

    public interface MainFragmentListener{
        // 表示フラグ情報取得
        boolean getFlag(int item);
        // 表示フラグ設定
        boolean setFlag(int item,boolean flag);
        // タスクデータベース取得
        TaskRepository getDatabase();
        // ステータス情報更新
        void updateStatusMap(HashMap<String, Integer> statusMap, int arrayPosition);
        /**
         * onCreateView calls this with a null key, and the result picks the checkmark style passed
         * to TaskListAdapter.
         */
        int getIntValue(String key);
    }
    /**
     *  アクティビティにアタッチされたときに呼ばれる
     * @param context Context
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("FGCTaskX","Mainfragment#onAttach pos:"+position);
        // Kept so initToolbar and onCreateOptionsMenu can look up the toolbar; onDetach sets it
        // back to null.
        activity = (Activity)context;
        // コンテキストがリスナーを実装しているかを確認する
        if (context instanceof MainFragmentListener) {
            listener = (MainFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * フラグメント作成時に呼ばれる
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("FGCTaskX","Mainfragment#onCreate pos:"+position);

        // 100 is the default when no arguments are set; in addItems, mode 100 lets every task
        // through the mode check.
        operationMode = 100;
        position = 0;
        if (getArguments() != null) {
            operationMode = getArguments().getInt("OPERATION_MODE");
            position = getArguments().getInt("POSITION");
        }

        Log.d("FGCTaskX", "MainFragment#onCreate=" + operationMode + " Position=" + position);

        // オプションメニューを作成する
        setHasOptionsMenu(true);
    }

    /* デフォルトは maintab:0 */
    private void initToolbar(int selectMode) {
        // A value of 0 sets the app title and makes a tap on the toolbar open the note screen. Any
        // other value clears the title, removes the click listener and shows the up button with a
        // close icon. setSupportActionBar must run before getSupportActionBar, or the latter has
        // no action bar to return.
        AppCompatActivity act = (AppCompatActivity) getActivity();
        Log.d("FGCTaskX","initToolBar="+ selectMode);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        boolean showBackButton = false;
        String title = "";
        act.setSupportActionBar(toolbar);
        if(selectMode==0) {
            title = getString(R.string.app_name_long);
            toolbar.setOnClickListener(titleClickListener);
        } else {
            showBackButton = true;
            toolbar.setOnClickListener(null);
        }
        toolbar.setTitle(title);
        act.getSupportActionBar().setDisplayHomeAsUpEnabled(showBackButton);
        if(showBackButton) {
            toolbar.setNavigationIcon(R.mipmap.baseline_close_gray_24);
        }

    }

    /**
     * オプションメニュー作成時に呼ばれる
     * @param menu Menu
     * @param menuInflater MenuInflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        Log.d("FGCTaskX","MainFragment#onCreateOptionsMenu Tab:"+position);
        super.onCreateOptionsMenu(menu,menuInflater);


        // Picks the menu from selectMode; the delayed Runnable in onOptionsItemSelected calls
        // invalidateOptionsMenu, which reruns this method and swaps the options menu and the
        // select_mode menu.
        if(! selectMode) {
            // 通常モード
            getActivity().getMenuInflater().inflate(R.menu.options, menu);
            searchView = null;
            // Searchviewを取得する
            MenuItem menuItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuTaskSearch);
            searchView = (SearchView) menuItem.getActionView();
            // ヒントの設定
            searchView.setQueryHint(getActivity().getString(R.string.menu_options_search_hint));
            // 送信ボタンを表示しない
            searchView.setSubmitButtonEnabled(false);
            // リスナーの登録
            searchView.setOnQueryTextListener(this);
            // On tab position 2 the search button is disabled, so the search field cannot be
            // opened there.
            if(position==2){
                ImageView imageView =  searchView.findViewById(R.id.search_button);
                imageView.setEnabled(false);
            }
        } else {
            // 選択モード
            getActivity().getMenuInflater().inflate(R.menu.select_mode, menu);
            searchView = null;
        }

    }
    /**
     * ライフサイクルの２番目になる。onCreate　後に呼ばれる
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("FGCTaskX","Mainfragment#onCreateView pos:"+position);
        // The steps run in order: read the flags, fill the adapter, set up the list and toolbar,
        // attach the adapter, then restore the scroll position.
        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // リストデータの取得

        filterIncomplete = listener.getFlag(2);
        showAll = listener.getFlag(3);
        int checkStyle = listener.getIntValue(null);

        items = new ArrayList<TaskDetail>();
        adapter = new TaskListAdapter(getActivity(), items, TaskUtils.getCheckmark(getActivity(),checkStyle), showAll);
        // Rows are loaded before the adapter is attached, so the first layout already has data.
        addItems(adapter);

        // リストビューの取得
        initListView(selectMode);
        // The tag and fast-scroll setting follow selectMode in the same way toggleSelectMode sets
        // them; fast scroll is off while multi-select is active.
        if (selectMode)
        {
            listView.setTag(TaskFlags.FLAG_ON);
            listView.setFastScrollEnabled(false);
        } else {
            listView.setTag(TaskFlags.FLAG_OFF);
            listView.setFastScrollEnabled(true);      // 早送りスクロール有効化
        }
        listView.setAdapter(adapter);
        // Restores only after setAdapter, because setSelectionFromTop needs the rows to be
        // present.
        restoreScrollPosition();

        ViewCompat.setNestedScrollingEnabled(listView, true);

        Log.d("FGCTaskX","Mainfragment#onCreateView end");

        return rootView;
    }

    /**
     * ライフサイクルの３番目になる　onCreateView　後に呼ばれる。
     * @param view View
     * @param savedInstanceState Bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        Log.d("FGCTaskX","Mainfragment#onViewCreated pos:"+position);

    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d("FGCTaskX","Mainfragment#onStart pos:"+position);

    }

    /**
     * A repository row must pass three checks to become a TaskDetail: the mode check, the
     * category-5 expiry check, then the incomplete filter. It returns the adapter's new count,
     * which the shown callers ignore.
     */
    private int addItems(ArrayAdapter<TaskDetail> adapter) {
        TaskRepository repository = listener.getDatabase();
        Log.d("FGCTaskX","adapterItemSet mOperationMode="+operationMode);
        for( int i = 0; i< repository.getCount(); i++){
            // Mode 100 admits all rows. Mode 10 admits rows whose notes3 string compares lexically
            // at or above a fixed constant. Mode 200 admits only rows with status 3.
            if( operationMode==100 ||
                (operationMode ==10 && repository.getNotes3(i).toString().compareTo("20210801")>=0 ) ||
                (operationMode ==200 && Integer.valueOf(repository.getStatus(i))==3)
                ){
                // カテゴリ５は期限が今日以降または未設定のもののみ
                if( Integer.valueOf(repository.getCycleType(i))==5 && (TaskUtils.getTodayCompact().compareTo(repository.getNotes4(i))>0 && !repository.getNotes4(i).isEmpty()) ){
                    continue;
                }
                // Example: with filterIncomplete true outside mode 200, a one-time task with
                // status "1" is dropped, a one-time task with status "2" is kept, and a repeating
                // task is dropped whatever its status.
                if((operationMode==200)||
                        (!filterIncomplete) ||
                        (Integer.valueOf(repository.getStatus(i))!=1  &&  repository.isOnce(i))){
                TaskDetail item = new TaskDetail();
                item.setName(repository.getTitle(i));
                item.setLabel(repository.getNotes2(i));
                item.setSummary(repository.getNotes8(i).toString());
                item.setCode(repository.getTaskId(i)); // タスクID
                item.setHint(repository.getName(i));     // アイコンファイル名
                item.setCycleType(repository.getCycleType(i)); // サイクル種別
                item.setEnabled(repository.isOnce(i));    // 一度きりフラグ
                item.setDate(formatDate(repository.getNotes3(i).toString()));  // 日付情報
                item.setStatus(repository.getStatus(i));   // ステータス
                // Description, note and notes1 are joined with no separator into the one extra
                // string.
                item.setExtra(repository.getDescription(i)+repository.getNote(i)+repository.getNotes1(i));  // 説明、ノート、コード
                // The checked state shows dependency readiness from isTaskReady, not user
                // selection; selection uses the flagged state.
                item.setChecked(isTaskReady(repository, i));
                    adapter.add(item);
                }

            }
        }
        Log.d("FGCTaskX","adapterItemSet end");
        //アイテムの数を返す
        return adapter.getCount();
    }

    /**
     * Example: if notes5 is "A" and task A is one-time with status "2", the method returns false;
     * with status "1" it moves on. A dependency ID not found in the repository, or one pointing to
     * a repeating task, does not block. With no dependencies the queue is empty and the result is
     * true.
     */
    private boolean isTaskReady(TaskRepository repository, int i){
        // 依存関係のリストを作成
        Queue<String> taskIds = new ArrayDeque<>();
        if(!repository.getNotes5(i).isEmpty()) taskIds.add(repository.getNotes5(i));
        if(!repository.getNotes6(i).isEmpty()) taskIds.add(repository.getNotes6(i));
        if(!repository.getNotes7(i).isEmpty()) taskIds.add(repository.getNotes7(i));
        String targetId;
        while( (targetId =taskIds.poll())!=null ){
            int index = repository.indexOfTask(targetId);
            if(index==-1) continue;   // 無い場合は通過
            // 一度きりのタスクでなければ通過
            if( repository.isOnce(index)) {
                // 完了済みならば次のタスクIDを調べる
                if (Integer.valueOf(repository.getStatus(index)) == 1) continue;
                // 該当タスクが未完了なので、実行不可能のため NG とする
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first four characters are used as a year, so the input needs at least four digits
     * or substring/parseInt throws. Year 0 shows "***"; any other year is formatted with
     * date_format_y.
     */
    private String formatDate(String dateString){
        // 先頭4桁（年）を取り出す
        int year = Integer.parseInt(dateString.substring(0, 4));
        if (year == 0) return "***";
        return String.format(getString(R.string.date_format_y), year);
    }

    /**
     * Opens BaseActivity with operation mode 700; this is shared by the toolbar tap and the Note
     * menu item.
     */
    private void openNote(){
        Intent intent = new Intent(getActivity(), BaseActivity.class);
        intent.putExtra("OPERATION_MODE", 700);
        startActivity(intent);
    }

    // タイトルバーをクリックするとノートが開く
    View.OnClickListener titleClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // Collapses any open search before the note screen is launched.
            cancelSearch();
            openNote();
        }
    };

    /**
    * リストビューを初期化する
    * @param selectMode Active or Non Active
    */
    private void initListView(boolean selectMode){
        // タイトルバーの表示
        initToolbar((selectMode)?1:0);
        //リストビューの取得
        listView = rootView.findViewById(R.id.listTaskList);
        // The emptyScroll view is shown in place of the list when the adapter has no rows, for
        // example when filters exclude everything.
        listView.setEmptyView(rootView.findViewById(R.id.emptyScroll));
        listView.setOnItemClickListener(itemClickListener);
    }

    /*
    リストクリックイベントレシーバー
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
        // Opens the detail screen for the tapped row, passing the task ID plus its dependency IDs.
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
            Log.d("FGCTaskX", "行ポジション="+position+":");
            TaskRepository database = listener.getDatabase();
            // (1) ListViewの取得
            ListView listView = (ListView) adapterView;
            // (2) 選択された項目の取得
            TaskDetail item = (TaskDetail)listView.getItemAtPosition(position);
            // データベースのインデックスを取得する
            int datapos = database.indexOfTask(item.getCode());
            // 必要な情報を取得する
            ArrayList<String> taskIDList = new ArrayList<>();

            taskIDList.add(item.getCode());     // ID
            // その他のリスト
            if(! database.getNotes5(datapos).isEmpty()) taskIDList.add(database.getNotes5(datapos));
            if(! database.getNotes6(datapos).isEmpty()) taskIDList.add(database.getNotes6(datapos));
            if(! database.getNotes7(datapos).isEmpty()) taskIDList.add(database.getNotes7(datapos));
            // Example: if task "T1" has notes5 "A", an empty notes6 and notes7 "B", the array is
            // {"T1","A","B"}. The tapped ID is always first.
            String [] argument = taskIDList.toArray(new String[taskIDList.size()]);

            // Intentインスタンス生成
            Intent intent = new Intent(getContext(), DetailActivity.class );
            intent.putExtra("TASK_ID", argument);
            // Request code 10 is the one onActivityResult handles by forwarding the returned
            // status map.
            startActivityForResult(intent,10);
            view.setSelected(true);
       }
    };
    /*
    全選択処理
     */
    private void setAllSelected(boolean flag,ArrayAdapter<TaskDetail> adapter) {
        // Only rows whose enabled flag is set (one-time tasks, from isOnce in addItems) are
        // changed, so repeating tasks never join a batch status update.
        for( int i=0; i< adapter.getCount(); i++){
            if(adapter.getItem(i).isEnabled()) {
                adapter.getItem(i).setFlagged(flag);
            }
        }
        adapter.notifyDataSetChanged();
    }
    /*
     複数選択処理
     */
    private boolean toggleSelectMode(boolean swChk, ArrayAdapter<TaskDetail> adapter){
        // Returns the opposite of swChk and does not change the selectMode field; the caller must
        // assign the result back.
        boolean selectMode;
        // 複数選択処理
        selectMode = !swChk;
        if(selectMode) {
            // 複数選択モード
            listView.setTag(TaskFlags.FLAG_ON);
            listView.setFastScrollEnabled(false);      // 早送りスクロール無効化
        } else {
            // 通常モード
            listView.setTag(TaskFlags.FLAG_OFF);
            listView.setFastScrollEnabled(true);      // 早送りスクロール有効化
        }
        // Forces the visible rows to redraw in the new mode.
        adapter.notifyDataSetChanged();
        return selectMode;
    }

    /**
     * The store is keyed by operationMode, so fragments sharing a mode share one saved position.
     */
    private void restoreScrollPosition() {
        ScrollPositionStore store = new ScrollPositionStore(getActivity(), operationMode);
        store.restore();
        int position = store.getScrollPos();
        int offset = store.getScrollTop();
        listView.setSelectionFromTop(position, offset);
    }
    private void saveScrollPosition(){
        // 現在のポジション値を保存する
        int position = 0;
        int offset = 0;
        try {
            // An empty list, or rows not yet laid out (getChildAt(0) returning null), leaves
            // position and offset at 0, 0.
            if (listView.getCount() != 0) {
                position = listView.getFirstVisiblePosition();
                offset = listView.getChildAt(0).getTop(); // listViewのスクロール位置マイナスが上方向
            }
        } catch (NullPointerException e){
            Log.d("FGCTaskX","リスト位置取得失敗:"+e.toString());
        }
        // スクロール位置を保存
        new ScrollPositionStore(getActivity(),operationMode).save(position,offset);

    }

    /**
     * Safe to call in either mode because searchView is null in select mode.
     */
    private void cancelSearch() {
        // SearchView を閉じる
        Log.d("FGCTaskX","searchViewCancel mPosition=" + position);
        if(searchView != null)
        {
            searchView.onActionViewCollapsed();
            searchView.clearFocus();
        }
    }
    /**
     * フラグメントがポーズになったときに呼ばれる
     */
    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the position stored per operationMode is always the one from the
        // last time the list was shown.
        Log.d("FGCTaskX","Mainfragment#onPause pos:"+position);
        // スクロール位置を記憶する
        saveScrollPosition();
    }

    /**
     * オプションメニュー選択時イベント
     * @param item MenuItem
     * @return boolean 処理フラグ
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item closes the search first; then a single switch handles both normal-menu and
        // select-mode items.
        Log.d("FGCTaskX","===> onOptionsItemSelected *** pos:"+position);

        // Searchviewを閉じる
        cancelSearch();

        int newState;

        String msg = null;
        int sRes;
        switch ( item.getItemId() ) {
            case R.id.menuGooglePlay:
                // If no app can handle the market URI, startActivity throws, and the catch shows a
                // toast instead.
                Uri uri = Uri.parse("market://details?id=com.example.fgctaskx");
                Intent intent_google_play= new Intent(Intent.ACTION_VIEW, uri );
                try {
                    startActivity(intent_google_play);
                } catch (Exception e){
                    Toast.makeText(getActivity(), getString(R.string.msg_playstore_abort),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_select_release:
                // 全選択解除ボタン
                setAllSelected(false, adapter);
                break;
            case R.id.menu_select_selectall:
                // 全選択ボタン
                setAllSelected(true,adapter);
                break;
            // Complete, hold and clear share one path that maps the item to status 1, 2 or 0 with
            // a matching message.
            case R.id.menuComplete:
            case R.id.menuHold:
            case R.id.menu_select_mode_clear:
                // 新ステータスとメッセージの決定
                switch (item.getItemId()){
                    case R.id.menu_select_mode_clear:
                        newState = 0;
                        msg = getString(R.string.msg_multiselect_clear);
                        break;
                    case R.id.menuHold:
                        newState = 2;
                        msg = (getString(R.string.msg_multiselect_hold));
                        break;
                    case R.id.menuComplete:
                        newState = 1;
                        msg = (getString(R.string.msg_multiselect_complete));
                        break;
                    default:
                        newState = 0;
                }
                Log.d("FGCTaskX","menu ==> 状態変更:"+newState);
                // 選択されたタスクの状態を変更する
                sRes = updateSelectedStatus(newState);
                // -1 means nothing was selected and shows an error. A positive count clears the
                // selection and shows the message. 0, a failed batch update, shows nothing.
                if(sRes<0) {
                    TaskUtils.showSnackbarShort(getView(), getString(R.string.msg_err_multiselect));
                }else if(sRes>0){
                    setAllSelected(false, adapter);
                    TaskUtils.showSnackbarShort(getView(), msg);
                }
                Log.d("FGCTaskX","multiSelect2Update="+sRes);
                break;
            case R.id.menuFilterNomal:
                    Log.d("FGCTaskX","menu ==> menuFilterNomal");
                    // setFlag's return value becomes filterIncomplete, but the list is not rebuilt
                    // here; setIncompleteFilter is the path that reloads.
                    filterIncomplete = listener.setFlag(1, false);
                    TaskUtils.showSnackbarResId(getView(), R.string.msg_filter_nomal);
                break;
            case R.id.menuFilterInComplete:
                Log.d("FGCTaskX","menu ==> menuFilterInComplete");
                filterIncomplete = listener.setFlag(1, true);
                TaskUtils.showSnackbarResId(getView(), R.string.msg_filter_enable);
                break;
            // There is no break, so the home (close) button falls through and toggles multi-select
            // like menuMultiSelect.
            case android.R.id.home:
                Log.d("FGCTaskX","===> ホームが押された *** ");
                // ホーム（閉じる）ボタンでも複数選択モードを切り替える
            case R.id.menuMultiSelect:
                Log.d("FGCTaskX","menu ==> menuMultiSelect");
                // 50ミリ秒ディレイする
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        selectMode = toggleSelectMode(selectMode,  adapter);
                        // フラグメントの再整理
                        initToolbar((selectMode)?1:0);
                        getActivity().invalidateOptionsMenu();
                    }
                },50);
                break;
            case R.id.menuSetting:
                // 設定画面を呼び出す
                startActivityForResult(new Intent(getActivity(), PrefarencesActivity.class), 100);
                break;
            case R.id.menuNote:
                // ノート画面の呼び出し
                openNote();
                break;
            case R.id.menuHelp:
                // ヘルプ画面呼出
                Log.d("FGCTaskX","menu ==> menuHelp");
                Intent intentHelp = new Intent(getActivity(),DisplayActivity.class);
                intentHelp.putExtra("DISPLAY_MODE","HELP");
                startActivity(intentHelp);
                break;
            default:
                // Returning false leaves unhandled items to the host activity.
                return false;
        }
        return true;
    }
    /**
     * 選択された項目一括更新（完了、繰り返し、現在の実行可能タスクに戻す）
     * @param status 新ステータス
     * @return 再読込後のタスク数（未選択時は-1、更新失敗時は0）
     */
    public int updateSelectedStatus(int status){
        // まずはチェックされているIDのリストを作る
        ArrayList<String> selectedIDList = new ArrayList<>();
        // Collects the codes of flagged rows. Example: three one-time rows flagged gives a
        // three-element ID array for updateStatusBatch.
        for( int i=0; i< adapter.getCount(); i++) {
            if(adapter.getItem(i).isFlagged()){
                selectedIDList.add(adapter.getItem(i).getCode()); // チェックされているのはID
            }
        }
        // IDリストができたら、データベース内をコードで検索して、ステータスを変更
        HashMap<String,Integer> resultMapList = new HashMap<>();
        // Returns before the repository is touched when nothing is flagged.
        if(selectedIDList.size()==0) return -1;    // 未選択
        Log.d("FGCTaskX","selectIDList="+ selectedIDList);
        TaskRepository repository = listener.getDatabase();
        if(repository.updateStatusBatch(selectedIDList.toArray(new String[0]),status) < 0) return 0;
        // Reloads every task, then builds an ID-to-status map for all of them; parseInt throws if
        // a status is not numeric.
        repository.loadTasks(new String[]{null},false);
        for(int i=0; i< repository.getCount(); i++) {
            resultMapList.put(repository.getTaskId(i),Integer.parseInt(repository.getStatus(i)));
        }
        // The whole map goes to the host with this tab's position, so the host can update its
        // status table.
        listener.updateStatusMap(resultMapList, position);

        // The full repository count, not the number of updated tasks; it is positive unless the
        // repository is empty after reload.
        return repository.getCount();
    }
    /**
     * タブ切り替え時に複数選択モードを解除する
     */
    public void onTabChanged(int position_in)
    {
        Log.d("FGCTaskX","changeTab position="+position_in+" myposition="+position);

        // Clears only the field and the toolbar; the list tag and fast scroll are reset by
        // resetDisplayMode.
        selectMode=false;   // 複数選択モードキャンセル

        // ツールバーを初期化
        initToolbar(0);
    }

    /**
     * すべて表示モードの表示調整
     * @param ind true=すべて false=サービス期間内のみ
     */
    public void setTaskFilter(boolean ind)
    {

        // Only redraws; the rows are not refiltered, since show-all changes what the adapter
        // displays, not which rows are loaded.
        showAll = ind;
        adapter.setShowAreaSummary(showAll);
        adapter.notifyDataSetChanged();    // adapter情報変更を見て

    }
    /**
     * 完了分表示フィルター
     * @param ind 完了分表示フィルタ解除
     */
    public void setIncompleteFilter(boolean ind)
    {
        // Rebuilds immediately, because this flag decides in addItems which rows exist.
        filterIncomplete = ind;
        reloadList();
    }

    /**
     * フラグメント終了時に呼ばれる
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FGCTaskX","Mainfragment#onDestroy pos:"+position);
    }

    /**
     * フラグメントが削除される直前に呼ばれる
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("FGCTaskX","Mainfragment#onDetach pos:"+position);
        // 後始末
        listener = null;
        activity = null;
    }


    /**
     * ページがアクティブになったときに呼ばれる
     */
    public void onPageActive() {
        Log.d("FGCTaskX", "#Page pageActive position=" + position);
        // タブ位置2ではスクロール位置を復元
        if( position==2) {
            // The adapter is null until onCreateView has run, so there is no list to scroll before
            // then.
            if (adapter != null)
                restoreScrollPosition();
        }
    }

    /**
     * Called when the user leaves this page; it resets the search, toolbar and select mode, and
     * may rebuild the list.
     */
    public void onPageInactive(){
        Log.d("FGCTaskX", "#Page pageInActive position=" + position);
        Log.d("FGCTaskX", "  StatusUpdate=" + statusUpdated);

        // ツールバーを初期化
        onTabChanged(position);
        // 複数選択モードの初期化
        resetDisplayMode();

        // タブ位置2、またはフィルタ中にステータスが更新された場合はリストを再構築
        if ((position == 2) || (filterIncomplete && statusUpdated)) {
            // リスト画面の更新
            if (adapter != null) {
                // The position is saved before clear() empties the list and restored after the
                // rows are re-added, so the user keeps their place.
                saveScrollPosition();
                reloadList();
                restoreScrollPosition();
            }
        }
        // Reset after each inactive transition, so only changes made since the last one trigger a
        // rebuild.
        statusUpdated = false;

    }

    /*
    リスト再構築
     */
    public void reloadList(){
        Log.d("FGCTaskX", "reloadRequest tab=" + position);
        // The adapter is null before onCreateView; in that case nothing is rebuilt and only a log
        // line is written.
        if (adapter != null) {
            // Rows are rebuilt with the current operationMode and filterIncomplete values.
            adapter.clear();
            addItems(adapter);
            adapter.notifyDataSetChanged();    // adapter情報変更を見て
        }else {
            Log.d("FGCTaskX","★★★ reloadRequest mAdapter = null ★★★");
        }
    }

    /**
     * startActivityForResultからの返信を処理する
     * @param requestCode int
     * @param resultCode int
     * @param data Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("FGCTaskX","MainFragment#onActivityResult mOperationMode="+operationMode + " requestCode="+requestCode + " resultCode="+resultCode);
        // ディテール画面からのリターンで、状態変更データがある場合はメインのステータス情報を更新する。
        if(requestCode == 10) {
            if (data != null) {
                Log.d("FGCTaskX", "結果1=" + data.getStringExtra("TASK_ID"));
                @SuppressWarnings("unchecked")
                HashMap<String,Integer> updateMap = (HashMap<String, Integer>) data.getSerializableExtra("UPDATESTATUS");
                Log.d("FGCTaskX","entryset="+ updateMap.entrySet());
                // メインステータステーブルを更新
                listener.updateStatusMap(updateMap, position);
            } else {
                Log.d("FGCTaskX", "返却データなし");
                // なにもしない
            }
        } else if(requestCode == 100){
            // 設定画面から戻ってくると、設定が変更されているかもしれないのでフラグを読み直す
            Log.d("FGCTaskX","onActivityResult 拡張設定から戻った resultCode="+resultCode);
            // Return values are discarded; the calls are made only for the host's side effects.
            listener.getFlag(0);
            listener.getFlag(4);
            Snackbar.make(rootView, R.string.msg_setting_change,Snackbar.LENGTH_LONG).show();
        }


    }

    /**
     * ステータス情報をもとにリストを更新する。（ステータスだけ）
     * @param statusMap HashMap
     */
    public void updateListStatus(HashMap<String,Integer> statusMap) {
        TaskRepository database = listener.getDatabase();
        Log.d("FGCTaskX","updateListStatus count="+statusMap.size()+" entrySet="+statusMap.entrySet());
        if(adapter == null) {
                Log.d("FGCTaskX", "★★★ mAdapter = null ★★★");
                Toast.makeText(getActivity(), "mAdapter=null pos:"+position, Toast.LENGTH_SHORT).show();
        } else {
            if (statusMap.size() >= 0) {
                // Example: with the map {"T1":1}, row T1 gets status "1" and other rows keep
                // theirs. Readiness is recomputed for every row, because one task's status change
                // can unblock a task that depends on it.
                for (int i = 0; i < adapter.getCount(); i++){
                    Integer status = statusMap.get(adapter.getItem(i).getCode()); // ステータスチェック。
                    if(status !=null ) {
                        adapter.getItem(i).setStatus(status.toString());
                        Log.d("FGCTaskX",":"+adapter.getItem(i).getCode()+" "+status);
                    }
                    // 実行可能フラグの更新
                    adapter.getItem(i).setChecked(isTaskReady(database, database.indexOfTask(adapter.getItem(i).getCode())));
                }

                adapter.notifyDataSetChanged();    // adapter情報変更を見て
                // Read by onPageInactive, which rebuilds the list when the incomplete filter is
                // on.
                statusUpdated = true;
            }
        }


    }
    /**
     * 複数選択モードの復帰
     *
     */
    public void resetDisplayMode() {
        Log.d("FGCTaskX", "displayModeReset mPosition=" + position);
        // Searchviewを閉じる
        cancelSearch();
        // Setting the flag to true and then toggling it always leaves selectMode false and the
        // list in normal mode, whatever the mode was before.
        selectMode = true;
        if(selectMode) selectMode=toggleSelectMode(selectMode, adapter);
    }


    //文字変化のコールバックメソッド
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d("FGCTaskX","*** onQueryTextChange ***");
        // 検索時の動作
        Filter filter = adapter.getFilter();
        // An empty query clears the filter only after a non-empty query has set filtering.
        if (TextUtils.isEmpty(newText)) {
            // nullや空文字のときは絞り込みを解除する
            if(filtering){
                filter.filter(null);
            }
        } else {
            // 配列を絞り込む
            filter.filter(newText.toString());
            filtering = true;
        }
        return true;
    }

    //エンターキー押下のコールバックメソッド
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d("FGCTaskX","*** onQueryTextSubmit ***");
        // Returning false lets SearchView handle the submit its default way; filtering happens in
        // onQueryTextChange.
        return false;
    }

    /**
     * フラグメントの状態を保存する
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the superclass state is saved; selectMode, filtering and the filter flags are not
        // stored in outState.
        super.onSaveInstanceState(outState);
        Log.d("FGCTaskX","onSaveInstanceState");
    }
} // class MainFragment End

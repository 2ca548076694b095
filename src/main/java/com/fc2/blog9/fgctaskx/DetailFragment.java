/*
 * Shows the details of one task and lets the user change its status, open its prerequisites, or
 * open a task tree. The ID array passed to newInstance holds the shown task at index 0 and its
 * prerequisites after it, and the three prerequisite rows show them. Each onStart opens a new
 * TaskDbHelper and TaskRepository, loads the listed tasks, fills the views and installs the click
 * listeners. onPause closes both again. Status changes are written through the repository and
 * reported to the host through FragmentListener. Prerequisite and tree buttons replace this
 * fragment in R.id.content with another DetailFragment or a TaskTreeFragment, adding each to the
 * back stack.
 */
package com.fc2.blog9.fgctaskx;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

/**
 * タスクの詳細を表示するフラグメント
 */
public class DetailFragment extends Fragment {

    /**
     * Set when the options menu is created; the share menu item gives it a new intent each time
     * that item is selected.
     */
    private ShareActionProvider shareProvider;
    /**
     * The host activity, which must implement FragmentListener. It is non-null from onAttach to
     * onDetach and receives status updates, FAB visibility, the close notice and the task note
     * text.
     */
    private FragmentListener listener;
    /**
     * Replaced in every onStart and closed in every onPause. Indices from indexOfTask are
     * positions in this repository, so they must not be kept across a restart.
     */
    private TaskRepository taskStore;
    private TaskTheme colorResolver;
    private Settings settings;
    private TaskDbHelper dbHelper;

    private View rootView;
    private Activity activity;
    private TextView titleView;
    private TextView descriptionView;
    private TextView noteView;
    private TextView bonusView;
    private TextView rewardView;
    private TextView categoryView;
    private TextView startDateView;
    private TextView taskIdView;
    private TextView cycleView;
    private TextView statusView;
    private TextView labelStatusView;
    private Button taskTreeButton;
    /**
     * Computed once in onCreate from the checkmark style setting; prerequisite rows show it for
     * statuses 1, 2 and 4.
     */
    private String checkmarkText;
    /**
     * The main task's notes8 value, or null when that value is null or empty. The area-copy menu
     * item uses null to choose its no-data message.
     */
    private String areaInfo;
    /**
     * Index 0 is the task shown here; indices 1 to 3 feed the prerequisite rows and buttons in
     * that order.
     */
    private String[] taskIds;
    /**
     * Value 1 means this screen was opened from another detail screen. It controls FAB visibility,
     * the back-stack name used for prerequisite jumps, and whether callFromActivityFAB does
     * anything.
     */
    private int callMode;
    /**
     * Nothing resets this once it leaves NotInspected, so the follow-on check runs at most once
     * per fragment instance.
     */
    private InspectionState inspectionState = InspectionState.NotInspected;   // 後続タスクのチェック状態
    /**
     * Row i shows the prerequisite taskIds[i + 1].
     */
    private TextView[] precondStatusViews = new TextView[3];    // 前提条件ステータス
    private Button[] precondButtons = new Button[3];            // 前提条件ボタン

    /**
     * インスタンスを生成
     * @param taskIds タスクID
     * @param mode モード
     */
    public static DetailFragment newInstance(String[] taskIds, int mode) {
        // The "TASK_ID" and "CALLMODE" keys must match the keys read back in onCreate.
        DetailFragment f = new DetailFragment();
        // DetailFragmentに渡すデータをBundleにまとめる
        Bundle args = new Bundle();
        args.putStringArray("TASK_ID", taskIds);
        args.putInt("CALLMODE", mode);
        // 引数をセット
        f.setArguments(args);

        return f;
    }

    /**
     * 土台となるActivityが生成された際に呼ばれる
     * @param context Activity Context
     */
    @Override
    public void onAttach(Context context) {
        // The host is required to implement FragmentListener; otherwise attaching fails with a
        // RuntimeException.
        super.onAttach(context);
        Log. d("FGCTaskX","onAttach");

        // 親アクティビティを取得
        activity = (Activity) context;

        // このフラグメントをホストするアクティビティがリスナーを実装していることを確認
        if (context instanceof FragmentListener) {
            // アタッチされたアクティビティのコールバックをセット
            listener = (FragmentListener) context;
        } else {
            // 実装されていない場合には例外をスロー
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }

    }

    /**
     * フラグメント作成処理
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundleから引数を取得
        if (getArguments() != null) {
            taskIds = getArguments().getStringArray("TASK_ID");
            callMode = getArguments().getInt("CALLMODE");
        }

        // From here on, taskIds must be non-null and hold at least one ID, because index 0 is read
        // throughout the fragment.
        Log. d("FGCTaskX",">>>newInstance mTxvTaskID=" + taskIds[0] + " 件数=" + taskIds.length);

        settings = new Settings();
        // The loaded settings decide the checkmark style here and whether resource values are
        // shown in displayItem.
        settings.loadSettings(getActivity());

        // チェックマーク文字
        checkmarkText = TaskUtils.getCheckmark(getActivity(), settings.getCheckmarkStyle());

        colorResolver = new TaskTheme(getActivity());

        // オプションメニュー
        setHasOptionsMenu(true);

    }

    /**
     * ビュー作成時の処理
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View Activity View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // レイアウトを取得
        rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        // ツールバーをセットアップ
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // The toolbar is looked up in the host activity's layout, not in rootView, through the
        // activity field set in onAttach. It becomes the support action bar with an empty title,
        // and the detail options menu appears on it.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        appCompatActivity.setSupportActionBar(toolbar);
        // アップボタンを表示
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // ビューのセットアップ作業
        findViews();
        // findViews must run first, because this call and every later view access go through the
        // fields it assigns.
        enableTextSelection();

        return rootView;
    }

    /**
     * 可視状態になった際の処理
     */
    @Override
    public void onStart() {
        super.onStart();
        Log. d("FGCTaskX","fragment#onStart");

        // The new helper and repository here are paired with the closes in onPause, so each
        // visible period has its own open database.
        dbHelper = new TaskDbHelper(getActivity());
        taskStore = new TaskRepository(getActivity(), dbHelper);
        taskStore.loadTasks(taskIds, false);

        // displayItem sets taskTreeButton's tag and areaInfo before any listener or menu handler
        // can read them.
        displayItem();
        setClickListeners();

        // 呼び出しモードに応じてFABボタンのモードを設定
        if (callMode == 1) {
            listener.setFabMode(View.VISIBLE);
        } else {
            listener.setFabMode(View.INVISIBLE);
        }

        // Runs after displayItem, so the host receives the title and note text that were just
        // displayed.
        listener.showTaskNote(taskIds[0], titleView.getText().toString(), noteView.getText().toString());

    }

    /**
     * 画面が非表示になった際の処理
     */
    @Override
    public void onPause(){
        super.onPause();

        Log. d("FGCTaskX","fragment#onPause");

        // Closes the resources opened in onStart; the next onStart opens fresh ones.
        taskStore.dbClose();
        dbHelper.close();

    }

    /**
     * アクティビティから切り離された際の処理
     */
    @Override
    public void onDetach(){
        super.onDetach();

        // Drops the references to the host activity so this fragment no longer holds it after it
        // is detached.
        listener = null;
        activity = null;
    }

    /**
     * オプションメニュー作成時の処理
     * @param menu Menu
     * @param inflater MenuInflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        Log.d("FGCTaskX", "DetailFragment#onCreateOptionsMenu");

        // The menu is inflated with the activity's inflater. The share item is expected to declare
        // a ShareActionProvider, which is cast and kept.
        getActivity().getMenuInflater().inflate(R.menu.detail_options, menu);

        // ShareActionProviderを取得
         shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menuShareAction));

    }

    /**
     * オプションアイテムが選択された際の処理
     * @param item MenuItem
     * @return boolean 処理完了時にtrueを返す（他のリスナーを呼び出さない）
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        Log. d("FGCTaskX","===> onOptionsItemSelected *** ");

        // Each handled item returns true. Unknown items return false, so other handlers can still
        // process them.
        switch (item.getItemId()) {

            case R.id.menuHelp:
                Log. d("FGCTaskX","menu ==> menuHelp");
                // The help item is handled but only logs.
                return true;

            case android.R.id.home:
                Log. d("FGCTaskX","===> ホームが押された *** ");
                // The host is told the detail screen is closing before the activity finishes.
                listener.onDetailClosed();

                getActivity().finish();
                return true;

            case R.id.menuShareAction :
                Log. d("FGCTaskX","menu ==> menuShareAction");
                // The share intent carries only the title as plain text, and it is attached to the
                // provider when this item is selected.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, titleView.getText().toString());
                shareIntent.setType("text/plain");
                shareProvider.setShareIntent(shareIntent);
                return true;

            case R.id.menuWeb :
                Log. d("FGCTaskX","menu ==> menuWeb");
                intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY,titleView.getText().toString());
                startActivity(intent);
                return true;

            case R.id.menuNote :
                // Opens BaseActivity with operation mode 700, passing the task ID, the displayed
                // title and the displayed note text.
                intent = new Intent(getActivity(), BaseActivity.class);
                intent.putExtra("OPERATION_MODE", 700);
                intent.putExtra("TASK_ID", taskIds[0]);
                intent.putExtra("TASK_TITLE", titleView.getText().toString());
                intent.putExtra("TASK_INFO", noteView.getText().toString());
                startActivity(intent);
                return true;

            case R.id.menuFollowOn :
                openTaskTree(401);
                return true;

            case R.id.menuAreaCopy :
                Log. d("FGCTaskX","menu ==> menuAreaCopy");
                // areaInfo is null when the task has no notes8 text, and a no-data message is
                // shown instead of copying.
                if (areaInfo != null) {
                    copyToClipboard(getActivity(), areaInfo);
                    TaskUtils.showSnackbarLong(rootView, getString(R.string.msg_areainfo_copy));
                } else {
                    TaskUtils.showSnackbarLong(rootView, getString(R.string.msg_areainfo_nodata));
                }
                return true;

            case R.id.menuClear:
            case R.id.menuCurrent:
            case R.id.menuHold:
            case R.id.menuComplete:
                Log. d("FGCTaskX","menu ==> menuComplete");

                // Complete maps to status "1" for one-off tasks and "4" for repeating tasks; Hold
                // maps to "2", Current to "3" and Clear to "0". resId is the message used if the
                // change is rejected below.
                int resId = 0;
                String status = null;
                final int index = taskStore.indexOfTask(taskIds[0]);

                if (taskStore.isOnce(index) && item.getItemId() == R.id.menuComplete) {
                    status = String.valueOf(1);
                    resId =  R.string.msg_err_complete;
                } else if (!taskStore.isOnce(index) && item.getItemId() == R.id.menuComplete) {
                    status = String.valueOf(4);
                    resId =  R.string.msg_err_complete;
                } else if (item.getItemId() == R.id.menuHold) {
                    status = String.valueOf(2);
                    resId =  R.string.msg_err_hold;
                } else if (item.getItemId() == R.id.menuCurrent) {
                    status = String.valueOf(3);
                    resId =  R.string.msg_err_current;
                } else if (item.getItemId() == R.id.menuClear) {
                    status = String.valueOf(0);
                    resId =  R.string.msg_err_clear;
                }

                // 単発ミッションの同一ステータス変更時のエラーチェック
                if (taskStore.isOnce(index) && taskStore.getStatus(index).equals(status)) {
                    if (item.getItemId() == R.id.menuComplete){
                        // The complete case uses the snackbar that offers to open follow-on tasks;
                        // the other cases show a plain message.
                        showSnackbarMessage(resId);
                    } else {
                        TaskUtils.showSnackbarResId(getView(), resId);
                    }
                    return true;
                }

                // The database row is written first. Then the in-memory copy and its update date
                // are changed, so the status label built below shows the new values.
                taskStore.updateStatus(taskIds[0], status);
                taskStore.setStatus(index, status);
                taskStore.stampUpdateDate(index);
                // Follows the same display rule as displayItem: one-off tasks show the status
                // alone, and repeating tasks also show the update date.
                if (taskStore.isOnce(index)) {
                    statusView.setText(TaskUtils.getStatusText(getActivity(), taskStore.getStatus(index)));
                } else {
                    statusView.setText(TaskUtils.getStatusLabel(getActivity(), taskStore.getStatus(index), taskStore.getUpdateDate(index)));
                }
                TaskUtils.fadeIn(statusView, 300);

                if (item.getItemId() == R.id.menuClear) {
                    TaskUtils.showSnackbarLong(getView(), getString(R.string.msg_status_clear));
                } else if (item.getItemId() == R.id.menuComplete) {
                    showSnackbarMessage(R.string.msg_multiselect_complete); // スナックバでメッセージ表示
                }
                // Reports the new status to the host, then recolours the label; setStatusColor
                // throws for statuses outside 0 to 4.
                updateStatusInfo();
                setStatusColor(status);
                return true;

        }
        return false;
    }

    /**
     * コンポーネントを取得する
     */
    private void findViews(){
        Log. d("FGCTaskX","findViews");

        titleView = rootView.findViewById(R.id.txvTitle);
        descriptionView = rootView.findViewById(R.id.txvDescription);
        noteView = rootView.findViewById(R.id.txvNote);
        startDateView = rootView.findViewById(R.id.txvStartDate);
        categoryView = rootView.findViewById(R.id.txvCategory);
        taskIdView = rootView.findViewById(R.id.txvTaskID);
        cycleView = rootView.findViewById(R.id.txvCycle);
        statusView = rootView.findViewById(R.id.txvStatus);
        labelStatusView = rootView.findViewById(R.id.txvLabelStatus);

        rewardView = rootView.findViewById(R.id.txvRewardSummary);
        bonusView = rootView.findViewById(R.id.txvBonus);

        // 前提条件ステータス/ボタン
        precondStatusViews[0] = rootView.findViewById(R.id.txvPrecondStat1);
        precondStatusViews[1] = rootView.findViewById(R.id.txvPrecondStat2);
        precondStatusViews[2] = rootView.findViewById(R.id.txvPrecondStat3);
        precondButtons[0] = rootView.findViewById(R.id.btnPrecond1);
        precondButtons[1] = rootView.findViewById(R.id.btnPrecond2);
        precondButtons[2] = rootView.findViewById(R.id.btnPrecond3);
        taskTreeButton = rootView.findViewById(R.id.btnTaskTree);

    }

    /**
     * タスクの内容を表示する
     */
    private void displayItem(){

        // Every getter below uses this one index for the main task, taskIds[0].
        final int index = taskStore.indexOfTask(taskIds[0]);
        Log. d("FGCTaskX","displayItem index=" + index);

        // エリア情報
        if (taskStore.getNotes8(index) != null  && !taskStore.getNotes8(index).isEmpty()) {
            areaInfo = taskStore.getNotes8(index);
        } else {
            areaInfo = null;
        }

        // startDateView shows the task id and taskIdView shows the notes3 date.
        // openTaskTree passes taskIdView's text to the tree.
        titleView.setText(taskStore.getTitle(index));
        descriptionView.setText(TaskUtils.unescapeNewlines(taskStore.getDescription(index)));
        noteView.setText(TaskUtils.unescapeNewlines(taskStore.getNote(index)));

        // 設定に基づいて資源表示を変更
        if (settings.isResourceDisplay()) {
            // When resource display is enabled, bonus_format is filled with catSort, idSort, cycle
            // and steps in that order. Otherwise the view is removed from the layout.
            bonusView.setText(String.format(getString(R.string.bonus_format),
                    taskStore.getCatSort(index), taskStore.getIdSort(index),
                    taskStore.getCycle(index), taskStore.getSteps(index)));
        } else {
            // 資源非表示
            bonusView.setVisibility(View.GONE);
        }

        // 報酬内容
        if(taskStore.getNotes1(index).equals("")){
            rewardView.setText(TaskUtils.unescapeNewlines(taskStore.getNotes2(index)));
        } else {
            rewardView.setText(TaskUtils.unescapeNewlines(taskStore.getNotes1(index)
                    + "\n" + taskStore.getNotes2(index) ));
        }

        Log.d("FGCTaskX","mDataStore.getStatus(index)=" + taskStore.getStatus(index));
        cycleView.setText(TaskUtils.getCycleText(getActivity(), taskStore.getCycleType(index), 1));

        // 単発タスク以外は更新日を含めてステータスを表示
        if (taskStore.isOnce(index)) {
            statusView.setText(TaskUtils.getStatusText(getActivity(), taskStore.getStatus(index)));
        } else {
            statusView.setText(TaskUtils.getStatusLabel(getActivity(), taskStore.getStatus(index), taskStore.getUpdateDate(index)));
        }

        // Also runs setStatusColor, which needs the stored status to be one of "0" to "4".
        setStatusColor(taskStore.getStatus(index));

        categoryView.setText(taskStore.getName(index));
        startDateView.setText(taskStore.getTaskId(index));
        taskIdView.setText(formatDate(taskStore.getNotes3(index)));

        // 前提条件ステータス/ボタン
        for (int i = 0; i < precondStatusViews.length; i++) {
            precondStatusViews[i].setVisibility(View.INVISIBLE);
            precondButtons[i].setVisibility(View.INVISIBLE);
        }

        // The tag starts as NODATA and becomes EXIST only when at least one prerequisite is found
        // in the repository; openTaskTree(400) reads it.
        taskTreeButton.setTag(ButtonState.NODATA);

        int precondIndex;

        for (int i = 1; i < taskIds.length; i++) {
            // 先行タスクのステータス確認
            precondIndex = taskStore.indexOfTask(taskIds[i]);
            // A prerequisite ID not found in the repository still gets a visible button, showing
            // just the ID through the no-data format. Its status mark stays hidden and the tree
            // tag is not changed.
            if (precondIndex < 0) {
                precondButtons[i - 1].setText(String.format(getString(R.string.requirements_button_nodata), taskIds[i]));
                precondButtons[i - 1].setVisibility(View.VISIBLE);
                precondStatusViews[i - 1].setVisibility(View.INVISIBLE);
            } else {
                precondButtons[i - 1].setText(String.format(getString(R.string.requirements_button_nomal),
                        taskStore.getTitle(precondIndex), taskIds[i]));
                precondButtons[i - 1].setVisibility(View.VISIBLE);
                taskTreeButton.setTag(ButtonState.EXIST);

                // A repeating prerequisite with status 0 shows its cycle text (mode 2) instead of
                // a status mark. The status must parse as an integer.
                if (!taskStore.isOnce(precondIndex) && Integer.valueOf(taskStore.getStatus(precondIndex)) == 0) {
                    // 継続ミッションでステータス未設定の時
                    precondStatusViews[i - 1].setText(TaskUtils.getCycleText(getActivity(), taskStore.getCycleType(precondIndex), 2));
                    precondStatusViews[i - 1].setVisibility(View.VISIBLE);
                } else {
                    setPrecondStatus(precondStatusViews[i - 1], taskStore.getStatus(precondIndex));
                }

            }
        }

    }

    /**
     * TextViewコンポーネントのテキスト選択を可能にする
     */
    private void enableTextSelection() {

        // Makes these views selectable so their text can be copied; the status, cycle and category
        // views stay non-selectable.
        titleView.setTextIsSelectable(true);
        descriptionView.setTextIsSelectable(true);
        noteView.setTextIsSelectable(true);
        bonusView.setTextIsSelectable(true);
        rewardView.setTextIsSelectable(true);
        startDateView.setTextIsSelectable(true);
        taskIdView.setTextIsSelectable(true);

    }

    /**
     * クリック時のリスナーをセットする
     */
    private void setClickListeners() {

        // All three buttons get the listener, including hidden ones; hidden buttons cannot be
        // tapped, so unused IDs are not read.
        for (Button button : precondButtons) {
            button.setOnClickListener(btnRequirementsListener);
        }

        taskTreeButton.setOnClickListener(taskTreeClickListener);
        taskTreeButton.setOnLongClickListener(taskTreeLongClickListener);
        // The status value and its label share one listener, so tapping either shows the update
        // date.
        statusView.setOnClickListener(statusClickListener);
        labelStatusView.setOnClickListener(statusClickListener);

    }

    /**
     * ステータス情報を更新
     */
    private void updateStatusInfo() {

        // Reports only when the task is still present under the same ID. The stored status string
        // is parsed to an int before it is passed to the host.
        int index = taskStore.indexOfTask(taskIds[0]);
        if (index >= 0 && taskIds[0].
                equals(taskStore.getTaskId(index))){

            int status = Integer.parseInt(taskStore.getStatus(taskStore.indexOfTask(taskIds[0])));
            listener.updateStatus(taskIds[0], status);

        }

    }

    /**
     * yyyyMMdd形式の文字列を表示用の日付に変換する
     * @param date String
     * @return String
     */
    private String formatDate(String date) {
        // The input must hold at least eight digit characters in year, month, day order. A zero
        // year part such as "0000" gives "***". A non-zero year with a "00" month or day part
        // gives the year-only format.
        int year = Integer.parseInt(date.substring(0, 4)); // 年
        int month = Integer.parseInt(date.substring(4, 6)); // 月
        int day = Integer.parseInt(date.substring(6, 8)); // 日

        if (year == 0) {
            return "***";
        } else if (month == 0 || day == 0) {
            return String.format(getString(R.string.date_format_y), year);
        }
        return String.format(getString(R.string.date_format_ymd), year, month, day);
    }

    /**
     * クリップボードにテキストをコピー
     * @param context Context
     * @param text String
     */
    static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy happens only on HONEYCOMB or later; on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipData clip = ClipData.newPlainText("LABEL", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * 前提条件ボタンのクリックリスナー
     */
    View.OnClickListener btnRequirementsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // A separate repository on the shared dbHelper is used so the lookup below does not
            // disturb taskStore's loaded rows.
            TaskRepository repository = new TaskRepository(getActivity(), dbHelper);
            Log. d("FGCTaskX","btnRequirementsListener");

            String taskId = null;

            // Each button maps to the prerequisite at the same position plus one: btnPrecond1 to
            // taskIds[1], and so on.
            switch(v.getId()){

                case R.id.btnPrecond1:
                    Log. d("FGCTaskX","btnRequirements1");
                    taskId = taskIds[1];
                    break;
                case R.id.btnPrecond2:
                    Log. d("FGCTaskX","btnRequirements2");
                    taskId = taskIds[2];
                    break;
                case R.id.btnPrecond3:
                    Log. d("FGCTaskX","btnRequirements3");
                    taskId = taskIds[3];
                    break;
                default:
                    throw new IllegalArgumentException("err btnRequirementsListener");
            }

            // A prerequisite that is no longer in the task list has no detail to open.
            if (repository.loadTaskById(taskId) == 0) return;

            // Builds the ID array the new screen expects: the clicked prerequisite first, then its
            // notes5, notes6 and notes7 values. These are the same fields that taskExists treats
            // as prerequisite links.
            String[] precondTask = TaskUtils.nonEmptyStrings(taskId, repository.getNotes5(0),
                    repository.getNotes6(0), repository.getNotes7(0));

            // トランザクションを開始
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // セットする画面のオブジェクトを生成
            DetailFragment fragment = DetailFragment.newInstance(precondTask, 1); // 詳細画面からの呼び出し
            transaction.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.replace(R.id.content, fragment);

            // Only the first jump from a callMode 0 screen is named "TOP"; deeper jumps are
            // unnamed. Popping "TOP" inclusively in callFromActivityFAB therefore unwinds the
            // whole chain.
            if (callMode == 0) {
                transaction.addToBackStack("TOP");
            } else {
                transaction.addToBackStack(null);
            }
            transaction.commit();
            repository.dbClose();

        }

    };

    /**
     * 前提タスクのツリーを表示
     */
    View.OnClickListener taskTreeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A tap opens the prerequisite tree (400).
            openTaskTree(400);
        }
    };

    /**
     * 後続タスクのツリーを表示
     */
    View.OnLongClickListener taskTreeLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // A long press opens the follow-on tree (401), and returning true consumes the press
            // so no tap follows.
            openTaskTree(401);
            return true;
        }
    };

    /**
     * ステータスクリック時のリスナー
     */
    View.OnClickListener statusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 更新日を表示
            int index = taskStore.indexOfTask(taskIds[0]);

            // Without an update date nothing is shown.
            if (taskStore.getUpdateDate(index) != null) {

                String msg = String.format(getString(R.string.format_datecheck_msg), TaskUtils.formatDate(taskStore.getUpdateDate(index)));
                TaskUtils.showSnackbarLong(statusView, msg);
            }

        }
    };

    /**
     * タスクツリーを開く
     * @param operationMode 操作モード（400:前提タスク，401:後続タスク）
     */
    private void openTaskTree(int operationMode) {

        // リンクが存在しないときはメッセージを出して終わり
        // 後続タスク
        if (operationMode == 401
                && checkInspection() == InspectionState.Nodata) {
            TaskUtils.showSnackbarResId(getView(), R.string.msg_err_followontask_notexist);
            return;
        }

        // 前提タスク
        if (operationMode == 400
                && taskTreeButton.getTag().equals(ButtonState.NODATA)) {
            TaskUtils.showSnackbarResId(getView(), R.string.msg_err_followtask_notexist);
            return;
        }

        try {

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            TaskTreeFragment fragment = TaskTreeFragment.newInstance(operationMode,
                    taskIds[0], titleView.getText().toString(), taskIdView.getText().toString());

            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.replace(R.id.content, fragment, "TREE_FRAGMENT");
            // The "TREE" back-stack entry and the "TREE_FRAGMENT" tag are what callFromActivityFAB
            // looks for.
            transaction.addToBackStack("TREE");
            transaction.commit();

        } catch(NullPointerException e) {
            Log.e("FGCTaskX", "execTaskTree エラー発生（問題なし）:" + e.toString() );
        }
    }

    /**
     * 指定タスクを前提条件に持つタスクが存在するかどうかを返す
     * @param taskId String
     * @return boolean
     */
    private boolean taskExists(String taskId) {
        // Uses its own helper and repository, closed before returning, and leaves taskStore
        // untouched. It scans the loaded rows and stops at the first one whose notes5, notes6 or
        // notes7 equals taskId.
        boolean result = false;

        TaskDbHelper dbHelper = new TaskDbHelper(getActivity());
        TaskRepository taskRepository = new TaskRepository(getActivity(), dbHelper);

        taskRepository.loadTasks(new String[] {null}, false);
        for (int i = 0; i < taskRepository.getCount(); i++) {
            Log.d("FGCTaskX", taskRepository.getTaskId(i) + " 1=" + taskRepository.getNotes5(i)
                    +" 2=" + taskRepository.getNotes6(i) + " 3=" +  taskRepository.getNotes7(i));
            if (taskRepository.getNotes5(i).equals(taskId)
                    || taskRepository.getNotes6(i).equals(taskId)
                    || taskRepository.getNotes7(i).equals(taskId)) {
                result = true;
                break;
            }
        }

        taskRepository.dbClose();
        dbHelper.close();

        return result;
    }

    /**
     * アクティビティのFABボタンから操作されたときの処理
     */
    public void callFromActivityFAB() {
        Log.d("FGCTaskX", "callFromActivityFAB");

        // Acts only for screens opened from another detail screen.
        if (callMode == 1) {

            // 後続タスク表示（ツリー）のバックスタックチェック
            FragmentManager manager = getFragmentManager();

            // With no tree fragment present, everything up to and including "TOP" is popped. With
            // a tree present, flag 0 pops only the entries above "TREE" and keeps the tree itself.
            if (manager.findFragmentByTag("TREE_FRAGMENT") == null) {
                // POP_BACK_STACK_INCLUSIVE also removes the "TOP" entry, returning to the screen
                // below the first detail jump.
                manager.popBackStack("TOP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                manager.popBackStack("TREE", 0);
            }

        }

    }

    /**
     * 後続タスクが存在するかチェックする処理
     * @return InspectionState 確認した後続タスクの状態
     */
    private InspectionState checkInspection() {

        // The first call runs taskExists, which reads every task. Later calls return the cached
        // Exist or Nodata.
        if (inspectionState == InspectionState.NotInspected) {
            // 未チェックのときだけチェックを行い，結果をキャッシュする
            inspectionState = taskExists(taskIds[0]) ? InspectionState.Exist : InspectionState.Nodata;
        }

        return inspectionState;

    }

    /**
     * スナックバーでメッセージを表示する
     * @param resId int
     */
    private void showSnackbarMessage(int resId) {

        showSnackbar(getString(resId));

    }

    /**
     * 後続タスクを開くアクション付きのスナックバーでメッセージを表示する
     * @param message String
     */
    private void showSnackbar(String message) {

        Snackbar s = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);

        int resid;
        View.OnClickListener listener;

        // The action depends on whether follow-on tasks exist: it either opens the follow-on tree
        // or shows a longer not-found toast.
        if (checkInspection() == InspectionState.Exist) {
            resid = R.string.menu_options_followon;
            listener = new View.OnClickListener() {
                boolean flag = false;

                @Override
                public void onClick(View v) {
                    // The flag lets one snackbar open the tree at most once, even if its action is
                    // tapped again.
                    if (!flag) openTaskTree(401);
                    flag = true;
                }
            };
        } else {
            resid = R.string.msg_err_followontask_notexist;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), R.string.msg_err_followontask_notexist_long, Toast.LENGTH_SHORT).show();
                }
            };
        }

        s.setAction(resid, listener);

        // The action text colour comes from the color_snackbar_action resource.
        s.setActionTextColor(getResources().getColor(R.color.color_snackbar_action));
        s.show();

    }

    /**
     * 前提条件のステータスを設定
     * @param statusView 変更対象
     * @param status ステータスコード
     * @return 表示したときtrue
     */
    private boolean setPrecondStatus(View statusView, String status) {

        // Status 3 shows the current mark in status colour 2, and statuses 1, 2 and 4 show the
        // checkmark in status colour 1. Any other value hides the mark and returns false. The
        // status must parse as an integer.
        boolean result = true;

        TextView textView = (TextView) statusView;

        switch (Integer.parseInt(status)) {
            case 3:
                textView.setText(getActivity().getString(R.string.status_current_1char));
                textView.setTextColor(colorResolver.getStatusColor(2));
                break;
            case 1:
            case 2:
                textView.setText(checkmarkText);
                textView.setTextColor(colorResolver.getStatusColor(1));
                break;
            case 4:
                textView.setText(checkmarkText);
                textView.setTextColor(colorResolver.getStatusColor(1));
                break;
            default:
                textView.setVisibility(View.INVISIBLE);
                result = false;
        }

        if (result) {
            textView.setVisibility(View.VISIBLE);
        }

        return result;
    }

    /**
     * ステータス文字色の変更
     * @param status String
     */
    private void setStatusColor(String status) {

        Log. d("FGCTaskX","setStatusColor=" + status);
        // Statuses 1 and 2 get the complete colours and background, and 3 gets the current ones.
        // Statuses 0 and 4 use bonusView's default text colour on a transparent background, which
        // still works when bonusView is hidden. Any other value throws.
        switch (Integer.valueOf(status.toString())){

            case 1:
            case 2:
                statusView.setTextColor(getResources().getColor(R.color.color_detail_status_text_complete));
                statusView.setBackgroundResource(R.drawable.taskcomplete_detail);
                break;

            case 3:
                statusView.setTextColor(getResources().getColor(R.color.color_detail_status_text_current));
                statusView.setBackgroundResource(R.drawable.taskcurrent_detail);
                break;

            case 4:
                statusView.setTextColor(bonusView.getTextColors().getDefaultColor());
                statusView.setBackgroundResource(R.drawable.background_transparent);
                break;

            case 0:
                statusView.setTextColor(bonusView.getTextColors().getDefaultColor());
                statusView.setBackgroundResource(R.drawable.background_transparent);
                break;

            default:
                throw new RuntimeException("err program miss!");

        }

    }

    /**
     * ボタンの状態
     */
    private enum ButtonState
    {
        /**
         * Stored as taskTreeButton's tag, recording whether any prerequisite was found.
         */
        NODATA, EXIST;
    }

    /**
     * 後続タスクのチェック状態
     */
    enum InspectionState
    {
        /**
         * NotInspected is the starting value; checkInspection replaces it with Nodata or Exist.
         */
        NotInspected, Nodata, Exist;
    }


    /**
     * ホストするアクティビティが実装するリスナー
     */
    public interface FragmentListener {

        /**
         * タスクのステータスを更新する
         * @param taskId タスクID
         * @param newStat 新しいステータス
         */
        void updateStatus(String taskId, int newStat);

        /**
         * FABボタンのモードを設定する
         * @param mode モード
         */
        void setFabMode(int mode);

        /**
         * 画面終了を知らせる処理
         */
        void onDetailClosed();

        /**
         * 選択タスクの情報
         * @param taskId タスクID
         * @param title タイトル
         * @param details 詳細
         */
        void showTaskNote(String taskId, String title, String details);

    }

}

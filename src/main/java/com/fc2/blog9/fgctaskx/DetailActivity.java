package com.fc2.blog9.fgctaskx;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

/**
 * 展開内表示Activity
 *
 */
public class DetailActivity extends AppCompatActivity
            implements DetailFragment.FragmentListener {

    private static final String ACT_TAG = "FGCTaskX";

    private Toolbar toolbar;
    private FloatingActionButton fab;

    /**
     * Read from the TASK_ID string-array extra in onCreate; the result sent back uses only element
     * 0.
     */
    String[] taskIds;
    /**
     * These three hold whatever showTaskNote last received; before the first call they are null,
     * and a toolbar tap then sends null extras.
     */
    String taskId;
    String taskTitle;
    String taskInfo;

    /**
     * Task id to new status value; each later update for the same id replaces the earlier one, so
     * the caller sees only the last status of each task.
     */
    HashMap<String, Integer> statusMap = new HashMap<>();

    /**
     * ツールバークリックリスナー
     */
    View.OnClickListener toolbarClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Noteフラグメント表示
            Intent intent = new Intent(getApplicationContext(), BaseActivity.class);
            // 700 is the mode BaseActivity uses to choose the note-edit fragment instead of
            // maintenance.
            intent.putExtra("OPERATION_MODE", 700);
            intent.putExtra("TASK_ID", taskId);
            intent.putExtra("TASK_TITLE", taskTitle);
            intent.putExtra("TASK_INFO", taskInfo);
            startActivity(intent);
        }
    };

    /**
     * FABクリックリスナー
     */
    View.OnClickListener fabClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(ACT_TAG, "mFabFabReturnListener ボタン ");
            // The FAB has no action of its own; it forwards to whichever fragment occupies
            // R.id.content, and any other fragment type, or none, means nothing happens.
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);
            if (frag != null && frag instanceof DetailFragment) {
                ((DetailFragment)frag).callFromActivityFAB();
            } else if (frag != null && frag instanceof TaskTreeFragment) {
                ((TaskTreeFragment)frag).callFromActivityFAB();
            }
        }
    };

    //結果設定
    private void sendResult () {
        //戻り値設定
        Log.d(ACT_TAG, "*** setResultCode ***");
        Intent resultIntent = new Intent();
        // Requires taskIds to hold at least one element; the map is passed as a Serializable
        // extra.
        resultIntent.putExtra("TASK_ID", taskIds[0]);
        resultIntent.putExtra("UPDATESTATUS", statusMap);
        setResult(RESULT_OK, resultIntent);
    }
    /**
     * 　フラグメントより制御される
     * FABの状態を設定する
     * @param mode - VISIBLE | INVISIBLE
     */
    @Override
    public void setFabMode(int mode) {
        Animation anim;
        //アニメーション再生
        if(fab.getVisibility() != mode && mode == View.VISIBLE){
            anim = AnimationUtils.loadAnimation(this, R.anim.fab_animation_in);
            fab.startAnimation(anim);
        }else if(fab.getVisibility() != mode && mode == View.INVISIBLE){
            anim = AnimationUtils.loadAnimation(this, R.anim.fab_animation_out);
            fab.startAnimation(anim);
        }
        //設定
        fab.setVisibility(mode);
    }

    /**
     * 　フラグメントより制御される
     *   戻り値設定のみ
     */
    @Override
    public void onDetailClosed() {
        Log.d(ACT_TAG, "onFragmentInteraction パラメータ無し");
        // 戻り値を設定する
        sendResult();
    }

    /**
     * フラグメントより制御される
     * 　状態マップ更新
     * @param key - この値を元にマップを検索して、状態値を差し替える
     * @param value - マップ中の状態値
     */
    @Override
    public void updateStatus(String key, int value) {
        Log.d(ACT_TAG, "onFragmentInteraction taskID=" + key + " updateStatus=" + value);
        // For example, updateStatus("A", 1) followed by updateStatus("A", 3) leaves a single
        // entry, A mapped to 3.
        statusMap.put(key, value);   //存在する場合は上書き、しない場合は追加

    }
    /**
     * フラグメントより制御される
     * ノート表示用の値を保持する
     * @param taskID - タスクID
     * @param title - タイトル
     * @param note - ノート
     */
    @Override
    public void showTaskNote (String taskID, String title, String note) {
        taskId = taskID;
        taskTitle = title;
        taskInfo = note;
    }

    // ------- Activityライフサイクル ------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(ACT_TAG, "DetailActivity#onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
    }

    //バックキー処理
    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity; otherwise the
        // caller would not receive the updated statuses.
        Log.d(ACT_TAG, "===> onBackPressed");

        //戻り値設定
        sendResult();

        // 通常バックキー処理(finish()呼び出し処理）
        super.onBackPressed();
    }

    /**
     * 展開内表示画面生成
     * 　DetailFragmentをセットする
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(ACT_TAG, "DetailActivity#onCreate");

        //タスクID一覧取得
        Intent intent = getIntent();
        taskIds = intent.getStringArrayExtra("TASK_ID");

        setContentView(R.layout.activity_detail);

        //単一フラグメントのみ作成
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The detail pages always open at the first id in the array.
            int page = 0;
            transaction.replace(R.id.content, DetailFragment.newInstance(taskIds, page));
            transaction.commit();
        }

        //ＦＡＢ -- 戻り（完了）ボタン
        fab = findViewById(R.id.fab);
        // The FAB starts hidden here and appears only when the fragment calls setFabMode with
        // VISIBLE.
        fab.setOnClickListener(fabClickListener);
        //非表示
        fab.setVisibility(View.INVISIBLE);

        //TOOLBAR - ノート表示
        toolbar = findViewById(R.id.toolbar);
        toolbar.setOnClickListener(toolbarClickListener);

        Log.d(ACT_TAG, "onCreate finish");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(ACT_TAG, "DetailActivity#onPause");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(ACT_TAG, "DetailActivity#onRestoreInstanceState");

        // Replaces the map with the one stored under STATUS_SAVE by onSaveInstanceState. The cast
        // is unchecked because the bundle hands back a plain Serializable.
        @SuppressWarnings("unchecked")
        HashMap<String, Integer> objMap = (HashMap<String, Integer>) savedInstanceState.getSerializable("STATUS_SAVE");
        statusMap = objMap;
        Log.d(ACT_TAG, "mStatusMap 件数=" + statusMap.size() + " entrySet=" + statusMap.entrySet());
    }

    //状態保持セットアップ
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saving the map here lets statuses gathered before a recreation still reach the caller.
        Log.d(ACT_TAG, "DetailActivity#onSaveInstanceState");

        // ステータスマップ
        state.putSerializable("STATUS_SAVE", statusMap);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(ACT_TAG, "onStart");

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(ACT_TAG, "DetailActivity#onStop");

    }

}

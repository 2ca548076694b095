/*
 * Hosts one fragment, chosen by the OPERATION_MODE extra of the launching intent. A value of 700
 * shows a NoteEditFragment built from the TASK_ID, TASK_TITLE and TASK_INFO extras; any other
 * value shows a MaintenanceFragment given that mode number. The other lifecycle overrides only log
 * and then defer to the superclass.
 */
package com.fc2.blog9.fgctaskx;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * 基本Activity
 * 単一フラグメント（メンテナンス/ノート）表示用
 *
 */
public class BaseActivity extends AppCompatActivity {

    private static final String ACT_TAG = "FGCTaskX";

    //結果コード設定ログ出力
    private void logResultCode() {
        Log.d(ACT_TAG, "*** setResultCode ***");
    }

    // ------- Activityライフサイクル ------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(ACT_TAG, "BaseActivity#onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

    }

    //バックキー処理
    @Override
    public void onBackPressed() {
        Log.d(ACT_TAG, "===> onBackPressed");

        // This only writes a log line; no setResult call is made, so the caller gets whatever
        // result the activity already holds when finish runs.
        logResultCode();

        // 通常バックキー処理(finish()呼び出し処理）
        super.onBackPressed();
    }

    /**
     * 生成：
     *    OPERATION_MODEに応じてノート編集またはメンテナンスのフラグメントをセットする
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(ACT_TAG, "BaseActivity#onCreate");

        Intent intent = getIntent();
        //起動元からの設定値を取得
        int operationMode = intent.getIntExtra("OPERATION_MODE", 302);
        String taskId = intent.getStringExtra("TASK_ID");
        String taskTitle = intent.getStringExtra("TASK_TITLE");
        String taskInfo = intent.getStringExtra("TASK_INFO");

        setContentView(R.layout.activity_base);

        //単一フラグメントのみ作成
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            //700: ノート編集
            if (operationMode == 700) {
                // The first argument is the fixed text NOTE; the three task extras are null if the
                // caller left them out.
                transaction.replace(R.id.content, NoteEditFragment.newInstance("NOTE", taskId, taskTitle, taskInfo));
            } else {
                transaction.replace(R.id.content, MaintenanceFragment.newInstance(operationMode));
            }
            transaction.commit();
        }
        Log.d(ACT_TAG, "onCreate finish");
    }

    //アクティビティ抑止
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(ACT_TAG, "BaseActivity#onPause");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(ACT_TAG, "BaseActivity#onRestoreInstanceState");
    }

    //状態保持セットアップ
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        Log.d(ACT_TAG, "BaseActivity#onSaveInstanceState");

    }

    //アクティビティ開始
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(ACT_TAG, "onStart");

    }

    //アクティビティ停止
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(ACT_TAG, "BaseActivity#onStop");

    }

}

/*
 * Builds and rebuilds the app's SQLite database "FGCTASKX", version 43. On first open, onCreate
 * creates the task table and its index from SQL string resources, fills the table through
 * importTasks from the tab-separated asset "ANGE", then creates the STATUS table. When the stored
 * version is lower, onUpgrade drops, recreates and refills the task table but keeps STATUS,
 * calling convertStatuses to move saved statuses onto renumbered task ids. Each path runs in one
 * transaction, so an SQLException leaves the work uncommitted and is rethrown with a resource
 * message.
 */
package com.fc2.blog9.fgctaskx;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

// データを管理するクラス
public class TaskDbHelper extends SQLiteOpenHelper {
	//
	// private members
	//
	private Context context = null;

	/*
	 * コンストラクタ：データベースをオープンする。
	 */
	public TaskDbHelper(Context appicationContext) {
	    // 第4引数：データベースのバージョン
		super(appicationContext,"FGCTASKX" ,null,43);
		// メンバ変数をセット
		context = appicationContext;
	}
	/*
	 * DB作成時に呼び出されるメソッド：テーブル作成
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("FGCTaskX", "===> sqLite onCreate");
		// データ初期化の開始をTOAST表示
		Toast.makeText(context,context.getString(R.string.msg_dbinit),Toast.LENGTH_SHORT).show();

    	// Leaving the try through an exception ends this transaction without
    	// setTransactionSuccessful, so the tables and imported rows are rolled back together.
    	db.beginTransaction();
    	try{
	    	// タスクテーブル作成
	    	String sql = context.getString(R.string.create_task_table);
	    	db.execSQL(sql);
			Log.d("FGCTaskX", "SQL=" + sql +"*");
			//インデックス作成
			sql = context.getString(R.string.create_task_index);
	    	db.execSQL(sql);

	    	// タスクテーブルにデータ投入
	    	if(importTasks(db) !=0) {
	    		// importTasks returns 0 when every line was inserted and throws otherwise, so this
	    		// branch only guards a nonzero return.
	    		throw  new SQLException( context.getString(R.string.err_dbinit_import));
	    	}
	    	// From here endTransaction commits; the STATUS table below is still created before
	    	// endTransaction runs.
	    	db.setTransactionSuccessful();
			Log.d("FGCTaskX", "===> sqLite onCreate step1");

    	 	// ステータステーブル作成
	    	sql = context.getString(R.string.create_status_table);
	    	// STATUS holds one status row per task id, written by replace in convertStatuses and
	    	// TaskRepository.
	    	db.execSQL(sql);
			Log.d("FGCTaskX", "SQL=" + sql +"*");

    	} catch ( SQLException e) {
			Log.e("ERROR", e.toString());
			Log.d("FGCTaskX", "===> sqLite onCreate Error" + e.toString());
			// The cause text is appended to the resource message; the finally block ends the
			// transaction, uncommitted, before the exception leaves.
			throw new SQLException( context.getString(R.string.err_dbinit) +"=" + e );
    	} finally {
        	db.endTransaction();
    	}
		Log.d("FGCTaskX", "===> sqLite onCreate End");
		// Reached only after the creation has committed.
		Toast.makeText(context,context.getString(R.string.msg_dbinit_finish),Toast.LENGTH_SHORT).show();

	}

	/*
	 * バージョンアップ時に呼び出されるメソッド：テーブル再作成とステータス移行
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("FGCTaskX", "===> sqLite onUpgrade");
		Toast.makeText(context,context.getString(R.string.msg_dbupdagade),Toast.LENGTH_SHORT).show();
    	// The task table is dropped and rebuilt because all its rows come from the asset, while
    	// STATUS is never dropped, so user statuses survive the upgrade.
    	db.beginTransaction();
    	try{
    		// タスクテーブル：ドロップ
    		String sql = context.getString(R.string.drop_task_table);
    		db.execSQL(sql);
    		Log.d("FGCTaskX", "SQL=" +sql +"*");

    		// 再作成
    		sql = context.getString(R.string.create_task_table);
	    	db.execSQL(sql);
			Log.d("FGCTaskX", "SQL=" +sql +"*");
			sql = context.getString(R.string.create_task_index);
	    	db.execSQL(sql);

	    	// タスクテーブルにデータ投入
	    	if(importTasks(db) !=0) {
	    		throw  new SQLException( context.getString(R.string.err_dbinit_import));
	    	}

	    	// ver3 対応
			if (oldVersion == 2) {
				// For stored version 2, the statuses saved for C20, C21 and C22 are rotated onto
				// their new ids.
				if (convertStatuses(db, oldVersion, newVersion) < 0) {
					throw new SQLException(context.getString(R.string.err_db_upgrade));
				}
			}

			// ver8対応 (from version 2 the ver3 move has just run, so convert as from version 3)
			if (oldVersion <= 7) {
				// Trace: stored version 2 runs the move above, then this call with Math.max(2,3) =
				// 3; stored version 5 runs only this call with 5; stored version 8 or higher skips
				// both moves. Both 3 and 5 take convertStatuses' version-8 branch, where F19 and
				// F20 swap.
				if (convertStatuses(db, Math.max(oldVersion, 3), newVersion) < 0) {
					throw new SQLException(context.getString(R.string.err_db_upgrade));
				}
			}

			Log.d("FGCTaskX", "トラン確定");
			// Committed only after the import and every status move have succeeded.
			db.setTransactionSuccessful();

    	} catch ( SQLException e) {
			Log.e("ERROR", e.toString());
			Log.d("FGCTaskX", "===> sqLite onCreate Error" + e.toString());
			throw new SQLException(context.getString(R.string.err_dbinit) +"=" + e);
    	} finally {
        	db.endTransaction();
    	}

		Log.d("FGCTaskX", "===> sqLite onUpgrade End");
		Toast.makeText(context,context.getString(R.string.msg_dbupdagade_finish),Toast.LENGTH_SHORT).show();

	}

	/*
	 * 大元のタスクリスト(ANGE)をタスクテーブルにインポートする。
	 */
	private int importTasks(SQLiteDatabase db) {
		final AssetManager assetManager = context.getResources().getAssets();
		Log.d("FGCTaskX", "initDatabase ===> ");
		try {
			// Each line of the asset is one TASK row of 23 tab-separated fields in table column
			// order.
			InputStream is = assetManager.open("ANGE");
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);
			String line;
			// split with limit -1 keeps trailing empty fields, so a line ending in tabs still
			// gives all 23 items. A shorter line throws ArrayIndexOutOfBoundsException and
			// non-numeric text in a numeric column throws NumberFormatException, and neither is
			// caught here.
			while((line = reader.readLine()) != null){
				// タブ区切りで分割
				String[] item = line.split("\t",-1);
				// A statement is compiled for each line; its 23 placeholders are bound by position
				// below.
				SQLiteStatement ins = db.compileStatement("insert into TASK values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
				ins.bindLong(1, Long.parseLong(item[0]));	// ID
				TaskUtils.bindNullableString(ins,2,item[1]);	// カテゴリコード
				TaskUtils.bindNullableString(ins,3,item[2]);	// カテゴリロングネーム
				TaskUtils.bindNullableString(ins,4,item[3]);	// カテゴリネーム
				TaskUtils.bindNullableString(ins,5,item[4]);	// T_NAME
				TaskUtils.bindNullableString(ins,6,item[5]);	// T_SHORT_NAME
				ins.bindLong(7, Long.parseLong(item[6]));		// ONCE_FLG
				ins.bindLong(8, Long.parseLong(item[7]));		// マス目数START
				TaskUtils.bindNullableString(ins,9,item[8]);	// DESCRIPTION
				TaskUtils.bindNullableString(ins,10,item[9]);	// 表示名
				TaskUtils.bindNullableString(ins,11,item[10]);	// 表示名（短）
				ins.bindLong(12, Long.parseLong(item[11]));		// 採番(分類)SORT
				ins.bindLong(13, Long.parseLong(item[12]));		// 採番(CODE)SORT
				ins.bindLong(14, Long.parseLong(item[13]));		// CYCLE0
				ins.bindLong(15, Long.parseLong(item[14]));		// STEPS0
				TaskUtils.bindNullableString(ins,16,item[15]);	// NOTE1
				TaskUtils.bindNullableString(ins,17,item[16]);	// NOTE2
				TaskUtils.bindNullableString(ins,18,item[17]);	// NOTE3
				TaskUtils.bindNullableString(ins,19,item[18]);	// NOTE4
				TaskUtils.bindNullableString(ins,20,item[19]);	// NOTE5
				TaskUtils.bindNullableString(ins,21,item[20]);	// NOTE6
				TaskUtils.bindNullableString(ins,22,item[21]);	// NOTE7
				TaskUtils.bindNullableString(ins,23,item[22]);	// NOTE8
				// インサート
				ins.executeInsert();
			}
			reader.close();
			Log.d("FGCTaskX", "===> Database Import Finish");

		} catch(SQLException e) {
			// タスク定義ファイルインポートエラー
			Log.e("ERROR", e.toString());
			Log.d("FGCTaskX", "===> Database Import Err");
			// The original SQLException is only logged; the caller sees a generic resource
			// message.
			throw new SQLException( context.getString(R.string.err_dbinit));
		} catch (IOException e) {
			// テキストファイル読み込みエラー
			e.printStackTrace();
			Log.e("ERROR", e.toString());
			Log.d("FGCTaskX", "===> Database Import Err テキスト");
			// A missing asset or read failure becomes an SQLException so the callers' SQLException
			// handlers deal with it.
			throw new SQLException(context.getString(R.string.err_dbinit));
	     }
		// Returns 0 on success; every failure throws rather than returning another value.
		return 0;
	}

	/*
	 * ステータス退避復元メソッド
	 */
	private int convertStatuses(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Maps old task id to status. As a HashMap, the replace order below is not the query
		// order, and a repeated id keeps the last status read.
		Map<String,String> targetData = new HashMap<String, String>();
		String preSelectSql = null;
		String preDeleteSql = null;

		Log.d("FGCTaskX", "===> sqLite dataConvertSP");
		// ver3対応
		if (oldVersion == 2) {
			preSelectSql = context.getString(R.string.convert_dbversion3_select);
			preDeleteSql = context.getString(R.string.convert_dbversion3_delete);
		} else if (oldVersion <= 7) {
			preSelectSql = context.getString(R.string.convert_dbversion8_select);
			preDeleteSql = context.getString(R.string.convert_dbversion8_delete);
		} else {
			// Only stored versions up to 7 have a mapping; any other value reaching here throws.
			throw new RuntimeException("error プログラムミス！");
		}

		Cursor preCs = null;
		int preSize;
		try {
			// 対象データの退避
			preCs = db.rawQuery(preSelectSql, null);
			// With zero rows the loop below is skipped; otherwise it reads each row and stops
			// after the last.
			preCs.moveToFirst();
			preSize = preCs.getCount();
			Log.d("FGCTaskX", "対象件数="+ preSize);
			// 取得できた数分ループ
			while(preSize > 0) {
				Log.d("FGCTaskX", preCs.getString(0)+ " stat=" + preCs.getString(1));
				// Column 0 of the select is the task id and column 1 its status.
				targetData.put(preCs.getString(0), preCs.getString(1));
				if (preCs.isLast()) {
					break;
				}
				preCs.moveToNext();
			}
			// The delete resource runs only after all rows are held in targetData, because the
			// rows are re-inserted from that map.
			preCs.close();

			// 対象テーブルの削除
			db.execSQL(preDeleteSql);

			// 対象データの復元
			String newTaskId = null;
			Log.d("FGCTaskX", "targetData size=" +targetData.size() );

			for(String key : targetData.keySet()) {
				Log.d("FGCTaskX", "Map " + key +"=" + targetData.get(key));
				if (oldVersion == 2) {
					// Example: a status saved under C20 is written to C21, C21's to C22, and C22's
					// to C20.
					if (key.equals("C20")) {
						newTaskId = "C21";
					} else if (key.equals("C21")) {
						newTaskId = "C22";
					} else if (key.equals("C22")) {
						newTaskId = "C20";
					}
				} else if (oldVersion <= 7) {
					if (key.equals("F19")) {
						newTaskId = "F20";
					} else if (key.equals("F20")) {
						newTaskId = "F19";
					}
				}
				// 既存ならリプレース
				ContentValues val = new ContentValues();
				val.put("TASK_ID",newTaskId);
				val.put("TASK_STATUS",targetData.get(key));
				String today = TaskUtils.getTodayCompact();
				val.put("UPDATE_DATE",today);
				// replace inserts or overwrites the STATUS row for the new id with today's date; a
				// result of -1 ends the move with -1, which makes onUpgrade throw and roll back.
				long ans = db.replace("STATUS",null,val);
				Log.d("FGCTaskX", "OldID=" + key +" NewID=" + newTaskId
										+ " Stat=" + targetData.get(key)
										+ "結果？=" + ans);
				if(ans < 0) {
					return -1;
				}
			}
		} catch ( SQLException e) {
			// ステータスの移行エラー
			Log.e("ERROR", e.toString());
			Log.d("FGCTaskX", "===> sqLite convert Error" + e.toString());
			throw new SQLException( context.getString(R.string.err_db_upgrade)+"=" +e );
		}
		Log.d("FGCTaskX", "===> sqLite dataConvertSP End");
		// Returns the number of rows read, 0 when none matched the select.
		return preSize;
	}
}

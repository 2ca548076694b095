/*
 * Loads TASK rows, each with its status and update date, into an in-memory list and writes status
 * changes to the STATUS table. loadTasks, or loadTaskById, replaces the list on every call.
 * indexOfTask, every index-based getter, setStatus and stampUpdateDate then work on that latest
 * list, so a load must come first. Database writes go through the shared TaskDbHelper, opening a
 * handle for each call, while setStatus and stampUpdateDate change only the in-memory copy.
 */
package com.fc2.blog9.fgctaskx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

// データを管理するクラス
public class TaskRepository {
	//
	// private members
	//
	private Context context = null;
	TaskDbHelper dbHelper = null;
	/**
	 * Null until the first load, and replaced by each later one.
	 */
	private ArrayList<TaskRecord> tasks;


	public TaskRepository(Context appicationContext,TaskDbHelper appDbHelper) {
		// コンストラクタ
		context = appicationContext;
		setDbHelper(appDbHelper);
	}
	/*
	 * クラス：タスク
	 */
	private class TaskRecord  {
		private CharSequence taskId ,
		                     code ,
		                     name ,
		                     cycleType ,
		                     note,
		                     description,
		                     title ,
		            		 notes1 ,
		            		 notes2 ,
		            		 notes3 ,
		            		 notes4 ,
		            		 notes5 ,
		            		 notes6 ,
		            		 notes7 ,
		            		 notes8 ;

		private int idSort, // 採番
					   	catSort, // 分類ソート
					   	cycle, // サイクルタスク
					   	steps;
		private boolean once; // 一度限り
		private String status , // ステータス
						updateDate ; // 更新日付

		private boolean loaded;

	}

	/*
	 * データを読み込み、メンバーにセットする。
	 */
	private void fillTask(Cursor cs,TaskRecord t) {
		// Cursor positions follow the column order of the select_task_table resource: position 1
		// is the task id and position 2 the category code, which is resolved to a display name.
		t.taskId = cs.getString(1);
		t.code = cs.getString(2);
		t.name = TaskUtils.getCategoryName(context, t.code);
		t.cycleType = cs.getString(5);
		// 一度だけタスク
		if(cs.getInt(6) == 1) {
			// ONCE_FLG equal to 1 marks a one-time task; any other value gives false.
			t.once = true;
		} else {
			t.once = false;
		}
		t.catSort = Integer.parseInt(cs.getString(6)) ;
		t.title = cs.getString(8);
		t.description = cs.getString(9) ;
		t.note = cs.getString(10) ;
		t.catSort = Integer.parseInt(cs.getString(11));
		t.idSort = Integer.parseInt(cs.getString(12));
		t.cycle = Integer.parseInt(cs.getString(13));
		t.steps = Integer.parseInt(cs.getString(14));
		t.notes1 = cs.getString(15) ;
		t.notes2 = cs.getString(16) ;
		t.notes3 = cs.getString(17) ;
		t.notes4 = cs.getString(18) ;
		t.notes5 = cs.getString(19) ;
		t.notes6 = cs.getString(20) ;
		t.notes7 = cs.getString(21) ;
		t.notes8 = cs.getString(22) ;

		// ステータス
		t.status = cs.getString(23) == null ? String.valueOf(TaskFlags.FLAG_OFF) : cs.getString(23);
		t.updateDate = cs.getString(24) ;
		t.loaded = false;
	}

	//
	// tasks コレクション系のメソッド
	//
	/*
	 * タスクリストからタスクIDを取得し、現在位置を返す。
	 *
	 * IN : 着目タスクID
	 * OUT: リスト上の位置
	 */
	public int indexOfTask(String taskId) {
		// Linear scan from the start, so the first matching id wins; -1 when no loaded task has
		// that id.
		int index= -1;
		for(int x = 0 ; x < tasks.size() ; x++) {
			CharSequence cs = null;
			cs = getTaskId(x);
			if(cs.equals(taskId)) {
				index = x;
				break;
			}
		}
		return index;
	}

	/*
	 * 指定されたタスクIDに該当するレコードを1件読み込む。
	 *
	 */
	public int loadTaskById(String taskId) {
		// The one-element array sends loadTasks down the id-list branch; a null taskId instead
		// loads every task.
		String[] taskIdArray = new String[1];
		taskIdArray[0] = taskId;
		return loadTasks(taskIdArray,false);
	}

	/*
	 * タスクテーブルを読み込み、ArrayListにセットする。
	 *
	 * IN: 一度だけ選択フラグ
	 */
	public int loadTasks(String[] taskIdList,boolean once) {
		Log.d("FGCTaskX","==> readTaskTable()");

		// 表示用データの準備
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = null;
		String where = "";
		String orderBy = "";
		ArrayList<String> args = new ArrayList<String>();

		// taskIdを指定かどうか
		if (taskIdList[0] == null) {
			// 一度だけタスクで絞り込むかどうか
			if(once){
				where = " where T.ONCE_FLG = 1";
			}
			// A full load is sorted by category order, then by id order; a load by id list is not
			// sorted.
			orderBy = " order by T.CAT_SORT, T.ID_SORT";
		} else {
			where = " where 1 = 0";
			//　指定された配列数で回す
			for(int x = 0 ; x < taskIdList.length ;x ++){
				// Ids are read up to the first null entry; an empty array throws at taskIdList[0]
				// above.
				if(taskIdList[x] == null) {
					break;
				} else {
					where = where + " or T.TASK_ID = ?";
					// Example: {"A01","B02",null} gives " where 1 = 0 or T.TASK_ID = ? or
					// T.TASK_ID = ?" with args A01 and B02. The false 1 = 0 lets every id be
					// appended with "or".
					args.add(taskIdList[x]);
				}
			}
		}
		sql =context.getString(R.string.select_task_table) +	where + orderBy + ";";
		Cursor cs = null;
		try {
			// Ids are passed as bound arguments, not joined into the SQL text.
			cs = db.rawQuery(sql, args.toArray(new String[0]));
			cs.moveToFirst();

		} catch ( SQLException e) {
			Log.e("ERROR", e.toString());
			throw new SQLException(context.getString(R.string.err_tableread));
		}
		Log.d("FGCTaskX","件数=" + cs.getCount());

		int size = cs.getCount();
		// The previous list is discarded even when the query finds no rows.
		tasks = new ArrayList<TaskRecord>();
		while(size > 0) {
			TaskRecord t = new TaskRecord();
			fillTask( cs, t);
			tasks.add(t);
			if (cs.isLast()) {
				break;
			}
			cs.moveToNext();
		}

		cs.close();
		db.close();
		Log.d("FGCTaskX","*** readTaskTable 終了***");
		// Returns the number of rows loaded, which is also the new list size.
		return size;
	}

	public void setStatus(int idx,String status) {
		// Changes only the loaded copy; updateStatus or updateStatusBatch is needed to store the
		// status.
		tasks.get(idx).status = status;
	}

	public void stampUpdateDate(int idx) {
		tasks.get(idx).updateDate = TaskUtils.getTodayCompact();
	}

	/*
	 * タスクステータスを一括更新する。
	 *
	 * IN : タスクID List
	 * OUT: 0 = 正常、-1 = 失敗（ロールバック済み）
	 */
	public int updateStatusBatch(String[] taskIdList,int status) {
		// One date is used for every row in the batch.
		String today = TaskUtils.getTodayCompact();
		Log.d("FGCTaskX","updateStatusBatch");

		// 更新の準備
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			// トランザクション開始
			db.beginTransaction();
			long ans = 0;

			for(String taskId : taskIdList) {
				// 1件UPDATE
				ContentValues val = new ContentValues();
				val.put("TASK_ID",taskId);
				val.put("TASK_STATUS",status);
				val.put("UPDATE_DATE",today);
				// replace inserts or overwrites the STATUS row and returns -1 on failure, which
				// ends the batch with -1; finally then rolls the rows before it back.
				ans = db.replace("STATUS",null,val);
				Log.d("FGCTaskX","結果？=" + ans);
				if(ans < 0) {
					return -1;
				}
			}

			// トランザクション確定
			if(ans > 0) {
				db.setTransactionSuccessful();
			}

		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
			throw new SQLException(context.getString(R.string.err_tableupdate));
		} finally {
			// Ending without setTransactionSuccessful rolls the batch back; the handle is closed
			// on every path, including the -1 return.
			db.endTransaction();
			db.close();
		}
		return 0;
	}

	/*
	 * タスクステータスを更新する。
	 *
	 * IN : タスクID
	 * OUT: 0 = 正常
	 */
	public int updateStatus(String taskId,String status) {

		// The update_status_table resource binds three parameters in this order: task id,
		// status, today's date.
		String sql = context.getString(R.string.update_status_table);
		Log.d("FGCTaskX","sql="+sql);
		try {
			// UPDATE
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// No affected-row count is checked, so the method returns 0 or throws.
			db.execSQL(sql, new Object[]{taskId,status,TaskUtils.getTodayCompact()});
			db.close();
		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
			throw new SQLException(context.getString(R.string.err_tableupdate));
		}
		return 0;
	}

	/*
	 * DBヘルパーをセットする。
	 *
	 */
	public void setDbHelper(TaskDbHelper appDbHelper) {
		dbHelper = appDbHelper;
	}

	/*
	 * DBクローズ（ログ出力のみ）
	 */
	public void dbClose() {
		// Each database method closes its own handle; this one only logs.
		Log.d("FGCTaskX","==> dbClose()");
	}


	/*
	 * メンバーを取得する。
	 */
	public String getNotes8(int index) {
		// Index must be below getCount; a null column value makes toString throw
		// NullPointerException, as in the other CharSequence getters.
		return tasks.get(index).notes8.toString();
	}

	public int getSteps(int index) {
		return tasks.get(index).steps;
	}

	public int getIdSort(int index) {
		return tasks.get(index).idSort;
	}

	public String getName(int index) {
		return tasks.get(index).name.toString();
	}

	public boolean isOnce(int index) {
		return tasks.get(index).once;
	}

	/**
	 * Size of the most recent load; throws NullPointerException before any load.
	 */
	public int getCount() {
		return tasks.size();
	}

	public String getCycleType(int index) {
		return tasks.get(index).cycleType.toString();
	}

	public String getDescription(int index) {
		return tasks.get(index).description.toString();
	}

	public String getNotes4(int index) {
		return tasks.get(index).notes4.toString();
	}

	public int getCatSort(int index) {
		return tasks.get(index).catSort;
	}

	public String getNotes3(int index) {
		return tasks.get(index).notes3.toString();
	}

	public String getNote(int index) {
		return tasks.get(index).note.toString();
	}

	public String getNotes5(int index) {
		return tasks.get(index).notes5.toString();
	}

	public String getNotes6(int index) {
		return tasks.get(index).notes6.toString();
	}

	public String getNotes7(int index) {
		return tasks.get(index).notes7.toString();
	}

	public String getNotes1(int index) {
		return tasks.get(index).notes1.toString();
	}

	public String getNotes2(int index) {
		return tasks.get(index).notes2.toString();
	}

	public int getCycle(int index) {
		return tasks.get(index).cycle;
	}

	/**
	 * Status as stored text, "0" when the task had no status row.
	 */
	public String getStatus(int index) {
		return tasks.get(index).status;
	}

	public String getTitle(int index) {
		return tasks.get(index).title.toString();
	}

	public String getTaskId(int index) {
		return tasks.get(index).taskId.toString();
	}

	public String getUpdateDate(int index) {
		return tasks.get(index).updateDate;
	}


}

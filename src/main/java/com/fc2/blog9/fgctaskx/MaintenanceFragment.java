/*
 * Builds a backup and restore screen for per-task status values, with one of two modes fixed by
 * the fragment arguments (301 import, 302 export). In export mode, collectStatusList reads every
 * task through TaskRepository and keeps those whose status is not 0. showBackupList then writes
 * them as "taskId,status,date" lines into the editable text box, ready for copy or share. In
 * import mode the user pastes such lines. parseImportText checks each line against the known tasks
 * and normalizes it, and restoreStatus then rebuilds the status table in one transaction through
 * insertStatusRows. The fragment must be created with newInstance, because onCreate rejects
 * missing or unknown modes, and the mode then drives views, listeners, toolbar title and menu.
 */
package com.fc2.blog9.fgctaskx;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * メンテナンス系処理のFragment
 *
 * 動作モード（インポート／エクスポート）に応じて、このFragment側で表示を切り替える。
 */
public class MaintenanceFragment extends Fragment {
	/**
	 * Set in onAttach and cleared in onDestroy; the toolbar lookup and the home action read it, so
	 * both depend on the fragment being attached.
	 */
	private Activity activity;
	private View rootView;
	private TextView headerView;
	/**
	 * Holds the exported lines in export mode and the pasted text in import mode; copy, share,
	 * clear and import parsing all read or write this one box.
	 */
	private EditText statusText;
	private Button executeButton;
	/**
	 * Assigned only when the backup menu is inflated (mode 302), so it stays null in import mode.
	 */
	ShareActionProvider shareActionProvider;
	/**
	 * Assigned and then reset to null inside collectStatusList; no other method uses the helper or
	 * repository fields.
	 */
	TaskDbHelper dbHelper;
	TaskRepository statusStore;

	/**
	 * Read from the arguments in onCreate; every later branch treats any value other than 301 as
	 * export.
	 */
	private int operationMode;	// 画面の動作モード（301:IMPORT / 302:EXPORT）

	// リストアクション
	View.OnClickListener importClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Asks for confirmation first, because a restore replaces the whole status table;
			// restoreStatus runs only on the positive button.
			Log.d("FGCTaskX", "btnImportListener");

			// リストア実行の確認ダイアログ
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.msg_restore_title);
			builder.setMessage(R.string.msg_restore_msg);
			builder.setPositiveButton(R.string.msg_restore_button_exec,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					restoreStatus();
				}});
			 // A null listener just dismisses the dialog, so cancelling changes nothing.
			 builder.setNegativeButton(R.string.msg_restore_button_cancel, null);

			builder.show();
		}
	};

	View.OnClickListener copyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Log.d("FGCTaskX", "btnCopyListener");

			 // まずはテキストを全部選択させる
			statusText.setSelection(0);
			// The select-all step is posted 50 ms later, after the cursor reset above. The
			// clipboard copy below does not wait for it and always takes the full text, whatever
			// is selected.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
					statusText.setSelection(0,statusText.getText().length());
			    }
			}, 50);

			ClipboardManager clipboard;
			clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

			// Copies the whole box content under the label "FGCTaskX".
			ClipData  clip = ClipData.newPlainText("FGCTaskX", statusText.getText());
			clipboard.setPrimaryClip(clip);

			Toast.makeText(getActivity(),getString(R.string.msg_clipboard), Toast.LENGTH_SHORT).show();
		}
	};

	// ファクトリ
	public static MaintenanceFragment newInstance(int mode) {
		Log.d("FGCTaskX", ">>>MaintenanceFagment#newInstance");

		// Fragmentクラスのインスタンスを生成
		MaintenanceFragment fragment = new MaintenanceFragment();

		// Fragmentに渡すパラメータを、Bundleに格納
		Bundle args = new Bundle();
		// The key must match the one read in onCreate; a fragment built without this argument
		// throws there.
		args.putInt("OPERATION_MODE",mode);
		fragment.setArguments(args);

		return fragment;
	}




	// onAttachのタイミング
	// Fragment が呼び出し元 Activity と関連づけられた時に呼ばれる。
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d("FGCTaskX", "MaintenanceFragment#onAttach");
		// The host context must be an Activity, otherwise this cast throws ClassCastException.
		activity = (Activity) context;
	}

	// onDetachのタイミング
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("FGCTaskX", "MaintenanceFragment#onDetach");
	}

	// onCreateのタイミング
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("FGCTaskX", "Mainfragment#onCreate");

		// 設定された引数を取得
		operationMode = 302;
		// Both missing arguments and modes other than 301 or 302 fail fast. getInt yields 0 for an
		// absent key, which is also rejected, so the default of 302 above is always overwritten.
		if (getArguments() == null) {
			throw new RuntimeException("error プログラミス！");
		}
		operationMode =  getArguments().getInt("OPERATION_MODE");
		if (operationMode != 301 &&
			operationMode != 302) {
			throw new RuntimeException("error プログラミス！");
		}

		// Toolbarメニューを使うために必須
		setHasOptionsMenu(true);

	}

	// onCreateViewのタイミング
	// 戻り値のViewがFragment画面そのものとなる。
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("FGCTaskX", "MaintenanceFragment#onCreateView");

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_maintenance, container, false);

		// 画面の初期化
		initViews();

		// データ読込
		if (operationMode == 302) {
			// Export mode fills the box straight from the database on every view creation, while
			// import mode starts empty and shows only the restore hint.
			showBackupList();
			statusText.setHint("");
			statusText.setHint(R.string.statuslist_hint_backup);
		} else {
			statusText.setText("");
			statusText.setHint(R.string.statuslist_hint_restore);
		}

		Log.d("FGCTaskX", "MaintenanceFragment#onCreateView end");
		return rootView;
	}

	// onViewCreatedのタイミング
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("FGCTaskX", "MaintenanceFragment#onViewCreated");

		// 自身のオブジェクトは、createViewで設定済み
	}

	// onStartのタイミング
	@Override
	public void onStart() {
		super.onStart();
		Log.d("FGCTaskX", "MaintenanceFragment#onStart");
	}

	// onPauseのタイミング
	@Override
	public void onPause() {
		super.onPause();
		Log.d("FGCTaskX", "MaintenanceFragment#onPause");

	}


	// onDestroyのタイミング
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("FGCTaskX", "MaintenanceFragment#onDestroy");

		// オブジェクト開放
		activity = null;


	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d("FGCTaskX", "MaintenanceFragment#onCreateOptionsMenu");

		super.onCreateOptionsMenu(menu, inflater);
		// The menu depends on the mode: the restore menu in import mode, the backup menu (with its
		// share provider) otherwise.
		if (operationMode == 301) {
			// 画面モードでメニュー（＆アクションアイテム）を切り替える
			getActivity().getMenuInflater().inflate(R.menu.maintenance_restore, menu);
		} else {
			getActivity().getMenuInflater().inflate(R.menu.maintenance_backup, menu);

			 // ShareActionProviderオブジェクトを取得する
			shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menuShareAction));
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.d("FGCTaskX", "===> onOptionsItemSelected *** pos:" );

		// アクションボタンの処理
		switch (item.getItemId()) {
		case android.R.id.home:
			Log.d("FGCTaskX", "===> ホームが押された *** " );
			// Home finishes the whole host activity rather than popping a fragment.
			activity.finish();
			break;
		case R.id.menuHelp:
			Log.d("FGCTaskX", "menu ==> menuHelp" );

			if (operationMode == 301) {
				MessageDialogFragment.newInstanceFromResources(getActivity(), R.string.simplehelp_title, R.string.simplehelp_button, R.string.simplehelp_restore_msg)
							.show(getFragmentManager(), "tag");
			} else {
				MessageDialogFragment.newInstanceFromResources(getActivity(), R.string.simplehelp_title, R.string.simplehelp_button, R.string.simplehelp_backup_msg)
							.show(getFragmentManager(), "tag");
			}
			break;
		case R.id.menuShareAction:
			Log.d("FGCTaskX", "menu ==> menuShareAction" );

			// The share intent is built from the box text at the moment of selection, so edits
			// made after export are what gets shared.
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_TEXT, statusText.getText().toString());
			i.setType("text/plain");

			// インテントをShare ActionProviderに渡す
			shareActionProvider.setShareIntent(i);
			break;
		case R.id.menuClear:
			Log.d("FGCTaskX", "menu ==> menuClear" );
			// Clearing only empties the text box; the database is not touched.
			statusText.setText("");
			break;
		default:
			// Returning false leaves unhandled items to other handlers.
			return false;
		}
		return true;
	}




	/**
	 * The dated header line is added only when at least one row was collected. For example, two
	 * stored rows give a header plus two lines, each ending with a newline; no rows give an empty
	 * box.
	 */
	private void showBackupList() {

		ArrayList<String> backuplist = new ArrayList<String>();
		StringBuilder btext =new StringBuilder();
		int ret = collectStatusList(backuplist);

		if (ret > 0) {
			btext.append(String.format(getString(R.string.format_backup_date), TaskUtils.getToday()) + "\n");
		}

		for (String backup :  backuplist) {
			btext.append(backup);
			btext.append("\n");
		}

		statusText.setText(btext);

	}

	private void initToolbar() {

		AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity() ;
		Log.d("FGCTaskX", "initToolBar=");
		// The toolbar belongs to the activity layout, not rootView, so this relies on activity
		// being set in onAttach before onCreateView runs.
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// タイトル変更
		toolbar.setTitle(getString(operationMode == 301 ? R.string.app_name_maintenance_import : R.string.app_name_maintenance_export));
		appCompatActivity.setSupportActionBar(toolbar);

		appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Must run after rootView is inflated. It binds the execute button to the import or copy
	 * listener by mode, then sets up the toolbar.
	 */
	private void initViews() {

		// 取得
		headerView = rootView.findViewById(R.id.txvHeader);
		statusText = rootView.findViewById(R.id.edtStatusIOList);
		executeButton = rootView.findViewById(R.id.btnExecute);

		// コントロールの設定
		if (operationMode == 301) {
			headerView.setText(R.string.note_import);
			executeButton.setText(R.string.button_import);
			executeButton.setOnClickListener(importClickListener);
		} else {
			headerView.setText(R.string.note_export);
			executeButton.setText(R.string.button_copy);
			executeButton.setOnClickListener(copyClickListener);
		}

		// ツールバーの初期化
		initToolbar();

	}

	/**
	 *
	 * 復元データの整合性チェックと復元する行の編集を行う
	 * @return 復元する場合は0、しない場合は-1を返す
	 */
	private int parseImportText(ArrayList<String> backuplist) {


		// データベースの初期化
		TaskDbHelper dbHelper = new TaskDbHelper(getActivity());
		// The repository is loaded so that indexOfTask can reject lines naming unknown task ids.
		TaskRepository taskStore = new TaskRepository(getActivity(), dbHelper) ;
		taskStore.loadTasks(new String[] {null}, false);

		// 一行ずつパースします。
		String str = statusText.getText().toString();
		// Whitespace-only input stops with a "no data" dialog before any line is read.
		if (str.trim().length() == 0) {
			MessageDialogFragment.newInstanceFromResources(getActivity(), R.string.msg_importerr_title, R.string.msg_importerr_button, R.string.msg_importerr_msg_nodata)
						.show(getFragmentManager(), "tag");
			return -1;
		}
		// String.split drops trailing empty lines but keeps blank lines in the middle. Such a line
		// gives one empty term and fails the checks, which aborts the import.
		String[] lines = str.split("\n");
		int cnt = 0;
		String errmsg ="";
		for (String line : lines) {
			Log.d("FGCTaskX", "*" + line + "*");

			// カンマ区切り
			String[] terms = line.split(",", -1);
			// cnt is the 1-based line number shown in the error dialog.
			cnt++;
			boolean err = false;
			// split always returns at least one element, so terms[0] below exists even for a line
			// without commas.
			if (terms.length < 2) {
				err = true;
			}
			if (terms[0].trim().length() == 0) {
				err = true;
			}
			if (!err) {
				try {
					Integer.parseInt(terms[1].trim());
				} catch(NumberFormatException e) {
					errmsg = getString(R.string.msg_importerr_msg_status);
					err = true;
				}
			}
			if (!err) {
				// ステータスは0～4のみ有効
				int status = Integer.parseInt(terms[1].trim());
				if (status != 0 &&
						status != 1 &&
						status != 2 &&
						status != 3 &&
						status != 4 ) {
					errmsg = getString(R.string.msg_importerr_msg_status);
					err = true;
				}
			}
			// This check runs even when an earlier check failed. Later checks overwrite errmsg, so
			// the dialog reports the last failing reason.
			if ( taskStore.indexOfTask(terms[0].trim()) == -1) {
				errmsg = getString(R.string.msg_importerr_msg_unmatch);
				err = true;
			}
			// The date is optional; fields after the third are ignored.
			if (terms.length > 2) {
				if (!isValidDate(terms[2].trim())) {
					errmsg = getString(R.string.msg_importerr_msg_date);
					err = true;
				}
			}
			// "/"で始まる行は注釈として読み飛ばす
			boolean isRemark = false;
			// The remark test uses the untrimmed first field, so " /x" with a leading space is not
			// a remark. Remark lines are skipped even when they fail every check above.
			if (terms[0].startsWith("/")) {
				isRemark = true;
			}
			// The first bad non-remark line aborts the whole import with its line number, reason
			// and text. Because restoreStatus stops on -1, nothing is written.
			if (err && !isRemark) {
				MessageDialogFragment.newInstanceWithMessage(getActivity(), R.string.msg_importerr_title, R.string.msg_importerr_button,
						String.format(getString(R.string.msg_importerr_msg), cnt, errmsg, line)).show(getFragmentManager(), "tag");
				return -1;
			}

			// 正しければリストに登録
			if (!isRemark) {
				if (terms.length > 2) {
					// Lines are stored trimmed and always with three fields, so insertStatusRows
					// can read obj[2] without a bounds check.
					backuplist.add(terms[0].trim() + "," + terms[1].trim() + "," + terms[2].trim());
				} else {
					backuplist.add(terms[0].trim() + "," + terms[1].trim() + ",");
				}
			}
		}
		return 0;
	}


	private boolean isValidDate(String text) {

		// An empty date is valid here; insertStatusRows replaces it with today's compact date.
		if (text.length() == 0) {
			return true;
		}
		// Only 8-character dates go on. The value goes through TaskUtils.formatDate and must then
		// parse as yyyy/MM/dd with lenient parsing off, so a month of 13 or a day past the month's
		// end is rejected.
		if (text.length() != 8) {
			return false;
		}

		// 月日のチェックは既存のメソッドを利用
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		sdf.setLenient(false);
		try {
			sdf.parse(TaskUtils.formatDate(text));
		} catch (ParseException pe) {
			return false;
		}
		return true;
	}


	/**
	 * ステータス復元処理
	 */
	private void restoreStatus() {

		Log.d("FGCTaskX", "restoreStatus");

		SQLiteOpenHelper helper = new TaskDbHelper(getActivity());

		// データベースに追加。Replaceで構わない。
		ArrayList<String> backuplist = new ArrayList<String>();

		// 入力内容のチェック
		int ret = parseImportText(backuplist);
		// Validation runs before the database is opened, so rejected text leaves the existing
		// table unchanged.
		if (ret == -1) {
			return ;
		}

		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			// The drop, create and inserts share one transaction. If insertStatusRows returns -1,
			// setTransactionSuccessful is skipped and endTransaction rolls everything back,
			// including the drop.
			db.beginTransaction();

			// drop & create
			String sql = getActivity().getString(R.string.drop_status_table);
			db.execSQL(sql);
			Log.d("FGCTaskX", "SQL=" + sql + "*");
			sql = getActivity().getString(R.string.create_status_table);
			db.execSQL(sql);
			Log.d("FGCTaskX", "SQL=" + sql + "*");

			// insert replace
			int rtn = insertStatusRows(db, backuplist);
			if (rtn != -1) {
				// OKです
				db.setTransactionSuccessful();

				// The dialog shows the inserted row count followed by the result message. Input
				// made only of remark lines commits an empty table and reports 0.
				MessageDialogFragment.newInstanceWithMessage(getActivity(),
						R.string.msg_restore_result_title,R.string.msg_restore_result_button,
						rtn + getString(R.string.msg_restore_result_msg)).show(getFragmentManager(), "tag");
			}

			db.endTransaction();
			db.close();
		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
			// The original error is logged, then rethrown as an SQLException carrying the
			// restore-failure text from resources.
			throw new SQLException(getActivity().getString(R.string.err_tablerestore));
		}
    }



    /**
     * ステータスをREPLACEで登録する。
     *
     * @param db 登録先のデータベース
     * @param input "タスクID,ステータス,更新日付"形式の行リスト
     * @return 登録件数。失敗時は-1
     */
	private int insertStatusRows(SQLiteDatabase db, ArrayList<String> input) {

		// データベースに追加
		// 		INSERTではなくREPLACEとする。
		int ret = 0;
		int cnt = 0;
		// Computed once, so every row with an empty date gets the same date.
		String today = TaskUtils.getTodayCompact();
		long rtn = 0;

		Log.d("FGCTaskX", "importStatus ===> " );

		try {
			for (String line : input) {

				Log.d("FGCTaskX", "input ===> " + line);

				String[] obj = line.split(",",-1);

				ContentValues cv = new ContentValues();
				cv.put("TASK_ID", obj[0]);
				cv.put("TASK_STATUS", obj[1]);
				if (obj[2].isEmpty()) {
					cv.put("UPDATE_DATE", today);
				} else {
					cv.put("UPDATE_DATE", obj[2]);
				}
				// SQLiteDatabase.replace returns the row id, or -1 on error. Successes are counted
				// and the loop stops at the first failure.
				rtn = db.replace("STATUS", null, cv);

				Log.d("FGCTaskX", "結果？=" + rtn);
				if (rtn >= 0) {
					cnt++;
				} else {
					break;
				}
			}
			Log.d("FGCTaskX", "===> Database Import Finish");

		} catch(SQLException e) {
			Log.e("ERROR", e.toString());
			Log.d("FGCTaskX", "===> Database Import Err");

			throw new SQLException(getActivity().getString(R.string.err_tablerestore));

		}

		// For example, with three lines where the second fails: cnt is 1 and rtn is -1, so -1 is
		// returned and the caller does not commit. An empty list leaves rtn at 0 and returns 0.
		ret = cnt;
		if (rtn < 0) {
			ret = -1;
		}
		return ret;

	}


	/**
	 * ステータス一覧を取得します
	 *
	 * 取得内容：ステータスが0以外
	 * フォーマット：TaskId,Status,更新日付
	 */
	private int collectStatusList(ArrayList<String> backuplist) {

		// データベースの初期化
		dbHelper = new TaskDbHelper(getActivity());
		statusStore = new TaskRepository(getActivity(), dbHelper) ;

		statusStore.loadTasks(new String[] {null}, false);

		// 0以外のステータスのみリストに追加
		for (int i=0; i < statusStore.getCount(); i++) {
			// The status is stored as text. Rows with status 0 are left out of the
			// backup, so importing that backup does not recreate them.
			if (Integer.valueOf(statusStore.getStatus(i)) != 0) {
				backuplist.add(statusStore.getTaskId(i) + "," + statusStore.getStatus(i) + "," + statusStore.getUpdateDate(i));
				}
			}
		// Closing here and nulling the fields means each export opens a fresh helper and
		// repository.
		statusStore.dbClose();
		statusStore = null;
		dbHelper = null;

		// The count decides in showBackupList whether the dated header line is written.
		return backuplist.size();
	}

}

/*
 * Edits one free-text note tied to a task and keeps the note in SharedPreferences. It also
 * restores the editor's text size, cursor and scroll position between visits. newInstance puts the
 * note and task values into the arguments, and onCreate reads them back. onCreateView loads the
 * saved view settings and the note text through the inner NoteStore, and onPause writes both back
 * on every pause. The static configRotated flag is set by an orientation-driven onDestroy and is
 * read and cleared by the next onCreateView, which then skips restoring the scroll offset. The
 * options menu formats links, inserts task details at the cursor, cycles the text size, shares the
 * text and opens help.
 */
package com.fc2.blog9.fgctaskx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

public class NoteEditFragment extends Fragment
{
    private Activity activity;

    /**
     * Static, so the value outlives the destroyed instance and is seen by the recreated one. It is
     * true only from a rotation-driven onDestroy until the next onCreateView.
     */
    static boolean configRotated = false;   // 画面回転由来の編集画面消去フラグ ⇒ 画面回転でスクロール位置を復元したくないので


    private View rootView;

    private String noteId;
    private String taskId;
    private String taskTitle;
    private String taskInfo;

    EditText noteEditText;
    NestedScrollView scrollCtrl;
    private NoteStore noteStore;

    /**
     * Filled from the display_textsize array resource; textSizeIndex points into it and is what
     * the text-size menu item cycles.
     */
    private int[] textSizeTable;
    private int textSizeIndex;
    /**
     * Set by loadLocalSetting and applied once in onCreateView.
     */
    private int savedScrollY;
    private int savedCurPos;

    Settings settings;
    String prefKeyTextSize;
    String prefKeyScrollY;
    String prefKeyPosition;

    ShareActionProvider shareProvider;
    private SharedPreferences prefs;

    /**
     * テキストサイズとスクロール位置を退避する
     */
    private void saveLocalSetting(int textSizeIndex, int y, int pos) {
        // The size value itself is stored, not its index, so loadLocalSetting has to search the
        // table to get the index back.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefKeyTextSize, textSizeTable[textSizeIndex]);
        editor.putInt(prefKeyScrollY, y);
        editor.putInt(prefKeyPosition, pos);
        // commit writes synchronously, here on the main thread during onPause.
        editor.commit();
    }

    /**
     * テキストサイズ、スクロール位置を復元する
     */
    private void loadLocalSetting() {
        Log.d("FGCTaskX", "===> getLocalSetting");
        // If no size was saved, 18 is looked up. If the looked-up size is not in the table, the
        // index stays 0. For example, a stored 20 with a table of 14, 18, 22 falls back to index
        // 0, which is size 14.
        int defaultTxtSize = 18;
        int restoreTextSize = prefs.getInt(prefKeyTextSize, defaultTxtSize);
        textSizeIndex = 0;
        for (int i = 0; i < textSizeTable.length; i++) {
            if (textSizeTable[i] == restoreTextSize) {
                textSizeIndex = i;
                break;
            }
        }
        Log.d("FGCTaskX", "mTextSizeTable=" + textSizeIndex);

        // Both default to 0: the top of the scroll view and the start of the text.
        savedScrollY = prefs.getInt(prefKeyScrollY, 0);
        savedCurPos = prefs.getInt(prefKeyPosition, 0);
    }

    /**
     * Any of the four strings may be null. A null taskId later makes both insert menu items show
     * an error instead of inserting.
     */
    public static NoteEditFragment newInstance(String noteId, String taskId, String taskTitle, String taskInfo) {
        NoteEditFragment frg = new NoteEditFragment();

        Bundle args = new Bundle();
        args.putString("NOTE", noteId);
        args.putString("TASK_ID", taskId);
        args.putString("TASK_TITLE", taskTitle);
        args.putString("TASK_INFO", taskInfo);
        frg.setArguments(args);

        Log.d("FGCTaskX", ">>>newInstance noteId=" + noteId);

        return frg;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }    // end of onActivityResult

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast requires the host to be an Activity. onCreateView also casts it to
        // AppCompatActivity and looks up the toolbar in it.
        activity = (Activity)context;
    }

    /**
     * Holds one note's text, keyed by note ID in the "NOTE" preferences file, and remembers the
     * text as loaded. save relies on the prefs handle that load sets, so load must run first.
     */
    public class NoteStore
    {
        private String noteId;
        private String text;
        private String originalText;
        private SharedPreferences prefs;

        CharSequence getText() { return text; }

        void load(Context context, String noteId) {
            this.noteId = noteId;
            prefs = context.getSharedPreferences("NOTE", Context.MODE_PRIVATE);
            // A note that was never saved gives null for both fields, and that null is what
            // getText hands to the EditText.
            originalText = text = prefs.getString(noteId, null);
        }

        void save() {
            // The write is skipped only when the text is non-null and equal to what was loaded.
            // For example, loading "abc" and saving "abc" writes nothing, while an absent note
            // (originalText null) that is now "" does get stored.
            if (text != null && text.equals(originalText)) return;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(noteId, text);
            editor.commit();
        }

        void setText(CharSequence text) {
            // Converting to a String makes the equals check in save compare contents rather than
            // an Editable object.
            this.text = text.toString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("FGCTaskX", "NoteEditFragment#onCreate");

        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);    // オプションメニュー 必須
        if (getArguments() != null) {
            noteId = getArguments().getString("NOTE");
            taskId = getArguments().getString("TASK_ID");
            taskTitle = getArguments().getString("TASK_TITLE");
            taskInfo = getArguments().getString("TASK_INFO");
        }

        // settingsオブジェクト生成
        settings = new Settings();
        settings.loadSettings(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("FGCTaskX", "NoteEditFragment#onCreateOptionsMenu");
        // inflate menu at first
        getActivity().getMenuInflater().inflate(R.menu.note_options, menu);
        // The provider obtained here is the one the share menu case later gives its intent to.
        MenuItem shareItem = menu.findItem(R.id.menuShareAction);
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
    }    // end of onCreateOptionsMenu

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("FGCTaskX", "NoteEditFragment#onCreateView :" + noteId);
        Log.d("FGCTaskX", "rotateFlg=" + configRotated);

        rootView = inflater.inflate(R.layout.note_fragment, container, false);

        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // The toolbar is found in the host activity's layout, not in rootView, and then installed
        // as its support action bar.
        Toolbar toolbar = this.activity.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name_note);
        appCompatActivity.setSupportActionBar(toolbar);
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // ツールバーのナビゲーションアイコンを設定する
        toolbar.setNavigationIcon(R.mipmap.baseline_done_gray_24);

        noteEditText = rootView.findViewById(R.id.edtNoteText);
        scrollCtrl = rootView.findViewById(R.id.scrScrollCtrl);

        prefKeyTextSize = "TEXTSIZE";
        prefKeyScrollY = "SCROLLY";
        prefKeyPosition = "POSITION";
        // The table and prefs must both be ready before loadLocalSetting, which reads from both.
        textSizeTable = getResources().getIntArray(R.array.display_textsize);
        // ローカルセッティングを復元する
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        loadLocalSetting();
        noteEditText.setTextSize(textSizeTable[textSizeIndex]);

        // テキストをロード
        Log.d("FGCTaskX", "mNoteId=" + noteId);
        this.noteStore = new NoteStore();
        this.noteStore.load(getActivity(), noteId);
        this.noteEditText.setText(this.noteStore.getText());
        // The cursor is placed only after the text is set, because a selection index refers to
        // that text.
        this.noteEditText.setSelection(savedCurPos);

        // スクロール位置復元
        if (! configRotated) {
            Log.d("FGCTaskX", "\u30b9\u30af\u30ed\u30fc\u30eb\u4f4d\u7f6e\u5fa9\u5143");
            // The scroll is posted so it runs after layout. Until then the NestedScrollView has no
            // content height for the offset to apply to.
            scrollCtrl.post(new Runnable() {
                @Override
                public void run() {
                    scrollCtrl.setScrollY(savedScrollY);
                }
            });
        } else {
            Log.d("FGCTaskX", "\u30b9\u30af\u30ed\u30fc\u30eb\u4f4d\u7f6e\u3092\u5fa9\u5143\u3057\u306a\u3044");
            // Clearing the flag here means only the first view creation after a rotation skips the
            // scroll restore.
            configRotated = false;
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FGCTaskX", "*** NoteEditFragment#onDestroy ***");
        // getChangingConfigurations reports which configuration changes caused this destruction.
        // Testing the orientation bit tells a rotation apart from a normal exit.
        int flag = getActivity().getChangingConfigurations();
        if ( (flag & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION ) {
            // 画面回転
            Log.d("FGCTaskX", "\u753b\u9762\u56de\u8ee2");
            configRotated = true;
        } else {
            // 画面回転由来のonDestoroyではない
            Log.d("FGCTaskX", "\u753b\u9762\u56de\u8ee2\u7531\u6765\u306eonDestoroy\u3067\u306f\u306a\u3044");
        }

    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d("FGCTaskX", "===> NoteEditFragment#onOptionsItemSelected *** ");
        View msgView = null;
        int msgResId = 0;
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("FGCTaskX", "===> \u30db\u30fc\u30e0\u304c\u62bc\u3055\u308c\u305f *** ");
                // アプリアイコンorActionBarの[戻る]ボタンが押された
                activity.finish();
                return true;
            case R.id.menuUrlFormat:
                // URL 装飾する、リンクをクリックで開くようにする
                this.noteEditText.setAutoLinkMask(Linkify.WEB_URLS);
                MovementMethod mmethod = LinkMovementMethod.getInstance();
                this.noteEditText.setMovementMethod(mmethod);
                // Setting the text again as a plain String makes the new auto-link mask apply to
                // the existing content. LinkMovementMethod makes those links respond to taps.
                this.noteEditText.setText(this.noteEditText.getText().toString());
                msgView = getView();
                msgResId = R.string.msg_urlformat;
                break;
            case R.id.menuFormatClear:
                // リンク装飾を戻す、リンクをクリックしないようにする
                int sel = this.noteEditText.getSelectionStart();
                // Setting the text resets the cursor, so the selection start is kept in sel and
                // restored afterwards.
                this.noteEditText.setAutoLinkMask(0);
                this.noteEditText.setText(this.noteEditText.getText().toString());
                this.noteEditText.setSelection(sel);
                msgView = getView();
                msgResId = R.string.msg_formatclear;
                break;
            case R.id.menuTitleInsert:
            case R.id.menuDetailInsert:
                Log.d("FGCTaskX", "menu ==> menuTitleInsert");
                // Both insert items need a task. Without one, the error goes through the shared
                // snackbar path at the end.
                if (this.taskId == null) {
                    msgView = getView();
                    msgResId = R.string.msg_err_notask;
                    break;
                }

                // タイトル挿入タイプ ------------------------------------------------------
                //    "NAME" + "CODE" ：
                Log.d("FGCTaskX", "mEdtNoteText.isSelected()=" + this.noteEditText.getSelectionStart() + this.noteEditText.getSelectionEnd());
                String fmt = getString(R.string.format_title_insert);
                // The title format receives taskTitle and then taskId. The detail item
                // additionally appends taskInfo through its own format, but only when taskInfo is
                // non-empty.
                String insertString = String.format(fmt, taskTitle, taskId);
                if (item.getItemId() == R.id.menuDetailInsert) {
                    if (taskInfo != null && ! taskInfo.isEmpty()) {
                        fmt = getString(R.string.format_info_insert);
                        insertString += String.format(fmt, taskInfo);
                    }
                }

                // カーソル位置に挿入
                int selectionStart = this.noteEditText.getSelectionStart();
                int selectionEnd = this.noteEditText.getSelectionEnd();
                Editable editable = this.noteEditText.getText();
                // A negative index means there is no selection, so the text goes to the start. min
                // and max order the ends so a backward selection is replaced too. For example,
                // start 8 and end 3 replace characters 3 to 8.
                if (selectionStart < 0 || selectionEnd < 0) {
                    selectionStart = selectionEnd = 0;
                }
                int start = Math.min(selectionStart, selectionEnd);
                int end = Math.max(selectionStart, selectionEnd);
                editable.replace(start, end, insertString);

                return true;   // 以降はsnackbar表示なしで終了
            case R.id.menuTextSize_ico:
                Log.d("FGCTaskX", "menu ==> menuTextSize");
                // テキストサイズを次の段階に切り替える(最後の次は先頭に戻る)
                this.textSizeIndex++;
                // Example with four sizes: moving from index 2 to 3 shows the maximum notice, and
                // the next step from 3 goes to 4, which wraps to 0 without a notice.
                if (this.textSizeIndex >= textSizeTable.length)
                    textSizeIndex = 0;
                else if (this.textSizeIndex == (textSizeTable.length - 1)) {
                    TaskUtils.showSnackbarResId(getView(), R.string.msg_txtsizemax);
                }

                this.noteEditText.setTextSize(textSizeTable[textSizeIndex]);
                return true;   // 以降はsnackbar表示なしで終了
            case R.id.menuShareAction:
                Log.d("FGCTaskX", "menu ==> menuShareAction" + noteEditText.getText());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, noteEditText.getText().toString());
                intent.setType("text/plain");

                // This only updates the intent held by the share provider; the provider's own UI
                // does the sharing.
                this.shareProvider.setShareIntent(intent);
                // スナックバーの表示はなし
                return true;

            case R.id.menuHelp:
                Intent helpIntent = new Intent(getActivity(), DisplayActivity.class);
                helpIntent.putExtra("DISPLAY_MODE", "HELP");
                startActivity(helpIntent);
                return true;
            default:
                return false;
        }

        // Only the two formatting cases and the missing-task case reach this line, and each of
        // them sets msgView and msgResId first.
        TaskUtils.showSnackbarResId(msgView, msgResId);
        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d("FGCTaskX", "*** NoteEditFragment#onPause ***");
        Log.d("FGCTaskX", "mScrScrollCtrl.getScrollY()=" + this.scrollCtrl.getScrollY() + "mEdtNoteText.getScrollY() = " + this.noteEditText.getScrollY());

        // ノートのテキストを Preference に保存する
        this.noteStore.setText(this.noteEditText.getText());
        // This runs on every pause, including when help is opened, and NoteStore skips the write
        // when the text is unchanged. The cursor is saved as the selection start.
        this.noteStore.save();

        // テキストサイズ、スクロール位置退避
        saveLocalSetting(textSizeIndex, scrollCtrl.getScrollY(), noteEditText.getSelectionStart());
    }

}

package com.fc2.blog9.fgctaskx;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * ヘルプ画面 AND/OR AboutAppの詳細
 *
 */
public class DisplayActivity extends AppCompatActivity {

    private static final String ACT_TAG = "FGCTaskX";

    private SharedPreferences prefs;

    TextView infoView;
    /**
     * Set from the display_textsize resource in onCreate; loadTextSizeIndex, the menu handler and
     * saveTextSize all index into it, so it must be loaded before any of them runs.
     */
    int[] textSizeTable;
    int textSizeIndex;

    private void saveTextSize(int index) {
        // Preferences保存
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the size itself, not its index, so loadTextSizeIndex has to search the table to
        // recover the position.
        editor.putInt("TEXTSIZE", textSizeTable[index]);
        editor.commit();
    }
    public int loadTextSizeIndex () {
        Log.d(ACT_TAG, "===> getSetting");
        // Defaults to the second entry, so the table needs at least two sizes. Example with a
        // table of 12, 16, 20: a stored 20 gives index 2, while a stored 18 matches nothing and
        // gives index 0.
        int displayTextSize = prefs.getInt("TEXTSIZE", textSizeTable[1]);
        int list_idx = 0;
        //文字サイズインデックス値を捜索
        for (int idx = 0; idx < textSizeTable.length; idx++) {
            // There is no break here, so if a size appears twice, the last matching index wins.
            if (textSizeTable[idx] == displayTextSize) {
                list_idx = idx;
            }
        }
        Log.d(ACT_TAG, "textSizeTable_idx=" + list_idx);
        //文字サイズのインデックス値を返す
        return list_idx;
    }
    /**
     * 作成
     *    Display情報作成
     * @param savedInstanceState - Bundleオブジェクト
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String versionName;
        String infoText;
        super.onCreate(savedInstanceState);
        Log.d(ACT_TAG, "onCreate");

        Intent intent = getIntent();
        String mode = intent.getStringExtra("DISPLAY_MODE");

        //TOOLBAR
        setContentView(R.layout.display);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // versionName取得
        PackageManager packageManager = null;
        PackageInfo packageInfo;
        packageManager = this.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the package cannot be found, versionName stays null and is later joined into the
            // about text.
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = null;
        }

        if (mode.equals("HELP")) {
            setTitle(R.string.app_name_help);
            toolbar.setTitle(R.string.app_name_help);
            // The help header is formatted with the device's Android release string and then
            // followed by a line break.
            infoText = String.format(getString(R.string.app_ver_help), Build.VERSION.RELEASE) + "<br />";
            infoText += getString(R.string.app_detail_help);
        } else {
            setTitle(R.string.app_name_about);
            toolbar.setTitle(R.string.app_name_about);

            infoText = getString(R.string.app_caption_about) + "<br />";

            infoText += getString(R.string.app_name_long);
            infoText += "\t" + versionName + "<br />";

            infoText += getString(R.string.caption_reprogrammed) + "<br />";
            infoText += getString(R.string.caption_copyright) + "<br />";
            infoText += getString(R.string.caption_copyright_ex) + "<br /><br />";

            infoText += getString(R.string.app_detail_about);
        }

        //HTMLタグ付きテキストの設定
        infoView = findViewById(R.id.txvInfo);
        // Html.fromHtml turns each br tag in the assembled text into a line break in the TextView.
        Spanned deteil = Html.fromHtml(infoText);
        infoView.setText(deteil);

        //文字サイズ設定
        textSizeTable = getResources().getIntArray(R.array.display_textsize);
        // getPreferences gives a preferences file private to this activity, so the TEXTSIZE value
        // is not shared with other activities' default preferences.
        prefs = getPreferences(MODE_PRIVATE);
        textSizeIndex = loadTextSizeIndex();

        //リソースから文字サイズを設定
        infoView.setTextSize(textSizeTable[textSizeIndex]);
    }

    //オプションメニューセットアップ
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.display_options, menu);
        return true;
    }

    //オプションメニュー
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                Log.d(ACT_TAG, "menu ==> home");
                finish();
                break;
            case R.id.menuTextSize:
                Log.d(ACT_TAG, "menu ==> menuTextSize");

                // The index wraps to the start. With three sizes, a second press after index 2
                // goes back to index 0.
                textSizeIndex++;
                if(textSizeIndex >= textSizeTable.length) {
                    textSizeIndex = 0;
                }
                //リソースから文字サイズを設定
                infoView.setTextSize(textSizeTable[textSizeIndex]);
                break;
            default:
                Log.d(ACT_TAG, "menu ==> default");
                break;
        }
        // True is returned for every item, including unrecognised ones, so the menu event is
        // always treated as handled.
        return true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(ACT_TAG, "onPause");

        // Saving on pause makes the size chosen from the menu the starting size the next time this
        // screen is created.
        saveTextSize(textSizeIndex);
    }
}

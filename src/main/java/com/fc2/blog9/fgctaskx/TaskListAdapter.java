/*
 * Shows TaskDetail rows in a list with status marks, colors and optional checkboxes, and filters
 * them by keyword. getView binds each row through a cached ViewHolder and takes its colors and
 * backgrounds from TaskTheme. Checkboxes appear only when the parent list's tag is
 * TaskFlags.FLAG_ON. getItem and getCount read the adapter's own items field. TaskFilter keeps the
 * list it was created with as its source and, after each filtering, points items at the matches,
 * so the shown set changes while the source stays whole.
 */
package com.fc2.blog9.fgctaskx;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * タスク用リストアダプタ
 *
 */

public class TaskListAdapter extends ArrayAdapter<TaskDetail> 
{
    private Filter filter;
    private LayoutInflater inflater;
    private Context context;
    private List<TaskDetail> items;
    private TaskTheme colorProvider;    // タスク表示色提供
    private String doneLabel;
    private boolean showAreaSummary;
    private String areaPrefix;

    public TaskListAdapter(Context context, List<TaskDetail> items,
                           String labelString, boolean areaEnable) {
        // The list also goes to super, but getItem and getCount are overridden to read the items
        // field, which filtering replaces.
        super(context, 0, items);
        // LayoutInflaterクラスのオブジェクトを特定のメンバ変数に格納しておく
        // LayoutInflaterクラスは特定のレイアウトXMLファイルから
        // レイアウトを生成するためのメンバメソッド(inflate())を持っている
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = context;
        this.items = items;
        this.colorProvider = new TaskTheme(context);
        this.doneLabel = labelString;
        this.showAreaSummary = areaEnable;
        // The trailing space separates the prefix from the area names that follow it.
        this.areaPrefix = this.context.getString(R.string.summary_area_prefix) + " ";
    }

    @Override
    public TaskDetail getItem(int position) {
        return items.get(position);
    }

    public void setShowAreaSummary(boolean enabled) {
        this.showAreaSummary = enabled;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first use and then reused. It captures the items list current
        // at that moment as its unfiltered source.
        if (filter == null) {
            filter = new TaskFilter(items, this);
        }
        return filter;
    }

    private static class ViewHolder {
        TextView title;             // タスク名
        TextView rewardSummary;     // 報酬に関する要約テキストview
        TextView startDate;
        TextView status;
        TextView taskOpen;
        TextView category;
        CheckBox checkBox;
        View indicator;             // 色インジケータ

        ViewHolder(View v) {
            this.title = v.findViewById(R.id.txvTitle);
            this.rewardSummary = v.findViewById(R.id.txvRewardSummary);
            this.startDate = v.findViewById(R.id.txvStartDate);
            this.status = v.findViewById(R.id.txvStatus);
            this.taskOpen = v.findViewById(R.id.txvTaskOpen);
            this.category = v.findViewById(R.id.txvCategory);
            this.checkBox = v.findViewById(R.id.chkChoice);
            this.indicator = v.findViewById(R.id.viwIndicator);
        }
    }


    /*
     *  表示値の取得ロジック
     *
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        final TaskDetail task;

        // リストのタグで選択表示モードかどうかを判定する
        boolean flagSelected = (parent.getTag() == TaskFlags.FLAG_ON);
        // For example, in selection mode position 3 always gets a freshly inflated row, while
        // position 20 may reuse convertView. Outside that mode, any non-null convertView is
        // reused.
        if (view == null || (flagSelected && position < 15)) {
            // 選択表示モードの上位の行は毎回レイアウトし直す
            view = this.inflater.inflate(R.layout.row, null);

            holder = new ViewHolder(view);
            // Storing the holder as the view's tag lets reused rows skip the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        task = getItem(position);

        if (task != null) {
            holder.title.setText(task.getName());
            holder.startDate.setText(task.getCode());
            holder.category.setText(task.getHint());

            // When area display is on and the summary is non-empty, spaces become comma
            // separators, so "North South" shows as the date, the prefix and "North, South".
            // Otherwise the label is shown with its newlines flattened.
            if (showAreaSummary && task.getSummary() != null && ! task.getSummary().isEmpty()) {
                // 地域表示が有効でタスクが地域を持つ場合は要約に地域名を表示し、
                // それ以外はラベルを表示する
                holder.rewardSummary.setText(task.getDate() + " " + areaPrefix
                        + task.getSummary().replace(" ", ", "));
            } else {
                holder.rewardSummary.setText(task.getDate() + " "
                        + TaskUtils.flattenNewlines(task.getLabel()));
            }
            // The indicator color is chosen from the task code.
            holder.indicator.setBackgroundColor(colorProvider.getIndicatorColor(task.getCode()));

            // status の表示制御
            int theme;
            if (task.isEnabled()) {
                // For enabled tasks, status 1 or 2 shows the done label (theme 1), status 3 shows
                // the current marker (theme 2), and any other status hides the mark (theme 0).
                switch (task.getStatus()) {
                    case 1:
                    case 2:
                        holder.status.setText(doneLabel);
                        holder.status.setVisibility(View.VISIBLE);
                        holder.status.setTextColor(colorProvider.getStatusColor(1));
                        holder.title.setTextColor(colorProvider.getStatusColor(5));
                        theme = 1;
                        break;
                    case 3:
                        holder.status.setText(context.getString(R.string.status_current_1char));
                        holder.status.setVisibility(View.VISIBLE);
                        holder.status.setTextColor(colorProvider.getStatusColor(2));
                        holder.title.setTextColor(colorProvider.getStatusColor(4));
                        theme = 2;
                        break;
                    default:
                        holder.status.setVisibility(View.INVISIBLE);
                        holder.title.setTextColor(colorProvider.getStatusColor(4));
                        theme = 0;
                        break;
                }
            } else {
                // Disabled tasks always show the status mark and use background theme 3. Status 3
                // shows the current marker, 4 shows the done label, and any other status shows a
                // cycle text based on the task's cycle type.
                switch (task.getStatus()) {
                    case 3:
                        holder.status.setText(context.getString(R.string.status_current_1char));
                        holder.status.setTextColor(colorProvider.getStatusColor(2));
                        break;
                    case 4:
                        holder.status.setText(doneLabel);
                        holder.status.setTextColor(colorProvider.getStatusColor(1));
                        break;
                    default:
                        holder.status.setText(TaskUtils.getCycleText(context, task.getCycleType(), 2));
                        holder.status.setTextColor(colorProvider.getStatusColor(1));
                        break;
                }
                holder.status.setVisibility(View.VISIBLE);
                holder.title.setTextColor(colorProvider.getStatusColor(5));
                theme = 3;
            }
            // 背景の設定
            view.setBackgroundResource(colorProvider.getBackground(theme));

            // The open marker shows only for checked tasks whose status is neither 1 nor 4.
            if (task.isChecked()
                    && task.getStatus() != 1
                    && task.getStatus() != 4) {
                // For example, a checked task with status 2 or 3 shows the open marker, status 1
                // or 4 hides it, and an unchecked task always hides it.
                holder.taskOpen.setVisibility(View.VISIBLE);
            } else {
                holder.taskOpen.setVisibility(View.INVISIBLE);
            }
        }    // end of with task

        // 選択表示モードのときだけチェックボックスを表示する
        if (flagSelected) {
            // The checkbox is shown but disabled for disabled tasks, so they cannot be toggled.
            holder.checkBox.setVisibility(View.VISIBLE);
            if (task.isEnabled()) {
                holder.checkBox.setEnabled(true);
            } else {
                holder.checkBox.setEnabled(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // setChecked しようとするときは event listener を先に外しておく
        holder.checkBox.setOnCheckedChangeListener(null);
        // The old listener is removed first. Otherwise setChecked on a reused row would fire the
        // previous row's listener and write this row's state into another task.
        holder.checkBox.setChecked(task.isFlagged());
        // The listener captures this position's task, so toggling the box writes straight to that
        // TaskDetail.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                task.setFlagged(isChecked);
            }
        });

        return view;
    }    // end of getView


    // Filter 内部クラス定義
    private class TaskFilter extends Filter {
        List<TaskDetail> items;
        TaskListAdapter adapter;

        TaskFilter(List<TaskDetail> items, TaskListAdapter adapter) {
            this.items = items;
            this.adapter = adapter;
        }

        // keyword を正規表現パターンに編集して返す
        //
        private String toKeywordPattern(String keyword) {
            // 全角スペースは半角スペースに置き換える
            keyword = keyword.replace("\u3000", " ").trim();

            // Brackets, parentheses, braces, asterisk, question mark and backslash are stripped
            // next, and the spaces then become OR bars. Example: "ab" followed by a full-width and
            // a half-width space and then "cd" becomes "ab cd", then "ab|cd", and finally
            // ".*(ab|cd).*".
            keyword = keyword.replaceAll("[ ]+", " ");  // 複数スペース(半角)を単一に

            // 除外する記号文字を除去する
            keyword = keyword.replaceAll("\\[|\\]|\\(|\\)|\\{|\\}|\\*|\\?|\\\\", "");
            keyword = keyword.replace(" ", "|");     // OR条件文字列に変換

            return ".*(" + keyword + ").*";
        }


        // 結果所持オブジェクトを生成して返す
        //
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint returns the source list object itself as the result.
            if (constraint == null || constraint.length() == 0) {
                results.values = this.items;
                results.count = this.items.size();
            } else {
                // keyword 正規表現マッチング
                List<TaskDetail> searchedItems = new ArrayList<>();
                for (int i = 0; i < (this.items.size()); i++) {
                    try {
                        String target = this.items.get(i).toString();
                        // Both the item's toString text and the keyword are uppercased, so
                        // matching ignores case. matches must cover the whole string, which is why
                        // the pattern is wrapped in leading and trailing ".*".
                        if (target.toUpperCase()
                                .matches(toKeywordPattern(constraint.toString().toUpperCase()) ) ) {
                            searchedItems.add(this.items.get(i));
                        }
                    } catch (PatternSyntaxException ex) {
                        // A bad pattern is logged and only that item is skipped; the loop goes on
                        // to the remaining items.
                        Log.d("FGCTaskX", "*** \u69cb\u6587\u30a8\u30e9\u30fc ***");
                    }
                }
                results.values = searchedItems;
                results.count = searchedItems.size();
            }
            return results;
        }

        // フィルタ結果をアダプタに設定して再描画する
        //
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This runs on the main thread. Replacing items changes what getCount and getItem
            // return before notifyDataSetChanged redraws the list.
            this.adapter.items = (List<TaskDetail>)results.values;
            notifyDataSetChanged();
        }
    }    // end of TaskFilter

}    // end of class

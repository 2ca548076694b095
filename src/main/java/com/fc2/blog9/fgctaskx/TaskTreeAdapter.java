/*
 * Binds a flat depth-first list of TaskNode objects to list rows, each showing a title, a status
 * label, indentation and an optional checkbox. Every getView call reads three tags from the parent
 * view: the multiselect flag, the screen density as a string, and the view mode string. Ticking a
 * checkbox calls setSubtreeChecked, which updates that node and its descendants in the backing
 * list and then refreshes the list. Check state therefore lives in the TaskNode objects, not in
 * the row views.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

public class TaskTreeAdapter extends ArrayAdapter<TaskNode> {

    private TaskTheme styles;
    private String statusText;

    private LayoutInflater inflater;
    private Context context = null;

    /**
     * This is the same list handed to ArrayAdapter, so the positions setSubtreeChecked uses match
     * getItem.
     */
    private List<TaskNode> items;

    public TaskTreeAdapter(Context context, List<TaskNode> items,
                           String statusText) {
        super(context, 0, items);
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        styles = new TaskTheme(context);
        this.statusText = statusText;
    }

    /**
     * Turns a depth into left padding in pixels: 12dp per level up to 6, then 8dp for each level
     * from 7 to 11, with no further growth past 11. At density 1.0, level 3 gives 36, level 8
     * gives 72 + 16 = 88, and level 15 is capped at 72 + 48 = 120.
     */
    private int indentPadding(int level, float density) {
        int indent = TaskUtils.scaleDp(12.0f, density);
        int indentSmall = TaskUtils.scaleDp(8.0f, density);
        if (level <= 6) {
            return indent * level;
        } else {
            if (level <= 11) {
                return indent * (6) + (indentSmall * (level - 6));
            } else {
                return indent * 6 + (indentSmall * (6));
            }
        }
    }

    /**
     * Applies flag to the node at position and to the run of following nodes deeper than it, which
     * in depth-first order are its descendants. The first node at the same or a shallower level
     * ends the run. Unselectable nodes, the start node included, keep their state but do not stop
     * the walk. For levels 1,2,3,2,1 starting at index 0, indices 0 to 3 are visited and index 4
     * breaks.
     */
    private void setSubtreeChecked(int position, boolean flag) {
        Log.d("FGCTaskX", "test=" + position);
        int nowLv = items.get(position).getLevel();
        for (int i = position; i < items.size(); i++) { // とりあえず子要素全てに
            Log.d("FGCTaskX",
                    "lv=" + items.get(i).getLevel() + " ID="
                            + items.get(i).getName()
                            + items.get(i).getTitle() + "*"
                            + items.get(i).isChecked());
            if (i > position && items.get(i).getLevel() <= nowLv) { // @ここから(子孫除き)
                Log.d("FGCTaskX", "おしまいなのです！");
                break;
            } else {
                if (items.get(i).isSelectable()) {
                    items.get(i).setChecked(flag); // 選択可能項目だけ
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Chooses the label's text, colour and visibility from the numeric status; a status that is
     * not an integer makes parseInt throw. For status 0, a selectable node gets statusText in
     * colour 0 but stays invisible. An unselectable node with status 0 shows the short cycle text
     * (displayType 2) in colour 3. Unknown statuses get null text and colour 0 but stay visible.
     */
    private void bindStatus(TextView view, boolean enableFlag, String cycle,
                            String status) {

        String label;
        int color = 0;
        int visibility = View.INVISIBLE;

        switch (Integer.parseInt(status)) {
            case 0:
                if (enableFlag) {
                    label = statusText;
                    color = styles.getStatusColor(0);
                } else {
                    label = TaskUtils.getCycleText(context, cycle, 2);
                    color = styles.getStatusColor(3);
                    visibility = View.VISIBLE;
                }
                break;
            case 1:
            case 2:
            case 4:
                label = statusText;
                color = styles.getStatusColor(1);
                visibility = View.VISIBLE;
                break;
            case 3:
                label = context.getString(R.string.status_current_1char);
                color = styles.getStatusColor(2);
                visibility = View.VISIBLE;
                break;
            default:
                label = null;
                visibility = View.VISIBLE;
                break;
        }
        view.setText(label);
        view.setTextColor(color);
        view.setVisibility(visibility);
    }

    //
    // Override Method
    //
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        View rowView;
        final int bg;
        // The tag must hold an Integer, since a missing tag fails when unboxed.
        boolean multiselectMode = ((int) parent
                .getTag(R.string.tasktree_tag_multiselectmode)) == TaskFlags.FLAG_ON;
        TextView txvTitle, txvStatus;
        CheckBox chkChoice;
        int indentCompensate = 0;
        float density = Float.valueOf(parent.getTag(
                R.string.tasktree_tag_density).toString());

        if (view == null) {
            rowView = inflater.inflate(R.layout.tasktree_row, null);
        } else {
            rowView = view;
        }
        txvTitle = rowView.findViewById(R.id.txvTitle);
        txvStatus = rowView.findViewById(R.id.txvStatus);
        chkChoice = rowView.findViewById(R.id.chkChoice);
        final TaskNode node = getItem(position);

        // Mode1 indents by the computed indent and puts that number before every title except
        // top-level rows. Other modes indent by the raw level.
        if (parent.getTag(R.string.tasktree_tag_viewmode).equals("Mode1")) {
            if (node.getLevel() == 1) {
                txvTitle.setText(node.getTitle() + "(" + node.getName() + ")");
            } else {
                txvTitle.setText(node.getIndent() + ":" + node.getTitle() + "(" + node.getName() + ")");
            }
            indentCompensate = node.getIndent();
        } else {
            txvTitle.setText(node.getTitle() + "(" + node.getName() + ")");
            indentCompensate = node.getLevel();
        }
        txvTitle.setTextColor(ContextCompat.
                getColor(context, (parent.getTag(R.string.tasktree_tag_viewmode).equals("Mode3")) ? R.color.color_tasktree_child : (node.getLevel() == 1) ?
                        R.color.color_tasktree_title_parent : R.color.color_tasktree_child));

        // Statuses 1 and 2 share one background whatever the selectable flag. Otherwise an
        // unselectable node always gets background 3.
        switch (Integer.valueOf(node.getStatus())) {
            case 1:
            case 2:
                bg = styles.getBackground(1);
                break;
            case 3:
                bg = node.isSelectable() ? styles.getBackground(2) : styles
                        .getBackground(3);
                break;
            default:
                bg = node.isSelectable() ? styles.getBackground(0) : styles
                        .getBackground(3);
                break;
        }
        rowView.setBackgroundResource(bg);

        bindStatus(txvStatus, node.isSelectable(), node.getCycle(), node.getStatus());
        txvStatus.setPadding(indentPadding(indentCompensate, density), 0, 0, 0);

        if (multiselectMode) {
            chkChoice.setVisibility(View.VISIBLE);
            if (node.isSelectable()) {
                chkChoice.setEnabled(true);
            } else {
                chkChoice.setEnabled(false);
            }
        } else {
            chkChoice.setVisibility(View.GONE);
        }
        // Clearing the listener first stops setChecked on a recycled row from firing the old
        // listener, which would re-check the subtree at that row's previous position.
        chkChoice.setOnCheckedChangeListener(null);
        chkChoice.setChecked(node.isChecked());
        chkChoice
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView,
                            boolean isChecked) {
                        Log.d("FGCTaskX", "onCheckedChanged");
                        setSubtreeChecked(position, isChecked);
                    }
                });

        return rowView;
    }

}

/*
 * Holds one row of the task tree: a name, a display title, a depth fixed at construction, and
 * fields filled in afterwards. Status and cycle are kept as strings that TaskTreeAdapter parses as
 * integers. Indent is written by TaskTreeBuilder.computeIndents. The checked and selectable flags
 * drive the row checkboxes. A new node is unchecked and unselectable, with null strings and indent
 * 0.
 */
package com.fc2.blog9.fgctaskx;

public class TaskNode {
    private String name;
    private String title;
    /**
     * Depth in the tree, and it has no setter. TaskTreeBuilder leaves level-0 nodes out of its
     * final indent pass.
     */
    private int level;
    private String precond2;
    private int indent;
    private String status;
    private String precond1;
    private String precond3;
    private String cycle;
    private boolean checked;
    private boolean selectable;

    public TaskNode(String name, int level) {
        this.name = name;
        this.level = level;
        checked = false;
    }

    public int getLevel() {
        return level;
    }

    public int getIndent() {
        return indent;
    }

    public String getPrecond1() {
        return precond1;
    }

    public String getPrecond2() {
        return precond2;
    }

    public String getPrecond3() {
        return precond3;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getCycle() {
        return cycle;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setTitle(String data) {
        title = data;
    }

    public void setStatus(String data) {
        status = data;
    }

    public void setPrecond3(String data) {
        precond3 = data;
    }

    public void setPrecond2(String data) {
        precond2 = data;
    }

    public void setPrecond1(String data) {
        precond1 = data;
    }

    public void setSelectable(boolean value) {
        selectable = value;
    }

    public void setIndent(int data) {
        indent = data;
    }

    public void setCycle(String data) {
        cycle = data;
    }

    public void setChecked(boolean value) {
        checked = value;

    }
}

package com.fc2.blog9.fgctaskx;

/**
 * One row of a flattened task tree. level comes with the data. indent starts at 0 and is raised by
 * TaskTreeBuilder.computeIndents. status and cycle hold integers as strings and are parsed by the
 * adapters, so they must be numeric.
 */
public class TaskNode {
    private String name;
    private String code;
    private int level;
    private String cycleDay;
    private int indent;
    private String status;
    private String title;
    private String memo;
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

    public String getTitle() {
        return title;
    }

    public String getCycleDay() {
        return cycleDay;
    }

    public String getMemo() {
        return memo;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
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

    public void setCode(String data) {
        code = data;
    }

    public void setStatus(String data) {
        status = data;
    }

    public void setMemo(String data) {
        memo = data;
    }

    public void setCycleDay(String data) {
        cycleDay = data;
    }

    public void setTitle(String data) {
        title = data;
    }

    public void setSelectable(boolean value) {
        selectable = value;
    }

    /**
     * computeIndents adds to the current value, so indent must be 0 before a first run.
     */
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

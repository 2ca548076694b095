/*
 * Shows one task's header (title, id, start date and status) above a list of related tasks read
 * from TaskRepository. When operationMode is 400 the list is the prerequisite tree reached through
 * each task's notes5, notes6 and notes7 fields; in any other mode it lists the tasks whose notes5
 * to notes7 name this task. In both cases items holds the task itself at index 0 and the related
 * tasks after it, while the adapter holds only the related ones, so list position p maps to items
 * index p+1. A menu turns on a select mode in which checked rows, plus the header task when its
 * checkbox is ticked, get one new status written as a batch. Outside select mode, tapping a row
 * opens a DetailFragment. The hosting activity must implement DetailFragment.FragmentListener,
 * which is told about FAB visibility, status changes and closing.
 */
package com.fc2.blog9.fgctaskx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

public class TaskTreeFragment extends Fragment {
    private static final String ARG_OPERATION_MODE = "OPERATION_MODE";
    private static final String ARG_TASK_ID = "TASK_ID";
    private static final String ARG_TASK_TITLE = "TASK_TITLE";
    private static final String ARG_START_DATE = "START_DATE";

    private static final String SAVED_LIST_POSITION = "LIST_POSITION";
    private static final String SAVED_LIST_TOP = "LIST_TOP";
    private static final String SAVED_VIEW_MODE = "VIEWMODE";

    private Activity activity;
    private View rootView;
    private TextView titleView;
    private TextView taskIdView;
    private TextView startDateView;
    private TextView statusView;
    private CheckBox multiSelectCheckBox;
    private ListView listView;

    /**
     * Set in onAttach and cleared in onDetach, so calls through it are only valid while the
     * fragment is attached.
     */
    private DetailFragment.FragmentListener fragmentListener;
    private Settings settings;
    /**
     * Holds only this task's own row, at index 0; rebuilt by loadTaskData in onCreateView and
     * again after every successful status change.
     */
    private TaskRepository taskStore;
    /**
     * 400 selects the prerequisite tree, its menus and the header checkbox; any other value
     * selects the follow-on list and its menus.
     */
    private int operationMode;
    private String taskId;
    private String taskTitle;
    private String startDate;
    /**
     * Scroll state: the first visible row and its top offset in pixels, written in
     * onSaveInstanceState and reapplied to the list after the view is built.
     */
    private int listPosition = 0;
    private int listTop = 0;
    /**
     * Holds Mode1 or Mode2 in tree mode, from settings or the menu, and Mode3 otherwise; it is set
     * on the list as a tag, and onPause stores only Mode1 and Mode2 back to settings.
     */
    private String viewMode = null;
    private boolean selectMode = false;
    /**
     * Index 0 is always the task shown in the header; the entries after it are the related tasks
     * in display order.
     */
    private ArrayList<TaskNode> items;
    private TaskTreeAdapter adapter;

    /**
     * With no fragment tagged TREE_FRAGMENT in the manager, everything up to and including the
     * back stack entry named TOP is popped; otherwise only the newest entry is popped.
     */
    public void callFromActivityFAB() {
        Log.d("FGCTaskX", "callFromActivityFAB");
        if (getFragmentManager().findFragmentByTag("TREE_FRAGMENT") == null) {
            getFragmentManager().popBackStack("TOP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Index 0 is skipped because the root task is shown in the header, not in the list; with five
     * items the adapter gains four rows and their count is returned.
     */
    private int populateAdapter(ArrayAdapter<TaskNode> adapter) {
        for (int i = 1; i < this.items.size(); i++) {
            adapter.add(this.items.get(i));
        }
        Log.d("FGCTaskX", "adapterItemSet end");
        return adapter.getCount();
    }

    private void updateStatusView() {
        // Once-only tasks show a plain status text, while the others show a label built from the
        // status and the last update date; the colour then comes from the same status string.
        if (this.taskStore.isOnce(0)) {
            this.statusView.setText(TaskUtils.getStatusText(getActivity(), this.taskStore.getStatus(0)));
        } else {
            this.statusView.setText(TaskUtils.getStatusLabel(getActivity(), this.taskStore.getStatus(0), this.taskStore.getUpdateDate(0)));
        }
        setStatusColor(this.taskStore.getStatus(0));
    }

    /**
     * From here on, row 0 of taskStore is taken to be this task, both by updateStatusView and
     * by menuMultiSelect. If no row matches, this throws.
     */
    private void loadTaskData(String taskId) {
        TaskDbHelper dbHelper = new TaskDbHelper(getActivity());
        this.taskStore = new TaskRepository(getActivity(), dbHelper);
        if (this.taskStore.loadTasks(new String[]{taskId}, false) <= 0) {
            throw new RuntimeException("err taskdata not found");
        }
        dbHelper.close();
    }

    private void setupToolbar() {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        Toolbar toolbar = this.activity.findViewById(R.id.toolbar);
        appCompatActivity.setSupportActionBar(toolbar);
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tree mode leaves the toolbar title empty because the header already shows the task
        // title; the follow-on mode shows a fixed app title.
        if (this.operationMode == 400) {
            toolbar.setTitle("");
        } else {
            toolbar.setTitle(R.string.app_name_forrowontask);
        }
        // Select mode shows a close icon; otherwise the theme's own up arrow is resolved, so the
        // same Home button either leaves select mode or closes the screen.
        int iconId = R.mipmap.baseline_close_gray_24;
        if (!this.selectMode) {
            TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(android.R.attr.homeAsUpIndicator, typedValue, true);
            iconId = typedValue.resourceId;
        }
        toolbar.setNavigationIcon(iconId);
    }

    private void bindViews() {
        setupToolbar();
        this.titleView = this.rootView.findViewById(R.id.txvTitle);
        this.taskIdView = this.rootView.findViewById(R.id.txvTaskID);
        this.startDateView = this.rootView.findViewById(R.id.txvStartDate);
        this.statusView = this.rootView.findViewById(R.id.txvStatus);
        this.listView = this.rootView.findViewById(R.id.list);
        this.multiSelectCheckBox = this.rootView.findViewById(R.id.chkChoiceH);
        // The header checkbox starts hidden and only toggleSelectMode shows it, in tree mode while
        // select mode is on.
        this.multiSelectCheckBox.setVisibility(View.GONE);
        this.multiSelectCheckBox.setOnCheckedChangeListener(this.checkedChangeListener);
    }

    private void setAllItemsChecked(boolean checked, ArrayAdapter<TaskNode> adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only rows marked selectable, which are the once-only tasks, are checked or
            // unchecked; the other rows keep their state.
            if (adapter.getItem(i).isSelectable()) {
                adapter.getItem(i).setChecked(checked);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void loadFollowOnTasks(String taskId) {
        TaskDbHelper dbHelper = new TaskDbHelper(getActivity());
        TaskRepository taskRepository = new TaskRepository(getActivity(), dbHelper);
        // A single null id is passed, and the loop below then scans every row the repository
        // returns for references to taskId.
        taskRepository.loadTasks(new String[]{null}, false);
        this.items = new ArrayList<>();
        // The root goes in first at level 0 so that populateAdapter can skip it and the list
        // positions stay offset by one.
        this.items.add(new TaskNode(taskId, 0));
        for (int i = 0; i < taskRepository.getCount(); i++) {
            Log.d("FGCTaskX", taskRepository.getTaskId(i) + " 1=" + taskRepository.getNotes5(i) + " 2=" + taskRepository.getNotes6(i) + " 3=" + taskRepository.getNotes7(i));
            // A task counts as a follow-on of taskId if any of its notes5, notes6 or notes7 equals
            // taskId. It is added once even when several of the three match, always at level 1 and
            // in repository order.
            if (taskRepository.getNotes5(i).equals(taskId) || taskRepository.getNotes6(i).equals(taskId) || taskRepository.getNotes7(i).equals(taskId)) {
                this.items.add(new TaskNode(taskRepository.getTaskId(i), 1));
            }
        }
        // Every node, the root included, is filled from the repository by id; the prerequisite
        // fields are copied so that a row tap can pass them on.
        for (TaskNode node : this.items) {
            int index = taskRepository.indexOfTask(node.getName());
            node.setTitle(taskRepository.getTitle(index));
            node.setSelectable(taskRepository.isOnce(index));
            node.setCycle(taskRepository.getCycleType(index));
            node.setStatus(taskRepository.getStatus(index));
            node.setPrecond1(taskRepository.getNotes5(index));
            node.setPrecond2(taskRepository.getNotes6(index));
            node.setPrecond3(taskRepository.getNotes7(index));
            Log.d("FGCTaskX", node.getLevel() + ":" + node.getName());
        }
        taskRepository.dbClose();
        dbHelper.close();
    }

    private void loadTaskTree(String taskId) {
        // Depth-first walk with an explicit stack: each popped node is appended, and its
        // prerequisites are pushed one level deeper. For example, if A has notes5 = B and notes6 =
        // C, and B has notes5 = D, the items come out as A(0), B(1), D(2), C(1). A task reached
        // through two parents appears once under each.
        ArrayDeque<TaskNode> stack = new ArrayDeque<>();
        TaskDbHelper dbHelper = new TaskDbHelper(getActivity());
        TaskRepository taskRepository = new TaskRepository(getActivity(), dbHelper);
        taskRepository.loadTasks(new String[]{null}, false);
        // The root id is taken from the stored row rather than from taskId itself.
        stack.push(new TaskNode(taskRepository.getTaskId(taskRepository.indexOfTask(taskId)), 0));
        this.items = new ArrayList<>();
        while (!stack.isEmpty()) {
            TaskNode node = stack.pop();
            this.items.add(node);
            int level = node.getLevel() + 1;
            int index = taskRepository.indexOfTask(node.getName());
            // A name with no stored task is taken out of items again; the walk goes on with the
            // rest of the stack.
            if (index < 0) {
                this.items.remove(node);
                continue;
            }
            // notes7 is pushed first and notes5 last, so notes5 is popped first and the
            // prerequisites appear in 5, 6, 7 order under their parent.
            if (!taskRepository.getNotes7(index).isEmpty()) {
                stack.push(new TaskNode(taskRepository.getNotes7(index), level));
            }
            if (!taskRepository.getNotes6(index).isEmpty()) {
                stack.push(new TaskNode(taskRepository.getNotes6(index), level));
            }
            if (!taskRepository.getNotes5(index).isEmpty()) {
                stack.push(new TaskNode(taskRepository.getNotes5(index), level));
            }
        }
        for (TaskNode node : this.items) {
            int index = taskRepository.indexOfTask(node.getName());
            node.setTitle(taskRepository.getTitle(index));
            node.setSelectable(taskRepository.isOnce(index));
            node.setCycle(taskRepository.getCycleType(index));
            node.setStatus(taskRepository.getStatus(index));
            node.setPrecond1(taskRepository.getNotes5(index));
            node.setPrecond2(taskRepository.getNotes6(index));
            node.setPrecond3(taskRepository.getNotes7(index));
            Log.d("FGCTaskX", node.getLevel() + ":" + node.getName());
        }
        // Indents are worked out only after the whole list, with levels, is built and its fields
        // are filled.
        new TaskTreeBuilder().computeIndents(this.items);
        taskRepository.dbClose();
        dbHelper.close();
    }

    /**
     * selectMode is the current mode, flipped first when toggle is true. Returns the resulting
     * mode, which the caller stores in selectMode. The header checkbox is shown only in mode 400.
     */
    private boolean toggleSelectMode(boolean selectMode, ArrayAdapter<TaskNode> adapter, boolean toggle) {
        if (toggle) {
            selectMode = !selectMode;
        }
        // The mode is stored as a tag on the list, and notifyDataSetChanged redraws the rows in
        // the new mode.
        setListTagMode(selectMode);
        adapter.notifyDataSetChanged();
        // In select mode the FAB is hidden; leaving select mode shows it again and hides the
        // header checkbox in every operation mode.
        if (selectMode) {
            this.fragmentListener.setFabMode(View.INVISIBLE);
            if (this.operationMode == 400) {
                this.multiSelectCheckBox.setVisibility(View.VISIBLE);
            }
        } else {
            this.fragmentListener.setFabMode(View.VISIBLE);
            this.multiSelectCheckBox.setVisibility(View.GONE);
        }
        return selectMode;
    }

    public static TaskTreeFragment newInstance(int operationMode, String taskId, String taskTitle, String startDate) {
        Bundle bundle = new Bundle();
        TaskTreeFragment fragment = new TaskTreeFragment();
        bundle.putInt(ARG_OPERATION_MODE, operationMode);
        bundle.putString(ARG_TASK_ID, taskId);
        bundle.putString(ARG_TASK_TITLE, taskTitle);
        bundle.putString(ARG_START_DATE, startDate);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void updateSelectMode(boolean forceClear) {
        // forceClear always ends in mode off, whatever the current mode is; otherwise the mode is
        // flipped. The toolbar icon and the options menu are then rebuilt to match the new mode.
        selectMode = forceClear
                ? toggleSelectMode(false, adapter, false)
                : toggleSelectMode(selectMode, adapter, true);

        setupToolbar();
        getActivity().invalidateOptionsMenu();
    }

    private void setListTagMode(boolean isMultiSelect) {
        listView.setTag(
                R.string.tasktree_tag_multiselectmode,
                isMultiSelect ? TaskFlags.FLAG_ON : TaskFlags.FLAG_OFF
        );
    }

    private void setStatusColor(String status) {
        Log.d("FGCTaskX", "setStatusColor=" + status);
        // The status must be a decimal string; 0 and 4 use the start date's default text colour on
        // a clear background, 1 and 2 use the complete style, 3 uses the current style, and any
        // other number throws.
        int statusValue = Integer.valueOf(status);
        if (statusValue == 0) {
            this.statusView.setTextColor(this.startDateView.getTextColors().getDefaultColor());
            this.statusView.setBackgroundResource(R.drawable.background_transparent);
        } else if (statusValue == 1 || statusValue == 2) {
            this.statusView.setTextColor(getResources().getColor(R.color.color_detail_status_text_complete));
            this.statusView.setBackgroundResource(R.drawable.taskcomplete_detail);
        } else if (statusValue == 3) {
            this.statusView.setTextColor(getResources().getColor(R.color.color_detail_status_text_current));
            this.statusView.setBackgroundResource(R.drawable.taskcurrent_detail);
        } else if (statusValue == 4) {
            this.statusView.setTextColor(this.startDateView.getTextColors().getDefaultColor());
            this.statusView.setBackgroundResource(R.drawable.background_transparent);
        } else {
            throw new RuntimeException("err program miss!");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("FGCTaskX", "fragment#onStart");
        // The FAB is shown whenever the fragment starts, because select mode is never active at
        // that point.
        this.fragmentListener.setFabMode(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("FGCTaskX", "TaskTreeFragment#onStop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            this.listPosition = savedInstanceState.getInt(SAVED_LIST_POSITION);
            this.listTop = savedInstanceState.getInt(SAVED_LIST_TOP);
            this.viewMode = savedInstanceState.getString(SAVED_VIEW_MODE);
            // onCreateView has already set up the list, so the saved mode and position go on it here.
            this.listView.setTag(R.string.tasktree_tag_viewmode, this.viewMode);
            this.listView.setSelectionFromTop(this.listPosition, this.listTop);
            Log.d("FGCTaskX", "onViewCreated mListPos=" + this.listPosition + " mListTop=" + this.listTop + " mViewModeTag=" + this.viewMode);
        }
    }

    /**
     * Applies status to the root task when the header box is checked, and to every checked row.
     * It then reloads all tasks to copy fresh statuses into the rows. Returns -1 when nothing is
     * checked, 0 when the update failed, otherwise the number of tasks reloaded, not the number
     * changed. For example, the header plus two checked rows give three ids, all set to status.
     */
    public int updateSelectedStatus(int status) {
        ArrayList<String> selectedIds = new ArrayList<>();
        HashMap<String, Integer> statusMap = new HashMap<>();
        // The header task joins the batch only through the header checkbox, because the adapter
        // does not hold it.
        if (this.multiSelectCheckBox.isChecked()) {
            selectedIds.add(this.taskId);
        }
        for (int i = 0; i < this.adapter.getCount(); i++) {
            if (this.adapter.getItem(i).isChecked()) {
                selectedIds.add(this.adapter.getItem(i).getName());
            }
        }
        if (selectedIds.size() == 0) {
            return -1;
        }
        Log.d("FGCTaskX", "selectIDList=" + selectedIds);
        TaskDbHelper dbHelper = new TaskDbHelper(getActivity());
        TaskRepository taskRepository = new TaskRepository(getActivity(), dbHelper);
        // A negative result from the batch update makes this return 0 before anything is reloaded
        // or reported.
        if (taskRepository.updateStatusBatch(selectedIds.toArray(new String[selectedIds.size()]), status) < 0) {
            return 0;
        }
        // Reloads every task so that each row whose id is found takes the stored status, not just
        // the value that was asked for.
        taskRepository.loadTasks(new String[]{null}, true);
        for (int i = 0; i < taskRepository.getCount(); i++) {
            // The status must be a decimal integer string; any other text makes parseInt throw.
            statusMap.put(taskRepository.getTaskId(i), Integer.parseInt(taskRepository.getStatus(i)));
        }
        if (statusMap.size() >= 0) {
            for (int i = 0; i < this.adapter.getCount(); i++) {
                Integer newStatus = statusMap.get(this.adapter.getItem(i).getName());
                if (newStatus != null) {
                    this.adapter.getItem(i).setStatus(newStatus.toString());
                    Log.d("FGCTaskX", ":" + this.adapter.getItem(i).getName() + " " + newStatus);
                }
            }
            this.adapter.notifyDataSetChanged();
        }
        // The listener is told about each selected id separately, with the status that was asked
        // for.
        for (String selectedId : selectedIds) {
            this.fragmentListener.updateStatus(selectedId, status);
        }
        taskRepository.dbClose();
        dbHelper.close();
        // The repository count is read after its database is closed; it reflects the rows loaded
        // above.
        return taskRepository.getCount();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("FGCTaskX", "onAttach");
        this.activity = (Activity) context;
        // The host must implement DetailFragment.FragmentListener; any other context ends
        // attachment with a RuntimeException.
        if (context instanceof DetailFragment.FragmentListener) {
            this.fragmentListener = (DetailFragment.FragmentListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing operation mode argument counts as 400. With no arguments at all,
            // operationMode stays 0 and the follow-on branch is used throughout.
            this.operationMode = arguments.getInt(ARG_OPERATION_MODE, 400);
            this.taskId = arguments.getString(ARG_TASK_ID);
            this.taskTitle = arguments.getString(ARG_TASK_TITLE);
            this.startDate = arguments.getString(ARG_START_DATE);
        }
        Log.d("FGCTaskX", ">>>パラメータ mTaskID=" + this.taskId);
        this.settings = new Settings();
        this.settings.loadSettings(getActivity());
        // Tree mode takes Mode1 when the saved tree view setting is 1 and Mode2 for any other
        // value; every other operation mode uses Mode3.
        this.viewMode = this.operationMode == 400 ? this.settings.getTreeViewMode() == 1 ? "Mode1" : "Mode2" : "Mode3";
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        Log.d("FGCTaskX", "TaskTreeFragment#onCreateOptionsMenu");
        // One of four menus is inflated, chosen by select mode and by whether the operation mode
        // is 400; invalidateOptionsMenu in updateSelectMode makes this run again after each mode
        // change.
        if (this.selectMode) {
            if (this.operationMode == 400) {
                getActivity().getMenuInflater().inflate(R.menu.tasktree_select_mode, menu);
            } else {
                getActivity().getMenuInflater().inflate(R.menu.tasktree_followon_select_mode, menu);
            }
        } else if (this.operationMode == 400) {
            getActivity().getMenuInflater().inflate(R.menu.tasktree_options, menu);
        } else {
            getActivity().getMenuInflater().inflate(R.menu.tasktree_followon_options, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("FGCTaskX", "TaskTreeFragment#onCreateView");
        Log.d("FGCTaskX", "savedInstanceState=" + savedInstanceState);
        setHasOptionsMenu(true);
        this.rootView = inflater.inflate(R.layout.fragment_tasktree, container, false);
        bindViews();
        // bindViews must come first, because updateStatusView writes to statusView and reads row 0
        // of the taskStore loaded here.
        loadTaskData(this.taskId);
        this.titleView.setText(this.taskTitle);
        this.taskIdView.setText(this.taskId);
        this.startDateView.setText(this.startDate);
        updateStatusView();
        // Screen density, view mode and select mode are passed to the list as view tags rather
        // than as adapter fields.
        this.listView.setTag(R.string.tasktree_tag_density, getResources().getDisplayMetrics().density);
        this.listView.setTag(R.string.tasktree_tag_viewmode, this.viewMode);
        setListTagMode(this.selectMode);
        this.items = new ArrayList<>();
        // The adapter is created before the loaders run; its rows come only from populateAdapter,
        // which copies the loaded items minus the root.
        this.adapter = new TaskTreeAdapter(getActivity(), this.items, TaskUtils.getCheckmark(getActivity(), this.settings.getCheckmarkStyle()));
        if (this.operationMode == 400) {
            loadTaskTree(this.taskId);
        } else {
            loadFollowOnTasks(this.taskId);
        }
        populateAdapter(this.adapter);
        // Every selectable row starts checked.
        setAllItemsChecked(true, this.adapter);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this.itemClickListener);
        Log.d("FGCTaskX", "mListPos=" + this.listPosition + " mListTop=" + this.listTop);
        // On a fresh start this scrolls to the top; saved positions are applied afterwards in
        // onViewCreated.
        this.listView.setSelectionFromTop(this.listPosition, this.listTop);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FGCTaskX", "TaskTreeFragment#onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("FGCTaskX", "TaskTreeFragment#onDetach");
        // Both references are dropped so that the fragment does not keep the activity after it is
        // detached.
        this.fragmentListener = null;
        this.activity = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int status;
        String message;
        Log.d("FGCTaskX", "===> onOptionsItemSelected *** ");
        if (menuItem.getItemId() != android.R.id.home) {
            switch (menuItem.getItemId()) {
                // Status codes used by the menu: complete is 1, hold is 2, current is 3 and clear
                // is 0; each case falls through to the shared batch update below.
                case R.id.menuComplete:
                    message = getString(R.string.msg_multiselect_complete);
                    status = 1;
                    break;
                case R.id.menuCurrent:
                    status = 3;
                    message = getString(R.string.msg_multiselect_current);
                    break;
                case R.id.menuHelp:
                    Log.d("FGCTaskX", "menu ==> menuHelp");
                    (this.operationMode == 400 ? MessageDialogFragment.newInstanceFromResources(getActivity(), R.string.simplehelp_title, R.string.simplehelp_button, R.string.simplehelp_tree_msg) : MessageDialogFragment.newInstanceFromResources(getActivity(), R.string.simplehelp_title, R.string.simplehelp_button, R.string.simplehelp_forrowon_msg)).show(getFragmentManager(), "tag");
                    return true;
                case R.id.menuHold:
                    message = getString(R.string.msg_multiselect_hold);
                    status = 2;
                    break;
                case R.id.menuMode1:
                    viewMode = "Mode1";
                    this.listView.setTag(R.string.tasktree_tag_viewmode, viewMode);
                    this.adapter.notifyDataSetChanged();
                    return true;
                case R.id.menuMode2:
                    viewMode = "Mode2";
                    this.listView.setTag(R.string.tasktree_tag_viewmode, viewMode);
                    this.adapter.notifyDataSetChanged();
                    return true;
                case R.id.menuMultiSelect:
                    Log.d("FGCTaskX", "menu ==> menuMultiSelect");
                    updateSelectMode(false);
                    // The header checkbox can be used only when the root task is once-only,
                    // matching the rule setAllItemsChecked applies to the rows.
                    if (this.taskStore.isOnce(0)) {
                        this.multiSelectCheckBox.setEnabled(true);
                    } else {
                        this.multiSelectCheckBox.setEnabled(false);
                    }
                    // Row taps are switched off in select mode, so a tap cannot open a detail page
                    // while rows are being checked.
                    this.listView.setOnItemClickListener(null);
                    setAllItemsChecked(true, this.adapter);
                    if (this.operationMode == 400) {
                        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txsize_tasktree_title_small));
                        // The listener is detached and attached again; either way the header
                        // checkbox ends with checkedChangeListener attached.
                        this.multiSelectCheckBox.setOnCheckedChangeListener(null);
                        this.multiSelectCheckBox.setOnCheckedChangeListener(this.checkedChangeListener);
                    }
                    return true;
                case R.id.menuNote:
                    // Opens a separate BaseActivity in operation mode 700 for this task, passing
                    // the title currently shown and an empty TASK_INFO.
                    Intent intent = new Intent(getActivity(), BaseActivity.class);
                    intent.putExtra(ARG_OPERATION_MODE, 700);
                    intent.putExtra(ARG_TASK_ID, this.taskId);
                    intent.putExtra(ARG_TASK_TITLE, this.titleView.getText());
                    intent.putExtra("TASK_INFO", "");
                    startActivity(intent);
                    return true;
                default:
                    // The inner switch handles the select-mode menu items; any id that neither
                    // switch knows returns false so other handlers can take it.
                    switch (menuItem.getItemId()) {
                        case R.id.menu_select_mode_clear:
                            message = getString(R.string.msg_multiselect_clear);
                            status = 0;
                            break;
                        case R.id.menu_select_release:
                            setAllItemsChecked(false, this.adapter);
                            return true;
                        case R.id.menu_select_selectall:
                            setAllItemsChecked(true, this.adapter);
                            return true;
                        default:
                            return false;
                    }
            }
        } else {
            Log.d("FGCTaskX", "===> ホームが押された *** ");
            // Home first leaves select mode, restoring the title size and row taps; only when
            // select mode is already off does it close the detail and finish the activity.
            if (this.selectMode) {
                this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txsize_tasktree_title_nomal));
                updateSelectMode(false);
                this.listView.setOnItemClickListener(this.itemClickListener);
            } else {
                this.fragmentListener.onDetailClosed();
                getActivity().finish();
            }
            return true;
        }
        Log.d("FGCTaskX", "menu ==> 状態変更:" + status);
        int result = updateSelectedStatus(status);
        // -1 means nothing was checked and shows an error snackbar; 0 means the update failed and
        // shows nothing.
        if (result < 0) {
            TaskUtils.showSnackbarShort(getView(), getString(R.string.msg_err_multiselect));
        } else if (result > 0) {
            // Unchecking the header fires checkedChangeListener, which unchecks every selectable
            // row, so the rows are only cleared directly when the header was not checked.
            if (this.multiSelectCheckBox.isChecked()) {
                this.multiSelectCheckBox.setChecked(false);
            } else {
                setAllItemsChecked(false, this.adapter);
            }
            // Reloads so that row 0 of taskStore, which updateStatusView reads, carries the
            // status just written.
            loadTaskData(this.taskId);
            updateStatusView();
            TaskUtils.fadeIn(this.statusView, 300);
            TaskUtils.showSnackbarShort(getView(), message);
            // Select mode is left 400 ms later, after the 300 ms fade-in of the status view. Title
            // size and row clicks are restored at the same time, unless a pause, Home or a row tap
            // has left select mode already.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!selectMode) {
                        return;
                    }
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txsize_tasktree_title_nomal));
                    updateSelectMode(false);
                    listView.setOnItemClickListener(itemClickListener);
                }
            }, 400);
        }
        Log.d("FGCTaskX", "multiSelect2Update=" + result);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("FGCTaskX", "TaskTreeFragment#onPause");
        // Only Mode1 and Mode2 are written to settings; Mode3 in follow-on mode leaves the stored
        // tree view mode as it was.
        if (this.viewMode.equals("Mode1")) {
            this.settings.setTreeViewMode(1);
        } else if (this.viewMode.equals("Mode2")) {
            this.settings.setTreeViewMode(2);
        }
        // Select mode is left on pause, so the fragment always comes back in normal mode with row
        // taps working.
        if (this.selectMode) {
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txsize_tasktree_title_nomal));
            updateSelectMode(false);
            this.listView.setOnItemClickListener(this.itemClickListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int top;
        int position = 0;
        // Saves the first visible row and its top pixel offset; for example, row 5 scrolled 20 px
        // above the list edge gives position 5 and top -20. An empty list or a missing child view
        // saves 0.
        try {
            if (this.listView.getCount() != 0) {
                position = this.listView.getFirstVisiblePosition();
                top = this.listView.getChildAt(0).getTop();
            } else {
                top = 0;
            }
        } catch (NullPointerException e) {
            Log.d("FGCTaskX", "リスト位置取得失敗:" + e.toString());
            top = 0;
        }
        outState.putInt(SAVED_LIST_POSITION, position);
        outState.putInt(SAVED_LIST_TOP, top);
        outState.putString(SAVED_VIEW_MODE, this.viewMode);
    }

    /**
     * Opens the tapped task's detail on top of this fragment; the back stack entry returns here
     * when it is closed.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Log.d("FGCTaskX", "行ポジション=" + position + ":");
            // the root task at index 0 is not shown in the list
            TaskNode node = items.get(position + 1);
            // The true argument always forces select mode off, so the toolbar icon and menu are in
            // normal state when the detail page returns.
            updateSelectMode(true);
            // The detail page receives the node's name followed by its prerequisites (NOTE5-7).
            String[] taskIds = TaskUtils.nonEmptyStrings(node.getName(), node.getPrecond1(), node.getPrecond2(), node.getPrecond3());
            Log.d("FGCTaskX", "prmTaskID＝" + taskIds.length);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            DetailFragment detailFragment = DetailFragment.newInstance(taskIds, 1);
            // Slide animations are given for both entering and popping, so going back plays the
            // reverse slide.
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.replace(R.id.content, detailFragment);
            transaction.addToBackStack(null);
            transaction.commit();
            view.setSelected(true);
        }
    };

    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d("FGCTaskX", "chkChiceHListner=" + isChecked);
            // The header checkbox checks or unchecks all selectable rows at once.
            setAllItemsChecked(isChecked, adapter);
        }
    };
}

/*
 * Supplies the three pages of a ViewPager, each a MainFragment built with a fixed operation mode
 * and its tab position, plus a tab title read from string resources. loadTitles must run before
 * the pager asks for titles, because titles holds nulls until then. getCount, the titles array and
 * both switches all assume positions 0 to 2, and any other position throws
 * IllegalArgumentException.
 */
package com.fc2.blog9.fgctaskx;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

// Adapter Pattern

public class TaskPagerAdapter extends FragmentPagerAdapter {
    /**
     * Indexed by tab position and filled only by loadTitles.
     */
    String[] titles = new String[3];

    public TaskPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
            case 1:
            case 2:
                return titles[position];
            default:
                throw new IllegalArgumentException("err pager parameter");
        }
    }

    @Override
    public Fragment getItem(int position) {
        int operationMode;

        Log.d("FGCTaskX", "*** PagerAdapter#getItem ***:" + position);

        // Each tab position gets its own fixed operation mode, passed to MainFragment with the
        // position.
        switch (position) {
            case 0:
                operationMode = 100;
                break;
            case 1:
                operationMode = 10;
                break;
            case 2:
                operationMode = 200;
                break;
            default:
                throw new IllegalArgumentException("err pager parameter");
        }
        return MainFragment.newInstance(operationMode, position);
    }

    public void loadTitles(Context context, String shopKey) {
        Log.d("FGCTaskX", "*** PagerAdapter#init ***");
        // Titles are assigned by position, not in call order: 0 is all tasks, 1 is new tasks and 2
        // is current.
        titles[1] = context.getString(R.string.tab_title_newtask);
        titles[0] = context.getString(R.string.tab_title_alltask);
        titles[2] = context.getString(R.string.tab_title_current);
    }

}

/*
 * Static helpers shared by the screens: fades, SQLite binding, newline and date string handling,
 * dp rounding, and resource-backed labels for categories, statuses and cycles. The rest covers
 * snackbars, the version code and pager fragment tags. The only state is the pair of category
 * arrays, cached in static fields on first use and kept for the life of the process.
 */
package com.fc2.blog9.fgctaskx;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

//Utility

public class TaskUtils {

    private static String[] categoryCodes, categoryNames;

    // * View Effect
    static void fadeIn(View view, int duration) {
        // Animates alpha from 0 to 1, so a view that is already visible first jumps to
        // transparent.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        alpha.setDuration(duration);
        alpha.start();
    }

    // * DataBase
    static void bindNullableString(SQLiteStatement stmt, int index, String value) {
        if (value == null || value.isEmpty()) {
        }
        stmt.bindString(index, value);
    }


    // * String
    static String unescapeNewlines(CharSequence charSequence) {

        // Turns the two-character sequence backslash-n into a real newline; flattenNewlines
        // replaces the same sequence with a space.
        return charSequence.toString().replace("\\n", "\n");
    }

    static String flattenNewlines(CharSequence charSequence) {
        return charSequence.toString().replace("\\n", " ");
    }

    // View
    static int scaleDp(float dp, float density) {
        // Adding 0.5 before the int cast rounds positive values to nearest: 12dp at density 1.33
        // is 15.96, plus 0.5 gives 16.46, truncated to 16.
        return (int) (dp * density + 0.5f);
    }

    // Date
    static String formatDate(String source) {
        // Accepts only an 8-character yyyyMMdd string and returns null otherwise. %d drops leading
        // zeros, so month 05 prints as 5, and non-digit content throws NumberFormatException.
        if (source == null || source.length() != 8)
            return null;
        int year = Integer.valueOf(source.substring(0, 4));
        int month = Integer.valueOf(source.substring(4, 6));
        int day = Integer.valueOf(source.substring(6, 8));
        return String.format("%d/%d/%d", year, month, day);
    }

    // array
    static String[] nonEmptyStrings(String str1, String str2, String str3,
                                    String str4) {
        // str1 is always kept, even when empty. str2 to str4 are kept only when non-empty and must
        // not be null, so ("a", "", "b", "") gives [a, b].
        ArrayList<String> dynamic = new ArrayList<>();
        String[] result;

        dynamic.add(str1);
        if (!str2.isEmpty())
            dynamic.add(str2);
        if (!str3.isEmpty())
            dynamic.add(str3);
        if (!str4.isEmpty())
            dynamic.add(str4);
        result = dynamic.toArray(new String[dynamic.size()]);
        return result;
    }

    // Snackbar
    static void showSnackbarResId(View view, int resId) {
        Snackbar.make(view, resId, Snackbar.LENGTH_SHORT).show();
    }

    static void showSnackbarLong(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    static void showSnackbarShort(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }

    static int getVersionCode(Context context) {

        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    static String getCategoryName(Context context, CharSequence taskCode) {
        // Both arrays are loaded together on the first call and cached, and the lookup assumes
        // they have the same length and matching order.
        if (categoryNames == null) {
            Resources resources = context.getResources();
            categoryCodes = resources.getStringArray(R.array.category_code);
            categoryNames = resources.getStringArray(R.array.category_name);
        }
        // Only the first character of taskCode selects the category. An empty code throws, and an
        // unmatched one falls back to the last name.
        CharSequence category = taskCode.subSequence(0, 1);
        for (int i = 0; i < categoryCodes.length; i++) {
            if (category.toString().equals(categoryCodes[i])) {
                return categoryNames[i];
            }
        }
        return categoryNames[categoryNames.length - 1];
    }

    /*
     * status time category
     */
    static String getCheckmark(Context context, int pos) {
        String[] mark = context.getResources().getStringArray(R.array.checkmark);
        if (pos == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return mark[1];
            } else {
                return mark[1];
            }
        } else {
            return mark[pos];
        }
    }

    static String getStatusLabel(Context context, CharSequence status, CharSequence date) {
        // Status 4 with a valid 8-character date shows the formatted date, and every other case
        // falls back to getStatusText.
        return (Integer.valueOf(status.toString()) == 4 && formatDate(date
                .toString()) != null) ? formatDate(date.toString()) : getStatusText(context, status);
    }

    static String getCycleText(Context context, CharSequence cycle,
                               int displayType) {
        // displayType 1 selects the full texts and any other value the short ones. Cycles 0 to 6
        // index directly and anything else uses entry 7, so each array needs at least 8 entries.
        String[] array = context.getResources().getStringArray(
                (displayType == 1) ? R.array.cycle_text : R.array.cycle_text_short);
        int buff = Integer.parseInt(cycle.toString());
        return (buff >= 0 && buff <= 6) ? array[buff] : array[7];
    }

    static String getStatusText(Context context, CharSequence status) {
        int resId;
        int buff = Integer.valueOf(status.toString());
        // Statuses 0 and 4 share the not-yet text, and any value outside 0 to 4 throws.
        switch (buff) {
            case 0:
                resId = R.string.status_notyet;
                break;
            case 1:
                resId = R.string.status_comp;
                break;
            case 2:
                resId = R.string.status_hold;
                break;
            case 3:
                resId = R.string.status_current;
                break;
            case 4:
                resId = R.string.status_notyet;
                break;
            default:
                throw new RuntimeException("err program miss!");
        }
        return context.getString(resId);
    }

    // * Date & Time
    static String getTodayCompact() {
        final Calendar cal = Calendar.getInstance();
        // Produces the same yyyyMMdd shape that formatDate accepts, using the default locale and
        // time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return format.format(cal.getTime());
    }

    static String getToday() {
        final Calendar cal = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(cal.getTime());
    }

    // alived fragment specifical tag
    static String getFragmentTag(ViewPager viewPager, TaskPagerAdapter adapter, int index) {
        // Rebuilds the tag FragmentPagerAdapter gives the fragments it adds, from the pager's view
        // id and the adapter's item id, so findFragmentByTag can reach a page that already exists.
        return "android:switcher:" + viewPager.getId() + ":"
                + adapter.getItemId(index);
    }

}

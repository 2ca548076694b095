/*
 * Resolves display resources for task rows: background drawable ids by kind, text colors by status
 * and indicator colors by category letter. All colors are read from the Context once, in the
 * constructor, into fixed arrays, and each getter only indexes them.
 */
package com.fc2.blog9.fgctaskx;

import android.content.Context;
import androidx.core.content.ContextCompat;

/*
 * アプリのカラーテーマを管理する
 */
public class TaskTheme {
	/**
	 * Field initializers run before this body, so the arrays already exist when initColors fills
	 * them.
	 */
	public TaskTheme(Context context) {
		// カラーを初期化
		initColors(context);
	}

	// 背景
	private int[] backgrounds = new int[4];

	// ステータス色
	private int[] statusColors = new int[6];

	// カテゴリ色
	private int[] indicatorColors = new int[7];

	/*
	 * カラーを初期設定する。
	 */
	private void initColors(Context context) {
		// 背景
		backgrounds[0] = R.drawable.taskrow_background;
		backgrounds[1] = R.drawable.taskcomplete_background;
		// Kinds 0 and 2 map to the same drawable.
		backgrounds[2] = R.drawable.taskrow_background;
		backgrounds[3] = R.drawable.regulartask_background;

		// ステータス文字色
		statusColors[0] = ContextCompat.getColor(context, R.color.color_status_normal);
		statusColors[1] = ContextCompat.getColor(context, R.color.color_status_complete);
		statusColors[2] = ContextCompat.getColor(context, R.color.color_status_current);
		statusColors[3] = ContextCompat.getColor(context, R.color.color_status_cycletask);
		statusColors[4] = ContextCompat.getColor(context, android.R.color.black);
		statusColors[5] = ContextCompat.getColor(context, R.color.color_row_title_comptele);

		// 分類色
		indicatorColors[0] = ContextCompat.getColor(context, R.color.color_indicator_a);
		indicatorColors[1] = ContextCompat.getColor(context, R.color.color_indicator_b);
		indicatorColors[2] = ContextCompat.getColor(context, R.color.color_indicator_c);
		indicatorColors[3] = ContextCompat.getColor(context, R.color.color_indicator_d);
		indicatorColors[4] = ContextCompat.getColor(context, R.color.color_indicator_e);
		indicatorColors[5] = ContextCompat.getColor(context, R.color.color_indicator_f);
		indicatorColors[6] = ContextCompat.getColor(context, R.color.color_indicator_g);
	}

	/*
	 * 背景を取得する。
	 *
	 * OUT:背景のリソースID
	 */
	public int getBackground(int kind) {
		// kind must be 0–3; any other value throws ArrayIndexOutOfBoundsException.
		return backgrounds[kind];
	}

	/*
	 * 分類色を取得する。
	 *
	 * IN :分類コード（大分類）
	 * OUT:分類色
	 */
	public int getIndicatorColor(String catCode) {
		int color = 0;
		// Only the first character counts: "C12" gives indicatorColors[2]. Letters outside A–G
		// return 0, and an empty code throws StringIndexOutOfBoundsException.
		if (catCode.substring(0, 1).equals("A")) {
			color = indicatorColors[0];
		} else if (catCode.substring(0, 1).equals("B")) {
			color = indicatorColors[1];
		} else if (catCode.substring(0, 1).equals("C")) {
			color = indicatorColors[2];
		} else if (catCode.substring(0, 1).equals("D")) {
			color = indicatorColors[3];
		} else if (catCode.substring(0, 1).equals("E")) {
			color = indicatorColors[4];
		} else if (catCode.substring(0, 1).equals("F")) {
			color = indicatorColors[5];
		} else if (catCode.substring(0, 1).equals("G")) {
			color = indicatorColors[6];
		}
		return color;
	}

	/*
	 * ステータス文字色を取得する。
	 *
	 * IN :ステータス
	 * OUT:ステータス文字色
	 */
	public int getStatusColor(int status) {
		// status must be 0–5; any other value throws ArrayIndexOutOfBoundsException.
		return statusColors[status];
	}
}

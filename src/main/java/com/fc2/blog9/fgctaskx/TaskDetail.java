package com.fc2.blog9.fgctaskx;

/*
 *	画面表示用クラス
 */
public class TaskDetail {

	/**
	 * Only summary and label are turned into "" when set to null; the other text getters throw
	 * NullPointerException until their field is set.
	 */
	private CharSequence name = null,
						 label = null,
						 summary = null,
						 code = null,
						 hint = null,
						 cycleType = null;

	private boolean enabled = true;

	private String date = null;

	private int status = 0;

	private boolean checked = false;

	private boolean flagged = false;

	private CharSequence extra = null;

	private String describe() {
		// name appears twice, the second time with 「」、【】！ removed; for example "【A】確認！" adds
		// "A確認". A null name throws, while a null code, label or extra prints as "null".
		return code + " " + name + " " + name.toString().replaceAll("[「」、【】！]", "") + " " + label + " " + extra;
	}

	/**
	 * @return {@link #summary}
	 */
	public String getSummary() {
		return summary.toString();
	}

	/**
	 * @return {@link #hint}
	 */
	public String getHint() {
		return hint.toString();
	}

	/**
	 * @return {@link #cycleType}
	 */
	public String getCycleType() {
		return cycleType.toString();
	}

	/**
	 * @return {@link #date}
	 */
	public String getDate() {
		return date;
	}

	/**
	 * @return {@link #enabled}
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return {@link #label}
	 */
	public String getLabel() {
		return label.toString();
	}

	/**
	 * @return {@link #code}
	 */
	public String getCode() {
		return code.toString();
	}

	/**
	 * @return {@link #status}
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @return {@link #name}
	 */
	public String getName() {
		return name.toString();
	}

	/**
	 * @return {@link #flagged}
	 */
	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * @return {@link #checked}
	 */
	public boolean isChecked() {
		return checked;
	}

	/**
	 * @param summary セットする {@link #summary}
	 */
	public void setSummary(CharSequence summary) {
		this.summary = summary == null ? "" : summary ;
	}

	/**
	 * @param hint セットする {@link #hint}
	 */
	public void setHint(CharSequence hint) {
		this.hint = hint;
	}

	/**
	 * @param flagged セットする {@link #flagged}
	 */
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * @param cycleType セットする {@link #cycleType}
	 */
	public void setCycleType(CharSequence cycleType) {
		this.cycleType = cycleType;
	}

	/**
	 * @param date セットする {@link #date}
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * @param enabled セットする {@link #enabled}
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @param label セットする {@link #label}
	 */
	public void setLabel(CharSequence label) {
		this.label = label == null ? "" : label;
	}

	/**
	 * @param extra セットする {@link #extra}
	 */
	public void setExtra(CharSequence extra) {
		this.extra = extra;
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return describe();
	}

	/**
	 * @param code セットする {@link #code}
	 */
	public void setCode(CharSequence code) {
		this.code = code;
	}

	/**
	 * @param checked セットする {@link #checked}
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * @param status セットする {@link #status}
	 */
	public void setStatus(String status) {
		// status must be a decimal integer string; null or other text throws NumberFormatException.
		this.status = Integer.valueOf(status);
	}

	/**
	 * @param name セットする {@link #name}
	 */
	public void setName(CharSequence name) {
		this.name = name;
	}
}

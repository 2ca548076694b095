/*
 * Shared 0/1 flags; FLAG_OFF stands for a task with no stored status.
 */
package com.fc2.blog9.fgctaskx;

/*
 * アプリ共通で使用するフラグ
 */
public class TaskFlags {
	static final Integer FLAG_OFF = 0;
	static final Integer FLAG_ON = 1;
}

/*
 * Source-only annotation for int parameters that hold a weekday, with constants that number one
 * week from 0 to 6 in order from Sunday to Saturday.
 */
package com.bralavia.clock.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// 标明参数取值范围（星期几，周日为0）
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.PARAMETER})
public @interface WeekDay {
	public static final int SUNDAY = 0;
	public static final int MONDAY = 1;
	public static final int TUESDAY = 2;
	public static final int WEDNESDAY = 3;
	public static final int THURSDAY = 4;
	public static final int FRDIAY = 5;
	public static final int SATURDAY = 6;
}

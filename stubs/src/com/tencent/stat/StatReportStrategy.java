/*
 * Stand-in for Tencent MTA's report strategies (an analytics service that can't be had here).
 */
package com.tencent.stat;

public enum StatReportStrategy {
	/**
	 * Fewer values than MTA's.
	 */
	INSTANT, PERIOD
}

/*
 * Records click and arrival events in one shared list guarded by the instance lock. getRecords
 * returns a copy of the list, so callers can iterate while others add, though the arrays inside
 * are shared.
 */
package com.bridetra.platform.statistic;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts click and arrival events by keeping a record of each: type, title, content.
 */
public class DKClickStatistic {
	private static final DKClickStatistic instance = new DKClickStatistic();
	private final List<String[]> records = new ArrayList<String[]>();

	public static DKClickStatistic getInstance() {
		return instance;
	}

	public synchronized void addStatstic(String type, String title, String content) {
		records.add(new String[] {type, title, content});
	}

	public synchronized List<String[]> getRecords() {
		return new ArrayList<String[]>(records);
	}
}

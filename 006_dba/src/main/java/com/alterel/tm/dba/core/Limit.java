package com.alterel.tm.dba.core;

/**
 * Limits the rows of a search result: at most {@code limit} rows, skipping the first {@code offset}.
 */
public class Limit {

	private final Integer limit;
	private final Integer offset;

	public Limit(int limit) {
		this.limit = limit;
		this.offset = null;
	}

	public Limit(int limit, int offset) {
		this.limit = limit;
		this.offset = offset;
	}

	public Integer getLimit() {
		return limit;
	}

	public Integer getOffset() {
		return offset;
	}
}

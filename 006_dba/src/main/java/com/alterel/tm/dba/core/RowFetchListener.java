/*
 * Callback that DatabaseAdapter.forEach calls once per fetched row.
 */
package com.alterel.tm.dba.core;

public interface RowFetchListener {
	
	public void rowFetched(ColumnValues row) throws Exception;
}

package com.alterel.tm.kdh.core.services;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Runs a Callable in the background and lets callers poll its result by an integer id.
 */
public interface LongOperationService {

	/**
	 * Start asynchronous execution of a
	 * long-run operation and get an identifier
	 * for monitoring progress of this operation.
	 * Operation is guaranteed to be executed
	 * at least once.
	 * 
	 * @param callable callable task to be performed
	 * @return monitoring id
	 */
	public int startOperation(Callable<Object> callable);
		
	/**
	 * Monitor an operation.
	 * 
	 * @param monitoringId Monitoring id
	 * @return null if operation is still running, otherwise result (or error) of operation execution
	 * @throws ExecutionException reports throwable or exception thrown by the operation
	 */
	public Object getOperationResult(int monitoringId) throws ExecutionException;
	
}

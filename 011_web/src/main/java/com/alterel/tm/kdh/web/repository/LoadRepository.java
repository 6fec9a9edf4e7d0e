/*
 * Declares persistence of LoadTask objects, covering single-task writes, a bulk delete and lookup
 * of the latest task, all able to throw SQLException.
 */
package com.alterel.tm.kdh.web.repository;

import com.alterel.tm.kdh.web.model.LoadTask;

import java.sql.SQLException;

public interface LoadRepository {
	void saveTask(LoadTask loadTask) throws SQLException;

	void updateTask(LoadTask loadTask) throws SQLException;

	void deleteTask(LoadTask loadTask) throws SQLException;

	LoadTask getLastTask() throws SQLException;

	void deleteAllTasks() throws SQLException;
}

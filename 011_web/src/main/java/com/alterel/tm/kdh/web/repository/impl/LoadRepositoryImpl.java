/*
 * Implements LoadRepository as a Spring @Service whose write methods all return without effect and
 * whose getLastTask always returns null, so callers must handle a null task.
 */
package com.alterel.tm.kdh.web.repository.impl;

import com.alterel.tm.kdh.web.model.LoadTask;
import com.alterel.tm.kdh.web.repository.LoadRepository;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

@Service
public class LoadRepositoryImpl implements LoadRepository {
	@Override
	public LoadTask getLastTask() throws SQLException {
		return null;
	}

	@Override
	public void saveTask(LoadTask loadTask) throws SQLException {
	}

	@Override
	public void updateTask(LoadTask loadTask) throws SQLException {
	}

	@Override
	public void deleteTask(LoadTask loadTask) throws SQLException {
	}

	@Override
	public void deleteAllTasks() throws SQLException {
	}
}

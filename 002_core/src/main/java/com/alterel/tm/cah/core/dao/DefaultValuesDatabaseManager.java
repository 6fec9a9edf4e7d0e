package com.alterel.tm.cah.core.dao;

import com.alterel.tm.dba.core.DatabaseAdapter;

import java.sql.SQLException;

/**
 * Интерфейс DefaultValuesDatabaseManager для проверки при запуске приложения
 * необходимых таблиц для приложения и проверки минимального
 * контента в них.
 *
 */
public interface DefaultValuesDatabaseManager {

	/**
	 * Проверка контента
	 *
	 * @param Ctrl управлятор для работы с БД
	 * @return флаг, указывающий на то, что необходимо произвести повторное
	 *         пересоздание таблицы и проверку всего контента
	 * @throws SQLException SQLException
	 */
	boolean checkDefaultValues(DatabaseAdapter Ctrl) throws SQLException;
}

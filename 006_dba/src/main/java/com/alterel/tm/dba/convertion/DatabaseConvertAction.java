/*
 * Declares one migration step that is applied through an adapter; DatabaseConverter.convert puts
 * its toString into error messages.
 */
package com.alterel.tm.dba.convertion;

import com.alterel.tm.dba.core.DatabaseAdapter;

import java.sql.SQLException;

/**
 * Действие по трансформации бд
 *
 */
public interface DatabaseConvertAction {
    
    void convert(DatabaseAdapter adapter) throws SQLException;
    
    @Override
    String toString();
}

package com.alterel.tm.cah.core.dao;

import com.alterel.tm.cah.core.interfaces.DbConstants;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.factories.DefaultDatabaseManager;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Класс DefaultCAHDatabaseManager для проверки при запуске приложения
 * необходимых таблиц для приложения и проверки минимального
 * контента в них.
 */
public abstract class DefaultCAHDatabaseManager extends DefaultDatabaseManager implements InitializingBean, DbConstants {

    /**
     * getClass() is resolved at runtime, so log lines carry the name of the concrete subclass
     * instead of this abstract class. Each instance holds its own logger field, and subclasses can
     * use it directly because it is protected. Both check overrides here always return false, so
     * by their documented contract neither asks for the tables to be recreated nor for the
     * certificate to be regenerated.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Получение таблиц, специфичных для реализации
     *
     * @return список таблиц
     */
    protected abstract List<DBTable> getImplementationSpecificTables();

    /**
     * Проверка контента
     *
     * @param adapter адаптер для работы с БД
     * @return флаг, указывающий на то, что необходимо произвести повторное
     * пересоздание таблицы и проверку всего контента
     * @throws SQLException SQLException
     */
    protected boolean checkDefaultDictContent(DatabaseAdapter adapter) throws SQLException {
        // TODO: implement check for default dictionary content.

        return false;
    }

    /**
     * Проверка валидности сертификатов ИС ТМ
     *
     * @param adapter адаптер для работы с БД
     * @return флаг, указывающий на то что было изменение в сертификате и его нужно
     * перегенерировать в приложении
     */
    protected boolean checkCerificateChain(DatabaseAdapter adapter) throws Exception {
        // TODO: implement check for validate of certificate chain.
        return false;
    }
}

/*
 * Writes statistic entries as rows of a statistics table through a JDBC DataSource and deletes
 * rows older than a given time. Each method logs any SQLException instead of throwing it.
 * setDataSource must be called before either method.
 */
package com.alterel.tm.common.stat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseStatStorage implements StatisticsStorage {
    private DataSource dataSource;
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Inserts one row per entry with the subject name, the value and a timestamp taken as each row
     * is bound, then commits once. The protocol is not stored. An error partway through logs and
     * skips the commit.
     */
    @Override
    public void storeStatistic(Collection<StatEntry> entries) {
        try {
            try (Connection conn = dataSource.getConnection()) {
                try (PreparedStatement pstmt = conn.prepareStatement("insert into statistics (stat_key, value, time_added) values (?,?,?)")) {
                    int n = 0;
                    for (StatEntry entry : entries) {
                        pstmt.setString(1, entry.getSubject().getName());
                        pstmt.setDouble(2, entry.getValue());
                        pstmt.setTimestamp(3, new Timestamp(new Date().getTime()));
                        pstmt.executeUpdate();
                        n++;
                    }
                }
                conn.commit();
            }
        } catch (SQLException e) {
            logger.error("Error saving statistics", e);
        }
    }

    /**
     * Deletes rows whose time_added is strictly earlier than time, then commits.
     */
    @Override
    public void cleanBefore(Date time) {
        try {
            try (Connection conn = dataSource.getConnection()) {
                try (PreparedStatement pstmt = conn.prepareStatement("delete from statistics where time_added < ?")) {
                    pstmt.setTimestamp(1, new Timestamp(time.getTime()));
                    pstmt.executeUpdate();
                    conn.commit();
                }
            }
        } catch (SQLException e) {
            logger.error("Error cleaning old statistics", e);
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}

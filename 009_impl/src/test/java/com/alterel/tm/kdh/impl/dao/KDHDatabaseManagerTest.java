/*
 * Checks schema creation from scratch. The test drops every table in the current database, calls
 * afterPropertiesSet by hand as the container would at startup, and then checks the created tables
 * and seed rows. A second call on the built schema must leave the seed counts unchanged.
 */
package com.alterel.tm.kdh.impl.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.impl.testapp.KdhTestApplication;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = KdhTestApplication.class)
class KDHDatabaseManagerTest {

    @Autowired
    private KDHDatabaseManager kdhDatabase;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void buildsAndSeedsTheSchemaOnAnEmptyDatabase() throws Exception {
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            // Foreign key checks are turned off so the tables can be dropped in any order despite
            // their references, and they are turned back on afterwards.
            st.execute("SET FOREIGN_KEY_CHECKS=0");
            // database() limits the list to the connection's current schema.
            for (String table : jdbc.queryForList("select table_name from information_schema.tables where table_schema = database()", String.class)) {
                st.execute("DROP TABLE `" + table + "`");
            }
            st.execute("SET FOREIGN_KEY_CHECKS=1");
        }

        kdhDatabase.afterPropertiesSet();

        List<String> tables = jdbc.queryForList("select table_name from information_schema.tables where table_schema = database()", String.class);
        for (String t : new String[] { "hosts", "fiids", "devices", "device_keys", "key_types", "zmks", "tmks", "kdh_cert", "history",
                "users", "user_roles", "status_log", "status_log_devices", "status_log_zmks", "crls", "statistics" }) {
            assertTrue(tables.contains(t), t);
        }
        // One tmk_statuses row is expected per TMKStatus constant, so adding a constant needs a
        // matching seed row.
        assertEquals(TMKStatus.values().length, count("select count(*) from tmk_statuses"));
        assertEquals("Host", jdbc.queryForObject("select name from hosts where __id__ = ?", String.class, 1));
        assertEquals(1, count("select count(*) from fiids where name = ? and host_id = ?", "FIID", 1));
        assertEquals(5, count("select count(*) from key_types"));
        assertEquals("Administrator", jdbc.queryForObject(
                "select r.label from users u join user_roles r on r.__id__ = u.user_role_id where u.login = ?", String.class, "admin"));

        // a second start on the built schema adds nothing
        kdhDatabase.afterPropertiesSet();
        // For example, key_types must still hold 5 rows and users 1, so seeding skips what already
        // exists.
        assertEquals(5, count("select count(*) from key_types"));
        assertEquals(1, count("select count(*) from users"));
    }

    /**
     * The varargs fill the ? placeholders in order.
     */
    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }
}

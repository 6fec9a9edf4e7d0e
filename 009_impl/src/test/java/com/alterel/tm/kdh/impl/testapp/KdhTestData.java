/*
 * Inserts the ZMK and TMK rows the tests start from, through the caller's DatabaseAdapter, and
 * leaves the commit to the caller. A single counter supplies ZMK ids, serial number suffixes and
 * key ids, so values never repeat within a run.
 */
package com.alterel.tm.kdh.impl.testapp;

import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rows the tests start from, under host 1 that the schema seeds; ids and key ids are unique per
 * run, so rows of earlier runs do not get in the way.
 */
public final class KdhTestData {

    /**
     * Seeded from the clock so that each run starts in a different range. For example, a time in
     * milliseconds ending in 00012345 gives 12345 × 10 = 123450, and the first unique() call
     * returns 123451.
     */
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() % 100_000_000L * 10);

    private KdhTestData() {
    }

    /**
     * AtomicLong hands out distinct values even when tests call this from several threads.
     */
    public static long unique() {
        return NEXT.incrementAndGet();
    }

    public static long addZmk(DatabaseAdapter adapter, Timestamp expireTime) throws SQLException {
        // The ZMK's __id__ is set explicitly from the counter, while addTmk leaves the id of the
        // TMK row to the insert.
        long id = unique();
        adapter.insert("zmks", new ColumnValues("__id__", id, "cryptogramm", new byte[16], "lmk_id", 0, "kcv", "ABCDEF",
                "ref_host_id", 1L, "create_time", new Timestamp(System.currentTimeMillis()), "expire_time", expireTime,
                "status", ZMKStatus.LOADED.getCode(), "format", "VARIANT"));
        return id;
    }

    public static long addTmk(DatabaseAdapter adapter, String keyId, long zmkId, TMKStatus status, Timestamp expireTime) throws SQLException {
        // Callers use the returned value as the new row's __id__. Every key gets host 1, a zeroed
        // 16-byte cryptogram and two_status LOADED.
        return adapter.insert("tmks", new ColumnValues("host_id", 1L, "key_id", keyId, "cryptogramm", new byte[16], "kcv", "123456",
                "key_type", "PIN", "zmk_id", zmkId, "status", status.getCode(), "create_time", new Timestamp(System.currentTimeMillis()),
                "expire_time", expireTime, "two_status", TWOKeyStatus.LOADED.getCode(), "two_error_type", 0,
                "lmk_format", "X9_17", "algorithm", "T"));
    }

    public static String keyId() {
        // Takes the last nine digits, zero-padded; for example, 123451 becomes "000123451".
        return String.format("%09d", unique() % 1_000_000_000L);
    }
}

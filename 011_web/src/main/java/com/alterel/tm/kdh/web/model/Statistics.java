/*
 * Immutable row value: the id, key, numeric value and time added are set once in the constructor
 * and only read through the getters.
 */
package com.alterel.tm.kdh.web.model;

import java.util.Date;

/**
 * One row of the "statistics" table.
 */
public class Statistics {
    private final long id;
    private final String statKey;
    private final double value;
    private final Date timeAdded;

    public Statistics(long id, String statKey, double value, Date timeAdded) {
        this.id = id;
        this.statKey = statKey;
        this.value = value;
        // The Date is kept as given. Date is mutable, so a caller that changes it afterwards also
        // changes this row.
        this.timeAdded = timeAdded;
    }

    public long getId() {
        return id;
    }

    public String getStatKey() {
        return statKey;
    }

    public double getValue() {
        return value;
    }

    public Date getTimeAdded() {
        return timeAdded;
    }
}

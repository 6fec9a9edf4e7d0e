/*
 * Pairs a CAD id with the number of root-certificate matches it got, starting at 1, and orders
 * pairs by that count, so Collections.max in CADQueueManagerImpl finds the best-matched CAD.
 */
package com.alterel.tm.cah.core.cad.integration.devicequeue;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CadWithCount implements Comparable<CadWithCount> {
    private Long cadID;
    private Integer count;

    public CadWithCount(Long cadID) {
        this.cadID = cadID;
        this.count = 1;
    }

    public Long getCadID() {
        return cadID;
    }

    public void setCadID(Long cadID) {
        this.cadID = cadID;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void incrimentCount() {
        this.count = this.count + 1;
    }

    /**
     * Hash, equality and ordering all use count alone, so two different CADs with the same count
     * are equal.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder hb = new HashCodeBuilder().append(count);
        return hb.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CadWithCount)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        CadWithCount cadWithCount = (CadWithCount) obj;

        EqualsBuilder eb = new EqualsBuilder().append(cadWithCount.count, count);
        return eb.isEquals();
    }

    @Override
    public int compareTo(CadWithCount o) {
        return Integer.compare(count, o.getCount());
    }
}

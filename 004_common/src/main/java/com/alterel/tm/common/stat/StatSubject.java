/*
 * Names a statistic, carries three mode flags and may link to a parent subject.
 */
package com.alterel.tm.common.stat;

public class StatSubject {
    private boolean accumulative;
    private boolean reset;
    private boolean relative;
    private String name;
    private StatSubject parent;

    /**
     * A child copies the parent's accumulative, relative and reset flags and then links to it, so
     * the collector can walk the chain; a null parentSubject throws NullPointerException.
     */
    public StatSubject(String name, StatSubject parentSubject) {
        this(name, parentSubject.accumulative, parentSubject.relative, parentSubject.reset);
        parent = parentSubject;
    }

    /**
     * Note the argument order: relative comes before reset.
     */
    public StatSubject(String name, boolean accumulative, boolean relative, boolean reset) {
        this.accumulative = accumulative;
        this.reset = reset;
        this.name = name;
        this.relative = relative;
    }

    public boolean isAccumulative() {
        return accumulative;
    }

    public boolean isReset() {
        return reset;
    }

    public String getName() {
        return name;
    }

    public boolean isRelative() {
        return relative;
    }

    public StatSubject getParent() {
        return parent;
    }
}

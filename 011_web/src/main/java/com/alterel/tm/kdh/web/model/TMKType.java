/*
 * Holds a TMK type name and a label derived from it.
 */
package com.alterel.tm.kdh.web.model;

public class TMKType {
    private String name;
    private String label;

    public TMKType(String name) {
        this.name = name;
        // Prefixes the name, so "X" gives "TMK_X" and a null name gives "TMK_null".
        label = "TMK_" + name;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}

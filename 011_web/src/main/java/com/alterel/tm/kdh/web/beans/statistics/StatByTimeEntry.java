/*
 * Holds a preformatted time label and a numeric value, both set only by the constructor.
 */
package com.alterel.tm.kdh.web.beans.statistics;

public class StatByTimeEntry {
  private String formattedTime;
  private double value;
  
  public StatByTimeEntry(final String formattedTime, final double value) {
    this.formattedTime = formattedTime;
    this.value = value;
  }
  
  public String getFormattedTime() {
    return formattedTime;
  }
  
  public double getValue() {
    return value;
  }
}

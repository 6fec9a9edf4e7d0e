package com.alterel.tm.kdh.web.beans.statistics;

import java.util.List;

/**
 * Class that represents requests per second measurements.
 */
public class RequestsPerSecond extends BaseEntry {
  /**
   * The list is stored as given, not copied, so later changes by the caller show through.
   */
  private List<Entry> entries;
  
  /**
   * Constructor that takes response time and list of request entries.
   * @param responseTime - current response time.
   * @param entries - list of request entries, which belong to this object. 
   */
  public RequestsPerSecond(final Long responseTime, final List<Entry> entries) {
    super(responseTime);
    this.entries = entries;
  }
  
  /**
   * Returns list of request entries.
   * @return list of request entries.
   */
  public List<Entry> getEntries() {
    return entries;
  }
  
  /**
   * Class that represents one request entry.
   */
  public static class Entry {
    private String formatedTimeAdded;
    /**
     * A double, so a per-second rate can be fractional, e.g. 12 requests over 8 seconds gives 1.5.
     */
    private double requests;
    
    /**
     * Constructor that takes the time when request entry has been added, and a number of requests.
     * @param formatedTimeAdded - time when request entry has been added.
     * @param requests - a number of requests.
     */
    public Entry(final String formatedTimeAdded, final double requests) {
      this.formatedTimeAdded = formatedTimeAdded;
      this.requests = requests;
    }
    
    /**
     * Returns formated time added value.
     * @return formated time added value.
     */
    public String getFormatedTimeAdded() {
      return formatedTimeAdded;
    }
    
    /**
     * Returns number of requests.
     * @return number of requests.
     */
    public double getRequests() {
      return requests;
    }
  }
}

package com.alterel.tm.kdh.web.beans.statistics;

import java.util.List;

/**
 * Class that contains information regarding number of connections.
 */
public class Connections extends BaseEntry {
  /**
   * The list is stored as given, not copied, so later changes by the caller show through.
   */
  private List<Entry> entries;
  
  /**
   * Constructor that takes response time and list of all connection entries,
   * which are added to this object.
   * @param responseTime - current response time.
   * @param entries - list of all entries, which are added to this connection object.
   */
  public Connections(final Long responseTime, final List<Entry> entries) {
    super(responseTime);
    this.entries = entries;
  }
  
  /**
   * Returns list of connection entries.
   * @return list of connection entries.
   */
  public List<Entry> getEntries() {
    return entries;
  }
  
  /**
   * Class which represents one connection entry (one set of data
   * which is added to connection object).
   */
  public static class Entry {
    private String formatedTimeAdded;
    private int connections;
    
    /**
     * Constructor that takes time added formated as a string and the number of connections.
     * @param formatedTimeAdded - time in string format, when connection has been added.
     * @param connections - number of connections.
     */
    public Entry(final String formatedTimeAdded, final int connections) {
      this.formatedTimeAdded = formatedTimeAdded;
      this.connections = connections;
    }
    
    /**
     * Returns formated time added.
     * @return formated time added.
     */
    public String getFormatedTimeAdded() {
      return formatedTimeAdded;
    }
    
    /**
     * Returns number of connections.
     * @return number of connections.
     */
    public int getConnections() {
      return connections;
    }
  }
}

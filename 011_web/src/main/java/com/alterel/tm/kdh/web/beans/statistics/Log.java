package com.alterel.tm.kdh.web.beans.statistics;

import java.util.List;

/**
 * Class that represents the log.
 */
public class Log extends BaseEntry {
  /**
   * The list is stored as given, not copied, so later changes by the caller show through.
   */
  private List<Entry> entries;
  
  /**
   * Constructor that takes current response time and list of all log entries.
   * @param responseTime - current response time. 
   * @param entries - list of log entries, which are added to this log.
   */
  public Log(final Long responseTime, final List<Entry> entries) {
    super(responseTime);
    this.entries = entries;
  }
  
  /**
   * Returns list of log entries.
   * @return list of log entries.
   */
  public List<Entry> getEntries() {
    return entries;
  }
  
  /**
   * Class that represents one log entry. One line of log file.
   */
  public static class Entry {
    private String formatedTimeAdded;
    private boolean status;
    private String text;
    private String serialNumber;
    /**
     * The field and getter name are spelled this way; bean property access uses "errorDescrption".
     */
    private String errorDescrption;
    
    /**
     * Constructor that takes the time formated as a String, 
     * status, text, device serial number and error description of the log.
     * @param formatedTimeAdded - time log entry added, formated as a String.
     * @param status - boolean representing log entry status.
     * @param text - text of the log line.
     * @param serialNumber - serial number of the device.
     * @param errorDescrption - description of the error.
     */
    public Entry(final String formatedTimeAdded, final boolean status,
        final String text, final String serialNumber, final String errorDescrption) {
      this.formatedTimeAdded = formatedTimeAdded;
      this.status = status;
      this.text = text;
      this.serialNumber = serialNumber;
      this.errorDescrption = errorDescrption;
    }
    
    /**
     * Returns formated time added.
     * @return formated time added.
     */
    public String getFormatedTimeAdded() {
      return formatedTimeAdded;
    }
    
    /**
     * Returns if the log entry status is true or false.
     * @return log entry status.
     */
    public boolean isStatus() {
      return status;
    }
    
    /**
     * Returns text of the log entry.
     * @return text of the log entry.
     */
    public String getText() {
      return text;
    }
    
    /**
     * Returns serial number.
     * @return serial number.
     */
    public String getSerialNumber() {
      return serialNumber;
    }
    
    /**
     * Returns error description of the log entry.
     * @return error description of the log entry.
     */
    public String getErrorDescrption() {
      return errorDescrption;
    }
  }
}

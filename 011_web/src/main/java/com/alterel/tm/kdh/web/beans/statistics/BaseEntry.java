package com.alterel.tm.kdh.web.beans.statistics;

/**
 * Base class. Used to transport statistics data. 
 */
public abstract class BaseEntry {
  /**
   * May be null, since the constructor takes a boxed Long unchecked.
   */
  private Long responseTime;

  /**
   * Constructor that takes response time parameter.
   * @param responseTime - response time parameter.
   */
  public BaseEntry(final Long responseTime) {
    this.responseTime = responseTime; 
  }
  
  /**
   * Returns response time.
   * @return response time.
   */
  public Long getResponseTime() {
    return responseTime;
  }
}

/*
 * Holds two counters, success and error, which the constructor sets once and the getters only
 * read.
 */
package com.alterel.tm.kdh.web.beans.statistics;

/**
 * Numbers of successful and failed device dialogs.
 */
public class Requests {
  private final int success;
  private final int error;

  public Requests(final int success, final int error) {
    this.success = success;
    this.error = error;
  }

  public int getSuccess() {
    return success;
  }

  public int getError() {
    return error;
  }
}

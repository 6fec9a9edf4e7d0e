/*
 * Operational status values of a cad, each with a Russian display label; the NOT_READY label ends
 * with a trailing space.
 */
package com.alterel.tm.cah.core.cad.entity;

public enum CadStatus {
  ACTIVE("Активен"), SWITCH_OFF("Выключен"), NO_CONNECTION("Нет подключения"),
  
  NOT_READY("Не готов ");
  private String userFriendlyName;

  private CadStatus(String userFriendlyName){
    this.userFriendlyName = userFriendlyName;
  }

  public String getUserFriendlyName(){
    return userFriendlyName;
  }
}

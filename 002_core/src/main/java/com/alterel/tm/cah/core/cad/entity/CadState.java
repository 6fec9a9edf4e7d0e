/*
 * Health levels of a cad, each carrying a Russian display label returned by getUserFriendlyName.
 */
package com.alterel.tm.cah.core.cad.entity;

public enum CadState {
  ESTABLISHED("Штатная работа"), WARNING("Предупреждение"),
  ERROR("Ошибка");
  private String userFriendlyName;

  private CadState(String userFriendlyName){
    this.userFriendlyName = userFriendlyName;
  }

  public String getUserFriendlyName(){
    return userFriendlyName;
  }
}

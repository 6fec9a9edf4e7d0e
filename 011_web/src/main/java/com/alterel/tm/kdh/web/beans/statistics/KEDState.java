package com.alterel.tm.kdh.web.beans.statistics;

/**
 * Class that represents the state of the KED.
 */
public class KEDState {
  
  /**
   * May be null; the constructor does not check it.
   */
  private State state;
  
  /**
   * Constructor that takes the state as a parameter.
   * @param state - state that represents our KED state.
   */
  public KEDState(final State state) {
    this.state = state;
  }
  
  /**
   * Returns KED state.
   * @return KED state.
   */
  public State getState() {
    return state;
  }
  
  /**
   * Enum that represents possible State values of the KED.
   */
  public static enum State {
    idle, ok, error
  }
}

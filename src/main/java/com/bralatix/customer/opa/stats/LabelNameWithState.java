/*
 * Pairs a label name with a PLUS, MINUS or NONE state code so the pair can be used as a hash key;
 * two pairs are equal only when both label and state match.
 */
package com.bralatix.customer.opa.stats;

import com.bralatix.sdk.LabelName;

public class LabelNameWithState {
  /** add */
  public static final int PLUS = 111;
  /** remove */
  public static final int MINUS = 112;
  /** none */
  public static final int NONE = 113;

  public LabelName label;
  public int state;

  public LabelNameWithState(LabelName label, int state) {
    this.label = label;
    this.state = state;
  }

  public int hashCode() { return label.hashCode() * state; }

  /**
   * A null or other-type argument throws, either on the cast or on the field access; the exception
   * is caught and the result is false.
   */
  public boolean equals(Object obj){
    try {
        LabelNameWithState s = (LabelNameWithState) obj;
        return this.label.equals(s.label) && this.state == s.state;
    }catch (Exception e){}

    return false;

  }
  public String toString(){ return label + " (" + state + ")"; }

}

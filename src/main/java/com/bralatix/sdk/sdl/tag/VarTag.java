package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

/**
 * A Var* tag to provide backwards compatability with the legacy tag set
 *
 * The only difference between <var> and <varset> is the scoping of the
 * variable set.
 */
public class VarTag extends VariableLocalSet {
  public VarTag(Configuration config) {
    super(config);
  }

}

/*
 * Prints the name of the feedback status that QMUtil.getFeedbackWithStatus computes for the entry
 * currently in scope.
 */
package com.bralatix.qm.sdl.tag;

import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class FeedbackStatus extends Tag {

  public FeedbackStatus(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    // Only the status enum constant's name is written, so output matches the values of
    // FeedbackStatusEntryField.
    out.print(QMUtil.getFeedbackWithStatus(scope.getCurrentEntry()).status.name());
  }

}

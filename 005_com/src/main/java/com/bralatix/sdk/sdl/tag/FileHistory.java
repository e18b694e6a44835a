/*
 * Loops over the current file's history, making each historical version the current file and
 * document of one child scope while the children are evaluated. After the loop, evalNones gets the
 * number of loop checks made.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * null scope file wrapper for file history
 */
public class FileHistory extends LoopTag {
    public FileHistory(Configuration config) {
        super(config);
    }


  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {

    File f = FileTag.getCurrentFile(scope);
    if (f == null) {
      return;
    }

    int loopcounter = 0;

    // A null history skips the loop, so evalNones sees a count of zero.
    File[] history = f.getHistory();

    // prepare of current file...
    Scope s = scope.create(this);
    if (history != null) {

      int max = getMaxAttribute(scope);
      for (int i = getSkipAttribute(scope); i < history.length; i++) {
        File file = history[i];
        // loopcounter is post-incremented, so it also counts the version that ends the loop. The
        // second argument says whether a later version exists: with three versions and no skip it
        // is true, true, false.
        if (!shouldContinueLoop(loopcounter++, i + 1 < history.length, s, max)) {
          break;
        }

        // Each version replaces the previous one in the same child scope s before its children
        // run.
        FileTag.setCurrentFile(s, file);
        evalChildren(s, out);
      }
    }
    evalNones(loopcounter, s, out);
  }
}

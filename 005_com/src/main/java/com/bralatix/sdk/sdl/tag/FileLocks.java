/*
 * Loops over the locks on the current file, exposing each one as the "current.Lock" variable in a
 * child scope while the children are evaluated. Afterwards it hands the number of loop checks made
 * to evalNones.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class FileLocks extends LoopTag {
    public FileLocks(Configuration config) {
        super(config);
    }


  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    File f = FileTag.getCurrentFile(scope);
    if (f == null) {
      return;
    }

    int loopcounter = 0;

    // prepare of current file...
    Scope s = scope.create(this);
    Lock[] locks = f.getLocks();
    // A null or empty lock array skips the loop, so evalNones sees a count of zero.
    if (locks != null && locks.length > 0) {
      int max = getMaxAttribute(scope);
      for (int i = getSkipAttribute(scope); i < locks.length; i++) {
        Lock l = locks[i];
        // loopcounter is post-incremented, so it also counts the lock that ends the loop. The
        // second argument tells whether another lock follows this one.
        if (!shouldContinueLoop(loopcounter++, i + 1 < locks.length, s, max)) {
          break;
        }
        s.setVariable("current.Lock", l);
        evalChildren(s, out);
      }
    }
    evalNones(loopcounter, s, out);
  }
}

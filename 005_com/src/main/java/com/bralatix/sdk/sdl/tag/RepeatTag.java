/*
 * Evaluates its children once per count from skip up to "times", where "times" defaults to 0 if it
 * cannot be read. max and shouldContinueLoop decide each pass, and evalNones receives the final
 * count.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class RepeatTag extends LoopTag {
    public RepeatTag(Configuration config) {
        super(config);
    }



  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {

    int times = NativeTypeConversion.string2int(getAttributeValue("times", scope), 0);
    Scope s = scope.create(this);

    int skip = getSkipAttribute(scope);
    int max = getMaxAttribute(scope);

    int loopCounter = 0;


    // With times=5 and skip=2, i takes the values 2, 3 and 4, giving three passes; the has-next
    // flag is false only when i is 4. If skip is at least times, no pass runs and loopCounter
    // stays 0.
    for(int i=skip; i<times; i++) {
      if(shouldContinueLoop(loopCounter++,
                            (i+1<times),
                            s, max)) {
        evalChildren(s,out);
      }
    }

    evalNones(loopCounter, s, out);
  }
}

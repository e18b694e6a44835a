/*
 * A loop tag with no working loop: evaluation logs that it needs a new implementation and then
 * renders only the tag's "none" content with a loop counter of zero.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Has no implementation; reports that and evaluates the "none" content.
 */
public final class EditItems extends LoopTag
  {

  public EditItems(Configuration config) {
    super(config);
  }
  public static final String VAR_ITEM_ID = "edit.item.id";
  public static final String VAR_ITEM_CONTENT = "edit.item.content";
  public static final String VAR_ITEM_OFFSET = "edit.item.offset";
  

  /**
   * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  public final void eval(Scope scope, PrintWriter out) throws IOException
    {
    int loopcounter = 0;
    // A child scope is created for this tag, and the "none" content is evaluated in that scope
    // rather than in the caller's.
    Scope s = scope.create(this);
    
    

    Debug.err.println("edit.items tag needs a new implementation.");
    
    evalNones(loopcounter, s, out);
    }


  }

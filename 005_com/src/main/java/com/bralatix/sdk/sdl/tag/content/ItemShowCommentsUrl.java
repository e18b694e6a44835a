/*
 * Prints the comment URL built by the scope's URL generator from the current item's id, or prints
 * nothing and logs a warning when no item is present.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class ItemShowCommentsUrl extends Tag {
    
    public ItemShowCommentsUrl() {}
    
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
      // get the current item
      Item item = scope.getCurrentItem();
      if (item == null) {
        logMissingObjectWarning(scope, Item.class);
        return;
      }
      
      out.print(scope.getCurrentUrlGenerator().comment(item.getTractionId()));
    }

}

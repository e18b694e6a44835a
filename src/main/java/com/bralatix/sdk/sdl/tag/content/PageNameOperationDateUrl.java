/*
 * Writes a date-centred link for the page-name operation that the history loop tags put into
 * scope, so it belongs inside such a loop or wherever an operation is otherwise current.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.query.tag.PageNameOperationsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints a URL centered on the date of the current PageNameOperation
 *
 */
public class PageNameOperationDateUrl extends Tag {

   public PageNameOperationDateUrl(Configuration config) {
      super(config);

   }

   @Override
   public void eval(Scope scope, PrintWriter out) throws IOException {
      PageNameOperation pno = PageNameOperationsTag.getCurrentPageNameOperation(scope);
      // With no current operation, nothing is written and no warning is logged, so the tag
      // silently renders empty.
      if (pno != null) {
         out.print(scope.getCurrentUrlGenerator().centerOnDate(pno.getDate()));
      }
   }

}

/*
 * Runs a template tag's child content once per record from the current records object in scope,
 * giving each pass a child scope filled by that record. Skip and max attributes are applied
 * through the base loop helpers, and the resulting iteration count is then passed to evalNones.
 */
package com.bralatix.batchusercreation.sdl.tag;

import com.bralatix.batchusercreation.view.BatchUserCreation;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public final class BatchUserCreationRecordsTag extends LoopTag {
   public BatchUserCreationRecordsTag(Configuration config) {
      super(config);
   }

   public final void eval(Scope scope, PrintWriter out) throws IOException {
      BatchUserCreation.Records records = scope.getCurrent(BatchUserCreation.Records.class);
      Scope loopScope = scope.create(this);
      if (records == null) {
         logMissingObjectWarning(scope, BatchUserCreation.Records.class);
         evalNones(0, scope, out);
      } else {
         Iterator it = records.iterator();
         int loopCounter = 0;
         // Skipping advances the iterator before counting, so loopCounter counts only records
         // after the skipped ones.
         applySkipAttribute(scope, it);
         int max = getMaxAttribute(scope);

         while (it.hasNext()) {
            BatchUserCreation.Record record = (BatchUserCreation.Record) it.next();
            record.modifyScope(loopScope);
            // The post-increment counts this record even when the check ends the loop, so
            // evalNones receives that count too.
            if (!shouldContinueLoop(loopCounter++, it, loopScope, max)) {
               break;
            }

            evalChildren(loopScope, out);
         }

         evalNones(loopCounter, scope, out);
      }
   }
}

/*
 * An attribute whose value is a Template; eval renders that template in the given scope and
 * returns the printed text as a string, or null when the template is null.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringWriteUtil;

import java.io.PrintWriter;

public class TemplateAttribute implements Attribute {
   private final String name;
   private final Template value;

   public TemplateAttribute(String name, Template value) {
      this.name = name;
      this.value = value;
   }

   @Override public String getName() {
      return name;
   }

   @Override public Template getValue() {
      return value;
   }

   @Override public String eval(Scope scope) {
      Template value = getValue();
      if (value == null) {
         return null;
      }
      // IOUtil.runIOOperation lets the IOException declared by Template.eval be raised from inside
      // the plain PrintWriter consumer that the print-to-string helper takes.
      return StringWriteUtil.getPrintedString(out -> IOUtil.runIOOperation(() -> value.eval(scope, out)));
      
   }
   
}

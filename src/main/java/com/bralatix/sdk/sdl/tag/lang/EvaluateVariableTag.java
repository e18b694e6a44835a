package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * 
 * Evaluates a variable which holds an object which is itself an SDL {@link Template}.
 *
 */
public final class EvaluateVariableTag extends Tag {

   /**
    * Instantiates a new eval variable tag.
    */
   public EvaluateVariableTag(Configuration config) {
      super( config );
   }

   /**
    * Tag implementation. Looks up the variable value as a {@link Template}. If
    * none is found, a warning is logged. Otherwise, a new scope is constructed
    * and the template is evaluated in that scope.
    */
   @Override
   public final void eval(Scope scope, PrintWriter writer) throws IOException {
      // A missing or non-Template value gives null and only a warning, so the page keeps
      // rendering.
      Template template = VariableTag.getVariableValue(this, scope, Template.class);
      if (template == null) {
         logMissingObjectWarning(scope, Template.class);
         return;
      }

      // The template runs in a child scope so its variables do not leak into the caller's scope.
      scope = scope.create(this);
      template.eval(scope, writer);
   }

}

/*
 * Declares a comparable reference to a named template and block, which can be checked and then
 * fully qualified against a compiled template.
 */
package com.bralatix.sdk.sdl;

public interface TemplateReference extends Comparable<TemplateReference> {
   
   public String getName();
   
   public String getTemplate();

   public String getBlock();
   
   public boolean isFullyQualified();
   
   public boolean isSuperReference();
   
   public boolean isSyntacticallyValid();
   
   public TemplateReference fullyQualify(CompiledTemplate template);

}

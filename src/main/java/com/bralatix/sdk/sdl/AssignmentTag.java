package com.bralatix.sdk.sdl;

/**
 * Tags that implement this can assign a result to a variable
 * 
 *
 */
public interface AssignmentTag
{
   /**
    * Stores the assigned value in the given scope.
    */
   public void set(Scope scope, String name, Object value);
}

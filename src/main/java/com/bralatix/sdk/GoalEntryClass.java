/*
 * Specializes PMEntryClass for goals: members and owners each include the assigned users, and the
 * milestone and task types map to project view types.
 */
package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.view.ViewType;

import java.util.Set;

public class GoalEntryClass extends PMEntryClass {

   public GoalEntryClass( Configuration config ) {
      super( config );
   }

   
   /**
    * Sets.union gives an unmodifiable live view listing assigned users first, then listed members
    * not among them; ImmutableSet.copyOf rejects null elements.
    */
   @Override
   public Set< User > getUsersMembers( Entry entry )
   {
      // For goals, the assigned user is defined as a member also.
      return Sets.union( getUsersAssigned( entry ),
            ImmutableSet.copyOf( entry.getContext().getSdkFactory().createUsersFromIds(
                  entry.getProperties().getProperty( "members" ) ) ) );
   }
   
   @Override
   public Set< User > getUsersOwners( Entry entry )
   {
      // For goals, the assigned user is defined as an owner also.
      return Sets.union( getUsersAssigned( entry ),
            ImmutableSet.copyOf( entry.getContext().getSdkFactory().createUsersFromIds(
                  entry.getProperties().getProperty( "owners" ) ) ) );
   }
   
   @Override
   public String getCustomViewType ( String type ) {
      switch( type ) {
      case "milestone": return ViewType.gwtrpcType( "project", "milestones" );
      case "task": return ViewType.gwtrpcType( "project", "tasks" );
      // The null label lets a null type reach super instead of throwing NullPointerException.
      case null, default: return super.getCustomViewType( type );
      }
   }
   
   
}

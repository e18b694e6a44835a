/*
 * Describes an admin operation that changes label names within one project. Callers add change
 * requests for existing label names and creation requests for new ones through the overloads, and
 * can read the collected requests back. submit applies them and returns a Result that lists
 * modified and newly created label names. Failures are reported as LabelNameManagementException or
 * AuthenticationException.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;

import java.util.List;
import java.util.Map;

public interface LabelNameManagement
extends AdminOperation<LabelNameManagement.Result, LabelNameManagementException>
{
   public Project getProject ();

   public void addChangeRequest (
         final LabelName labelName,
         final boolean activeState,
         final Map<String, String> displayAttributes);
   /**
    * Overloads that omit the active state or the display attributes are narrower forms of the full
    * change request.
    */
   public void addChangeRequest (
         final LabelName labelName,
         final boolean activeState);
   public void addChangeRequest (
         final LabelName labelName,
         final Map<String, String> displayAttributes);

   public void addCreationRequest (
         final LabelName labelName,
         final Map<String, String> displayAttributes);
   public void addCreationRequest (
         final LabelType labelType,
         final String name,
         final boolean activeState,
         final Map<String, String> displayAttributes);
   /**
    * Given only a type and a name, a creation request leaves the active state and the attributes
    * to the implementation.
    */
   public void addCreationRequest (
         final LabelType labelType,
         final String name);
   public void addCreationRequest (
         final LabelType labelType,
         final String name,
         final boolean activeState);

   public List<? extends ChangeRequest> getChangeRequests ();
   public List<? extends CreationRequest> getCreationRequests ();

   @Override
   public Result submit ()
   throws LabelNameManagementException,
          AuthenticationException;

   public interface ChangeRequest
   {
      public LabelName getLabelName ();
      /**
       * The type is boxed, so this value can be null, while a creation request always carries a
       * primitive active state.
       */
      public Boolean getNewActiveState ();
      public Map<String, String> getPropertyChanges ();
   }
   public interface CreationRequest
   {
      public LabelName getLabelName ();
      public boolean getInitialActiveState ();
      public Map<String, String> getInitialProperties ();
   }
   public interface Result
   {
      public List<LabelName> getModifications ();
      public List<LabelName> getCreatedLabelNames ();
   }
}

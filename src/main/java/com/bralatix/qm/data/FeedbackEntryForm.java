/*
 * Pre-fills properties for new feedback entries before the form builds its sources. Editing an
 * existing entry leaves all values alone. Otherwise the content is filled from the configured
 * feedback template, unless the form parameters name a template of their own, and then the tags
 * get the to-do tag plus any server-side default tags.
 */
package com.bralatix.qm.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.edit.TemplateOptions;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntryForm;

/**
 * Subclass which populates some standard properties (fixed or default based on configuration) for new feedback
 * entries.
 */
public final class FeedbackEntryForm extends EntryForm {

   public FeedbackEntryForm (Context context, FormDefinition formDef) {
      super(context, formDef);
   }
   
   /**
    * Sets defaults.
    */
   @Override
   public void onBeforeCreateSources (GetPutProperty props) {
      // The superclass runs first, so the defaults below are applied on top of whatever it has
      // set.
      super.onBeforeCreateSources(props);
      
      // Leave the values alone when there is a valid edit target.
      if (hasValidEditTarget())  return;
            
      // The rest comes from the definition (unless someone provided a template of their own in the call to this
      // layout...)
      AbstractEntrySource.Parameters params = AbstractEntrySource.getParameters(context, definition);
      // Missing parameters are treated the same as parameters without a template, so the
      // configured feedback template is used in both cases.
      if ((params == null) || (params.getOperation().getTemplate() == null))
         setDefaultContentFromTemplate(props);
      
      setDefaults(props);
   }
   
   /*
    * Privates.
    */

   private final boolean hasValidEditTarget() { 
      return checkValidEditTargetDefaultQ();
   }
   
   private final void setDefaults (GetPutProperty props) {
      // Recorded before the to-do tag is added, so that tag alone does not count as
      // caller-supplied tags.
      boolean    hasTags  = props.hasProperty("tags");
      
      // Always add the to-do tag.
      addToDoTag(props);
      
      // Tags the caller already supplied win, and the server defaults are skipped; the to-do tag
      // has been added regardless.
      if (hasTags)  return;
      
      // Allow server-side default tags.
      String propValue = this.getFormPropertyDefaults().getProperty("tags");
      if (!StringUtils.isBlank(propValue))  props.appendToProperty("tags", propValue, " ");
   }
   
   private final void setDefaultContentFromTemplate (GetPutProperty props) {
      TractionId id = TractionId.invalidToNull(getTemplateId());
      // No valid template is configured, so the content property stays as it was.
      if (id == null)  return;

      try {
         Entry t = context.getJournal().getEntry(id.getOriginal(), context.getDefaultJournalRequest());
         RequestedTemplate r = RequestedTemplate.getInstance(t.getTractionId(), false, NewContentEntry.ContentFormat.HTML);
         NewEntry e = ctx().sdkFactory().createNewEntryFromTemplate(null, r, TemplateOptions.DEFAULT);
         // The template is expanded into a throwaway new entry only to take its HTML content;
         // nothing is stored in the journal here.
         SimpleProperties.saveString(props, "content", e.getContent());
      }
      catch (JournalException|AuthenticationException x) {
         // Loading failures only log a warning, so the form still opens, just without template
         // content.
         Debug.logWarning(Debug.forms, x, "Unexpected problem loading the template entry " + id);
      }
   }
   
   private final TractionId getTemplateId() {
      // Read from the server's journal properties with defaults applied, not from the request
      // context as the CA form does.
      return Engine.atoms.loadId(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults()
               .getNamespace("qm_feedback_template"));
   }
   
}

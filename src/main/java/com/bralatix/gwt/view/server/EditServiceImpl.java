/*
 * Serves the GWT editing calls by turning client requests into SDK edit objects (new entries,
 * edits, reclassifications, erasures), submitting each as a transaction and returning the outcome
 * in a ViewData property map or as a thrown GwtTractionException. Most methods take a Context from
 * the servlet and parse string IDs and millisecond times into TractionIds and Dates. The
 * date-changing methods then pass a lambda to updateEntry, which creates a NewEdit, applies the
 * change, submits it and hands the outcome to getEntryOperationResult. addEntry and saveDraft both
 * build their entry through getNewEntry, so a posted entry and a saved draft are assembled the
 * same way. Draft, worklist and list-order requests go to the personal-drafts store and
 * ListMessageService.
 */
package com.bralatix.gwt.view.server;

import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.server.FormsServiceUtil;
import com.bralatix.gwt.forms.server.GetCompatibleTemplatesFormOperation;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.MoveListItemOperation;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.rpc.Deletion;
import com.bralatix.gwt.view.client.rpc.EditService;
import com.bralatix.gwt.view.client.rpc.NewEntry;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.OrderedListUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.list.ListMessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.gwt.GwtConnector;
import tsi.sdk.gwt.GwtServiceUtil;

/**
 * Provides support for editing in the normal Traction idiomatic style, where changes are submitted as transactions.
 */
public final class EditServiceImpl extends TractionServiceServlet implements EditService
      {
      private static final long          serialVersionUID = -1297646307658194435L;

      
      /**
       * Turns a submitted edit into the call's result. Success is judged by the edit itself, so an
       * exception that came with a successful submit is dropped and the caller still gets the new
       * record's fqid, stored as a long under "newfqid". Otherwise the captured exception is
       * converted and rethrown.
       */
      private static final ViewData getEntryOperationResult( NewContentEntry nse, Exception ex ) throws GwtTractionException
         {
         if( nse != null && nse.wasSuccessful() )
            {
            ViewData ret = new ViewData();
            
            SimpleProperties.saveLong( RpcFactory.fromPutProperty( ret ),
               "newfqid", nse.getNewRecordId().getFqid() );
            
            return ret;
            }
         else if( ex == null )
            {
            // Reached when the edit exists and reports failure but no exception was captured, so
            // there is no cause to convert.
            throw new GwtTractionException(  "Operation failed" );
            }
         else
            {
            throw RpcFactory.convertToGwtTractionException( ex );
            }
         }

      /**
       * Runs one edit transaction on the entry: creates a NewEdit, lets the caller's lambda change
       * it, then submits. Any exception from creation, the lambda or submit is captured rather
       * than thrown, so getEntryOperationResult can use wasSuccessful to choose between reporting
       * success and rethrowing. If creation itself throws, nse stays null and the captured
       * exception is what gets rethrown.
       */
      private static final ViewData updateEntry( Context ctx, TractionId id, final Consumer<NewEdit> applier ) throws GwtTractionException
         {
         NewEdit nse = null;
         Exception ex = null;
         try
            {
            nse = ctx.getSdkFactory().createNewEntryEdit( id );
            applier.accept( nse );
            nse.submit();
            }
         catch( Exception e )
            { ex = e; }
         finally
            {
            // Logs only successful edits; the finally block runs whether or not an exception was
            // captured.
            if( nse != null && nse.wasSuccessful() )
               { Debug.logInfo( "Successfully submitted " + nse + " received via classic web forms interface." ); }
            }
            
         return getEntryOperationResult( nse, ex );
         }

      
      /**
       * Construct the service implementation.
       * @param config server configuration instance
       */
      public EditServiceImpl( Configuration config )
         {
         super( config );
         }

      
      /**
       * Parses the spec through the rapid selector and converts each of the item's labels to its
       * client form, naming it with the default journal request. Labels are read through the
       * SdkServiceUtil helper with the gwt debug channel.
       */
      @Override
      public ArrayList<LabelName> getItemLabels( final String targetTractionId ) throws GwtTractionException
         {
         final Context ctx = getContext();
         final RapidSelector rs = ctx.getRapidSelector( );
         final TractionId target = rs.parseTractionId( targetTractionId );
         
         final ArrayList<LabelName> ret = new ArrayList<>();
         for( final Label l : SdkServiceUtil.getItemLabelsSafe( ctx, target, Debug.gwt ) )
            ret.add( RpcFactory.createLabelName( ctx.getDefaultJournalRequest(), l.getLabelName() ) );
         
         return ret;
         }
      
      /**
       * Removes and adds labels on one target. The context is built from the funnel state and
       * skin, so the SDL output rendered afterwards matches the calling view. The result carries
       * the reclassification record name, which is empty when nothing changed, plus the rendered
       * label template.
       */
      @Override
      public ViewData reclassify( final String targetTractionIdSpec, final String removeLabels, final String addLabels, final ViewState funnelTo, final String forSkin ) throws GwtTractionException
         {
         final Context ctx = GwtServiceUtil.getNormallyInitializedContext( this, funnelTo, forSkin, null );
         final TractionId target = ctx.getRapidSelector().parseTractionId( targetTractionIdSpec );
         // A null parse result means the spec named nothing, so the call fails before any security
         // check.
         if( target == null )
            { throw new GwtTractionException( "No target specified." ); }
         
         // Only read access is checked at this point.
         try
            { ctx.getSecurityManager().checkReadInModeX( target ); }
         catch( final AuthenticationException e )
            {
            Debug.logWarning( Debug.gwt, e, "User attempted to changes tags on the entry " + target + " which they are not allowed to read." );
            TractionSecurityException.sendLoginPrompt( e, ctx );
            }
         
         final TractionId result = getSubmittedReclassificationId( ctx, target, removeLabels, addLabels );
         
         return getReclassifyResult( ctx, targetTractionIdSpec, result );
         }
      
      /**
       * Builds and submits the reclassification and returns the new record id, or null when the
       * label strings produce no change. Unrecognised labels become a GwtTractionException with
       * code 3, and other build failures are wrapped as they are. A submit failure is held in e
       * and thrown only if no record id came back, so a submit that raised an exception but still
       * produced a record counts as success.
       */
      private final TractionId getSubmittedReclassificationId( final Context ctx, final TractionId target, final String removeLabels, final String addLabels ) throws GwtTractionException
         {
         NewSingleReclassify reclassify;
         
         Exception e = null;
         
         try
            {
            reclassify = SdkServiceUtil.getReclassify( ctx, target, removeLabels, addLabels );
            }
         catch( final UnrecognizedLabelException e2 )
            { throw new GwtTractionException( e2.getMessage(), 3 ); }
         catch( final AuthenticationException | JournalException | RuntimeException e2 )
            { throw new GwtTractionException( e2 ); }
         
         try
            { reclassify.submit(); }
         catch( final NoLabelChangesException e2 )
            {
            Debug.logWarning( Debug.gwt, e2, "No label changes to be performed" );
            // Null signals that nothing changed; getReclassifyResult then stores an empty id.
            return null;
            }
         catch( final SubmitException | RuntimeException e2 )
            { e = e2; }
         
         final TractionId reclassifyId = reclassify.getNewRecordId();
         if( reclassifyId == null )
            { throw new GwtTractionException( e ); }
         else
            Debug.log.println( "Successfully performed tag changes on " + target.getOriginal() + " (reclassification record " + reclassifyId + ") via EditService.reclassify as " + ctx.getUser().getName() + "." );
         
         return reclassifyId;
         }
      
      /**
       * Stores the record name under "id" and renders the item-labels SDL template with the
       * original target spec bound as "tractionid". A missing template only logs a warning, and
       * the id is still returned.
       */
      private final ViewData getReclassifyResult( final Context ctx, final String targetTractionId, final TractionId result )
         {
         final ViewData ret = new ViewData();
         if( result == null )
            { ret.putProperty( "id", "" ); }
         else
            { ret.putProperty( "id", result.getName() ); }
         
         final SdlEvaluator sdlEval = GwtServiceUtil.getSdlEvaluator( ctx,
               "com.bralatix.sdl.gwtrpc.itemlabels_",
               Collections.singletonMap( "tractionid", (Object)targetTractionId ) );
         if( sdlEval.isValid() )
            { ret.setOutput( sdlEval.eval() ); }
         else
            { Debug.logWarning( "Unable to locate the SDL template com.bralatix.sdl.gwtrpc.itemlabels_." ); }
         
         return ret;
         }
      
      /**
       * Creates and submits a new entry (a comment, mail reply, named page or plain entry, as
       * getNewEntry decides) and returns its fqid under "id". Errors from building or submitting
       * are not thrown: they are written into the result by setError. When the entry was created
       * but an exception came with it, the id is still returned and the exception goes to
       * setWarning. The optional SDL template is rendered with the result ViewData itself bound as
       * a variable, so the template can read "id" or "error".
       */
      @Override
      public ViewData addEntry( NewEntry newentry, String sdlTemplateSpec, ViewState funnelState, String forSkin ) throws GwtTractionException
         {
         ViewData ret = new ViewData();

         Context ctx = GwtServiceUtil.getNormallyInitializedContext( this, funnelState, forSkin, null );

         Exception error = null;
         com.bralatix.sdk.edit.NewEntry nse = null;
         try
            {
            // The inner try captures errors, and the outer finally logs a successful record even
            // when the inner catch ran.
            try
               {
               nse = getNewEntry( ctx, newentry );
               nse.submit();
               }
            catch( TractionSecurityException tse )
               { error = tse; }
            catch( Exception e )
               {
               error = e;
               // nse may already exist here if submit threw after the record was made;
               // wasSuccessful picks which message is logged.
               if( nse != null && nse.wasSuccessful() )
                  Debug.logWarning( Debug.gwt, e, "Warning while creating new entry " + nse.getNewRecordId() );
               else
                  Debug.logWarning( Debug.gwt, e, "Failed to create new entry" );
               }
            }
         finally
            { logNewRecord( nse ); }
         
         // nse stays null only when getNewEntry threw, so the captured error is reported.
         if( nse == null )
            { setError( ret, error ); }
         else
            {
            TractionId newId= nse.getNewRecordId();
            if( error != null)
            {
               if( newId == null )
                  { setError( ret, error ); }
               else
                  {
                  ret.putProperty( "id", String.valueOf( newId.getFqid() ) );
                  setWarning( ret, error );
                  }
            }
            else if( newId != null )
               { ret.putProperty( "id", String.valueOf( newId.getFqid() ) ); }
          // Rendering happens only when an entry was built, and after "id" or "error" has been
          // stored, so the template sees the final properties.
          if( sdlTemplateSpec != null)
            {
            
            SdlEvaluator sdlEval = GwtServiceUtil.getSdlEvaluator( ctx, sdlTemplateSpec,
               Collections.singletonMap( VariableUtil.getVariableNameForCurrentTypeInstance( ViewData.class ),
               (Object)ret ) );
            if( sdlEval.isValid() )
                  { ret.setOutput( sdlEval.eval() ); }
            else
               { Debug.logWarning("Unable to locate the SDL template " + sdlTemplateSpec + "."); }
            }
         }
         return ret;
         }
      
      /**
       * Builds an unsubmitted SDK entry from the client's NewEntry. The kind comes from the first
       * field that applies, in this order: comment target fqid, email reply target fqid, forward
       * link name (a named page), or else a plain entry. For example, with commentTargetFqid "abc"
       * the conversion yields -1, no comment is made, and the email reply field is tried next.
       * Entry class, title, content, draft id, attachments and context labels are then set on
       * whichever kind was chosen.
       */
      private com.bralatix.sdk.edit.NewEntry getNewEntry( Context context,
                  NewEntry newentry ) throws AuthenticationException,
                  NamingCollisionException
         {
         SdkFactory sdk = context.getSdkFactory();
         // -1 is the sentinel for a missing or unconvertible project ID, which selects the user's
         // status project instead.
         int projid = NativeTypeConversion.string2int(newentry.projectId, -1);
         Project project;
         if (projid != -1)
            {
            project = Engine.atoms.getProject(projid);
            }
         else
            {
            project = context.getUser().getStatusProject(context);
            }
         
         com.bralatix.sdk.edit.NewEntry entry = null;
         
         if( newentry.commentTargetFqid != null )
            {
            final long fqid = NativeTypeConversion.string2long(newentry.commentTargetFqid, -1);
            if (fqid != -1L){
               TractionId target = Engine.atoms.getEntryId(fqid);
               entry = sdk.createNewComment(project, target);
               }
            }
         
         if( entry == null && newentry.emailReplyTargetFqid != null )
            {
            final long fqid = NativeTypeConversion.string2long(newentry.emailReplyTargetFqid, -1);
            if (fqid != -1L){
               TractionId target = Engine.atoms.getEntryId(fqid);
               entry = sdk.createMailReply(target, project);
               }
            }
         
         if( entry == null && newentry.forwardLinkName != null )
            {
            Project namespace;
            // With no link project given, a null namespace is passed on to getPageName.
            if (newentry.forwardLinkNameProject == null)
                  {
                  namespace = null;
                  }
            else 
                  {
                  namespace = sdk.createProject(newentry.forwardLinkNameProject);
                  }
            PageName name = context.getJournal().getPageName(namespace,
                     newentry.forwardLinkName, context.getDefaultJournalRequest());
            entry = sdk.createNewNamedPage(project, name);
            }
         
         if( entry == null )
            { entry = sdk.createNewEntry( project ); }

         entry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(
                        newentry.entryClass));
         
         entry.setTitle(newentry.title);
         entry.setContent(newentry.content);
         
         // The draft id is recorded only when the working draft exists and its id is not blank.
         if( newentry.workingDraft != null && StringUtils.isNotBlank( newentry.workingDraft.id ) )
            { entry.setPersonalDraftId( newentry.workingDraft.id ); }
         
         // Attachments arrive as a serialized list of FileData and replace the entry's attachment
         // list.
         if( newentry.attachmentsEncoding != null )
            {
            List<FileData> attachments = ComplexPropertyList.getListFromSerialization(newentry.attachmentsEncoding,
                     FileData.class);
            entry.setAttachments(attachments);
            }
        
         // A negative fqid, including the -1 fallback, skips context labelling; 0 passes this
         // check and is then filtered by isValid.
         long contextFqid = NativeTypeConversion.stringToLong(newentry.contextFqid,-1);
         if(contextFqid >= 0)
         {
            TractionId contextId = context.getSdkFactory().createTractionId(contextFqid);
            if(contextId.isValid())
            {
               // The id is replaced by its getOriginal form before it is both loaded and used as a
               // label.
               contextId= contextId.getOriginal();
               List<TractionId> entryLabelIds = new ArrayList<>();
               
               try
               {
                  Entry contextEntry = context.getJournal().getEntry(contextId,context.getDefaultJournalRequest());
                  entryLabelIds.add(contextId);
                  // For a milestone, its owning goal is added as a second label, so the new entry
                  // carries both.
                  if(contextEntry.isMilestone()){
                     Entry milestoneGoal = contextEntry.getOwningGoal(context.getDefaultJournalRequest());
                     if(milestoneGoal != null){
                        entryLabelIds.add(milestoneGoal.getTractionId());
                     }
                  }
               }
               catch(JournalException e)
               {
                  // If the context entry cannot be loaded, the list is still empty, so no context
                  // labels are set and the entry is still created.
                  Debug.logWarning( Debug.gwt, e, "Failed to load " + contextId ); 
               }
               if(!entryLabelIds.isEmpty())
               {
                  entry.setEntryLabels(entryLabelIds);
               }
            }
         }
         return entry;
         }
      
      /**
       * Logs only records whose submission succeeded; it is called from addEntry's finally block,
       * so it also runs when submit threw.
       */
      private final void logNewRecord( com.bralatix.sdk.edit.NewEntry entry )
         {
         if( entry != null && entry.wasSuccessful() )
            Debug.logInfo( "Successfully submitted " + entry + " received via GWT EditService interface." );
         }
      
      /**
       * Saves the client's unsubmitted entry as a personal draft instead of submitting it.
       * getNewEntry builds the entry as addEntry does, with the content format forced to HTML.
       * FormsServiceUtil then saves it into the client's working draft, which is created if the
       * client had none. Every failure shown here is wrapped and thrown, and forAutoSave is not
       * read.
       */
      @Override
      public PersonalDraft saveDraft( NewEntry newEntry, boolean forAutoSave )
            throws GwtTractionException
         {
         Context ctx = getContext();

         com.bralatix.sdk.edit.NewEntry nse;
         
         try
            {
            nse = getNewEntry( ctx, newEntry );
            nse.setContentFormat( NewContentEntry.ContentFormat.HTML );
            }
         catch( final AuthenticationException | NamingCollisionException e )
            { throw GwtTractionException.wrap( e ); }
               
         try
            {
            final PersonalDraft saved = FormsServiceUtil.saveDraft( newEntry.getOrCreateWorkingDraft(), nse );
            Debug.forms.println( "EditServiceImpl.saveDraft saved personal draft ", saved.id, " for ", ctx.getUser() );
            return saved;
            }
         catch( final FormOperationException | PersonalDraftDataModificationException | AuthenticationException |
               TractionRuntimeException e )
            { throw GwtTractionException.wrap( e ); }
         }

      /**
       * Deletes the client's working draft, if there is one, and then discards temporary
       * attachment files named in attachmentsEncoding. The result carries a localized
       * "confirmation" message or an "error", which is either the could-not-delete message or the
       * exception text. The caught delete exceptions are reported in the result, not thrown.
       */
      @Override
      public ViewData cancelDraft( NewEntry newEntry )
            throws GwtTractionException
         {
         Context ctx = getContext();
         ViewData ret = new ViewData();

         if( newEntry.workingDraft != null )
            {
            String error;
            try
               {
               if( ctx.getPersonal().getPersonalDrafts().deleteDraft( newEntry.workingDraft.id ) )
                  { error = null; }
               else
                  { error = i18n.core("editformparser_error_message_could_not_delete_draft", new String[] { newEntry.workingDraft.displayTitle } ); }
                  
               }
            catch( PersonalDraftDataModificationException | TractionRuntimeException e)
               { error = e.getMessage(); }
            
            if( error == null )
               {
               String confirmationMessage = i18n.core("editformparser_delete_draft_confirmation_message", new String[] { newEntry.workingDraft.displayTitle } );
               ret.putProperty( "confirmation", confirmationMessage ); 
               }
            else
               { ret.putProperty( "error", error ); }
            }
         
         // Also runs when there is no working draft or the delete failed, so a cancel removes the
         // uploaded temporary files either way.
         FileUtil.deleteTemporaryFiles( ctx, newEntry.attachmentsEncoding );
         
         return ret;
         }

      @Override
      @Deprecated
      public ViewData postInlineComment( ViewState state, String forSkin ) throws GwtTractionException
         { return GwtConnector.handlePostInlineComment( this, state, forSkin ); }
      
      /**
       * A false return from deleteDraft becomes an "error" property, while exceptions are thrown.
       * The id is put into both messages through String.valueOf, so a null id shows as "null".
       */
      @Override
      public ViewData deleteDraft( String id ) throws GwtTractionException
         {
         Context c = getContext();
         boolean deleted;
         try
            { deleted = c.getPersonal().getPersonalDrafts().deleteDraft( id ); }
         catch( Exception e )
            { throw new GwtTractionException(e); }
         
         if( ! deleted )
            {
            ViewData failed = new ViewData();
            failed.putProperty( "error", i18n.core("editformparser_error_message_could_not_delete_draft", new String[] { String.valueOf( id ) } ) );
            return failed;
            }
         
         ViewData ret = new ViewData();
         String confirmationMessage = i18n.core("editformparser_delete_draft_confirmation_message", new String[] { String.valueOf( id ) } );
         ret.putProperty( "confirmation", confirmationMessage );

         return ret;
         }
      
      /**
       * Returns an empty ViewData on success and wraps any exception.
       */
      @Override
      public ViewData deleteAllDrafts() throws GwtTractionException
         {
         Context c = getContext();
         try
            { c.getPersonal().getPersonalDrafts().deleteAllDrafts(); }
         catch( Exception e )
            { throw new GwtTractionException( e ); }
         
         return new ViewData();
         }
      
      /**
       * Takes an explicit cut-off date; the String overload below computes one from a
       * years-months-days span.
       */
      @Override
      public ViewData deleteDraftsOlderThan( Date cutOffDate ) throws GwtTractionException
         {
         Context c = getContext();
         try
            { c.getPersonal().getPersonalDrafts().deleteDraftsOlderThan( cutOffDate ); }
         catch( Exception e )
            { throw new GwtTractionException( e ); }
         
         return new ViewData();
         }
      
      /** Parses "years-months-days". */
      private static final Pattern DURATION_INTERVAL_SPECIFICATION = Pattern.compile( "\\s*([0-9]+)\\s*-\\s*([0-9]+)\\s*-\\s*([0-9]+)\\s*" );

      /**
       * Parses a span such as " 1 - 2 - 3 ", which matches with groups 1, 2 and 3, and deletes
       * drafts older than today minus that span. The whole string must match, so extra text or a
       * minus sign is rejected before the context is fetched. Each group is converted with 0 as
       * the fallback value.
       */
      @Override
      public ViewData deleteDraftsOlderThan( String durationSpecification ) throws GwtTractionException
         {
         Matcher m = DURATION_INTERVAL_SPECIFICATION.matcher( durationSpecification );
         if( ! m.matches() )
            throw new GwtTractionException( new IllegalArgumentException( "Could not parse interval duration specification '" + durationSpecification + "'." ) );
         
         Context c = getContext();
         Date cutOffDate = getCutOffDate( c, NativeTypeConversion.stringToInt( m.group(1), 0 ),
               NativeTypeConversion.stringToInt( m.group(2), 0 ), NativeTypeConversion.stringToInt( m.group(3), 0 ) );
         
         try
            { c.getPersonal().getPersonalDrafts().deleteDraftsOlderThan( cutOffDate ); }
         catch( Exception e )
            { throw new GwtTractionException( e ); }
         
         return new ViewData();
         }

      /**
       * Moves an event to a new start time given in epoch milliseconds. Both strings must convert
       * to non-negative numbers, and -1 is the fallback for input that does not convert, so "abc"
       * is rejected. DateUtil.moveDates does the move on the edit's properties inside updateEntry;
       * useExactTime picks timed or all-day placement, as the debug line shows.
       */
      @Override
      public ViewData moveEvent( final String fqidString, final String startTimeInMillisecondsString, final boolean useExactTime ) throws GwtTractionException
         {
         final long fqid = NativeTypeConversion.string2long(fqidString,-1L);
         if( fqid < 0L )
            { throw new GwtTractionException( "Invalid or missing entry FQID (" + fqidString + ")" ); }
         
         final long startTimeInMs = NativeTypeConversion.string2long( startTimeInMillisecondsString, -1L );
         if( startTimeInMs < 0L )
            { throw new GwtTractionException( "Invalid or missing start time (" + startTimeInMillisecondsString + ")" ); }
         
         final Context context = getContext();
         final TractionId id = context.getSdkFactory().createTractionId( fqid );
         return updateEntry( context, id, edit -> {
            final Date newStartDate = new Date( startTimeInMs );
            Debug.gwt.println( "EditServiceImpl moveEvent(", id,
                  "; end=", Objects.toString( newStartDate, "[none]" ), useExactTime ? "(exact time)" : "(all day)", ")" );
            
            
            DateUtil.moveDates( newStartDate, edit.getEntryClass().getConfiguration(), edit.getProperties(), useExactTime );
            
            } );
         }
      
         
         
      /**
       * Sets an event's start and end in one edit. Only the start must be non-negative; the end,
       * including its -1 fallback, goes unchanged to DateUtil.getEventNewCalendarDateRange, which
       * builds the new range.
       */
      @Override
      public ViewData setEventProperties( final String fqidString, final String startTimeInMillisecondsString, final String endTimeInMillisecondsString,
            final boolean allDay ) throws GwtTractionException
         {
         final long fqid = NativeTypeConversion.string2long(fqidString,-1L);
         if( fqid < 0L )
            { throw new GwtTractionException( "Invalid or missing entry FQID (" + fqidString + ")" ); }
         
         final long startTimeInMs = NativeTypeConversion.string2long( startTimeInMillisecondsString, -1L );
         if( startTimeInMs < 0L )
            { throw new GwtTractionException( "Invalid or missing start time (" + startTimeInMillisecondsString + ")" ); }
         final long endTimeInMs = NativeTypeConversion.string2long( endTimeInMillisecondsString, -1L );
         
         final Context context = getContext();
         final TractionId id = context.getSdkFactory().createTractionId( fqid );
         return updateEntry( context, id, edit -> {
            final UTCCalendarDateRange newDateRange;
            newDateRange = DateUtil.getEventNewCalendarDateRange( startTimeInMs, endTimeInMs, allDay );
               
            Debug.gwt.println( "EditServiceImpl setEventProperties for ", id, ": ", newDateRange );
            
            // The range is applied through the entry class rather than written into the properties
            // here.
            edit.getEntryClass().setCalendarDateRange( edit, newDateRange );
            
            } );
         }
      
      /**
       * The id is checked with isValid after being created from the converted fqid, with -1 as the
       * fallback, and the end time must be non-negative before the edit is opened.
       */
      @Override
      public ViewData changeEventEnd( final String fqidSpec, final String endTimeInMillisecondsString, boolean useExactTime ) throws GwtTractionException
         {
         final Context context = getContext();
         final TractionId id = context.getSdkFactory().createTractionId( NativeTypeConversion.string2long(fqidSpec,-1L) );
         if( ! id.isValid() )
            { throw new GwtTractionException( "Invalid or missing entry FQID (" + fqidSpec + ")" ); }
         
         final long endTimeInMs = NativeTypeConversion.string2long( endTimeInMillisecondsString, -1L );
         if( endTimeInMs < 0L )
            { throw new GwtTractionException( "Invalid or missing end time (" + endTimeInMillisecondsString + ")" ); }

         final Date newEndDate = new Date( endTimeInMs );
         
         return updateEntry( context, id, edit -> {
            Debug.gwt.println( "EditServiceImpl changeEventEnd(", id,
                  "; end=", Objects.toString( newEndDate, "[none]" ), useExactTime ? "(exact time)" : "(all day)", ")" );
            
            DateUtil.changeEndDate( newEndDate, edit.getEntryClass().getConfiguration(), edit.getProperties(), useExactTime );
            
            } );
         }

      
      /**
       * A negative or unconvertible start spec becomes null and is passed on to
       * DateUtil.changeStartDate rather than rejected, unlike the end time in changeEventEnd.
       */
      @Override
      public final ViewData changeStart( final String fqidSpec, final String newStartDateInMillisecondsSpec, boolean useExactTime ) throws GwtTractionException
         {
         final Context context = getContext();
         final TractionId id = context.getSdkFactory().createTractionId( NativeTypeConversion.string2long(fqidSpec,-1L) );
         if( ! id.isValid() )
            { throw new GwtTractionException( "Invalid or missing entry FQID (" + fqidSpec + ")" ); }

         final long startTimeInMs = NativeTypeConversion.string2long( newStartDateInMillisecondsSpec, -1L );
         final Date newStartDate;
         if( startTimeInMs >= 0L )
            newStartDate = new Date( startTimeInMs );
         else
            newStartDate = null;
         
         return updateEntry( context, id, edit -> {
            Debug.gwt.println( "EditServiceImpl changeDue(", id,
                  "; due=", Objects.toString( newStartDate, "[none]" ), useExactTime ? "(exact time)" : "(all day)", ")" );
            
            DateUtil.changeStartDate( edit, newStartDate, useExactTime );
            
            } );
         }
      
      /**
       * As in changeStart, a negative or unconvertible due spec becomes null and is still applied
       * through DateUtil.changeDueDate.
       */
      @Override
      public final ViewData changeDue( final String fqidSpec, final String newDueDateInMillisecondsSpec, boolean useExactTime ) throws GwtTractionException
         {
         final Context context = getContext();
         final TractionId id = context.getSdkFactory().createTractionId( NativeTypeConversion.string2long(fqidSpec,-1L) );
         if( ! id.isValid() )
            { throw new GwtTractionException( "Invalid or missing entry FQID (" + fqidSpec + ")" ); }

         final long dueTimeInMs = NativeTypeConversion.string2long( newDueDateInMillisecondsSpec, -1L );
         final Date newDueDate;
         if( dueTimeInMs >= 0L )
            newDueDate = new Date( dueTimeInMs );
         else
            newDueDate = null;
         
         return updateEntry( context, id, edit -> {
            Debug.gwt.println( "EditServiceImpl changeDue(", id,
                  "; due=", Objects.toString( newDueDate, "[none]" ), useExactTime ? "(exact time)" : "(all day)", ")" );
            
            DateUtil.changeDueDate( edit, newDueDate, useExactTime );
            
            } );
         }

      /**
       * Changes start and due in one edit, so both go into a single submitted transaction. Each
       * side turns a negative spec into null, as changeStart does. The all-day flags are inverted
       * for DateUtil, whose flag means exact time: startAllDay true gives useExactTime false.
       */
      @Override
      public final ViewData setTaskProperties( final String fqidSpec, final String newStartDateInMillisecondsSpec, final boolean startAllDay,
            final String newDueDateInMillisecondsSpec, final boolean dueAllDay ) throws GwtTractionException
         {
         final Context context = getContext();
         final TractionId id = context.getSdkFactory().createTractionId( NativeTypeConversion.string2long(fqidSpec,-1L) );
         if( ! id.isValid() )
            { throw new GwtTractionException( "Invalid or missing entry FQID (" + fqidSpec + ")" ); }

         final long startTimeInMs = NativeTypeConversion.string2long( newStartDateInMillisecondsSpec, -1L );
         final Date newStartDate;
         if( startTimeInMs >= 0L )
            newStartDate = new Date( startTimeInMs );
         else
            newStartDate = null;
         
         final long dueTimeInMs = NativeTypeConversion.string2long( newDueDateInMillisecondsSpec, -1L );
         final Date newDueDate;
         if( dueTimeInMs >= 0L )
            newDueDate = new Date( dueTimeInMs );
         else
            newDueDate = null;
         
         return updateEntry( context, id, edit -> {
            Debug.gwt.println( "EditServiceImpl setTaskProperties(", id,
                  ": start=", Objects.toString( newStartDate, "[none]" ), startAllDay ? "(all day)" : "(exact)",
                  "; due=", Objects.toString( newDueDate, "[none]" ), dueAllDay ? "(all day)" : "(exact)", ")" );
            
            DateUtil.changeStartDate( edit, newStartDate, ! startAllDay );
            DateUtil.changeDueDate( edit, newDueDate, ! dueAllDay );
            
            } );
         }
      
      /**
       * Hands the reordering to ListMessageService and returns null instead of a ViewData on
       * success. The listed exceptions are logged as errors and rethrown with their friendly
       * message.
       */
      @Override
      public ViewData moveListItem( final MoveListItemOperation move ) throws GwtTractionException
         {
         try
            {
            ListMessageService.getInstance().moveListItem( getContext(), move );
            
            return null;
            }
         catch( final AuthenticationException | SubmitException | AdminOperationException | LicenseException | MessageException e )
            {
            Debug.logError( e, "Unexpected error in moveListItem. We don't present the move UI if you don't have permission." );
            throw GwtTractionException.wrapFriendly( e );
            }
         }
      
      /**
       * Uses the same error handling as moveListItem, to reset the order of the named list
       * context.
       */
      @Override
      public void resetListOrder( final String listContext ) throws GwtTractionException
         {
         try
            {
            ListMessageService.getInstance().resetListOrder( getContext(), listContext );
            }
         catch( final AuthenticationException | SubmitException | AdminOperationException | LicenseException | MessageException e )
            {
            Debug.logError( e, "Unexpected error in resetListOrder. We don't present the move UI if you don't have permission." );
            throw GwtTractionException.wrapFriendly( e );
            }
         }
      
      /**
       * Runs the compatible-templates form operation with the client's property map and converts
       * each template it yields to EntryDetails, in iterator order. Any failure, including one
       * from run, is wrapped in a GwtTractionException.
       */
      @Override
      public final ArrayList<EntryDetails> getTemplates( final HashMap<String, String> properties ) throws GwtTractionException
         {
         final Context context = getContext();
         try
            {
            final GetCompatibleTemplatesFormOperation operation = new GetCompatibleTemplatesFormOperation( context, properties );
            operation.run();
            final EntryIterator templates = operation.getTemplates();
            final ArrayList<EntryDetails> ret = new ArrayList<EntryDetails>();
            
            while( templates.hasNext() )
               ret.add( RpcFactory.createEntryDetails( templates.next() ) );
            
            return ret;
            }
         catch( final Exception e )
            { throw new GwtTractionException( e ); }
         }
      
      /**
       * Erases the listed entries under one erasure record. A null targets list is replaced by an
       * empty one because both getErasePostProject and the loop iterate it. The post project is
       * chosen before any target is added. Authentication failures during setup, while adding
       * targets or at submit are written through setError and returned, not thrown. Submit
       * failures after which the erasure still reports success become warnings, and other failures
       * are thrown.
       */
      @Override
      public final ViewData deleteEntries( final Deletion deletion ) throws GwtTractionException
         {
         final Context context = getContext();
         final ViewData result = new ViewData();
   
         if( deletion.targets == null )
            deletion.targets = new ArrayList<>( 0 );
         
         final NewErasure erasure;
         try
            {
            final Project erasurePostProject = getErasePostProject( context, deletion );
            erasure = context.getSdkFactory().createNewErasure( erasurePostProject );
            }
         catch( AuthenticationException e )
            {
            setError( result, e );
            return result;
            }
         
         for( final Deletion.Target target: deletion.targets )
            {
            // The first target that throws stops the loop, returns the error and leaves the
            // erasure unsubmitted.
            final TractionId id = context.getSdkFactory().createTractionId( NativeTypeConversion.stringToLong( target.fqidSpec, -1L ) );
            try
               {
               // exactVersion selects eraseExactVersion for this target; otherwise
               // eraseAllVersions is used.
               if( target.exactVersion )
                  erasure.eraseExactVersion( id );
               else
                  erasure.eraseAllVersions( id );
               }
            catch( AuthenticationException | TractionRuntimeException e )
               {
               setError( result, e );
               return result;
               }
            }
         
         if( deletion.description != null )
            erasure.setContent( deletion.description );
         
         try
            { erasure.submit(); }
         catch( SubmitAuthenticationException e )
            {
            setError( result, e );
            return result;
            }
         catch( SubmitException e )
            {
            // A SubmitException does not always mean failure; wasSuccessful decides between
            // throwing and returning with a warning.
            if( ! erasure.wasSuccessful() )
               {
               Debug.logWarning( Debug.gwt, e, "Erasure failed" );
               throw new GwtTractionException( e );
               }
            else
               {
               setWarning( result, e );
               Debug.logWarning( Debug.gwt, e, "Erasure completed successfully, but with a warning" );
               return result;
               }
            }
         catch( TractionRuntimeException e )
            {
            if( erasure.wasSuccessful() )
               {
               Debug.logWarning( Debug.gwt, e, "Erasure completed successfully, but with a warning" );
               setWarning( result, e );
               return result;
               }
            else
               {
               // A friendly message is passed through for display; other failures fall to the
               // generic wrap below.
               if( e.isFriendlyMessage() )
                  throw GwtTractionException.wrapFriendly( e );
               }
            throw new GwtTractionException( e );
            }
         finally
            {
            // Runs on every exit from the submit try, including the returns in the catch blocks.
            // Those returns hand back this same result object, so the "newfqid" property added
            // here still reaches the client.
            if( erasure.wasSuccessful() )
               {
               Debug.logInfo( "Successfully submitted erasure received via GWT EditService interface: " + erasure );
               result.putProperty( "newfqid", String.valueOf( erasure.getNewRecordId().getFqid() ) );
               }
            }
   
         return result;
         }
   
      /**
       * Chooses the space the erasure record is posted in. An explicit, convertible project ID
       * wins and must be valid. Otherwise targets are tried in order: without a description, the
       * first valid target's space is used. With a description, the target's space needs author or
       * comment permission, or else its default comment space is used if that is valid, different
       * and permitted. Example: with a description set, no permission for the first target and
       * permission in the second target's space, the second space is returned.
       */
      private static final Project getErasePostProject( final Context context, final Deletion deletion ) throws GwtTractionException
         {
         if( deletion.projectIdSpec != null )
            {
            final int projId = NativeTypeConversion.string2int( deletion.projectIdSpec, -1 );
            // An unconvertible ID falls through to choosing from the targets rather than failing.
            if( projId != -1 )
               {
               final Project project = context.getSdkFactory().createProject( projId );
               if( ! project.isValid() )
                  { throw new GwtTractionException( "Invalid space ID? " + projId ); }
               else
                  return project;
               }
            }
         
         // A blank description counts as none, so the first valid target's space is taken without
         // a permission check.
         final boolean hasContent = StringUtils.isNotBlank( deletion.description );
         
         for( final Deletion.Target target: deletion.targets )
            {
            final TractionId id = context.getSdkFactory().createTractionId( NativeTypeConversion.stringToLong( target.fqidSpec, -1L ) );
            // Invalid target ids are skipped here, but deleteEntries still passes them to the
            // erasure.
            if( ! id.isValid() )
               continue;
               
            final Project project = id.getProject();
            if( ! hasContent )
               return project;
            else if( context.getSecurityManager().checkAnyPermissionQ( project, eraseWithDescriptionPostProjectPermissions() ) )
               return project;
            else
               {
               final Project moderationProject = context.getProjects().getDefaultProjectForCommentsOn( project );
               // The comment space must differ from the target's own space, which has already
               // failed the permission check.
               if( moderationProject.isValid() && ! moderationProject.equals( id.getProject() ) &&
                     context.getSecurityManager().checkAnyPermissionQ( moderationProject, eraseWithDescriptionPostProjectPermissions() ) )
                  return moderationProject;
               // else continue
               }
            }
         
         throw new MessageException( "Failed to find a space in which to create the deletion record. Try omitting a " +
            "description if you don't have author permission in any of the target entries' spaces." );
         }
   
      /**
       * Either permission is enough, because both callers test it with checkAnyPermissionQ.
       */
      private static final Set<Permission> eraseWithDescriptionPostProjectPermissions()
         { return EnumSet.of( Permission.AUTHOR, Permission.COMMENT ); }
   
      /**
       * Records a failure in three forms: the message inside an error div as output, the message
       * under "error", and its literal text under "errorText". Callers return this ViewData
       * instead of throwing, so the client reads these properties.
       */
      private static final void setError( final ViewData data, final Throwable e )
         {
         final String error = e.getMessage();
         data.setOutput( "<div class=\"error\">" + error + "</div>" );
         data.putProperty( "error", error );
         data.putProperty( "errorText", HtmlUtil.getLiteralText( error ) );
         }
   
      private static final void setWarning( final ViewData data, final Throwable e )
         {
         // Warnings are currently not passed on to the client.
         }
      
      /**
       * Starts from a Gregorian calendar for today's date, built with the thread's time zone, and
       * subtracts the span. Days are subtracted first, then months, then years, and Calendar.add
       * normalises after each step, so the order can change the result near month ends. Example:
       * years=1, months=2, days=3 gives today minus 3 days, then minus 2 months, then minus 1
       * year.
       */
      public static final Date getCutOffDate( final Context context, int years, int months, int days )
         {
         final Calendar cal = DateFormats.getGregorianCalendarForDayInGMT( ThreadLocalData.getTimeZone(), context.getTodaysDate() );
         cal.add( Calendar.DAY_OF_MONTH, -days );
         cal.add( Calendar.MONTH, -months );
         cal.add( Calendar.YEAR, -years );
         
         return cal.getTime();
         }
      
      /**
       * Applies the worklist change named by method to the entry in variables "fqid" for the user
       * in variables "userid". A missing or unconvertible userid yields Integer.MIN_VALUE and
       * selects the current user. A missing fqid is passed on as Long.MIN_VALUE.
       */
      @Override
      public void modifyWorklist( final String method, final HashMap<String,String> variables ) throws GwtTractionException
         {
         final Context context = getContext();
         final int userId = NativeTypeConversion.stringToInt( variables.get( "userid" ), Integer.MIN_VALUE );
         final User user;
         if( userId == Integer.MIN_VALUE )
            user = context.getUser();
         else
            user = context.getSdkFactory().createUser( userId );
         final long fqid = NativeTypeConversion.stringToLong( variables.get( "fqid" ), Long.MIN_VALUE );
         ListMessageService.getInstance().modifyWorklist( context, method, user, fqid, true, true );
         }

      /**
       * Only worklist managers may list the users who have this entry on their worklist; anyone
       * else gets a MessageException. The users come from OrderedListUtil and are converted to
       * client objects.
       */
      @Override
      public ArrayList<com.bralatix.gwt.traction.client.User> getWorklistUsers( final String fqid ) throws GwtTractionException
         {
         final Context context = getContext();
         if( !context.getServer().getPermissions( context ).isWorklistManager() )
             throw new MessageException("You can only edit your own worklist.");

         return RpcFactory.createUsers( context, OrderedListUtil.getWorklistUsersForEntry( context, fqid ) );
         }
      
      /**
       * Replaces the entry's worklist membership with the given users by comparing it with the
       * current set. Requested users not yet present are added, present users not requested are
       * removed, and users in both are left alone. Example: existing {A, B} and requested {B, C}
       * add C and remove A. Membership is tested with contains, so it depends on how the client
       * User type defines equals.
       */
      @Override
      public void setWorklistUsers( final String fqidString, final ArrayList<com.bralatix.gwt.traction.client.User> users )
         throws GwtTractionException
         {
         final Context context = getContext();
         if( !context.getServer().getPermissions( context ).isWorklistManager() )
            throw new MessageException("You can only edit your own worklist.");

         final ListMessageService service = ListMessageService.getInstance();
         final long fqid = NativeTypeConversion.string2long( fqidString, -1L );
         // Fetching through getWorklistUsers repeats the manager check and returns objects of the
         // same client type as users, so contains can compare the two lists.
         final ArrayList<com.bralatix.gwt.traction.client.User> existing = getWorklistUsers( fqidString );

         // New members
         for( com.bralatix.gwt.traction.client.User cur : users )
            {
            if(!existing.contains(cur))
               { service.addToWorklist( context, context.getSdkFactory().createUser( cur.id ), fqid, true, true ); }
            }
         // Remove users that are no longer members
         for( com.bralatix.gwt.traction.client.User cur : existing )
            {
            if(!users.contains(cur))
               { service.removeFromWorklist( context, context.getSdkFactory().createUser( cur.id ), fqid, true ); }
            }
         }

      /**
       * Looks up a custom label action by id in the journal's action set and runs it on one item.
       * The spec names an item: removeItem gives the containing entry, which is loaded with a
       * clean journal request, and the item is then found in that entry. An unknown action id
       * fails before the spec is parsed.
       */
      @Override
      public void processCustomLabelAction( final String actionId, final String tractionIdSpec ) throws GwtTractionException
         {
         final Context ctx = getContext();
         final CustomLabelAction action = ctx.getJournal().getJournalProperties().getCustomLabelActionSet( ctx ).findCustomLabelAction( actionId );
         if( action == null )
            { throw new GwtTractionException( "Failed to find action id = " + actionId + "'." ); }
         
         try
            {
            final TractionId itemId = ctx.getRapidSelector().parseTractionId( tractionIdSpec );
            final Entry entry = ctx.getJournal().getEntry( itemId.removeItem(), ctx.createCleanJournalRequest() );
            final Item item = entry.getItem( itemId );
            action.execute( entry, item );
            }
         catch( AuthenticationException | JournalException | CustomLabelActionExecuteException e )
            { throw new GwtTractionException( e ); }
         }
      
      }

/*
 * Wraps another EntryClass so that a subclass supplies the target through delegate() and inherits
 * its behaviour. The permission checks, view-type and form-factory lookups, mail-routing rules,
 * date handling, bucket lookups, indexing flags, display text and user sets overridden here each
 * return the delegate's answer unchanged. Only getConfiguration and toString add logic of their
 * own. Because delegate() is called anew on each forwarded call, whatever it returns at that
 * moment answers the call. Members not overridden here, such as getName, still run this object's
 * inherited EntryClass code.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.mail.input.IdDirectiveRule;
import com.bralatix.sdk.mail.input.UserDirectiveRule;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.token.EntryDecorator;
import com.bralatix.sdk.token.TokenRendererSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Abstract because delegate() has no body; a concrete subclass must return a non-null EntryClass
 * from it, since every forwarding method dereferences the result without a null check.
 */
public abstract class ForwardingEntryClass extends EntryClass {

   /**
    * The config goes to the EntryClass constructor, whose getConfiguration this class consults
    * only once BootstrapConfiguration reports a ready instance.
    */
   public ForwardingEntryClass(Configuration config) {
      super(config);
   }

   /**
    * The source is chosen on each call: a non-null BootstrapConfiguration.getInstanceIfReady()
    * selects the inherited answer, otherwise the delegate's. Because the check repeats, the same
    * object can move from the delegate's configuration to its own once bootstrap completes.
    */
   @Override
   public Configuration getConfiguration() {
      if( BootstrapConfiguration.getInstanceIfReady() != null ) {
         return super.getConfiguration();
      }
      // Fall back to the delegate while the configuration is not yet ready
      return delegate().getConfiguration();
   }
   
   /**
    * Every forwarding method calls this on each use rather than caching it, so a subclass may pick
    * the target lazily. It must not return this object, or each forwarded call would recurse into
    * itself until the stack overflows.
    */
   abstract protected EntryClass delegate();

   @Override
   public String toString() {
      // Builds the class name, a colon and this object's own name, then the delegate's toString
      // inside "->{" and "}". For example, a class a.B named goal over a delegate printing X gives
      // a.B:goal->{X}, and nested forwarders print as nested braces.
      StringBuilder ret = new StringBuilder();
      ret.append( getClass().getName() );
      ret.append( ':' );
      ret.append( getName() );
      ret.append( "->{" );
      ret.append( delegate().toString() );
      ret.append( '}' );
      return ret.toString();
   }

   /**
    * Both canAuthor overloads, like the canComment, canEmailReply, canEdit and canAuthorByEmail
    * checks below, return the delegate's decision as is, so permission rules for this class are
    * exactly the delegate's.
    */
   @Override
   public boolean canAuthor( NewEntry ne ) {
      return delegate().canAuthor( ne );
   }

   @Override
   public boolean canAuthor( Context context, Project project ) {
      return delegate().canAuthor( context, project );
   }

   @Override
   public boolean canComment( Context context, TractionId targetId, Project project ) {
      return delegate().canComment( context, targetId, project );
   }

   @Override
   public boolean canEmailReply( MailReply emailReply ) {
      return delegate().canEmailReply( emailReply );
   }

   @Override
   public boolean canEdit( NewEdit ne ) {
      return delegate().canEdit( ne );
   }

   @Override
   public boolean canEdit( Context context, TractionId id ) {
      return delegate().canEdit( context, id );
   }

   @Override
   public boolean canAuthorByEmail( NewReceivedMailEntry newMail ) {
      return delegate().canAuthorByEmail( newMail );
   }

   @Override
   public boolean canAuthorByEmail( Context context, TractionId replyTargetId, Project project ) {
      return delegate().canAuthorByEmail( context, replyTargetId, project );
   }

   @Override
   public EntryDecorator getEntryDecorator( Entry base, TokenRendererSet tokenRenderers ) {
      // The decorator is built by the delegate for the given base entry and renderers; this
      // wrapper adds nothing around it.
      return delegate().getEntryDecorator( base, tokenRenderers );
   }

   @Override
   public String getNewEntryViewType( Context context ) {
      // View type names for the new, edit, comment and email-reply screens, and the editor window
      // key, features and name that follow, all come from the delegate given the same context.
      return delegate().getNewEntryViewType( context );
   }

   @Override
   public String getEntryPropertySearchType( String p ) {
      // The property name is passed on unchanged, so the search type for any property is whatever
      // the delegate maps it to.
      return delegate().getEntryPropertySearchType(p);
   }

   @Override
   public String getEditEntryViewType( Context context ) {
      return delegate().getEditEntryViewType( context );
   }

   @Override
   public String getCommentViewType( Context context ) {
      return delegate().getCommentViewType( context );
   }

   @Override
   public String getEmailReplyViewType( Context context ) {
      return delegate().getEmailReplyViewType( context );
   }

   @Override
   public String getEditorWindowFeaturesKey( Context context ) {
      return delegate().getEditorWindowFeaturesKey( context );
   }

   @Override
   public String getEditorWindowFeatures( Context context ) {
      return delegate().getEditorWindowFeatures( context );
   }

   @Override
   public String getEditorWindowName( Context context ) {
      return delegate().getEditorWindowName( context );
   }

   @Override
   public FormFactory getNewEntryFormFactory() {
      // Each form factory getter returns the delegate's factory object itself with no wrapping, so
      // forms produced for this class are the delegate's forms.
      return delegate().getNewEntryFormFactory();
   }

   @Override
   public FormFactory getCommentFormFactory() {
      return delegate().getCommentFormFactory();
   }

   @Override
   public FormFactory getEmailReplyFormFactory() {
      return delegate().getEmailReplyFormFactory();
   }

   @Override
   public FormFactory getEditEntryFormFactory() {
      return delegate().getEditEntryFormFactory();
   }

   @Override
   public FormFactory getSingleEntryViewEditFormFactory() {
      return delegate().getSingleEntryViewEditFormFactory();
   }

   //------------------------------------------------------------
   // Custom EntryClass designation
   //------------------------------------------------------------

   @Deprecated
   @Override
   public boolean customEntryTypeIsArticle() {
      // Deprecated overrides are still forwarded, so callers that keep using them get the
      // delegate's answer rather than EntryClass's own.
      return delegate().customEntryTypeIsArticle();
   }

   @Deprecated
   @Override
   public boolean customEntryTypeIsComment() {
      return delegate().customEntryTypeIsComment();
   }

   @Override
   public boolean supportsMailEntryPosting() {
      return delegate().supportsMailEntryPosting();
   }

   @Override
   public String getCustomViewType( String type ) {
      // The type string is handed on unchanged, null included, so custom view types resolve
      // exactly as in the delegate.
      return delegate().getCustomViewType( type );
   }

   @Override
   public List< IdDirectiveRule > getMailEntryRoutingIdDirectiveRules() {
      // Routing rules for incoming mail are the delegate's own list objects, returned without
      // copying.
      return delegate().getMailEntryRoutingIdDirectiveRules();
   }

   @Override
   public List< UserDirectiveRule > getMailEntryRoutingUserDirectiveRules() {
      return delegate().getMailEntryRoutingUserDirectiveRules();
   }

   @Deprecated
   @Override
   public boolean supportsMainEntryRoutingUserIdDirectives() {
      return delegate().supportsMainEntryRoutingUserIdDirectives();
   }

   @Override
   public Project getDefaultNewEntryProject( Context context ) {
      // The default project for new entries is chosen by the delegate for this context.
      return delegate().getDefaultNewEntryProject( context );
   }

   @Override
   public boolean hideCommentTitle() {
      return delegate().hideCommentTitle();
   }

   @Override
   public boolean hideEntryTitleInFlattenedThread() {
      return delegate().hideEntryTitleInFlattenedThread();
   }
   
   @Override
   public String getNewEntryLinkText() {
      return delegate().getNewEntryLinkText();
   }

   @Override
   public String getCommentLinkText() {
      return delegate().getCommentLinkText();
   }
   
   @Override
   public String getEmailReplyLinkText() {
      return delegate().getEmailReplyLinkText();
   }
   
   @Override
   public String getEditEntryLinkText() {
      return delegate().getEditEntryLinkText();
   }

   @Override
   public boolean preferCustomEntryType() {
      return delegate().preferCustomEntryType();
   }
   
   @Override
   public String getOtherCustomEntryTypeName() {
      return delegate().getOtherCustomEntryTypeName();
   }

   /** Get view type name for comment thread display. */
   @Override
   public String getCommentThreadViewType() {
      return delegate().getCommentThreadViewType();
   }

   /** Get view type name for entry document-sharing display. */
   @Override
   public String getEntryShareDocumentsViewType() {
      return delegate().getEntryShareDocumentsViewType();
   }

   @Override
   public boolean useSubjectAsContentOfMailEntryOnEmptyMessage() {
      // Whether an empty mail body falls back to the subject is decided by the delegate.
      return delegate().useSubjectAsContentOfMailEntryOnEmptyMessage();
   }

   @Override
   public Collection<String> getDefaultMailEntryLabelsRapidSelectorFormat() {
      return delegate().getDefaultMailEntryLabelsRapidSelectorFormat();
   }
   
   // ---------------------------------------------------------------------
   // EntryClass Methods
   // ---------------------------------------------------------------------
   
   @Override
   protected void setCustomStandardDateImpl( GetPutProperty newEntryProperties,
         UTCDisplayDate date ) throws UnsupportedOperationException {
      // Protected EntryClass methods can be called on the delegate because both classes share the
      // package com.bralatix.sdk. An UnsupportedOperationException thrown by the delegate passes
      // straight through to the caller.
      delegate().setCustomStandardDateImpl( newEntryProperties, date );
   }

   @Override
   protected UTCDisplayDate getCustomStandardDate(
         Entry entry, DateType standardDateType ) {
      // Each of the three getCustomStandardDate overloads goes to the delegate's matching
      // overload, so the Entry, NewEntry and property-map forms resolve dates by the delegate's
      // logic.
      return delegate().getCustomStandardDate( entry, standardDateType );
   }

   @Override
   protected UTCDisplayDate getCustomStandardDate(
         NewEntry newEntry, DateType standardDateType ) {
      return delegate().getCustomStandardDate( newEntry, standardDateType );
   }

   @Override
   protected UTCDisplayDate getCustomStandardDate(
         GetProperty entryProperties, DateType standardDateType ) {
      return delegate().getCustomStandardDate( entryProperties, standardDateType );
   }

   @Override
   protected CustomStandardDateResult getCustomStandardDateImpl(
         GetProperty entryProperties, DateType standardDateType ) {
      // The lower-level result and its default fallback are both the delegate's, keeping all date
      // paths consistent with the overloads above.
      return delegate().getCustomStandardDateImpl( entryProperties, standardDateType );
   }
   
   @Override
   protected UTCDisplayDate getStandardDateDefault( Entry entry, DateType type ) {
      return delegate().getStandardDateDefault( entry, type );
   }

   @Override
   protected boolean isAllDayStandardDate(
         GetProperty entryProperties, DateType dateType ) {
      return delegate().isAllDayStandardDate( entryProperties, dateType );
   }

   @Override
   public UTCCalendarDateRange getCalendarDateRange( Entry entry, boolean ical ) {
      // The ical flag is passed on unchanged; the delegate alone decides how it shapes the range.
      return delegate().getCalendarDateRange( entry, ical );
   }
   
   @Override
   public List<? extends LabelNameBucket> getLabelNameBuckets() {
      // Label and reference buckets, both the full lists and the single lookups by name, come from
      // the delegate, so a name is found here exactly when the delegate finds it.
      return delegate().getLabelNameBuckets();
   }

   @Override
   public LabelNameBucket getLabelNameBucket( String normLabelName ) {
      return delegate().getLabelNameBucket( normLabelName );
   }

   @Override
   public List<? extends ReferenceBucket> getReferenceBuckets() {
      return delegate().getReferenceBuckets();
   }

   @Override
   public ReferenceBucket getReferenceBucket( String bucketName ) {
      return delegate().getReferenceBucket( bucketName );
   }

   @Override
   public List<String> getAliases() {
      // Aliases are the delegate's, so lookups by alias resolve to the same names as for the
      // delegate.
      return delegate().getAliases();
   }

   @Override
   public StandardEntryDateEntryPropertyDefinition getStandardEntryDateEntryPropertyDefinitionForPropertyName( String in ) {
      return delegate().getStandardEntryDateEntryPropertyDefinitionForPropertyName( in );
   }

   @Override
   public boolean isNormalActionTarget() {
      // Indexing eligibility and the static boost are the delegate's values, so search indexing
      // treats entries of this class as it would the delegate's.
      return delegate().isNormalActionTarget();
   }

   @Override
   public boolean isNormalIndexEntryTypeFamily() {
      return delegate().isNormalIndexEntryTypeFamily();
   }

   @Override
   public boolean isEligibleForContentIndexEntryType() {
      return delegate().isEligibleForContentIndexEntryType();
   }

   @Override
   public boolean isEligibleForCommentIndexEntryType() {
      return delegate().isEligibleForCommentIndexEntryType();
   }
   
   @Override
   public double getStaticDocumentIndexingBoost() {
      return delegate().getStaticDocumentIndexingBoost();
   }
   
   @Override
   public boolean linkByNamesDisabledByDefault() {
      return delegate().linkByNamesDisabledByDefault();
   }


   @Override
   public boolean commentsInheritEntryClassByDefault() {
      // The comment inheritance and auto-tag defaults follow the delegate, so new comments and
      // tags behave as under the wrapped class.
      return delegate().commentsInheritEntryClassByDefault();
   }
   
   @Override
   public boolean commentsInheritEntryTagsByDefault() {
      return delegate().commentsInheritEntryTagsByDefault();
   }
   
   @Override
   public boolean useContentSnippetAsDefaultTitle() {
      return delegate().useContentSnippetAsDefaultTitle();
   }
   
   @Override
   public boolean shouldAutomaticallyCreateEntryTag() {
      return delegate().shouldAutomaticallyCreateEntryTag();
   }
   
   @Override
   public boolean canBeUsedAsTemplateFor( EntryClass target ) {
      // The delegate decides with the target as given; this wrapper's own identity plays no part
      // in the check.
      return delegate().canBeUsedAsTemplateFor(target);
   }
   
   @Override
   public String getDisplayTextSingular() {
      // Display text comes from the delegate, so users see the wrapped class's wording.
      return delegate().getDisplayTextSingular();
   }
   
   @Override
   public String getDisplayTextSingularIndefinite() {
      return delegate().getDisplayTextSingularIndefinite();
   }

   @Override
   public Set<User> getUsersSubscribed( Entry entry ) {
      // The subscribed and assigned user sets are the delegate's results for the entry, returned
      // without copying.
      return delegate().getUsersSubscribed(entry);
   }
   
   @Override
   public Set<User> getUsersAssigned( Entry entry ) {
      return delegate().getUsersAssigned(entry);
   }

}

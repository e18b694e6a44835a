package com.bralatix.sdk.edit;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.httpclient.HttpCredentials;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A new standard Entry ({@linkplain NewEntry}) or Edit ({@linkplain NewEdit}).
 *  
 *
 */
public interface NewContentEntry extends NewRecord {
    

    /**
     * Section separator text.
     */
    public static final /* @Nonempty */ String ITEM_SEPARATOR_TEXT = "\r\n\r\n";

    /**  Header volume: Show all. */
    public static final int HDRVOL_FULL = 3;
    /** Header volume: Brief. */
    public static final int HDRVOL_BRIEF = 2;
    /** Header volume: None. */
    public static final int HDRVOL_NONE = 1;
    /** Header volume: Use the system setting. */
    public static final int HDRVOL_DEFAULT = 0;

    /** 
     * The editor format of the entry content.
     */
    enum ContentFormat {

        /**
         * Rich text (HTML) format.
         */
        HTML,
        
        /**
         * Plain text format.
         */
        TEXT,
        
        /**
         * No particular format that we know about.
         */
        UNSPECIFIED; 
        
        /**
         * Parse a format name, case-insensitively, falling back to the given default.
         */
        static public final ContentFormat fromString(/* @Nullable */ String value, /* @Nullable */ ContentFormat defaultValue) {
        
            // lowerCase keeps null as null, which then reaches the "case null" branch below.
            return switch (StringUtils.lowerCase(value)) {
            
                case "html", "htmledit", "richtext" -> HTML;

                case "text", "textedit", "plaintext" -> TEXT;

                case "unspecified", "unknown" -> UNSPECIFIED;

                // Without "case null" a null value would throw NullPointerException in the switch;
                // both null and unknown names yield defaultValue, itself possibly null.
                case null, default -> defaultValue;

            };
            
        }
            
    }

   /**
    * Options for automatic capture of attachments from <code>URI</code>s, set through
    * {@link NewContentEntry#setAutomaticAttachmentCaptureOptions(AutomaticAttachmentCaptureOptions)}.
    * Credentials can be specified on a per-URI basis, in the {@link #getCredentials} method.
    */
    public interface  AutomaticAttachmentCaptureOptions {
    
        /**
        * Use this if you want to a no-op.
        */
        public static final AutomaticAttachmentCaptureOptions EMPTY = new AutomaticAttachmentCaptureOptions() {
        
            @Override
            public final Set<URI> getURIs() {
                // Always empty, so no attachments are fetched and getCredentials is never needed.
                return Collections.emptySet();
            }
        
            @Override
            public final HttpCredentials getCredentials(URI uri) {
                // Null means no credentials for this URI.
                return null;
            }
            
        }; 
      
        /**
         * The set of URIs for retrieval as optional attachments.
         */
        public Set<URI> /* @Nonnull */ getURIs();

        /**
         * Any HTTP authentication credentials for the given <code>URI</code>.
         */
        public HttpCredentials /* @Nullable */ getCredentials(URI uri);
      
    }
    
      
    /**
     * Set the entry class to which the entry belongs.
     */
    public void setEntryClass( /* @Nonnull */ EntryClass cls);

    /**
     * Get the entry class to which the entry belongs.
     */
    public EntryClass /* @Nonnull */ getEntryClass();
   

    /**
     * Set the title.
     */
    public void setTitle( /* @Nonempty */ String title);

    /**
     * Get the title.
     */
    public String /* @Nonempty */ getTitle();


    /**
     * May be the empty string.
     */
    public void setContent(String content);

    /**
     * May be the empty string.
     */
    public String /* @Nonnull */ getContent();


    /**
     * Turn automatic line wrapping on or off.
     */
    public void setAutomaticLineWrappingActive(boolean onoroff);

    /**
     * Has it been turned on or off.
     */
    public boolean hasAutomaticLineWrapping();
    
    
    /**
     * Set the attachments.
     */
    public void setAttachments( /* @Alterable */ /* @Nullable */ List<? extends IFileData> attachments);
    
    /**
     * Return the attachments, as a basic data object.
     */
    public List<FileData> /* @Authoritative */ /* @Multiscity */ /* @Nonnull */ getAttachments();
    
    /**
     * Add an attachment.
     */
    public void addAttachment(TempFile attachment);
        
    /**
     * Add multiple attachments; does nothing if null.
     */
    public default void addAttachments(Iterable<? extends TempFile> newAttachments) {
    
        // A null iterable is a no-op; the individual elements are not null-checked here.
        if (newAttachments != null) {
        
            for (TempFile newAttachment : newAttachments) {

                // Each element goes through addAttachment, so any per-attachment rule in an
                // implementation applies here too.
                addAttachment(newAttachment);
            
            }
        
        }
        
    }
    
    /**
     * Are attachments allowed?
     * @see #setAttachments
     */
    public boolean attachmentsAllowed();

    
    /**
     * Set the project.
     */
    public void setProject( /* @Nullable */ Project project);

    /**
     * Get the project.
     */
    public Project /* @Nullable */ getProject();

    
    /**
     * The labels applied.
     */
    public List<String> /* @Authoritative */ /* @Multiscity */ /* @Nonnull */ getLabels();
   
    /**
     * Replace any existing labels.
     */
    public void setLabels(Collection<String> labels);

    /**
     * Append a label.
     */
    public void addLabel( /* @Nonempty */ String label);
    
    /**
     * Append one or more labels.
     */
    public void addLabels(Collection<String> labels);


    /**
     * Get the author.
     */
    public User /* @Nullable */ getAuthor();


    /**
     * The properties of the entry.
     */
    public GetPutProperty /* @Nonnull */ getProperties();
    
    
    /**
     * Use this to set the relationships.
     */
    public void setRelationships(List<? extends NewRelationship> relationships);
    
    /**
     * The list of relationship verbs.
     */
     public List<String> getVerbs();
     
    /**
     * The list of relationship objects.
     */
    public List<String> getObjects();
    
    /**
     * Get any relationships that have been added.
     */
    public List<NewRelationship> getRelationships();

    /**
     * The format of the content - e.g. HTML or TEXT.
     */
    public void setContentFormat(ContentFormat contentFormat);
    
    /**
     * The format of the content - e.g. HTML or TEXT.
     */
    public ContentFormat getContentFormat();

    /**
     * Is the content format HTML.
     */
    public boolean isRichText();
    
    /**
     * Is the content format TEXT.
     */
    public boolean isPlainText();
    
   /**
    * Get the next attachment sequence number.
    * @see #getStartAttachmentNumber
    */
    public int getNextAttachmentNumber();

    /**
     * Get the starting attachment sequence number.
     * @see #getNextAttachmentNumber
     */
    public int getStartAttachmentNumber();
    
    /**
     * Set the header volume.
     */
    public void setHeaderVolume(Entry.MetadataDisplayVolume hvol);

    /**
     * Get the header volume.
     */
    public Entry.MetadataDisplayVolume /* @Nonnull */ getHeaderVolume();

    /**
     * Set the encoded section data.
     */
    public void setSectionsEncoded( /* @Nullable */ String secs);

    /**
     * Section data, as a generic string.
     */
    public String getSectionsEncoded();
    
    /**
     * Returns the number of sections. 
     */
    public int getSectionsCount();

    /**
     * Sets the encoded children information.
     */
    public void setChildrenEncoded(String children);

    /**
     * Gets the children information.
     */
    public String getChildrenEncoded();
    
    /**
     * Returns the number of children.
     */
    public int getChildrenCount();

    /**
     * The entry style.
     */
    public void setEntryStyle(String newStyle);
    
    /**
     * Get the entry style.
     */
    public String getEntryStyle();

    /**
     * Set the link-by-names flag, the page name states and the forward link name state.
     */
    public void setNameLinkData(boolean locked, /* @Nullable */ Collection<PageNameState> pageNames, /* @Nullable */ PageNameState forwardLinkName);
    
    /**
     * Set the link-by-names flag and the page name states.
     */
    public void setNameLinkData(boolean locked, /* @Nullable */ Collection<PageNameState> pageNames);

    /**
     * Get link-by-names status flag
     * @return link-by-names status flag
     */
    public boolean /* @Authoritative */ /* @Nonnull */ getLinkByNames();
    
    /**
     * Whether link by names is locked.
     * @return locked status
     */
    public boolean getLinkByNamesLocked();
    
    /**
     * Get the page name states.
     * @see #getForwardLinkNameState
     */
    public List<PageNameState> /* @Authoritative */ /* @Multiscity */ /* @Nonnull */ getPageNameStates();
    
    /**
     * Get the single forward-link page name state.
     * @see #getPageNameStates
     */
    public PageNameState /* @Nullable */ getForwardLinkNameState();
    
    /**
     * Return the list of page name conflict problems for the user to see.
     * @see #getPageNameStates
     * @see #getForwardLinkNameState
     */
    public List<String> /* @Authoritative */ /* @Multiscity */ /* @Nonnull */ getNameConflictErrorMessages();
    
    /**
     * Whether the entry should be published on submission.
     */
    public void setPublishOnSubmit(boolean publishOnSubmit);
    
    /**
     * Whether the entry should be published on submission
     * @return flag
     */
    public boolean /* @Authoritative */ /* @Nonnull */ getPublishOnSubmit();
    
   
    /**
     * Publish on submit lock status
     * @return true or false
     */
    public boolean getPublishOnSubmitLocked();
    
    /**
     * The reason why publish on submit is locked, if any.
     * @see #getPublishOnSubmitLocked()
     */
    public String /* @Nullable */ getPublishOnSubmitLockedReason();
    
    /**
     * Warning messages for display to the user on submission.
     */
    public List<String> /* @Authoritative */ /* @Multiscity */ /* @Nonnull */ getSubmissionWarningMessages();
    
    /**
     * Set the labels to add, as TractionId values.
     */
    public void setEntryLabels(Collection<? extends TractionId> entryLabelsIds);
    
    /**
     * Return labels to add.
     */
    public Collection<TractionId> /* @Alterable */ /* @Multiscity */ /* @Nonnull */ getEntryLabels();

    /**
     * Flag indicating whether this entry was originally created from a template entry.
     */
    public boolean isFromTemplate();
    
    /**
     * @return the id of the template this new entry was derived from.
     */
    public TractionId getTemplateId();
    
    /**
     * Is this new entry itself a template.
     */
    public boolean isTemplate();
         
    /**
     * Set the options used when automatically capturing attachments.
     */
    public void setAutomaticAttachmentCaptureOptions(AutomaticAttachmentCaptureOptions options);
    
    /**
     * The label names.
     */
    public Collection<LabelName> /* @Nonnull */ /* @Alterable */ getLabelNames();
    
    /**
     * Generate a "preview" of this entry.
     * @see CJournalRequest
     */
    @Beta
    public Entry getPreview(CJournalRequest cjreq) throws AuthenticationException;
    
    /**
     * Try to ensure the entry has a default title.
     */
    @Beta
    public void tryToEnsureDefaultTitle();

    /**
     * Set new temporary file attachments.
     */
    public void setNewAttachments(List<? extends TempFile> newAttachments);

}

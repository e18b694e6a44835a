/*
 * Defines the editable state of a content entry before it is submitted as a NewRecord. That state
 * covers class, title, body text and its format, attachments, project and labels, properties,
 * relationships, draft handling, header volume, encoded sections and children, name-link and
 * publish-on-submit options, and template information. The nested ContentFormat parses loose
 * format names. AutomaticAttachmentCaptureOptions supplies the URIs to capture attachments from
 * and the HTTP credentials for each URI; its EMPTY instance supplies neither. Only addAttachments
 * has a body here, and it feeds each element to addAttachment.
 */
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

@SuppressWarnings("javadoc")
public interface NewContentEntry extends NewRecord {

	/** How multiple Content sections of an Item should be separated in text. */
	public static final String ITEM_SEPARATOR_TEXT="\r\n\r\n"; //$NON-NLS-1$

	/**
	 * Integer header-volume codes, ordered from NONE (1) through BRIEF (2) to FULL (3), with
	 * DEFAULT as 0. The header-volume accessors further down take Entry.MetadataDisplayVolume
	 * instead.
	 */
	public static final int HDRVOL_FULL=3;
	public static final int HDRVOL_BRIEF=2;
	public static final int HDRVOL_NONE=1;
	public static final int HDRVOL_DEFAULT=0;

	public enum ContentFormat {
		HTML,
		TEXT,
		UNSPECIFIED;

		/**
		 * Matches without regard to case, because StringUtils.lowerCase runs first. It returns
		 * null for null input, and the case null arm then picks the fallback. For example,
		 * "RichText" becomes "richtext" and maps to HTML, while "markdown" or null returns the
		 * fallback argument.
		 */
		public static final ContentFormat fromString(String s, ContentFormat fallback) {
			return switch (StringUtils.lowerCase(s)) {
			case "html", "htmledit", "richtext" -> HTML;
			case "text", "textedit", "plaintext" -> TEXT;
			case "unspecified", "unknown" -> UNSPECIFIED;
			case null, default -> fallback;
			};
		}
	}

	public interface AutomaticAttachmentCaptureOptions {

		/**
		 * A no-op instance: getURIs gives an empty set, and getCredentials gives null for any URI.
		 * Both methods are final.
		 */
		public static final AutomaticAttachmentCaptureOptions EMPTY = new AutomaticAttachmentCaptureOptions() {

			@Override
			public final Set<URI> getURIs() {
				return Collections.emptySet();
			}

			@Override
			public final HttpCredentials getCredentials(URI uri) {
				return null;
			}

		};

		public Set<URI> getURIs();

		public HttpCredentials getCredentials(URI uri);

	}

	//Content:
	public void setEntryClass(EntryClass entryClass);
	public EntryClass getEntryClass();

	public void setTitle(String title);
	public String getTitle();

	public void setContent(String content);
	public String getContent();

	public void setAutomaticLineWrappingActive(boolean active);
	public boolean hasAutomaticLineWrapping();

	//Attachments:
	public void setAttachments(List<? extends IFileData> attachments);
	public List<FileData> getAttachments();
	public void addAttachment(TempFile t);
	/**
	 * A null Iterable is ignored. Each element, including a null one, goes to addAttachment in
	 * iteration order, so whatever rules addAttachment keeps apply per file.
	 */
	public default void addAttachments(final Iterable<? extends TempFile> v) {
		if(v != null) {
			for (TempFile t:v){
				addAttachment(t);
			}
		}
	}
	public boolean attachmentsAllowed();

    //Projects/Labels:
	public Project getProject();
	public void setProject(Project project);
	public List<String> getLabels();
	public void setLabels(Collection<String> names);
	public void addLabel(String name);
    public void addLabels(Collection<String> names);
	public User getAuthor();

	//Properties:
	public GetPutProperty getProperties();

	//Relationships:
	public void setRelationships(List<? extends NewRelationship> relationships);
	public List<String> getVerbs();
	public List<String> getObjects();
	public List<NewRelationship> getRelationships();

	//Drafts:
	public void saveDraft() throws AuthenticationException, PersonalDraftDataModificationException;
	public String getDraftID();
	public void setDraftID(String draftId);
    public boolean isAutoSave();
    public void setIsAutoSave(boolean autoSave);

	//Content format:
	public void setContentFormat(ContentFormat contentFormat);
	public ContentFormat getContentFormat();

	public boolean isRichText();
	public boolean isPlainText();

	//Attachment numbering:
	public int getNextAttachmentNumber();
	public int getStartAttachmentNumber();



	//New entries:
	public void setHeaderVolume(Entry.MetadataDisplayVolume volume);
	public Entry.MetadataDisplayVolume getHeaderVolume();

	/**
	 * Sections and children are exchanged as single encoded strings, and each has its own count
	 * getter.
	 */
	public void setSectionsEncoded(String sectionsEncoded);
	public String getSectionsEncoded();
	public int getSectionsCount();

	public void setChildrenEncoded(String childrenEncoded);
	public String getChildrenEncoded();
	public int getChildrenCount();

	public void setEntryStyle(String entryStyle);
	public String getEntryStyle();

	//special name linking options
	public void setNameLinkData(boolean forwardLinkingActive, List<PageNameState> pageNameStates, PageNameState forwardLinkNameState);
	public void setNameLinkData(boolean forwardLinkingActive, List<PageNameState> pageNameStates);
	public boolean getLinkByNames();
	public boolean getLinkByNamesLocked();
	public List<PageNameState> getPageNameStates();
	public PageNameState getForwardLinkNameState();
	public List<String> getNameConflictErrorMessages();

	//special publish-on-submit options
	public void setPublishOnSubmit(boolean publishOnSubmit);
	public boolean getPublishOnSubmit();
	public boolean getPublishOnSubmitLocked();
	public String getPublishOnSubmitLockedReason();
	public List<String> getSubmissionWarningMessages();

	//entry labels
	public void setEntryLabels(Collection<TractionId> labelIds);
	public Collection<TractionId> getEntryLabels();

	//Information about templates:
	public boolean isFromTemplate();
	public TractionId getTemplateId();
	public boolean isTemplate();


	/**
	 * Passing AutomaticAttachmentCaptureOptions.EMPTY supplies no URIs to capture and null
	 * credentials for every URI.
	 */
	public void setAutomaticAttachmentCaptureOptions(final AutomaticAttachmentCaptureOptions automaticAttachmentCaptureOptions);

	public Collection<LabelName> getLabelNames();

	@Beta
	public Entry getPreview(CJournalRequest cjreq) throws AuthenticationException;

	@Beta
	public void tryToEnsureDefaultTitle();

}

package com.bralatix.sdk.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.EntryClassFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * &lt;sdl:post /&gt;
 *
 * @sdltag !docgroup SDKTags
 * @sdltag.icon
 *
 * @sdltag.description !docgroup EditTags
 * Post the entry data given in the tag attributes to the specified project.<br/>
 * On success the id of the new entry is set into newEntryId; on failure the
 * error message is set into error.
 *
 * @sdltag.example &lt;sdl:post /&gt;
 *
 * @sdltag.example
 * {@code
 * <sdl:post project="example-project"
 *       title="Testing via sdl:post"
 *       content="Some content."
 *       entry-labels="{pdf}{};{micromedia}{}" >
 *       &lt;sdl:ifnot var="error"&gt;<br/>
 *       &lt;sdl:eval exp="~$ newEntryId $~" /&gt;<br/>
 *   &lt;/sdl:ifnot&gt;
 * }
 */
public class PostTag extends BooleanScopeTag {

	public static final EntryClassFactory entryClassFactory() {
		return ServerConfiguration.getInstance().getEntryClassFactory();
	}

	public static final String VAR_NEW_ENTRY_ID = "newEntryId";

	public static final String VAR_ERROR = "error";

	public PostTag() {

	}

	/**
	 * Build the NewEntry from the submitted form data.
	 *
	 * @param scope
	 * @param data
	 * @throws AuthenticationException
	 */
	private final NewEntry getNewEntry(Scope scope, EditFormParser.EditFormDataForSubmission data) throws AuthenticationException {
		// interpret/process the GetPutProperty form of the data
		Context context = scope.getContext();
		NewEntry ne = context.getSdkFactory().createNewEntry(data.project, context);

		Debug.log.println("New entry into " + data.project + " project.");

		if (data.title != null) {
			ne.setTitle(data.title);
		}

		if (data.content != null) {
			ne.setContent(data.content);
		}
		if (data.labels != null) {
			ne.setLabels(data.labels);
		}
		if (data.relationships != null) {
			ne.setRelationships(data.relationships);
		}
		if (data.headerVolume != null) {
			ne.setHeaderVolume(data.headerVolume);
		}
		ne.setTextOnly(data.plainTextContent);

		boolean linkByNames = data.linkByNames == null ? ne.getLinkByNames() : data.linkByNames.booleanValue();

		ne.setNameLinkData(linkByNames, data.nameStates, data.forwardLinkNameState);
		ne.setPublishOnSubmit(data.publishOnSubmit);
		if (data.sectionsEncoded != null) {
			ne.setSectionsEncoded(data.sectionsEncoded);
		}
		if (data.childrenEncoded != null) {
			ne.setChildrenEncoded(data.childrenEncoded);
		}
		if (data.entryStyle != null) {
			ne.setEntryStyle(data.entryStyle);
		}
		String entryClassName = (String) data.entryProperties.get("_class");

		if (data.customEntryType == null) {
			if (StringUtils.isNotBlank(entryClassName)) {
				ne.setEntryClass(entryClassFactory().getEntryClass(entryClassName));
			}
		} else {
			ne.setEntryClass(entryClassFactory().getEffectiveEntryClass(data.customEntryType, entryClassName));
		}

		if (data.entryLabels != null) {
			ne.setEntryLabels(data.entryLabels);
		}

		GetPutProperty auxstore = ne.getProperties();

		// the entry class is applied above, so it is not copied as a property
		auxstore.copyFrom(data.entryProperties, ImmutableSet.of("_class"));

		return ne;
	}

	@Override
	public boolean isTrue(Scope scope) {
		EditFormParser.EditFormDataForSubmission data = new EditFormParser.EditFormDataForSubmission(scope.getContext(), this.getAttributesAsGetProperty(this, scope));
		try {
			NewEntry ne = getNewEntry(scope, data);
			TractionId id = ne.submit();
			Debug.log.println("Successfully added new entry " + id + " via Post SDL tag.");
			scope.setVariable(VAR_NEW_ENTRY_ID, id);
			return true;
		} catch (AuthenticationException | SubmitException e) {
			scope.setVariable(VAR_ERROR, e.getMessage());
			Debug.logWarning(Debug.sdl, e, "Failed to add new entry from tag attributes");
			return false;
		}
	}
}

/*
 * Form for a user's profile, made of a user source and a profile entry source. The constructor
 * adds four text fields to the layout. Before the sources are created, it finds the target user
 * and then either points the entry source at the existing profile entry (as "fqid" if editable, as
 * the "read" fqid if not), records a default project for creating one, or excludes the entry
 * source. It then seeds the user id and fixed title and content. Before values are set on the user
 * source, it passes the saved "fqid" through as USER_PROFILE_FQID.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

import java.util.ArrayList;
import java.util.List;

import tsi.sdk.Context_;

public class ProfileForm extends Form {

	public static final String ENTRY_CLASS_NAME_PROFILE = "profile";
	public static final String ENTRY_PROPERTY_NAME_USER_ID = "userid";
	public static final String ENTRY_FIELD_NAME_USER_ID = SimplePropertyNameMapper.ns("property", ENTRY_PROPERTY_NAME_USER_ID);

	public static final String USER_PROFILE_FQID = SimplePropertyNameMapper.ns("profile_entry", "fqid");

	/**
	 * The profile fqid field is handled by the "user" source; the other three fields belong to the
	 * "entry" source.
	 */
	private static final ImmutableMap<String, String> FIELD_PROPERTIES_USER_PROFILE_FQID = ImmutableMap.of(
			"source", "user",
			"type", "text" );
	private static final ImmutableMap<String, String> FIELD_PROPERTIES_ENTRY_PROPERTY_USER_ID = ImmutableMap.of(
			"source", "entry",
			"type", "text" );
	private static final ImmutableMap<String, String> FIELD_PROPERTIES_ENTRY_TITLE = ImmutableMap.of(
			"source", "entry",
			"type", "text" );
	private static final ImmutableMap<String, String> FIELD_PROPERTIES_ENTRY_CONTENT = ImmutableMap.of(
			"source", "entry",
			"type", "text" );

	public ProfileForm(Context context, FormDefinition layout) {
		super(context, layout);
		layout.addField(context, USER_PROFILE_FQID, FIELD_PROPERTIES_USER_PROFILE_FQID);
		layout.addField(context, ENTRY_FIELD_NAME_USER_ID, FIELD_PROPERTIES_ENTRY_PROPERTY_USER_ID);
		layout.addField(context, "content", FIELD_PROPERTIES_ENTRY_CONTENT);
		layout.addField(context, "title", FIELD_PROPERTIES_ENTRY_TITLE);
	}

	@Override
	public void onBeforeCreateSources(GetPutProperty values) {
		User_ user = UserSourceFactory.getTargetNamedUserAccount(formProperties());
		// A form with no target user fails here rather than building sources.
		if ( user == null ) {
			throw new IllegalArgumentException("No user specified for this user profile form?");
		}
		
		UserDataInterpreter userData = user.getUserDataInterpreter();
		
		TractionId_ userProfileEntryId = userData.getProfileEntryId();
		
		if ( userProfileEntryId == null ) {
			handleNoExistingProfileEntry(user, userData);
		} else {
			handleExistingProfileEntry(user, userData, userProfileEntryId);
		}
		// These run on every path, including when the entry source was excluded.
		SimpleProperties.saveInt(values, ENTRY_FIELD_NAME_USER_ID, user.getId());
		
		// Title and content are overwritten with fixed token markup, whatever was passed in.
		values.putProperty( "title",   "[[/token profiletitle]]"   );
		values.putProperty( "content", "[[01]][[/token profilebody]]" );
	}
	
	private final void handleNoExistingProfileEntry(User_ userImpl, UserDataInterpreter userData) {
		// "fqid" is cleared first so that a creating form targets no existing entry.
		SimpleProperties.saveString(formProperties(), "fqid", null );
		//make sure we have permission to create
		if ( userImpl.getPermissionsImpl( (Context_) context).canCreateProfileEntry(null) ) {
			Project project = userData.getProfileProject();
			if (project != null) {
				int projId = project.getId();
				SimpleProperties.saveInt(formProperties(), "default_projid", projId );
				return;
			}
		}
		
		removeEntrySource();
	}
	
	private final void handleExistingProfileEntry(User_ userImpl, UserDataInterpreter userData, TractionId userProfileEntryId) {
		//handle the existing profile
		try {
			Entry profileEntry = context.getJournal().getEntry(userProfileEntryId, context.createCleanJournalRequest());
			EntryClass entryClass = profileEntry.getEntryClass();

			// An entry of any other class is not edited as a profile.
			if ( !ENTRY_CLASS_NAME_PROFILE.equals( entryClass.getName() )) {
				removeEntrySource();
				return;
			}

			// When either the entry or its class forbids editing, the id is saved under the
			// namespaced "read" key instead of "fqid", so onBeforeSetValues does not pass it on.
			if ( !profileEntry.getPermissions().canEdit() || !entryClass.canEdit(context, userProfileEntryId) ) {
				//readonly source
				Debug.logWarning("Setting user profile entry source for " + userProfileEntryId + " to read-only");
				SimpleProperties.saveLong(formProperties(), SimplePropertyNameMapper.ns("read", "fqid"), userProfileEntryId.getFqid());
				return;
			}

			//set the fqid
			long fqid = userProfileEntryId.getFqid();
			SimpleProperties.saveLong(formProperties(), "fqid", fqid);
		} catch (AuthenticationException |JournalException e) {
			// A profile entry that cannot be loaded is dropped from the form instead of failing
			// it.
			Debug.logWarning(Debug.forms, e, "Failed to load a user profile entry " + userProfileEntryId);
			removeEntrySource();
		}
	}
	
	private final void removeEntrySource() {
		List<String> list = new ArrayList<String>();
		// "entry" is appended only when absent, so repeated calls leave one copy in
		// "sources_exclude".
		SimpleProperties.loadList(formProperties(), "sources_exclude", list, 1);
		if (!list.contains("entry")) {
			list.add("entry");
			SimpleProperties.saveList(formProperties(), "sources_exclude", list, 1);
		}
	}

	@Override
	public void onBeforeSetValues(DataSource source, GetPutProperty values, GetPutProperty errors) { 
		// Only the user source receives the fqid, which is null when no editable profile entry was
		// saved.
		if ( source instanceof UserSource ) {
			String fqid=SimpleProperties.loadString(formProperties(), "fqid", null);
			values.putProperty(USER_PROFILE_FQID, fqid);
		}
	}
		
}

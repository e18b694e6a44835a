/*
 * Base type for project records with integer ids, built on NamedAtomData. It holds a shared
 * default project, a converter to ProjectField, a cached display name and a query filter.
 * matchesQuery checks the active status first. It then matches the lowered query text against the
 * name, the display name and the long description in that order, and returns on the first hit.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.ProjectQuery;
import com.bralatix.sdk.search.ProjectQueryMatchField;
import com.bralatix.sdk.search.TextSearchMatchType;

import core.traction.journal.record.ProjectField;

import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.props.MasterPropStore;

public abstract class ProjectData extends NamedAtomData<Integer> {
	
	public static final Function<ProjectData,ProjectField> DATA2FIELD =
			new Function<ProjectData,ProjectField>() {
		@Override
		public final ProjectField apply(ProjectData data) {
			return ProjectField.fromProjectData(data);
		}
	};
	
	/**
	 * The shared fallback project is never moderated, is always active and has read-only
	 * properties taken from the master project defaults.
	 */
	public static final ProjectData DEFAULT_PROJECT_DATA = new ProjectData(
			-200, "*DEFAULT*", null ) {
		@Override
		public final boolean isModerated() {
			return false;
		}
		@Override
		public final boolean isActive() {
			return true;
		}
		@Override
		public final boolean hasModifiableProperties() {
			return false;
		}
		@Override
		public final GetProperty getProperties() {
			return MasterPropStore.getProjectDefaultsReadOnly();
		}
	};
	
	/**
	 * Stays null until onChangeDisplayName runs. The volatile modifier makes a value written there
	 * visible to threads that call getDisplayName.
	 */
	private volatile String displayName;
	
	protected ProjectData( int id, String name, UUID uuid ) {
		super( id, name, uuid );
	}
	
	public abstract boolean isModerated();
	
	@Override
	public String getTypeName() {
		return "ProjectData";
	}

	@Override
	public final String getDisplayName() {
		return displayName;
	}
	
	protected final void onChangeDisplayName() {
		// trimToEmpty turns a null or blank property into an empty string.
		displayName = StringUtils.trimToEmpty( SimpleProperties.loadString(
				getProperties(), "displayname" ) );
	}
	
	public final boolean matchesQuery( ProjectDataQuery query ) {
		ProjectQuery sdkQuery = query.getProjectQuery();
		
		// The status filter applies even when the text is blank, so a project whose status fails
		// it never matches.
		if ( !sdkQuery.getStatusFilter().matches( isActive() ) ) {
			return false;
		}
		
		// Blank text matches every project that passes the status filter.
		String text = sdkQuery.getText().toLowerCase();
		if ( StringUtils.isBlank(text) ) {
			return true;
		}
		
		Set<ProjectQueryMatchField> fields = sdkQuery.getMatchFields();
		TextSearchMatchType matchType = sdkQuery.getMatchType();
		if ( fields.contains(ProjectQueryMatchField.NAME) && matchType.matches( getName(), text ) ) {
			return true;
		}
		
		// The interpreter is fetched only when the name check did not already match.
		ProjectDataInterpreter interp = ProjectDataInterpreter.getInstance(this);
		
		if ( fields.contains(ProjectQueryMatchField.DISPLAY_NAME) &&
				matchType.matches( interp.getDisplayName(), text ) ) {
			return true;
		}
		
		if ( fields.contains(ProjectQueryMatchField.DESCRIPTION) &&
				matchType.matches( interp.getLongDescription(), text ) ) {
			return true;
		}
		
		return false;
	}
}

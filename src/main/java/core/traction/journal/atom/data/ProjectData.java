/*
 * Base class for project records keyed by an integer id. It adds a moderation flag, a cached
 * display name and in-memory matching against a project query. The shared DEFAULT_PROJECT_DATA
 * instance, id -200, is always active, unmoderated and unmodifiable, and reads the project
 * defaults store. The display name stays null until a subclass calls onChangeDisplayName.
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

public abstract class ProjectData extends NamedAtomData<Integer>{
	
	/**
	 * Adapter for mapping ProjectData to ProjectField through ProjectField.fromProjectData.
	 */
	public static final Function<ProjectData, ProjectField> DATA2FIELD = new Function<ProjectData, ProjectField>(){
		
		@Override
		public final ProjectField apply(final ProjectData data) {
			return ProjectField.fromProjectData(data);
		}
		
	};

	public static final ProjectData DEFAULT_PROJECT_DATA = new ProjectData(-200,"*DEFAULT*",null){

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
	 * Volatile, so a refresh made on one thread is seen by readers on other threads without
	 * locking.
	 */
	private volatile String displayName;
	
	protected ProjectData(int id, String name, UUID uuid) {
		super(id, name, uuid);
	}
	
	public abstract boolean isModerated();

	@Override
	public String getTypeName() {
		return "ProjectData";
	}
	
	@Override
	public final String getDisplayName(){
		// cached value, refreshed by onChangeDisplayName()
		return displayName;
	}
	
	protected final void onChangeDisplayName(){
		// Trimmed to empty, so a missing displayname property caches an empty string rather than
		// null.
		displayName = StringUtils.trimToEmpty(SimpleProperties.loadString(this.getProperties(), "displayname"));
	}
	
	public final boolean matchesQuery(ProjectDataQuery query){
		ProjectQuery sdkQuery = query.getProjectQuery();
		// The status filter runs first, so a project with the wrong active status fails even a
		// blank-text query.
		if (!sdkQuery.getStatusFilter().matchesActiveStatus(this.isActive())) return false;
		// Only the query text is lowercased; field values reach the match type unchanged.
		String text = sdkQuery.getText().toLowerCase();
		if (StringUtils.isBlank(text)) return true;
		Set<ProjectQueryMatchField> fields = sdkQuery.getMatchFields();
		TextSearchMatchType matchType = sdkQuery.getMatchType();
		// Fields are tried in order: name, then display name, then description, and the first
		// match returns true.
		if (fields.contains(ProjectQueryMatchField.NAME) && matchType.matches(getName(), text)) return true;
		// The interpreter is fetched only after the name check misses, so name matches skip it.
		ProjectDataInterpreter interp = ProjectDataInterpreter.getInstance(this);
		if (fields.contains(ProjectQueryMatchField.DISPLAY_NAME) && matchType.matches(interp.getDisplayName(), text)) return true;
		if (fields.contains(ProjectQueryMatchField.DESCRIPTION) && matchType.matches(interp.getLongDescription(), text)) return true;
		return false;
	}

}

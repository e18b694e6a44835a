/*
 * Project-level admin operations over the project atoms and a ProjectDataService. Read methods
 * walk atoms() to find the highest project id or list project names. setDigestEligibility first
 * filters the requested id sets against each project's stored "isindigest" value. It then writes
 * the remaining ids through the data service, between DataServiceManager start and finish
 * callbacks. Every write uses a record stamped with the automatic admin user by the base class.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectData;
import core.traction.journal.atom.data.ProjectDataService;
import core.traction.journal.record.ProjectSettingsChangeRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import tsi.admin.StandardAdminEventListeners;

abstract public class AbstractProjectManager<
	J extends JournalInfo<J>, 
	D, 
	P extends Project_,
	S extends ProjectDataService<?, A>,
	A
> 
extends AbstractManager<
	J, 	
	D, 
	P, 
	ProjectEventManager<D, P>,
	S
>
implements
	ProjectManager<D, P>
{
	/**
	 * Supplies the start, failed and finish hooks around project writes; start's return value
	 * travels with the record into each data service call.
	 */
	private final DataServiceManager<? super ProjectSettingsChangeRecord, A> dataServiceManager;
	
	
	protected AbstractProjectManager(
		J journalInfo,
		ProjectEventManager<D, P> events,
		S dataService,
		DataServiceManager<? super ProjectSettingsChangeRecord, A> dataServiceManager
	) {
		super(journalInfo, events, dataService);
		
		this.dataServiceManager = dataServiceManager;
	}

	private final ProjectSettingsChangeRecord getBaseAutoProjectSettingsRecord() {
		ProjectSettingsChangeRecord r = new ProjectSettingsChangeRecord();
		this.setBaseAutoAdminRecordProperties(r);
		
		return r;
	}
	
	@Override
	final public S getProjectDataService() {
		return this.dataService;
	}
	
	
	/**
	 * Linear scan for the largest id; with no projects the result stays -1. For example, ids 2, 7,
	 * 4 give 7.
	 */
	@Override
	public int getLastProjectId() {
		int lastId = -1;
		
		for (P project : atoms().getProjects()) {
			int id = project.getId();
			if (id > lastId) {
				lastId = id;
			}
		}
		
		return lastId;
	}
	
	
	/**
	 * Names come back in the order atoms().getProjects(filter) returns the projects, one per
	 * project, duplicates included.
	 */
	@Override
	final public List<String> getProjectNames(ActiveStatusFilter filter) {
		List<P> projects = atoms().getProjects(filter);
		
		List<String> names = new ArrayList<String>(projects.size());
		
		for (P project : projects) {
			names.add(project.getName());
		}
		
		return names;
	}

	@Override
	public int getEntryCount(final int projectId) {
		// TODO Not Ready Yet
		return 0;
	}
	
	/**
	 * Both sets are filtered in place first, so the caller's sets lose any ids already at the
	 * target value; null sets are accepted and treated as empty.
	 */
	@Override
	final public void setDigestEligibility(
		final Set<Integer> setEligible,
		final Set<Integer> setIneligible,
		final int adminUserId
	)
	throws IOException
	{
		this.cleanDigestEligibleProjectsList(setEligible, true);
		this.cleanDigestEligibleProjectsList(setIneligible, false);
		
		if (
			CollectionsUtil.isNullOrEmpty(setEligible) && 
			CollectionsUtil.isNullOrEmpty(setIneligible)
		) {
			return;
		}
		
		// One record serves both writes; "isindigest" is overwritten between them, so each call
		// must see the value set just before it. A failure in either skips finish and is thrown
		// to the caller.
		final ProjectSettingsChangeRecord r = this.getBaseAutoProjectSettingsRecord();
		final A auxiliary = this.dataServiceManager.onStartDataServiceChanges(r);
		try {
			if (!CollectionsUtil.isNullOrEmpty(setEligible)) {
				r.getSettingsChangesForWrite().put("isindigest", NativeTypeConversion.booleanToString(true));
				this.dataService.changePropertiesForExistingProjects(setEligible, r, auxiliary);
			}
			if (!CollectionsUtil.isNullOrEmpty(setIneligible)) {
				r.getSettingsChangesForWrite().put("isindigest", NativeTypeConversion.booleanToString(false));
				this.dataService.changePropertiesForExistingProjects(setIneligible, r, auxiliary);
			}
		} catch (Exception e) {
			this.dataServiceManager.onFailedDataServiceChanges(r, auxiliary);
			// Unlike the journal migration, runtime exceptions escape unwrapped here; only other
			// checked exceptions are wrapped in IOException.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
		this.dataServiceManager.onFinishDataServiceChanges(r, auxiliary);
	}


	/**
	 * Matches projects whose stored "isindigest" already equals valueToSet, so removeIf drops
	 * them. For example, asking to make {3, 5} eligible when 3 is already in the digest leaves
	 * {5}. A project whose data fails to load does not match, so its id stays and is written.
	 */
	private final Predicate<Integer> isInDigestMatcher(final boolean valueToSet) {
		return new Predicate<Integer>() {
		    @Override
			final public boolean test(final Integer projectId) {
				try {
					final ProjectData data = getProjectDataService().getProjectData(projectId);
					if (SimpleProperties.loadBoolean(data.getProperties(), "isindigest") != valueToSet) {
						return false;
					}
					
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		};
	}

	
	/**
	 * Mutates the given set; a null set is skipped, and the null check in setDigestEligibility
	 * then counts it as empty.
	 */
	private final void cleanDigestEligibleProjectsList(final Set<Integer> projectIds, final boolean valueToSet) {
		if (projectIds != null) {
			projectIds.removeIf(this.isInDigestMatcher(valueToSet));
		}
	}
	
	
	@Override
	final public void initStandardProjectChangeListener(final String[] propertyNames) {
		this.events.addProjectChangeListener(propertyNames, StandardAdminEventListeners.getProjectChangeListener());
	}
}

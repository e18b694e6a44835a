/*
 * Caches a map of each project's label names in a Guava LoadingCache keyed by project ID, filled
 * by a loader from the supplied factory. Lookups by label name ID or UUID first turn the key into
 * a project ID through functions from the same factory, then ask the loaded map. A lookup by type
 * and name goes straight to the project's map. Rejected keys and load or lookup errors give null,
 * with the errors logged. Both expiry methods drop a whole project's map, and the registered
 * listeners trigger that when a label's active state changes or a project is renamed or deleted.
 */
package tsi.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.util.cache.GuavaCacheStats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.event.BaseLabelChangeListener;
import core.traction.journal.admin.event.BaseProjectChangeListener;
import core.traction.journal.admin.event.LabelActiveChangeEvent;
import core.traction.journal.admin.event.LabelChangeListener;
import core.traction.journal.admin.event.LabelEventManager;
import core.traction.journal.admin.event.ProjectChangeListener;
import core.traction.journal.admin.event.ProjectDeleteEvent;
import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.admin.event.ProjectRenameEvent;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

public class SimpleLabelNameCache<D, P extends Project_, L extends LabelName_>
    implements LabelNameCache<D, P, L>
{
	/**
	 * Supplies the map loader keyed by project ID, and the two functions that find which project a
	 * label name ID or UUID belongs to.
	 */
	public interface CacheLoaderFactory<L extends LabelName_>
	{
	    CacheLoader<Integer, ProjectLabelNamesMap<L>> getProjectLabelNamesMapLoader();
	    
	    Function<Long, Integer> getLabelNameId2ProjectIdProvider();
	    Function<UUID, Integer> getLabelNameUuid2ProjectIdProvider();
	}
	
	private final LoadingCache<Integer, ProjectLabelNamesMap<L>> id2labels;
	private final Function<Long, Integer> labelNameId2projectId;
	private final Function<UUID, Integer> labelNameUuid2projectId;

	public SimpleLabelNameCache(CacheLoaderFactory<L> loaders)
	{
		// recordStats is needed for the statistics registered below to report hits, misses and
		// loads; without it Guava reports zeros.
		id2labels = CacheBuilder.newBuilder()
				.recordStats()
				.build(loaders.getProjectLabelNamesMapLoader());
		labelNameId2projectId = loaders.getLabelNameId2ProjectIdProvider();
		labelNameUuid2projectId = loaders.getLabelNameUuid2ProjectIdProvider();
		// The supplier reads live stats from id2labels on each call rather than a snapshot taken
		// now.
		GuavaCacheStats.register(id2LabelsCacheStatsProvider(),
		        "atomData", "id2labels",
		        "Space ID to LabelName collection atom cache");
	}

    private final Supplier<CacheStats> id2LabelsCacheStatsProvider()
    {
        return id2labels::stats;
    }
	
	@Override
	public final void reset()
	{
		id2labels.invalidateAll();
	}
	
	/**
	 * A label name's key is its project ID, so all label names of one project share one cache
	 * entry.
	 */
	private final Integer idKey(L ln)
	{
		return ln.pid();
	}
	private final Integer idKey(P project)
	{
		return project.getId();
	}
	
	/**
	 * Protected so subclasses can change the check; here only negative IDs are rejected, before
	 * the resolver is called.
	 */
	protected boolean cannotBeValidLabelNameId(long labelNameId)
	{
	    if (labelNameId < 0) return true;
	    return false;
	}
	/**
	 * For example, -5 is rejected, while -126 and 0 pass through to the cache.
	 */
	protected boolean cannotBeValidProjectId(int projectId)
	{
	    if (projectId >= 0) return false;
	    // Negative IDs are invalid, except for the special ID -126.
	    switch (projectId)
	    {
	    case -126: return false;
	    }
	    return true;
	}
	
	@Override
	public final L getLabelName(long labelNameId)
	{
	    if (cannotBeValidLabelNameId(labelNameId)) return null;
	    int projectId = labelNameId2projectId.apply(labelNameId);
	    if (cannotBeValidProjectId(projectId)) return null;
		try
		{
			// A cache miss runs the loader; a loader failure surfaces here as an exception, which
			// is logged and turned into null rather than propagated.
			return id2labels.get(projectId).getLabelName(labelNameId);
		}
		catch (Exception e)
		{
			Debug.logInfo(Debug.atoms, e, "Failed to load ProjectLabelNamesMap "+projectId);
			return null;
		}
	}
	@Override
	public final L getLabelName(int projectId, LabelType labelType, String labelName)
	{
        if (cannotBeValidProjectId(projectId)) return null;
		try
		{
			return id2labels.get(projectId).getLabelName(labelType, labelName);
		}
		catch (Exception e)
		{
			Debug.logInfo(Debug.atoms, e, "Failed to load ProjectLabelNamesMap "+projectId+" ("+labelType+", "+labelName+")");
			return null;
		}
	}
	@Override
	public final L getLabelName(UUID uuid)
	{
	    if (uuid == null) return null;
	    int projectId = labelNameUuid2projectId.apply(uuid);
	    if (cannotBeValidProjectId(projectId)) return null;
	    try
        {
            return id2labels.get(projectId).getLabelName(uuid);
        }
        catch (Exception e)
        {
            Debug.logInfo(Debug.atoms, e, "Failed to load ProjectLabelNamesMap "+projectId);
            return null;
        }
	}

	@Override
	public final void expireProject(P project)
	{
	    if (project == null || !project.isValid()) return;
		id2labels.invalidate(idKey(project));
	}

	@Override
	public final void expireLabelName(L labelName)
	{
	    if (labelName == null || !labelName.isValid()) return;
		// getIfPresent does not trigger a load, so expiring a label of a project that was never
		// cached does no work.
		ProjectLabelNamesMap<L> pl = id2labels.getIfPresent(idKey(labelName));
		if (pl != null)
		{
			id2labels.invalidate(idKey(labelName));
		}
	}
    
	// Cache invalidation event listeners
	
	protected class StandardLabelChangeListener extends BaseLabelChangeListener<D, L>
    {
        /**
         * A change in a label's active state drops its project's whole map, so the next lookup
         * reloads every label of that project.
         */
        @Override
        public void activeChanged(L source, LabelActiveChangeEvent<D> e)
        {
            expireLabelName(source);
        }
    }

    protected class StandardProjectChangeListener extends BaseProjectChangeListener<D, P>
    {
        @Override
        public void nameChanged(P source, ProjectRenameEvent<D> e)
        {
            expireProject(source);
        }

        @Override
        public void deleted(P source, ProjectDeleteEvent<D> e)
        {
            expireProject(source);
        }
    }
	
    /**
     * Protected factory methods let a subclass substitute its own listeners;
     * registerAdminEventListeners calls each of them once.
     */
    protected LabelChangeListener<D, L> getLabelChangeListener()
    {
        return new StandardLabelChangeListener();
    }
    protected ProjectChangeListener<D, P> getProjectChangeListener()
    {
        return new StandardProjectChangeListener();
    }
    /**
     * The project listener is registered with an empty set, and the label listener with the names
     * description and icon_file; the event managers decide what those sets mean.
     */
    @Override
    public final void registerAdminEventListeners(ProjectEventManager<D, P>
        projEvents,
        LabelEventManager<D, L> lnEvents)
    {
        projEvents.addProjectChangeListener(
            ImmutableSet.<String>of(),
            getProjectChangeListener());
        lnEvents.addLabelChangeListener(
            ImmutableSet.of("description", "icon_file"),
            getLabelChangeListener());
    }
}

/*
 * Caches projects in three Guava LoadingCaches keyed by ID, lowercased name and UUID. Each cache
 * is filled by its own loader from the supplied factory and registered for statistics. A
 * successful load through any key writes the project into the other caches, so a later lookup by
 * another key is a hit. Expiry removes a project from all three caches. The registered listener
 * preloads a project when it is created, and expires it when its active state or name changes or
 * it is deleted. Rejected keys and load failures return null after logging.
 */
package tsi.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.util.cache.GuavaCacheStats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.event.BaseProjectChangeListener;
import core.traction.journal.admin.event.ProjectActiveChangeEvent;
import core.traction.journal.admin.event.ProjectChangeListener;
import core.traction.journal.admin.event.ProjectCreateEvent;
import core.traction.journal.admin.event.ProjectDeleteEvent;
import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.admin.event.ProjectRenameEvent;
import core.traction.journal.atom.Project_;

import java.util.UUID;
import java.util.function.Supplier;

public class SimpleProjectCache<D, P extends Project_>
    implements ProjectCache<D, P>
{
	public interface CacheLoaderFactory<P extends Project_>
	{
		CacheLoader<Integer, P> getProjectByIdLoader();
		CacheLoader<String, P> getProjectByNameLoader();
        CacheLoader<UUID, P> getProjectByUuidLoader();
	}
	
	private final LoadingCache<Integer, P> id2project;
	private final LoadingCache<String, P> name2project;
	private final LoadingCache<UUID, P> uuid2project;



	public SimpleProjectCache(CacheLoaderFactory<P> loaders)
	{
		// recordStats makes the registered suppliers report real counts instead of zeros.
		id2project = CacheBuilder.newBuilder()
				.recordStats()
				.build(loaders.getProjectByIdLoader());
		name2project = CacheBuilder.newBuilder()
				.recordStats()
				.build(loaders.getProjectByNameLoader());
        uuid2project = CacheBuilder.newBuilder()
                .recordStats()
                .build(loaders.getProjectByUuidLoader());
        GuavaCacheStats.register(id2ProjectCacheStatsProvider(),
                "atomData", "id2project",
                "Space ID to Project atom cache");
        GuavaCacheStats.register(name2ProjectCacheStatsProvider(),
                "atomData", "name2project",
                "Space name to Project atom cache");
        GuavaCacheStats.register(uuid2ProjectCacheStatsProvider(),
                "atomData", "uuid2project",
                "Space UUID to Project atom cache");
	}

    private final Supplier<CacheStats> id2ProjectCacheStatsProvider()
    {
        return id2project::stats;
    }

    private final Supplier<CacheStats> name2ProjectCacheStatsProvider()
    {
        return name2project::stats;
    }

    private final Supplier<CacheStats> uuid2ProjectCacheStatsProvider()
    {
        return uuid2project::stats;
    }

    @Override
	public final void reset()
	{
		id2project.invalidateAll();
		name2project.invalidateAll();
        uuid2project.invalidateAll();
	}
	
	/**
	 * Key helpers shared by the cross-filling puts and by expireProject, so writes and
	 * invalidations agree on the keys.
	 */
	private static final Integer idKey(Project_ p)
	{
		return p.getId();
	}
	private static final String nameKey(Project_ p)
	{
		// Name keys are lowercased here and in getProject(String), so "Alpha" and "ALPHA" share
		// one entry.
		return p.getName().toLowerCase();
	}
	
    /**
     * Protected so subclasses can change which IDs are rejected; e.g. -3 is rejected, while -126
     * and 0 are accepted.
     */
    protected boolean cannotBeValid(int id)
    {
        if (id >= 0) return false;
        // Negative IDs are invalid, except for the special ID -126.
        switch (id)
        {
        case -126: return false;
        }
        return true;
    }
    protected boolean cannotBeValid(String name)
    {
        if (name == null) return true;
        return false;
    }
    /**
     * Guava caches reject null keys, so a project without a UUID is simply not indexed by UUID.
     */
    private final void tryToPutForUuid(P project)
    {
        UUID uuid = project.getUuid();
        if (uuid != null) uuid2project.put(uuid, project);
    }
    
	@Override
	public final P getProject(int id)
	{
	    // Rejected IDs return null before the cache is touched, so no loader runs.
	    if (cannotBeValid(id))
	    {
	        Debug.atoms.println(id+" cannot be a valid project ID; skipping cache load attempt.");
	        return null;
	    }
		try
		{
			// Guava throws if the loader fails or returns null, and the catch below turns either
			// case into a logged null; after a hit or load, the other two caches are filled from
			// the result.
			P loaded = id2project.get(id);
			name2project.put(nameKey(loaded), loaded);
            tryToPutForUuid(loaded);
			return loaded;
		}
		catch (Exception e)
		{
			Debug.logInfo(Debug.atoms, e, "Failed to load project ID "+id);
			return null;
		}
	}
	@Override
	public final P getProject(String name)
	{
	    if (cannotBeValid(name))
        {
            Debug.atoms.println(name+" cannot be a valid project ID; skipping cache load attempt.");
            return null;
        }
		try
		{
			// The lookup key is lowercased to match nameKey; after loading, the project is also
			// stored under its ID and, if present, its UUID.
			P loaded = name2project.get(name.toLowerCase());
			id2project.put(idKey(loaded), loaded);
            tryToPutForUuid(loaded);
			return loaded;
		}
		catch (Exception e)
		{
			Debug.logInfo(Debug.atoms, e, "Failed to load project name "+name);
			return null;
		}
	}
    @Override
    public final P getProject(UUID uuid)
    {
        if (uuid == null)
        {
            Debug.atoms.println("Project UUID was null; skipping cache load attempt.");
            return null;
        }
        try
        {
            // After loading, the project is indexed by ID and name, matching the other two
            // getters.
            P loaded = uuid2project.get(uuid);
            id2project.put(idKey(loaded), loaded);
            name2project.put(nameKey(loaded), loaded);
            return loaded;
        }
        catch (Exception e)
        {
            Debug.logInfo(Debug.atoms, e, "Failed to load project name "+uuid);
            return null;
        }
    }

	@Override
	public final void expireProject(P project)
	{
	    if (project == null || !project.isValid()) return;
		// The entry cached by ID may carry a different name than the project passed in, as after a
		// rename, so its name key is dropped too; e.g. ID 7 cached as "alpha" and passed in as
		// "beta" clears both "alpha" and "beta".
		P cachedById = id2project.getIfPresent(idKey(project));
        if (cachedById != null)
        {
            name2project.invalidate(nameKey(cachedById));
        }
		// Then the ID, the passed project's own name and, if present, its UUID are invalidated.
		id2project.invalidate(idKey(project));
		name2project.invalidate(nameKey(project));
		UUID uuid = project.getUuid();
		if (uuid != null) uuid2project.invalidate(uuid);
	}

	// Cache invalidation event listeners
	
	protected class StandardProjectChangeListener extends BaseProjectChangeListener<D, P>
	{
		/**
		 * A newly created project is loaded by ID at once, which also fills the name and UUID
		 * caches.
		 */
		@Override
		public void created(P source, ProjectCreateEvent<D> e)
		{
			getProject(source.getId());
		}
		
		@Override
		public void activeChanged(P source, ProjectActiveChangeEvent<D> e)
		{
			expireProject(source);
		}
		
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

    @Override
	public final void registerAdminEventListeners(ProjectEventManager<D, P>
		events)
	{
	    // Registered with the single name displayname; the event manager decides how that set is
	    // used.
	    events.addProjectChangeListener(
            ImmutableSet.of("displayname"),
            getProjectChangeListener());
	}
	
	/**
	 * Protected so a subclass can supply its own listener.
	 */
	protected ProjectChangeListener<D, P> getProjectChangeListener()
	{
        return new StandardProjectChangeListener();
	}
}

package tsi.cache;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.config.CacheType;

import core.traction.event.CachesClearedEvent;
import core.traction.journal.admin.AdminFactory;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import tsi.admin.ServerAdmin;

/**
 * <dl>
 * <dt><b>Title:</b></dt>
 * <dd>AtomCache</dd>
 * </dl>
 * <p>
 * This cache holds references to various subcaches focused on atoms. It registers the management objects' event sources with those caches.
 * </p>
 */
public abstract class AtomCache<D, P extends Project_, U extends User_, L extends LabelName_>
{     
    /**
     * @param admin
     * @param projects optional
     * @param users optional
     * @param labelNames optional
     */
    public AtomCache(AdminFactory<D, U, P, L, ?> admin, ProjectCache<D, P> projects, UserCache<D, U> users, LabelNameCache<D, P, L> labelNames)
    {
        this.projects = projects;
        this.users = users;
        this.labelNames = labelNames;
        
        // The clear listener is registered whatever subcaches exist, so reset() has to allow for
        // any of them being null.
        ServerAdmin.events.register(cacheClearListener());
        
        if (projects != null)
        {
            projects.registerAdminEventListeners(admin.getProjectManager().events());
        }
        
        if (users != null)
        {
            users.registerAdminEventListeners(admin.getUserManager().events());
        }
        
        if (labelNames != null)
        {
            // Label names take project events as well as label events, since both can affect them.
            labelNames.registerAdminEventListeners(admin.getProjectManager().events(), admin.getLabelManager().events());
        }
    }

    /**
     * @return A Guava event listener that resets the subcaches when the general caches are cleared
     */
    private final Object cacheClearListener()
    {
        return new Object()
        {
            @Subscribe
            public final void handleCachesClearedEvent(CachesClearedEvent event)
            {
                // Other cache types being cleared leave these subcaches alone; only GENERAL
                // triggers a reset.
                if (event.getTypes().contains(CacheType.GENERAL))
                {
                    reset();
                }
            }
        };
    }

    public final ProjectCache<D, P> getProjects()
    {
        return projects;
    }

    public final UserCache<D, U> getUsers()
    {
        return users;
    }
    
    public final LabelNameCache<D, P, L> getLabelNames()
    {
        return labelNames;
    }
    
    public final void reset()
    {
        if (projects != null)
        {
            projects.reset();
        }
        
        if (users != null)
        {
            users.reset();
        }
        
        if (labelNames != null)
        {
            labelNames.reset();
        }
    }
    
    private final ProjectCache<D, P> projects;
    private final UserCache<D, U> users;
    private final LabelNameCache<D, P, L> labelNames;
}

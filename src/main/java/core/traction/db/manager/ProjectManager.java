/*
 * Reads, creates and deletes projects through the RepositoryManager's EntityManager and its id,
 * user and entry managers. Lookups run JPQL queries and return null on no match, while counts and
 * name lists are filtered by ActiveStatusFilter. createNewProject assigns an id, stores and
 * flushes the project, adds its labels through processNewLabels, applies properties through a
 * change-tracking updater, then refreshes user permissions and expires the FastProjectSort cache.
 * deleteProject runs bulk JPQL deletes of dependent rows in a fixed order before removing the
 * project, then clears orphaned items and unreferenced bases. Usage and activity figures come from
 * native SQL that counts entries per project.
 */
package core.traction.db.manager;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbPropertyUpdater;
import core.traction.db.atom.DbProject;
import core.traction.db.jpa.JpaLabel;
import core.traction.db.jpa.JpaProject;
import core.traction.journal.admin.event.AdminEventManager;
import core.traction.journal.admin.event.PropertyChangeTracker;
import core.traction.journal.atom.User_;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.processor.NewLabelNameBatchManager;
import core.traction.sdk.view.AbstractProjectActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import tsi.cache.FastProjectSort;
import tsi.sdk.JournalRequest_;

public class ProjectManager
{
    /**
     * Bulk delete statements used by deleteProject; each binds :project to the entity except the
     * TractionId and record log deletes, which bind :projid to the numeric project id.
     */
    private static final String OQL_DEL_ENTRY_ITEMS =
            "delete from JpaEntryItem EI where EI.entry.project = :project";
    private static final String OQL_DEL_NAMELINKS =
            "delete from JpaNameLink NL where NL.project = :project ";
    private static final String OQL_DEL_ATTACHMENTS =
            "delete from JpaAttachment A where A.entry.project = :project ";
    private static final String OQL_DEL_REFS_TO_ENTRY =
            "delete from JpaReference R where R.target.project = :project ";
    private static final String OQL_DEL_ENTRIES =
            "delete from JpaEntry E where E.project = :project ";
    private static final String OQL_DEL_REFS =
            "delete from JpaReference R where R.source.project = :project ";
    private static final String OQL_DEL_NAMES =
            "delete from JpaName N where N.project = :project ";
    private static final String OQL_DEL_OBJECT_LABELS =
            "delete from JpaObjectLabel L where L.label.project = :project ";
    private static final String OQL_DEL_LABELS =
            "delete from JpaLabel L where L.project = :project ";
    private static final String OQL_DEL_PERMISSIONS =
            "delete from JpaPrincipalPermission PP where PP.project = :project ";
    private static final String OQL_DEL_TRACTIONID =
            "delete from JpaTractionId T where T.projectId = :projid ";
    private static final String OQL_DEL_RECORD_LOG =
            "delete from JpaRecordLog B where B.projectId = :projid ";
    /**
     * The three base deletes take no parameter: each removes every base, base property or base
     * property value that no JpaTractionObject still references, across all projects.
     */
    private static final String OQL_DEL_BASE_PROP_VALS =
            "delete from JpaBasePropertyValue BPV " +
                    " where not exists (select T from JpaTractionObject T where T.base = BPV.prop.obj) ";
    private static final String OQL_DEL_BASE_PROPS =
            "delete from JpaBaseProperty BP where not exists (select T from JpaTractionObject T where T.base = BP.obj) ";
    private static final String OQL_DEL_BASES =
            "delete from JpaBase B where not exists (select T from JpaTractionObject T where T.base = B) ";
    /**
     * Shared by all methods; supplies the EntityManager and the id, user and entry managers.
     */
    RepositoryManager repmgr;


    /**
     * Package-private, so instances are created only from within core.traction.db.manager.
     */
    ProjectManager(RepositoryManager repmgr)
    {
        this.repmgr = repmgr;
    }

    public JpaProject getProject(DbProject project)
    {
        // Resolves by the DbProject's numeric id rather than its name, and returns null when no
        // row has that id.
        return getProjectById(project.getId());
    }

    public JpaProject getProjectByName(String name)
    {
        // Both sides are upper-cased, so case is ignored; for example "Sales" finds a project
        // stored as "SALES".
        String oql = "select P from JpaProject P where UPPER(P.name) = UPPER(:name)";
        Query query = repmgr.getEntityManager().createQuery(oql);
        query.setParameter("name",name);
        try
        {
            return (JpaProject)query.getSingleResult();
        }
        catch(NoResultException ex)
        {
            Debug.jpa.println("Could not find project for name: ",name);
            return null;
        }
    }

    public JpaProject getProjectById(int id)
    {
        String oql = "select P from JpaProject P where P.projectId = :id";
        Query query = repmgr.getEntityManager().createQuery(oql);
        query.setParameter("id",id);
        try
        {
            return (JpaProject)query.getSingleResult();
        }
        catch(NoResultException ex)
        {
            Debug.jpa.println("Could not find project for id: ",id);
            return null;
        }
    }

    public List<JpaProject> getAllProjects()
    {
        // Ordered by display name and includes both active and inactive projects.
        String oql = "select P from JpaProject P order by P.displayName";
        Query query = repmgr.getEntityManager().createQuery(oql);
        return query.getResultList();
    }

    public List<JpaProject> getProjects(ActiveStatusFilter status)
    {
        // EITHER skips the filter entirely; otherwise ACTIVE binds true and INACTIVE binds false
        // to isActive.
        if (status == ActiveStatusFilter.EITHER)
        {
            return getAllProjects();
        }
        String oql = "select P from JpaProject P where P.isActive = :status order by P.displayName";
        Query query = repmgr.getEntityManager().createQuery(oql);
        query.setParameter("status", (status == ActiveStatusFilter.ACTIVE));

        return query.getResultList();
    }


    public int getProjectCount(ActiveStatusFilter status)
    {
        // The trailing space lets a where clause be appended; EITHER falls to the default branch
        // and counts all projects.
        String oql = "select count(P) from JpaProject P ";
        switch (status)
        {
            case ACTIVE:
                oql += "where P.isActive = true ";
                break;

            case INACTIVE:
                oql += "where P.isActive = false ";
                break;

            default:
                break;
        }

        Query query = repmgr.getEntityManager().createQuery(oql);
        try
        {
            // The count comes back as a provider-chosen Number type, so it is narrowed through
            // Number.intValue.
            return (((Number)query.getSingleResult()).intValue());
        }
        catch (NoResultException ex)
        {
            Debug.jpa.println("getProjectCount failed");
            return -1;
        }
    }


    public int getLastProjectId()
    {
        // Reads the IdManager's counter for TYPE_PROJECT, kept against the global project, rather
        // than the highest id among stored projects.
        return repmgr.getIdManager().getCurrentId(getGlobalProject(),IdManager.TYPE_PROJECT);
    }


    public List<String> getProjectNames(ActiveStatusFilter statusFilter)
    {
        // Returns display names, not the internal names that getProjectByName matches; there is no
        // order by, so the order is up to the database.
        String oql = "select P.displayName from JpaProject P ";
        switch (statusFilter)
        {
            case ACTIVE:
                oql += "where P.isActive = true ";
                break;

            case INACTIVE:
                oql += "where P.isActive = false ";
                break;

            default:
                break;
        }

        return repmgr.getEntityManager().createQuery(oql).getResultList();
    }


    public JpaProject getGlobalProject()
    {
        // Returns null when no project named *GLOBAL* exists, as getProjectByName does.
        return getProjectByName("*GLOBAL*");
    }

    /**
     *  Count entries per project for the focus range and user of the request.
     * @param status 1 for active projects only, -1 for inactive projects only, anything else for all
     * @param jreq
     * @return entry count keyed by project id
     */
    public Map<Integer,Integer> getProjectUsage(int status, CJournalRequest jreq)
    {
        HashMap<Integer, Integer> counts = new HashMap<Integer,Integer>();

        // Both ends of the request's focus range go to betweenClause to bound display_time.
        DateRange range = jreq.getFocusRange();
        Date begin = range.getBeginDate();
        Date end = range.getEndDate();

        User_ user = (User_)jreq.getUser();

        // Counts tsi_entry rows joined to their project, keyed by project_id rather than by
        // object_id.
        StringBuilder sql = new StringBuilder("select P.project_id, count(*) from tsi_project P, tsi_entry E ");

        sql.append("where P.object_id = E.project_id ");

        switch (status)
        {
            case 1: //only count non-suspended
                sql.append("and P.active = 1 ");
                break;

            case -1: //only count suspended
                sql.append("and P.active = 0 ");
                break;

            default: //don't add anything
                break;
        }

        // Unlike ProjectActivityQueryBuilder, the date filter is always added here, with no
        // all-time case.
        sql.append("and E.display_time ").append(QueryStrings.betweenClause(begin,end));

        // Appends the user clause built from the UUID of the request's user.
        sql.append(EntryManager.userClause(user.getUuid().toString()));

        // Projects without matching entries produce no row, so they are absent from the map rather
        // than mapped to zero.
        sql.append("group by P.project_id ");

        Query query = repmgr.getEntityManager().createNativeQuery(sql.toString());
        List<Object[]> results = query.getResultList(); //List of [project_id, count]
        for (Object[] row : results)
        {
            // Both columns are read as numbers, whatever numeric type the driver returns.
            int projId = ((Number)row[0]).intValue();
            int count = ((Number)row[1]).intValue();
            // Each group has a distinct project_id, so every key is put exactly once.
            counts.put(projId,count);
        }
        return counts;
    }


    public JpaProject createNewProject(
            int numericProjectId,
            String projectName,
            String objectId,
            boolean active,
            List<NewLabelNameBatchManager.NewLabelName> labelNames,
            Map<String,String> properties,
            Map<String,JpaLabel> labels)
    {
        IdManager idManager = repmgr.getIdManager();
        int newId;
        // The value -101 selects id generation; any other value is used as given and recorded in
        // the IdManager with setCurrentProjectId.
        if(numericProjectId == -101) //generate a new project id
        {
            newId = idManager.newProjectId();
        }
        else //use the given project id
        {
            newId = numericProjectId; //set project id and id mgr backing store
            idManager.setCurrentProjectId(newId);
        }
        JpaProject jpaProject = JpaProject.newProject(projectName, newId);

        jpaProject.setIsActive(active);

        // Storing and flushing here writes the project row before processNewLabels creates labels
        // that refer to it.
        repmgr.storeObject(jpaProject);
        repmgr.flush();

        Debug.jpa.println("Creating label names names for new project ",jpaProject.getObjectId()," / ",jpaProject.getName(), " / ", jpaProject.getProjectId());

        processNewLabels(labelNames, jpaProject, labels);

        // The tracker stays null when the current journal's project admin has no event manager.
        AdminEventManager<RepositoryManager,DbProject> aem =
                DbEngine.getCurrentDbJournalInfo().admin().getProjectManager().events();
        PropertyChangeTracker<RepositoryManager,DbProject> tracker =
                aem == null ? null : new PropertyChangeTracker<RepositoryManager,DbProject>(aem);

        DbPropertyUpdater<JpaProject,DbProject> updater = new DbPropertyUpdater<JpaProject,DbProject>(jpaProject,tracker);

        // Properties are staged on the updater one at a time, then applied together by
        // mergeUpdateNotify, whose returned JpaProject replaces the local reference.
        for (Map.Entry<String,String> prop : properties.entrySet())
        {
            updater.putProperty(prop.getKey(),prop.getValue());
        }
        jpaProject = updater.mergeUpdateNotify(repmgr,
                DbEngine.getCurrentDbJournalInfo().atoms().getProject(jpaProject.getProjectId()));

        repmgr.flush(); //sync persistence context
        // Runs after the flush above, so the permission refresh works on the merged project.
        repmgr.getUserManager().refreshEffectivePermissions(jpaProject); //get user perms against this new project

        FastProjectSort.expire(); //re-snap the cache of projects

        return jpaProject;
    }

    /**
     * Create a set of new labels in a batch operation.  All labels are created in the given project.
     * @param labelNames
     */
    public void processNewLabels(Collection<NewLabelNameBatchManager.NewLabelName> labelNames,
                                 JpaProject jpaProject,
                                 Map<String, JpaLabel> nln2guid) //Can be null; otherwise filled with the new labels by key
    {
        IdManager idManager = repmgr.getIdManager();
        // Labels are stored here but not flushed; the caller flushes, as createNewProject does
        // after its property update.
        for (NewLabelNameBatchManager.NewLabelName nln : labelNames)
        {
            LabelNameField lnf = nln.getLabelNameField();
            JpaLabel jpaLabel = JpaLabel.newLabel(jpaProject, nln.getFqCatName(), LabelType.fromString(lnf.typeName));
            long newLabelId = -1;
            // newLabelId starts at -1 only to serve as the marker compared with lnf.id.
            if(newLabelId == lnf.id) //no id given, generate one
            {
                newLabelId = idManager.newLabelId(jpaProject);
            }
            else
            {
                newLabelId = lnf.id;

                //update the current id
                int temp =  repmgr.getIdManager().getCurrentLabelId(jpaProject);
                int local = IdManager.entryId(newLabelId);
                if(local > temp)
                {
                    repmgr.getIdManager().setCurrentLabelId(jpaProject,local);
                }
            }

            // lnf is changed in place, so the caller's LabelNameField holds the label's UUID
            // afterwards in either branch.
            if(lnf.uuid == null)
            {
                lnf.uuid = jpaLabel.getObjectId(); //set objectId in LabelNameField to use in 'record'
            }
            else
            {
                jpaLabel.setObjectId(lnf.uuid); //use external provided UUID and use that in new object
            }

            jpaLabel.setLabelId(newLabelId);

            jpaLabel.setActive(nln.getNewLabelNameRecord().active);

            // A null value removes that property; a null settings map leaves the label's
            // properties as created.
            HashMap<String,String> settings = nln.getNewLabelNameRecord().settings;
            if(settings != null)
            {
                for(Map.Entry<String,String> e : settings.entrySet())
                {
                    String value = e.getValue();
                    if(value == null) //remove property from label
                    {
                        jpaLabel.removeProperty(e.getKey());
                    }
                    else
                    {
                        jpaLabel.setProperty(e.getKey(),value);
                    }
                }
            }

            repmgr.storeObject(jpaLabel); //needs to be flushed in calling class
            Debug.jpa.println("[ProjectManager::processNewLabels] Creating new label ", jpaLabel.getRapidSelectorFormat(), "; id = ", newLabelId);

            // Keys map to the stored JpaLabel, so if two labels share a key only the last one
            // stays in the map.
            String key = nln.getKey();
            if(nln2guid != null) //if null not filled in
            {
                nln2guid.put(key,jpaLabel); //make lookup for use when processing entries bound to this label
            }
        }
    }



    /**
     * Rows that point at others are deleted first: entry items, name links, references into and
     * out of the project's entries and attachments before entries, object labels before labels,
     * and the project row last.
     */
    public void deleteProject(JpaProject project)
    {
        removeByProject(project, OQL_DEL_ENTRY_ITEMS);
        removeByProject(project, OQL_DEL_NAMELINKS);

        removeByProject(project, OQL_DEL_REFS_TO_ENTRY);
        removeByProject(project, OQL_DEL_ATTACHMENTS);

        removeByProject(project, OQL_DEL_REFS);
        removeByProject(project, OQL_DEL_ENTRIES);

        removeByProject(project,OQL_DEL_NAMES);

        removeByProject(project,OQL_DEL_OBJECT_LABELS);
        removeByProject(project,OQL_DEL_LABELS);

        removeByProject(project, OQL_DEL_PERMISSIONS);
        // TractionId and record log rows hold the numeric projectId rather than an association, so
        // the int overload binds :projid.
        removeByProject(project.getProjectId(), OQL_DEL_TRACTIONID);
        removeByProject(project.getProjectId(), OQL_DEL_RECORD_LOG);

        // Bulk deletes bypass the persistence context, so the project entity itself is removed
        // through the EntityManager.
        repmgr.getEntityManager().remove(project);

        // Items and bases no longer attached to anything are then removed globally, outside the
        // project-scoped deletes.
        repmgr.getEntryManager().removeOrphanedItems();

        removeBases();
    }
    private void removeByProject(JpaProject project, String oql)
    {
        // Logs the statement before running it; executeUpdate needs an active transaction, which
        // the caller must supply.
        Debug.jpa.println("removeByProject executing: ",oql," for project ",project.getName());
        Query query = repmgr.getEntityManager().createQuery(oql).setParameter("project",project);
        query.executeUpdate();
    }
    private void removeByProject(int projectId, String oql)
    {
        Debug.jpa.println("removeByProject executing: ",oql);
        Query query = repmgr.getEntityManager().createQuery(oql).setParameter("projid",projectId);
        query.executeUpdate();
    }

    /**
     * Binds no project, so it also removes unreferenced bases left by earlier operations, not only
     * those of the deleted project.
     */
    private void removeBases()
    {
        Debug.jpa.println("removeBases executing: ", OQL_DEL_BASE_PROP_VALS);
        // Property values are removed before properties here, then the bases themselves.
        Query query2 = repmgr.getEntityManager().createQuery(OQL_DEL_BASE_PROP_VALS);
        query2.executeUpdate();

        Debug.jpa.println("removeBases executing: ", OQL_DEL_BASE_PROPS);
        Query query3 = repmgr.getEntityManager().createQuery(OQL_DEL_BASE_PROPS);
        query3.executeUpdate();

        Debug.jpa.println("removeBases executing: ", OQL_DEL_BASES);
        Query query1 = repmgr.getEntityManager().createQuery(OQL_DEL_BASES);
        query1.executeUpdate();
    }

    public List<AbstractProjectActivity.AlreadyCounted> getProjectActivity(CJournalRequest jrequest)
    {
        // The builder's rows are project name and count, already sorted by display name inside
        // ProjectActivityQueryBuilder.
        return toProjectCountsList(QueryBuilderFactory.getProjectActivityQueryBuilder((JournalRequest_)jrequest,repmgr).getQuery().getResultList());
    }

    private List<AbstractProjectActivity.AlreadyCounted> toProjectCountsList(List<Object[]> results)
    {
        List<AbstractProjectActivity.AlreadyCounted> summary = new ArrayList<AbstractProjectActivity.AlreadyCounted>();

        for (Object[] row : results)
        {
            String name = (String)row[0];
            // The native count column is cast to BigDecimal and then narrowed to long for
            // AlreadyCounted.
            BigDecimal count = (BigDecimal)row[1];
            // Each project name is resolved to its DbProject atom through the current journal
            // info.
            summary.add(new AbstractProjectActivity.AlreadyCounted(DbEngine.getCurrentDbJournalInfo().atoms().getProject(name),count.longValue()));
        }
        return summary;
    }
}

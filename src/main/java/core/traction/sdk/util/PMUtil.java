package core.traction.sdk.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.NullPrintWriter;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.UserContext;
import core.traction.util.task.SimpleStaticRequestTaskExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.settings.GroupSelect;

/**
 * PMUtil -- utility methods dealing with PM data and objects
 *
 */

public final class PMUtil
{
  private PMUtil()
  {
  }

  
  public static final String PM_FEATURE_CONTROLS_PLUGIN_NAME = "com.bralatix.pm";
  
  
  /**
   * Is this user allowed access to extended/PM features?  If this is the PM
   * product and if this user is in the 'tasks_allowed_group' group
   * @param context
   *          the context of the user to check
   * @return true if this user is allowed access to project management features
   */
  public static final boolean featuresAllowed(Context context) {

    // If the PM plugin is installed
    Plugin pm = ServerConfiguration.getInstance().getPluginFactory().getPlugin(PM_FEATURE_CONTROLS_PLUGIN_NAME);
    // A missing or disabled PM plugin grants access to everyone. The group check applies only
    // while PM is enabled.
    if (pm == null || !pm.isEnabled())
    {
      // If PM isn't installed then everyone can be allowed tasks
      return true;
    }
    
    // Is this user a member of the group designated for granting PM-feature
    // access?
    return GroupSelect.userIsMemberOfJournalSettingValueGroup(
        context, "tasks_allowed_group");

  }
  
  
  /**
   * Is this user allowed access to edit this particular goal list?  If is user
   * is a project manager (who is supposed to be able to edit any list) or if
   * this is the PM product and if this user is in the
   * 'all_projects_goallist_managers_group' group)
   * @param context
   *          the context of the user to check
   * @param project
   *          the project to check
   * @return true if the user is allowed edit the goal list in this project
   */
  public static final boolean isGoalListManager(
      Context context, Project project)
  {
    // With a project, edit permission on that project counts, as does the all-projects group
    // while PM is enabled.
    if (project != null)
    {
      // Do they have project manager permission on a project?
      if (context.getSecurityManager().checkEditQ(project))
      {
        return true;
      }
      Plugin pm = ServerConfiguration.getInstance().getPluginFactory().getPlugin(PM_FEATURE_CONTROLS_PLUGIN_NAME);
      return pm != null && pm.isEnabled() && GroupSelect.userIsMemberOfJournalSettingValueGroup(
          context, "all_projects_goallist_managers_group");
    }

    // Do they belong to the global list-all projects group?
    return isAllProjectsGoalListManager(context);
  }
  


  /**
   * Is this user allowed access to edit all goal list?
   * @return true if this user is allowed access to all of the goal lists
   */
  public static final boolean isAllProjectsGoalListManager(Context context)
  {
    // If the PM plugin is installed
    Plugin pm = ServerConfiguration.getInstance().getPluginFactory().getPlugin(PM_FEATURE_CONTROLS_PLUGIN_NAME);
    if (pm == null || !pm.isEnabled())
    {
      // If PM isn't installed then everyone can be allowed tasks
      return true;
    }
    
    // Is this user a member of the group designated for allowing PM-feature
    // (goal-list) access?
    return GroupSelect.userIsMemberOfJournalSettingValueGroup(
        context, "all_projects_goallist_managers_group");
  }

  /**
   * The same checks for a user without a request context, against the server's journal.
   */
  public static final boolean featuresAllowed(User user) {
    Plugin pm = ServerConfiguration.getInstance().getPluginFactory().getPlugin(PM_FEATURE_CONTROLS_PLUGIN_NAME);
    return pm == null || !pm.isEnabled() || GroupSelect.userIsMemberOfJournalSettingValueGroup(user, "tasks_allowed_group");
  }

  public static final boolean isAllProjectsGoalListManager(User user) {
    Plugin pm = ServerConfiguration.getInstance().getPluginFactory().getPlugin(PM_FEATURE_CONTROLS_PLUGIN_NAME);
    return pm == null || !pm.isEnabled()
        || GroupSelect.userIsMemberOfJournalSettingValueGroup(user, "all_projects_goallist_managers_group");
  }
  


  /**
   * Should this person see all of the worklists and be allowed to managed them?
   * If this is PM and if this user is in the 'worklist_managers_group' group
   * @param user
   *          the user to check
   * @return true if this user is allowed access to all of the worklists
   */
  public static final boolean isWorklistManager(User user)
  {
  
    // If the PM plugin is installed
    Plugin pm = ServerConfiguration.getInstance().getPluginFactory().getPlugin(PM_FEATURE_CONTROLS_PLUGIN_NAME);
    if (pm == null || !pm.isEnabled())
    {
      // If PM isn't installed then everyone can be allowed tasks
      return true;
    }
    
    // Is this user a member of the group designated for allowing PM-feature
    // (worklist) access?
    return GroupSelect.userIsMemberOfJournalSettingValueGroup(
        user, "worklist_managers_group");
  
  }
  


  /**
   * Update the default task estimate in a separate thread.
   */
  public static final void updateDefaultTaskEstimate() 
  {
    // Returns without waiting; the update runs on another thread, and any failure is only logged
    // by the task's onError.
    ThreadsUtil.runInSeparateThread(
        SimpleStaticRequestTaskExecutor.defaultForSuper(UPDATE_DEFAULT_TASK_ESTIMATE_TASK));
  }
  
  /**
   * Shared task run by updateDefaultTaskEstimate() through an executor made at each call. Any
   * IOException or RuntimeException is caught and logged through onError, so a failed update never
   * propagates to the separate thread that runs it.
   */
  private static final RequestTask UPDATE_DEFAULT_TASK_ESTIMATE_TASK =
      new RequestTask()
      {
        @Override
        public final void execute(Context context)
        {
          try
          {
            PMUtil.updateDefaultTaskEstimate(context);
          }
          catch (IOException | RuntimeException e)
          {
            onError(e);
          }
        }
        
        @Override
        public final void onError(Exception e)
        {
          Debug.logError(e, "Failed to update default task estimate");
        }
        
        public final void onSuccessfulCompletion()
        { /*no-op*/
        }
        
        @Override
        public final String getId()
        {
          return "update-default-task-estimate";
        }
      };
  
  private static final String UPDATE_DEFAULT_TASK_ESTIMATE_SDL =
      "com.bralatix.sdl.tasks.burn#update-default-estimate";
  
  
  /**
   * Evaluates the burn-down SDL function for its side effects only; the output goes to a null
   * writer and is discarded.
   */
  public static final void updateDefaultTaskEstimate(Context ctx) throws IOException
  {
    ctx.getSdlFactory().createSdlEvaluator(
          ctx,
          UPDATE_DEFAULT_TASK_ESTIMATE_SDL)
          .eval(NullPrintWriter.createDefaultInstance());
  }

    
  /**
   * Single JVM-wide monitor shared through getBurnDbWriteLockObject(); callers that write burn
   * data must all synchronize on this same instance for the lock to mean anything.
   */
  private static final Object BURN_DB_WRITE_LOCK_OBJECT = new Object();
  
  public static final Object getBurnDbWriteLockObject() 
  {
    return BURN_DB_WRITE_LOCK_OBJECT; 
  }

  
  /**
   * These two values are also used to build the names read in getSeparatorEntryFqids, so changing
   * either changes which stored properties are found.
   */
  private static final String PROJ_ATTR_NAME_ORDER_PREFIX = "order_",
      PROJ_ATTR_NAME_ORDER_OPTIONAL_SUFFIX = "_s";

  
  /**
   * A pattern which matches project properties whose names correspond to the
   * order of entries of some type.  The following groups are available:
   * <ol>
   *   <li>Prefix - the first part of the order property stored on the
   *     project, e.g., <code>order_EntryType_</code>, where "EntryType"
   *     is the name of the entry type of the entry in the 2nd group</li>
   *   <li>FQID - the FQID of the first entry whose order is specified</li>
   *   <li>Suffix - the optional portion of the property
   *     name which is used to store <i>separator info</i> about this
   *     list ordering</li>
   * </ol>
   */
  public static final Pattern PROJ_ATTR_NAME_FORMAT_ORDER =
      Pattern.compile(
          "(" + PMUtil.PROJ_ATTR_NAME_ORDER_PREFIX + "[^0-9]*)([1-9][0-9]*)(" 
              + PROJ_ATTR_NAME_ORDER_OPTIONAL_SUFFIX + ")*");
  
  /**
   * 
   * @param originalId2copyId
   *          map whose keys are the TractionIds of some entries in a
   *          copied project and whose values are the corresponding
   *          TractionIds in the copy
   * @param adminUserContext
   *          user context of an admin with read-write/read-transaction
   *          permissions in the source project (i.e., project whose
   *          Project objects serve as keys in <code>originalId2copyId</code>
   * @return sequence of PropStore objects of the original projects and of
   *          the copied projects which received translated properties with
   *          names matching <code>PROJ_ATTR_NAME_FORMAT_ORDER</code>
   */
  public static final Iterable<PropStore> getTractionIdPropertiesForCopyIdTranslation(
          Map<TractionId,TractionId> originalId2copyId,
          UserContext adminUserContext)
  {
    // Keyed by project so that each project's PropStore is fetched once and reused; both original
    // and copied projects end up here.
    Map<Project,PropStore> ret = new HashMap<>();
    
    Function<Project_,PropStore> projPropStoreProvider =
        getProjectPropStoreProvider(adminUserContext);
    
    // A set, so a project holding many copied entries is scanned only once.
    Set<Project_> projs = new HashSet<>();
    
    for(TractionId origId : originalId2copyId.keySet())
    {
      projs.add((Project_) origId.getProject());
    }
    
    for (Project_ proj : projs)
    {
      PropStore origProjProps =
          CollectionsUtil.getOrCreateAndPut(ret, proj, projPropStoreProvider);
      
      for (String origPropName : origProjProps.getPropertyNames())
      {
        Matcher m = PROJ_ATTR_NAME_FORMAT_ORDER.matcher(origPropName);
        // The group-2 digit class requires a number with no leading zero.
        if (m.matches())
        {
          long origFqid = NativeTypeConversion.stringToLong(
              m.group(2), Long.MIN_VALUE);
          // Long.MIN_VALUE is the fallback for an unparseable number; such properties are skipped.
          if (origFqid != Long.MIN_VALUE)
          {
            // The map is keyed by original ids, so the id built from the FQID is converted back
            // with getOriginal() before lookup.
            TractionId copyId = originalId2copyId.get(
                Engine.atoms.getEntryId(origFqid).getOriginal());
            if (copyId != null)
            {
              String newPropValue = getUpdatedOrderPropertyValue(
                  origProjProps.getProperty(origPropName),
                  originalId2copyId);
              // If none of the listed FQIDs were copied, no property is written on the copy rather
              // than an empty list.
              if (!newPropValue.isEmpty())
              {
                PropStore newProjProps =
                    CollectionsUtil.getOrCreateAndPut(
                        ret,
                        ((Project_) copyId.getProject()),
                        projPropStoreProvider);
                // The copied name keeps the original prefix and suffix and swaps only the FQID,
                // e.g. order_Task_1234_s becomes order_Task_5678_s when entry 1234 was copied to
                // 5678.
                newProjProps.putProperty(
                    (m.group(1)
                     + copyId.getFqid()
                     + StringUtils.defaultString(m.group(3))),
                    newPropValue);
              }
            }
          }
        }
      }
    }
    
    // The returned stores are the ones written to above; this method only fills them in, and the
    // caller is left to persist them.
    return new ArrayList<>(ret.values());
  }
  
  private static final Function<Project_,PropStore> getProjectPropStoreProvider(
      UserContext adminUserContext)
  {
      return new Function<Project_, PropStore>()
      {
        @Override
        public final PropStore apply(Project_ project)
        {
          return project.getProjectDataInterpreter().getPropStoreForReadWrite(
              adminUserContext);
        }
      };
  }
  
  /**
   * Maps a comma-separated FQID list to the copies' FQIDs and drops ids that were not copied,
   * keeping their order. For example, "10,20,30" with only 10→41 and 30→43 copied gives "41,43",
   * and an empty result means nothing was copied.
   */
  private static final String getUpdatedOrderPropertyValue(
      String orderPropValueStr, Map<TractionId,TractionId> originalId2copyId)
  {
    List<Long> list = new ArrayList<>();
    
    NativeTypeConversion.stringToList(
        orderPropValueStr, list, false, NativeTypeConversion.STRING2LONG, ",");
    
    StringBuilder newValue = new StringBuilder();
    
    for(Long oldOrderedFqid : list)
    {
      TractionId newId = originalId2copyId.get(
          Engine.atoms.getEntryId(oldOrderedFqid));
      if (newId != null)
      {
        if (newValue.length() > 0)
        {
          newValue.append(",");
        }
        newValue.append(newId.getFqid());
      }
    }
    
    return newValue.toString();
  }
  
  /**
   * Returns iterator over non-TTask child entries whose
   * order index is less than that of the supplied TTask
   * and greater than that of TTask's higher-order-index sibling
   * and/or greater than that of the TTask's closer ancestor's
   * highest-order-index non-TTask child entry.
   * @param jrequest SDK journal request
   * @param entryId entry id of TTask
   * @return iteration of non-TTask entries termed the TTask's
   *          separator entries
   */
  public static final EntryIterator getSeparatorEntries(
          CJournalRequest jrequest,
          final TractionId entryId)
  {
    final List<Entry> ret = new ArrayList<>();
    
    // Entries that cannot be read for this request are logged and left out, so the result can be
    // shorter than the stored list.
    for(Long fqid : getSeparatorEntryFqids(entryId))
    {
      try
      {
        ret.add(jrequest.getContext().getJournal().getEntry(
            Engine.atoms.getEntryId(fqid), jrequest));
      }
      catch (JournalException | AuthenticationException e)
      {
        Debug.logWarning(Debug.sdk, e, "");
      }
    }
    
    return new CollectionEntryIterator(ret, 0);
  }
  
  /**
   * Reads the order_<type>_<fqid>_s property from the entry's project. It yields an empty list
   * when the entry has no custom type or the property is absent or blank.
   */
  private static final Iterable<Long> getSeparatorEntryFqids(
      TractionId entryId)
  {
    String entryType = getEntryType(entryId);
    if (StringUtils.isBlank(entryType))
    {
      return Collections.emptyList();
    }
    
    String propName = PMUtil.PROJ_ATTR_NAME_ORDER_PREFIX
        + entryType + "_" + entryId.getFqid()
        + PMUtil.PROJ_ATTR_NAME_ORDER_OPTIONAL_SUFFIX;

    String fqidsListSpec = SimpleProperties.loadString(
        ((Project_)entryId.getProject()).getProjectDataInterpreter()
            .getPropertiesNoDefaults(),
        propName,
        null);
    
    if (StringUtils.isBlank(fqidsListSpec))
    {
      return Collections.emptyList();
    }
    
    List<Long> ret = new ArrayList<>();
    
    NativeTypeConversion.stringToList(fqidsListSpec, ret, false, NativeTypeConversion.STRING2LONG, ",");
    
    return ret;
  }
  
  /**
   * Returns null for an FQID out of range, and the caller treats that the same as a blank type.
   */
  private static final String getEntryType(TractionId entryId)
  {
    try
    {
      return Engine.meta.getEntryInfo(entryId.getFqid(), true).getCustomEntryType();
    }
    catch(EntryOutOfRangeException e)
    {
      return null;
    }

  }
}

/*
 * Describes one configured journal and carries it through loading, inspection, creation and live
 * use. The constructor fixes a mode; only USE mode gets a permissions cache and an
 * auxiliary-database connection provider up front. load() runs the subclass loader and then
 * JournalSingletons.init(), which builds the journal data, interpreter, properties and SDK journal
 * once. defaultInitEngineForThisJournal() puts this instance and its factories into Engine's
 * static fields, registers an event listener, and stores the auxiliary JDBC parameters that
 * DefaultConnectionProvider reads. Principal migrations go through one shared slot that allows a
 * single procedure at a time. DefaultJournalInfoGetProperty exposes journal facts as named string
 * properties.
 */
package core.traction.journal.admin;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.ExternalSessionIdManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.db.ConnectionWrapper;
import com.bralatix.sdk.db.DatabaseConnectionParametersInfo;
import com.bralatix.sdk.db.JdbcType;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.Replacement;
import com.bralatix.sdk.util.TestResult;
import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;
import core.traction.journal.JournalDriverHolder;
import core.traction.journal.JournalInitializedEvent;
import core.traction.journal.JournalWriteReadyEvent;
import core.traction.journal.Meta;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalData;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.draft.PrivateDraftManager;
import core.traction.journal.file.FileFactory;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.processor.ProcessorFactory;
import core.traction.sdk.AbstractJournalImpl;
import core.traction.sdk.JournalProperties_;
import core.traction.sdk.admin.PrincipalMetadataRecordManager;
import core.traction.sdk.db.JournalAuxiliaryJdbcParameters;
import core.traction.sdk.live.NotificationRecordManager;
import core.traction.sdk.search.DocumentStatusTrackerRecordManager;
import core.traction.sdk.search.NativeFulltextQuery;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.admin.AccountActivityTracker;
import tsi.admin.CLicenseInfo;
import tsi.admin.DbList;
import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.cache.FastPermissionsCache;
import tsi.cache.PermissionsCache;
import tsi.cache.PermissionsProvider;
import tsi.cache.PrincipalCacheOnlyPermissionsCache;
import tsi.config.ConfigurationManager;
import tsi.config.JournalConfig;
import tsi.sdk.Context_;
import tsi.sdk.admin.principal.PrincipalUtil;

//--------------------------------------------------------------------------------
public abstract class JournalInfo<J extends JournalInfo<J>> implements JournalInfoMBean
{
   public static final String SAMPLE_LICENSE_ID = "TSI Sample Journal";

   public static final String NO_DESC_AVAIL ="Unnamed Journal";

   /**
    * Configuration key that getUuid() reads the journal UUID from.
    */
   private static final String PROP_NAME_UUID = "guid";

   /**
    * The advertised property names. getProperty also accepts a few names that are not listed here:
    * "attachmentstore", "count_projects", "count_projects_all_formatted", "count_users" and
    * "count_users_formatted". The returned set is immutable, so callers cannot change it.
    */
   private static final Set<String> basicJournalInfoPropertyNames()
   {
      return ImmutableSet.of("current", "licenseid", "ownerkey", "display_name", "journalformatversion", "creationtractionversion", "creationdate", "creationuser",
            "filerepository", "userdirectory", "location", "config_display_name", "config_name", "rdb", "type",
            "count_projects_all", "count_projects_formatted", "count_projects_active", "count_projects_active_formatted", "count_projects_inactive", "count_projects_inactive_formatted",
            "count_users_all", "count_users_all_formatted", "count_users_active", "count_users_active_formatted", "count_users_inactive", "count_users_inactive_formatted",
            "count_entries", "count_entries_formatted");
   }

   //--------------------------------------------------------------------------------
   public static enum Mode
   {
      /**
       * The JournalInfo is ready for regular production use.
       */
      USE,
      /**
       * The JournalInfo is intended to be used simply for gathering some useful info, before switching to it for use.
       */
      INSPECTION,
      /**
       * The JournalInfo is intended to track the creation (as opposed to the use) of a new journal.
       */
      CREATION
   }

   //--------------------------------------------------------------------------------
   public final static class MBeans extends JmxBeanProvider
   {
      public MBeans(Configuration config)
      {
         super(config);
      }

      @Override
      public final void registerJmxBeans(final JmxRegistry reg)
      {
         // Engine.journal is read when this runs, so registration must come after
         // defaultInitEngineForThisJournal has set it.
         reg.addMBean(Engine.journal, "resources");
         // The method reference binds to whichever journal Engine.journal holds at this moment;
         // the JDBC parameters themselves are fetched again on each call.
         reg.addMBean(new DatabaseConnectionParametersInfo(Engine.journal::getAuxiliaryJdbcVal), "jdbc.aux");
      }
   }

   //--------------------------------------------------------------------------------
   public static interface CreationDetails
   {
      String getLicenseId();
      String getOwnerKey();
      String getDisplayName();
      String getJournalFormatVersion();
      String getTractionVersion();
      Date getDate();
      String getUserName();
   }

   //--------------------------------------------------------------------------------
   private final static class SimpleCreationDetails implements CreationDetails
   {
      private final String licenseId;
      private final String ownerKey;
      private final String displayName;
      private final String journalFormatVersion;
      private final String tractionVersion;
      private final Date date;
      private final String userName;

      /**
       * Stores every value exactly as given, with no null checks, and keeps the Date by reference
       * rather than copying it.
       */
      private SimpleCreationDetails(final String licenseId, final String ownerKey, final String displayName, final String journalFormatVersion,
            final String tractionVersion, final Date date, final String userName)
      {
         this.licenseId = licenseId;
         this.ownerKey = ownerKey;
         this.displayName = displayName;
         this.journalFormatVersion = journalFormatVersion;
         this.tractionVersion = tractionVersion;
         this.date = date;
         this.userName = userName;
      }

      @Override
      public final String getLicenseId()
      {
         return licenseId;
      }

      @Override
      public final String getOwnerKey()
      {
         return ownerKey;
      }

      @Override
      public final String getDisplayName()
      {
         return displayName;
      }

      @Override
      public final String getJournalFormatVersion()
      {
         return journalFormatVersion;
      }

      @Override
      public final String getTractionVersion()
      {
         return tractionVersion;
      }

      @Override
      public final Date getDate()
      {
         return date;
      }

      @Override
      public final String getUserName()
      {
         return userName;
      }
   }

   //--------------------------------------------------------------------------------
   public static interface PrincipalMigrationProcedure extends AutoCloseable
   {
      boolean isComplete();
      UserDirectory getUserDirectory();
   }

   //--------------------------------------------------------------------------------
   private static abstract class AbstractPrincipalMigrationProcedure implements PrincipalMigrationProcedure
   {
      /**
       * The thread that created the procedure. Only this thread may close it, and only this thread
       * sees the new-directory target.
       */
      private final Thread migrationThread;
      /**
       * Volatile so that other threads calling isComplete() see the flag right after close() sets
       * it on the migration thread.
       */
      private volatile boolean complete;

      AbstractPrincipalMigrationProcedure(final Thread migrationThread)
      {
         this.migrationThread = migrationThread;
      }

      @Override
      public final void close()
      {
         // Closing from any other thread throws IllegalStateException, so a try-with-resources
         // block must stay on the creating thread.
         if (!Thread.currentThread().equals(migrationThread)) throw new IllegalStateException();

         // The flag is set before onClose runs. A repeated close is therefore a no-op, and the
         // procedure stays complete even if onClose throws.
         if (!complete)
         {
            complete = true;
            onClose();
         }
      }

      @Override
      public final boolean isComplete()
      {
         return complete;
      }

      public final boolean isMigrationThread()
      {
         if (Thread.currentThread().equals(migrationThread))
            return true;
         else
            return false;
      }

      /**
       * Subclass hook that runs once, on the first close().
       */
      protected abstract void onClose();
   }

   //--------------------------------------------------------------------------------
   public final static class NewUserDirectoryPrincipalMigrationProcedure extends AbstractPrincipalMigrationProcedure
   {
      private final UserDirectory directory;

      /**
       * Private, so instances come only from principalMigration(directory), which checks the
       * journal's migration slot first.
       */
      private NewUserDirectoryPrincipalMigrationProcedure(final Thread migrationThread, UserDirectory directory)
      {
         super(migrationThread);
         this.directory = directory;
      }

      @Override
      public final String toString()
      {
         return "migration to " + directory;
      }

      /** The target directory is only visible from the migration thread. */
      @Override
      public final UserDirectory getUserDirectory()
      {
         // Any thread other than the migrating one gets null, so the target directory reaches
         // getMigrationUserDirectory() only for the migrating thread.
         if (isMigrationThread())
            return directory;
         else
            return null;
      }

      public final void run(final Context_ ctx, final Function<User_, Replacement<Principal>> user2principal,
            final Map<Principal, Principal> group2replacement)
      {
         // Only close() sets complete, so run may be called more than once before close; after
         // close it throws.
         if (isComplete()) throw new IllegalStateException("Already ran.");

         PrincipalUtil.migratePrincipals(ctx, this, user2principal, group2replacement);
      }

      /**
       * Leaves the journal's migration slot set. After this procedure closes,
       * checkMigratePrincipalsX() reports that a migration has already been completed, and no
       * further procedure can start on this instance.
       */
      @Override
      protected final void onClose()
      {
      }
   }

   //--------------------------------------------------------------------------------
   public static final CreationDetails createSimpleCreationDetails(final JournalCreationRecord record)
   {
      // Reads the license, owner, format and version fields from the record's tractionMetadata,
      // and the name from record.user. Both objects must be non-null, or this throws.
      return createSimpleCreationDetails(record.tractionMetadata.licenseId, record.tractionMetadata.ownerKey, record.displayName, record.tractionMetadata.journalFormatVersionId,
            record.tractionMetadata.tractionVersionId, record.date, record.user.name);
   }

   public static final CreationDetails createSimpleCreationDetails(final String licenseId, final String ownerKey, final String displayName,
         final String journalFormatVersion, final String tractionVersion, final Date date, final String userName)
   {
      return new SimpleCreationDetails(licenseId, ownerKey, displayName, journalFormatVersion, tractionVersion, date, userName);
   }

   //--------------------------------------------------------------------------------
   public final class PrincipalReplacementMigrationProcedure extends AbstractPrincipalMigrationProcedure
   {
      /**
       * An inner (non-static) class, so that onClose can clear the owning journal's migration
       * slot.
       */
      private PrincipalReplacementMigrationProcedure(final Thread migrationThread)
      {
         super(migrationThread);
      }

      @Override
      public final String toString()
      {
         return "principal replacements";
      }

      @Override
      public final UserDirectory getUserDirectory()
      {
         // Unlike the new-directory procedure, every thread gets the directory that is currently
         // in use.
         return AuthProvider.getCurrentUserDirectory();
      }

      public final void run(final Context_ ctx, final Map<Principal, Principal> target2replacement)
      {
         if (isComplete()) throw new IllegalStateException("Already ran.");

         PrincipalUtil.replacePrincipals(ctx, this, target2replacement);
      }

      @Override
      protected final void onClose()
      {
         // Empties the journal's slot, so a later migration or replacement can start.
         clearPrincipalMigration();
      }
   }

   //--------------------------------------------------------------------------------
   /** Provides connections to the journal's auxiliary database. */
   public final class DefaultConnectionProvider implements JdbcUtil.ConnectionProvider
   {
      @Override
      public final String toString()
      {
         return "Default ConnectionProvider";
      }

      @Override
      public final Connection getConnection() throws SQLException
      {
         // Each call reads the JDBC parameters from JournalSingletons again, so it follows the
         // latest setJdbcAux. They stay null until defaultInitEngineForThisJournal has run.
         return jdbcVal().getConnection();
      }

      @Override
      public final JdbcType getType()
      {
         return jdbcVal().getType();
      }

      public final ConnectionWrapper getWrappedConnection() throws SQLException
      {
         return jdbcVal().getWrappedConnection();
      }

      private final JournalAuxiliaryJdbcParameters jdbcVal()
      {
         return JournalInfo.this.getAuxiliaryJdbcVal();
      }
   }

   //--------------------------------------------------------------------------------
   protected class DefaultJournalInfoGetProperty implements GetProperty
   {
      public DefaultJournalInfoGetProperty()
      {
      }

      @Override
      public Set<String> getPropertyNames()
      {
         return JournalInfo.basicJournalInfoPropertyNames();
      }

      @Override
      public String getProperty(String propertyName)
      {
         // Count properties query the project and user managers, or the entries, only when this is
         // the current journal; otherwise they come back as "?". Unknown names return null.
         return switch (propertyName)
         {
            case "current" -> NativeTypeConversion.booleanToString(isCurrent());
            case "licenseid" -> getCreationDetails().getLicenseId();
            case "ownerkey" -> getCreationDetails().getOwnerKey();
            case "display_name" -> getCreationDetails().getDisplayName();
            case "journalformatversion" -> getCreationDetails().getJournalFormatVersion();
            case "creationtractionversion" -> getCreationDetails().getTractionVersion();
            // The creation date is rendered in the FULL date and FULL time styles of DateFormats.
            case "creationdate" -> DateFormats.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(getCreationDetails().getDate());
            case "creationuser" -> getCreationDetails().getUserName();
            // Two names lead to the same value.
            case "filerepository", "attachmentstore" -> getFileRepositoryDisplayName();
            case "userdirectory" -> getUserDirectoryDisplayName();
            case "location" -> getLocation();
            case "config_display_name" -> config.getDisplayName();
            case "config_name" -> config.getConfiguration().getName();
            case "rdb" -> NativeTypeConversion.booleanToString(isRdb());
            case "type" -> config.getTypeAlias();
            // The plain variant gives digits only, for example 12 becomes "12". The "_formatted"
            // variants go through NumberFormats.getFormattedWholeNumber.
            case "count_projects", "count_projects_all" -> getCountIntString(getProjectCount().getTotal());
            case "count_projects_formatted", "count_projects_all_formatted" -> getCountWholeNumberString(getProjectCount().getTotal());
            case "count_projects_active" -> getCountIntString(getProjectCount().getActive());
            case "count_projects_inactive" -> getCountIntString(getProjectCount().getInactive());
            case "count_projects_active_formatted" -> getCountWholeNumberString(getProjectCount().getActive());
            case "count_projects_inactive_formatted" -> getCountWholeNumberString(getProjectCount().getInactive());
            case "count_users", "count_users_all" -> getCountIntString(getUserCount().getTotal());
            case "count_users_active" -> getCountIntString(getUserCount().getActive());
            case "count_users_inactive" -> getCountIntString(getUserCount().getInactive());
            case "count_users_formatted", "count_users_all_formatted" -> getCountWholeNumberString(getUserCount().getTotal());
            case "count_users_active_formatted" -> getCountWholeNumberString(getUserCount().getActive());
            case "count_users_inactive_formatted" -> getCountWholeNumberString(getUserCount().getInactive());
            case "count_entries" -> getCountLongString(getRawEntryCount());
            case "count_entries_formatted" -> getCountWholeNumberString(getRawEntryCount());
            // The null label makes a null property name return null instead of making the switch
            // throw NullPointerException.
            case null, default -> null;
         };
      }

      private final String getUserDirectoryDisplayName()
      {
         // The current journal reports its live directory. Any other journal looks up the
         // directory name saved in its journal data in the configured directory list.
         if (isCurrent())
            return AuthProvider.getCurrentUserDirectory().getDisplayName();
         else
            return ConfigurationManager.getUserDirectories().getUserDirectoryDisplayName(getJournalDataInterpreter().getUserDirectoryName());
      }

      private final String getFileRepositoryDisplayName()
      {
         // fileRepository is set only by updateFileRepository. Until then the display name comes
         // from the repository named by the "attachmentstore" journal property, or "?" when no
         // repository of that name is configured.
         FileRepository store = getFileRepository();
         if (store == null)
         {
            String storeName = getJournalProperties().getProperty("attachmentstore");
            if (null == (store = ConfigurationManager.getFileRepositories().getRepository(storeName)))
               return "?";
         }

         return store.getDisplayName();
      }

      private final AtomCounts getProjectCount()
      {
         // Journals that are not current are never queried. Their counts are built from -1 values,
         // and any negative count reaches the caller as "?".
         if (isCurrent())
            return admin().getProjectManager().getProjectCount();
         else
            return new SimpleAtomCounts(-1, -1);
      }

      private final AtomCounts getUserCount()
      {
         if (isCurrent())
            return admin().getUserManager().getUserCount();
         else
            return new SimpleAtomCounts(-1, -1);
      }

      private final long getRawEntryCount()
      {
         // The JournalInfo.this qualifier is needed here; without it the call would resolve to
         // this private method and recurse forever.
         if (isCurrent())
            return JournalInfo.this.getRawEntryCount();
         else
            return -1;
      }

      private final String getCountIntString(final int count)
      {
         // A negative count stands for "unknown": -1 gives "?", while 0 gives "0".
         if (count >= 0)
            return NativeTypeConversion.intToString(count);
         else
            return "?";
      }

      private final String getCountLongString(final long count)
      {
         if (count >= 0)
            return NativeTypeConversion.longToString(count);
         else
            return "?";
      }

      private final String getCountWholeNumberString(final long count)
      {
         if (count >= 0)
            return NumberFormats.getFormattedWholeNumber(count);
         else
            return "?";
      }
   }

   //--------------------------------------------------------------------------------
   private final class JournalSingletons
   {
      /**
       * Set only through setJdbcAux from defaultInitEngineForThisJournal; init and reInit do not
       * touch it.
       */
      private volatile JournalAuxiliaryJdbcParameters jdbcAux;
      /**
       * The four fields below are volatile because the outer getters read them without taking this
       * object's lock.
       */
      private volatile JournalData<J> journalData;
      private volatile JournalDataInterpreter journalDataInterpreter;
      private volatile JournalProperties_ journalProperties;
      private volatile AbstractJournalImpl<J> journalImpl;

      private volatile boolean initialized = false;
      /**
       * Runs only once. The flag is set after loading, so if loading throws, a later call tries
       * again. Use reInit to force a fresh load.
       */
      public final synchronized void init() throws IOException
      {
         // The method is synchronized, so concurrent first callers wait and only one of them
         // loads.
         if (initialized) return;

         // NOTE: no special handling here to check for requiresRebuildOnSwitch()
         journalData = loadJournalData();
         // Each object is built from the one before it. createSdkJournal runs last, so anything it
         // reads through the outer getters is already set.
         journalDataInterpreter = JournalDataInterpreter.createInstance(journalData);
         journalProperties = JournalProperties_.forJournalDataInterpreter(journalDataInterpreter);
         journalImpl = createSdkJournal();
         initialized = true;
      }

      public final void setJdbcAux(final JournalAuxiliaryJdbcParameters jdbcAux)
      {
         this.jdbcAux = jdbcAux;
      }

      /**
       * Unlike init(), this reloads every time and replaces all four objects. Readers that do not
       * lock can briefly see new data next to an older interpreter until the last assignment
       * finishes.
       */
      public final synchronized void reInit() throws IOException
      {
         // NOTE: no special handling here to check for requiresRebuildOnSwitch()
         journalData = loadJournalData();
         journalDataInterpreter = JournalDataInterpreter.createInstance(journalData);
         journalProperties = JournalProperties_.forJournalDataInterpreter(journalDataInterpreter);
         journalImpl = createSdkJournal();
         initialized = true;
      }
   }

   //--------------------------------------------------------------------------------
   private final JournalInfo<J>.JournalSingletons journal = new JournalSingletons();
   /**
    * Null in INSPECTION and CREATION modes.
    */
   private final JournalInfo<J>.DefaultConnectionProvider defaultConnectionProvider;
   /**
    * Volatile because getPermissionsCache(provider) may replace the cache after construction.
    */
   private volatile PermissionsCache permsCache;

   private final JournalConfig<J> config;
   protected final Mode mode;

   /**
    * Null until updateFileRepository runs, either through configureFileRepositoryNoWebdav or
    * onBeforeWebdavServletInit, or when attachment-store caches are cleared.
    */
   private volatile FileRepository fileRepository;
   /**
    * Set only by selectForProcess() and never cleared.
    */
   private volatile boolean selectedForProcess;
   /**
    * Holds at most one procedure. It is assigned under this object's lock in
    * setPrincipalMigrationProcedure and cleared only when a replacement procedure closes.
    */
   private volatile PrincipalMigrationProcedure principalMigration;

   //--------------------------------------------------------------------------------
   protected JournalInfo(JournalConfig<J> config, Mode mode)
   {
      this.config = config;
      this.mode = mode;

      // Both switches must cover every mode. For INSPECTION and CREATION, getPermissionsCache()
      // returns null until getPermissionsCache(provider) creates a FastPermissionsCache.
      permsCache = switch (mode)
      {
         case USE -> new PrincipalCacheOnlyPermissionsCache(this);
         case INSPECTION, CREATION -> null;
      };

      defaultConnectionProvider = switch(mode)
      {
         case USE -> new DefaultConnectionProvider();
         case INSPECTION, CREATION -> null;
      };
   }

   //--------------------------------------------------------------------------------
   public final JournalConfig<J> getJournalConfig()
   {
      return config;
   }

   public final JournalInfo.Mode getMode()
   {
      return mode;
   }

   /**
    * Was the journal selected for use?
    *
    * @return true if the journal was selected for use.
    */
   public final boolean isInUse()
   {
      // True only once selectForProcess() has run.
      if (selectedForProcess)
         return true;
      else
         return false;
   }

   /**
    * Was the journal selected for creation?
    *
    * @return true if the journal is being created.
    */
   public final boolean isBeingCreated()
   {
      // Compares object identity with Engine.newJournal, so another instance with the same
      // configuration does not count.
      if (Engine.newJournal == this)
         return true;
      else
         return false;
   }

   //--------------------------------------------------------------------------------
   public abstract CreationDetails getCreationDetails();

   public String getDisplayName()
   {
      // The interpreter exists only after initJournalData(); before that, this call throws
      // NullPointerException.
      String ret = getJournalDataInterpreter().getDisplayName();

      // The creation record's name is used only when the journal data has none.
      if (ret == null)
         ret = getCreationDetails().getDisplayName();

      return ret;
   }

   public String getDescriptionString()
   {
      final String displayName = getDisplayName();
      // A blank name, such as "" or "   ", also triggers the subclass fallback.
      if (StringUtils.isNotBlank(displayName))
         return displayName;
      else
         return getFallbackDescriptionString();
   }

   protected abstract String getFallbackDescriptionString();

   public final String printInfo()
   {
      // The result reads like "id=x, uuid=..., licenseID=..., ", with every field followed by ",
      // ". The uuid and creation sections are left out when they are null, and the subclass
      // appends its own fields last.
      final StringBuilder ret = new StringBuilder();

      ret.append("id=");
      ret.append(getId());
      ret.append(", ");

      {
         final UUID uuid = getUuid();
         if (uuid != null)
         {
            ret.append("uuid=");
            ret.append(uuid);
            ret.append(", ");
         }
      }

      {
         final CreationDetails details = getCreationDetails();

         if (details != null)
         {
            ret.append("licenseID=");
            ret.append(details.getLicenseId());
            ret.append(", ");

            ret.append("ownerKey=");
            ret.append(details.getOwnerKey());
            ret.append(", ");

            ret.append("displayName=");
            ret.append(details.getDisplayName());
            ret.append(", ");

            ret.append("journalFormatVer=");
            ret.append(details.getJournalFormatVersion());
            ret.append(", ");

            ret.append("tractionVer=");
            ret.append(details.getTractionVersion());
            ret.append(", ");

            ret.append("createDate=");
            ret.append(details.getDate());
            ret.append(", ");

            ret.append("createUser=");
            ret.append(details.getUserName());
            ret.append(", ");
         }
      }

      printCustomInfo(ret);

      return ret.toString();
   }

   protected abstract void printCustomInfo(final StringBuilder builder);

   //--------------------------------------------------------------------------------
   public final void load(final TestResultHandler handler)
   {
      try
      {
         // The subclass loader runs first, then the shared journal data is built. An IOException
         // from either step goes to the handler instead of the caller; other exceptions still
         // propagate.
         load_(handler);
         initJournalData();
      }
      catch (IOException e)
      {
         handler.onFailure(e);
      }
   }

   protected final void reInitJournalData() throws IOException
   {
      journal.reInit();
   }

   public final void initJournalData() throws IOException
   {
      journal.init();
   }

   /**
    * Called from JournalSingletons.init and reInit while their lock is held.
    */
   protected abstract JournalData<J> loadJournalData() throws IOException;

   protected abstract void load_(final TestResultHandler handler) throws IOException;

   protected abstract AbstractJournalImpl<J> createSdkJournal();

   //--------------------------------------------------------------------------------
   protected abstract void appendCustomBasicFeedback(final StringBuilder buffer, final String lineSep);

   public void formatForFeedback(StringBuilder buffer)
   {
      formatForFeedback(buffer, "\n");
   }

   public void formatForFeedback(StringBuilder buffer, String lineSep)
   {
      // getCreationDetails() must not return null here. Only the date is checked, and a null date
      // prints as an empty string.
      final CreationDetails details = getCreationDetails();
      String createDate = "";
      if (details.getDate() != null)
         createDate = details.getDate().toString();

      // Every label is padded to 16 characters and followed by ": ", so the values line up in one
      // column. The block ends with an extra blank line.
      CLicenseInfo.formatFeedbackSectionTitle(buffer, "Journal Information");
      buffer.append(lineSep);
      appendCustomBasicFeedback(buffer, lineSep);
      buffer.append("     Description: ").append(StringUtils.defaultString(getDisplayName()));
      buffer.append(lineSep);
      // Always reports the directory currently in use, whichever journal this object describes.
      UserDirectory userdir = AuthProvider.getCurrentUserDirectory();
      buffer.append("  User Directory: ").append(userdir.getDisplayName()).append(" (").append(userdir.getName()).append(")");
      buffer.append(lineSep);
      // Needs fileRepository to be set already and the admin managers to be available.
      buffer.append(" File Repository: ").append(getFileRepository().getDisplayName());
      buffer.append(lineSep);
      buffer.append(" Active Accounts: ").append(admin().getUserManager().getUserCount().getActive());
      buffer.append(lineSep);
      buffer.append(" Active Projects: ").append(admin().getProjectManager().getProjectCount().getActive());
      buffer.append(lineSep);
      // Adds the per-project breakdown from countEntries(), for example "3+0+7=10".
      buffer.append("     Entry Count: ").append(countEntries());
      buffer.append(lineSep);
      buffer.append("      License ID: ").append(StringUtils.defaultString(details.getLicenseId()));
      buffer.append(lineSep);
      buffer.append("        Owner ID: ").append(StringUtils.defaultString(details.getOwnerKey()));
      buffer.append(lineSep);
      buffer.append("  Journal Format: ").append(StringUtils.defaultString(details.getJournalFormatVersion()));
      buffer.append(lineSep);
      buffer.append("Traction Version: ").append(StringUtils.defaultString(details.getTractionVersion()));
      buffer.append(lineSep);
      buffer.append("   Creation Date: ").append(createDate);
      buffer.append(lineSep);
      buffer.append("      Created By: ").append(StringUtils.defaultString(details.getUserName()));
      buffer.append(lineSep);
      buffer.append(lineSep);
   }

   public final FileRepository getFileRepository()
   {
      return fileRepository;
   }

   public abstract File getAttachmentsDirectory();

   /**
    * Builds the repository only when none exists yet. onBeforeWebdavServletInit, by contrast,
    * always rebuilds it and first sets the Slide connection parameters.
    */
   public final void configureFileRepositoryNoWebdav()
   {
      if (fileRepository == null)
         updateFileRepository();
   }

   /**
    * The configuration name. isCurrent() compares this same name, and toString() prints it.
    */
   public String getId()
   {
      return config.getName();
   }

   public UUID getUuid()
   {
      // Read from the "guid" configuration property. It can be null, which is why printInfo checks
      // it.
      return SimpleProperties.loadUuid(config.getConfiguration(), PROP_NAME_UUID);
   }

   public long getRawEntryCount()
   {
      long total = 0;

      // Each project adds its last entry id plus one, so ids are taken to start at 0. Projects
      // with last ids 4 and 9 give 5 + 10 = 15.
      for (final Project_ project: atoms().getProjects())
         total += (project.getLastEntryId() + 1);

      return total;
   }

   /**
    * Builds a breakdown such as "3+0+7=10". Ids run from 0 up to and including the last
    * project id, so every project is counted. Any failure while counting one project is
    * counted as 0 so the rest of the breakdown still prints.
    */
   public String countEntries()
   {
      final ProjectManager<?, ?> mgr = admin().getProjectManager();
      final StringBuilder sb = new StringBuilder();
      int total = 0;
      // With no projects the loop never runs, and the result is just "=0".
      int max = mgr.getLastProjectId();

      for (int id = 0; id <= max; id++)
      {
         int cur;
         try
         {
            cur = mgr.getEntryCount(id);
         }
         catch (Throwable t)
         {
            cur = 0;
         }

         // The "+" separator goes before every term except project 0's.
         if (id == 0)
            sb.append(cur);
         else
            sb.append("+").append(cur);

         total += cur;
      }

      sb.append("=").append(total);

      return sb.toString();
   }

   //--------------------------------------------------------------------------------
   public abstract GetProperty getProperties();

   public abstract TestResult canFindAndUse();

   /** Returns whether the specified URL is an attachment for the journal. See {@link #containsFile(File)} for details. */
   public boolean containsURL(final String url)
   {
      // Only one leading "/" is removed, so "/a/b.txt" becomes "a/b.txt". The result is turned
      // into a platform path and passed to containsFile.
      if (url == null)
         return false;
      else
         return containsFile(getFileForUrl(Strings.CS.removeStart(url, "/")));
   }

   protected File getFileForUrl(final String url)
   {
      // Builds a File from the path alone, with no base directory, so a relative path is resolved
      // against the working directory when the File is used.
      return new File(JavaFileUtil.platformSpecificPath(url));
   }

   /** Returns whether the specified file is an attachment for the journal. */
   public abstract boolean containsFile(final File file);

   /**
    * These four getters return null until initJournalData() has run, and after reInitJournalData()
    * they return the new objects.
    */
   public final JournalDataInterpreter getJournalDataInterpreter()
   {
      return journal.journalDataInterpreter;
   }

   public final JournalData<J> getJournalData()
   {
      return journal.journalData;
   }

   public final JournalProperties_ getJournalProperties()
   {
      return journal.journalProperties;
   }

   public final AbstractJournalImpl<J> getSdkJournalImpl()
   {
      return journal.journalImpl;
   }

   public abstract String getLocation();

   public abstract Date getFirstEntryDate();

   public abstract Date getLastEntryDate();

   /**
    * Null unless the journal was constructed in USE mode.
    */
   public final JournalInfo<J>.DefaultConnectionProvider getDefaultAuxiliaryDatabaseConnectionProvider()
   {
      return defaultConnectionProvider;
   }

   public abstract JournalAuxiliaryJdbcParameters createDefaultExtensionsInstance(final JournalAuxiliaryJdbcParameters.Creator creator);

   public final String getDbUrl(final String pathInDb)
   {
      // Worked cases for a root R: "a" gives "R/a", "/a" gives "R/a", "" gives "R/", and null
      // gives null.
      if (pathInDb == null)
         return null;

      final StringBuilder ret = new StringBuilder(getDbUrlRoot());

      if (pathInDb.isEmpty() || (pathInDb.charAt(0) != '/'))
         ret.append('/');

      ret.append(pathInDb);

      return ret.toString();
   }

   public final void selectForProcess()
   {
      // The flag is set before the hook runs, so the hook already sees isInUse() return true.
      this.selectedForProcess = true;
      onSelectedForProcess();
   }

   //--------------------------------------------------------------------------------
   public abstract boolean isRdb();

   public abstract void checkWebdavMigrationAvailableX();

   public abstract JournalDriverHolder<?, ?> getDriverHolder();

   public abstract String getUnlicensedFeatureMessage(final CLicenseInfo licenseInfo);

   public abstract void initEngineForThisJournal();

   public final void migrateAnyJournalProperties(final double lastRunWith) throws IOException
   {
      // Values of 6.111 or higher skip the migration. For example, 6.0 runs it and 6.2 does not.
      if (lastRunWith >= 6.111d) return;

      Debug.logImportantInfo("Performing journal property migrations (last run with " + lastRunWith + ").");
      admin().getJournalManager().migratePropertyNames();
      Debug.logImportantInfo("Journal property migrations complete.");
   }

   /** Returns whether the DB drivers should be closed and reopened for each open/close journal op */
   public abstract boolean requiresRebuildOnSwitch();
   /** Returns whether the DB drivers must be completely rebuilt after newly-created journal is initially opened */
   public abstract boolean requiresRebuildAfterCreation();
   /** Returns whether the contents of an entry rec must be tokenized before writing, or whether same text can be used to preview and as part of search indexing */
   public abstract boolean requiresTokenizedEntryRecordContent();
   public abstract boolean isFulltextIndexAvailable();

   /** Returns whether the full text index of this journal should be used for the given query text */
   public boolean canUseFulltextIndex(final NativeFulltextQuery query)
   {
      // Literal queries never use the index, even when one is available.
      if (! isFulltextIndexAvailable())
         return false;
      else if (query.isLiteral())
         return false;
      else
         return true;
   }

   //--------------------------------------------------------------------------------
   /**
    * @return the Atom Factory to use in creating Atoms appropriate to this journal
    */
   public abstract AtomFactory<?, ?, ?, ?, ?, ?> atoms();

   /**
    * @return the Admin Factory to use in creating Admin Atoms and Managers appropriate to this journal
    */
   public abstract AdminFactory<?, ? extends User_, ? extends Project_, ? extends LabelName_, J> admin();

   /**
    * @return the Meta Factory to use in creating Meta Atoms and Managers appropriate to this journal
    */
   public abstract Meta<?, ?, ?, ?, ?, ?> meta();

   /**
    * @return the File Factory to use in creating File Atoms and Util methods appropriate to this journal
    */
   public abstract FileFactory files();

   /**
    * @return the Processor methods to use appropriate for this journal
    */
   public abstract ProcessorFactory<J> processors();

   //--------------------------------------------------------------------------------
   public abstract NotificationRecordManager notificationManager();

   public abstract AccountActivityTracker accountActivityTracker();

   public abstract DocumentStatusTrackerRecordManager docStatusTrackerManager();

   public abstract PrivateDraftManager privateDraftManager();

   public abstract ExternalSessionIdManager getExternalSessionIdManager();

   public abstract PrincipalMetadataRecordManager principalMetadataManager();

   //--------------------------------------------------------------------------------
   public abstract void onAfterJournalInit() throws CannotInitializeException;

   //--------------------------------------------------------------------------------
   public abstract boolean isLocked(final PrintWriter out) throws IOException;

   public abstract boolean isDirty(final PrintWriter out) throws IOException;

   //--------------------------------------------------------------------------------
   public final PermissionsCache getPermissionsCache()
   {
      // Null in INSPECTION and CREATION modes until getPermissionsCache(provider) has been called.
      return permsCache;
   }

   public final PermissionsCache getPermissionsCache(PermissionsProvider permsProvider)
   {
      // An existing FastPermissionsCache is kept with its current contents, and only its provider
      // is swapped. A null cache, or the cache made for USE mode, is replaced by a new
      // FastPermissionsCache.
      if (permsCache instanceof FastPermissionsCache)
      {
         FastPermissionsCache cache = (FastPermissionsCache)permsCache;
         cache.setPermissionsProvider(permsProvider);
      }
      else
         permsCache = new FastPermissionsCache(this, permsProvider);

      return permsCache;
   }

   //--------------------------------------------------------------------------------
   /**
    * Hook for journal-specific diagnostic output on exit. Does nothing by default.
    */
   public void debugLogOnExit()
   {
   }

   /*
    * Diagnostic method for the number of active sessions to journal databases.
    * Returns 0 for non-DB journals.
    */
   @Override
   public int getOpenJournalDbDrivers()
   {
      // Default for journals without a database; subclasses override it.
      return 0;
   }

   //--------------------------------------------------------------------------------
   /** Get the name of the Journal, and its location */
   @Override
   public String toString()
   {
      return getJournalConfig().getName() + " => " + this.getLocation();
   }

   public Properties getSlideInitProperties()
   {
      // The path comes from the journal the engine is using (Engine.journal), not necessarily from
      // this instance.
      String initConfigFilePath = Engine.journal.getSlideInitConfigurationFilePath();

      Properties initProperties = new Properties();
      PropertiesUtil.loadProperties(initProperties, initConfigFilePath);

      return initProperties;
   }

   public String getFulltextIndexInfo()
   {
      // Default for journals without a full-text index; subclasses override it.
      return "none";
   }

   public final void onBeforeWebdavServletInit()
   {
      // The Slide parameters are set before the repository is rebuilt. Unlike
      // configureFileRepositoryNoWebdav, this always replaces the repository.
      setSlideConnectionParameters();
      updateFileRepository();
   }

   public final void initPermissionsCacheProjectMax()
   {
      // Project ids start at 0, so a last id of 41 gives room for 42 projects. It runs on
      // JournalInitializedEvent and needs a non-null permissions cache.
      getPermissionsCache().setProjectMax(admin().getProjectManager().getLastProjectId() + 1);
   }

   public final boolean isCurrent()
   {
      final DbList dbList = DbList.getInstance();

      // Compares configuration names rather than instances, so an INSPECTION instance for the same
      // configuration as the current journal also counts as current.
      if (dbList.getCurrent().getJournalConfig().getName().equals(getJournalConfig().getName()))
         return true;
      else
         return false;
   }

   public final NewUserDirectoryPrincipalMigrationProcedure principalMigration(final UserDirectory directory)
   {
      // The supplier runs only after the in-progress check, while the lock is held. The new
      // procedure is bound to the calling thread, which must also be the one that closes it.
      return setPrincipalMigrationProcedure(() -> new NewUserDirectoryPrincipalMigrationProcedure(Thread.currentThread(), directory));
   }

   public final PrincipalReplacementMigrationProcedure principalReplacement()
   {
      return setPrincipalMigrationProcedure(() -> new PrincipalReplacementMigrationProcedure(Thread.currentThread()));
   }

   public final boolean isInPrincipalMigration()
   {
      // A completed new-directory procedure stays in the slot, so this still returns true after
      // such a migration closes.
      if (principalMigration == null)
         return false;
      else
         return true;
   }

   public final UserDirectory getMigrationUserDirectory()
   {
      // The volatile field is read once, so the null check, the completion check and the directory
      // call all work on the same procedure.
      final PrincipalMigrationProcedure currentMigration = principalMigration;
      if (currentMigration == null)
         return null;

      if (currentMigration.isComplete())
         return null;

      return currentMigration.getUserDirectory();
   }

   public final void checkMigratePrincipalsX()
   {
      final PrincipalMigrationProcedure currentMigration = principalMigration;
      if (currentMigration == null)
      {
         // With no procedure in the slot, the subclass can still reject migration by throwing from
         // this hook.
         checkMigratePrincipalsSupportedX();
         return;
      }

      // Whenever a procedure is already in the slot, this throws, with a message that depends on
      // whether that procedure has completed.
      if (currentMigration.isComplete())
         throw new MessageException("A principal migration has already been completed.");
      else
         throw new MessageException("A principal migration is already in progress.");
   }

   public final JournalAuxiliaryJdbcParameters getAuxiliaryJdbcVal()
   {
      // Null until defaultInitEngineForThisJournal stores the parameters.
      return journal.jdbcAux;
   }

   //--------------------------------------------------------------------------------
   protected abstract String getDbUrlRoot();

   protected void onSelectedForProcess()
   {
   }

   /**
    * Performs necessary environment for the engine to use journals of this particular type.
    * Typically involves setting up managers / atom factories.
    */
   protected final void defaultInitEngineForThisJournal()
   {
      // The listener is registered before Engine's static fields point at this journal.
      // Cache-clearing and initialization events then reach this instance once it has taken over.
      Engine.events.register(getAdminEventListener());

      Engine.journal = this;

      Engine.atoms = atoms();
      Engine.admin = admin();
      Engine.meta = meta();
      Engine.files = files();
      Engine.processors = processors();

      // Runs after Engine.journal has been set to this instance.
      final JournalAuxiliaryJdbcParameters jdbcAux = JournalAuxiliaryJdbcParameters.loadMainInstance(this);
      if (jdbcAux.isDefault())
         Debug.logImportantInfo("Using default database service for auxiliary tables.");
      else
         Debug.logImportantInfo("Using " + jdbcAux.getType() + " database service at " + jdbcAux.getUrl() + " for auxiliary tables.");

      // Stored last. Until this point, DefaultConnectionProvider and the "jdbc.aux" bean have no
      // parameters to read.
      journal.setJdbcAux(jdbcAux);
   }

   protected abstract void setSlideConnectionParameters();
   protected abstract String getSlideInitConfigurationFilePath();

   //--------------------------------------------------------------------------------
   protected void checkMigratePrincipalsSupportedX()
   {
   }

   //--------------------------------------------------------------------------------
   private final void updateFileRepository()
   {
      final FileRepository use = getJournalDataInterpreter().createFileRepository();

      // A missing repository is a configuration error. The previous repository, if any, stays in
      // place.
      if (use == null) throw new ConfigurationException("No FileRepository could be loaded for this journal.");

      // The repository is initialized before it is published, so getFileRepository() never returns
      // one that has not been initialized. If init throws, the old repository is kept.
      use.init();
      fileRepository = use;
   }

   //--------------------------------------------------------------------------------
   private final Object getAdminEventListener()
   {
      // An anonymous listener whose methods carry Guava's @Subscribe, so the event bus calls each
      // method for events of its parameter type.
      return new Object()
      {
         @Subscribe
         public final void handleJournalInitializedEvent(final JournalInitializedEvent event)
         {
            // Sizes the permissions cache once the journal is initialized, which needs the project
            // manager to be ready.
            initPermissionsCacheProjectMax();
         }

         @Subscribe
         public final void handleCachesClearedEvent(final CachesClearedEvent event)
         {
            // Permissions are expired here only when user directories were not cleared as well
            if (!event.getTypes().contains(CacheType.USER_DIRECTORIES) && event.getTypes().contains(CacheType.PERMISSIONS))
               ServerAdmin.getJournalInfo().getPermissionsCache().expireAll();

            // Clearing the attachment-store caches rebuilds the file repository from the journal
            // data.
            if (event.getTypes().contains(CacheType.ATTACHMENT_STORES))
               updateFileRepository();

            // A GENERAL clear also drops the cached user-to-principal mappings in this journal's
            // permissions cache.
            if (event.getTypes().contains(CacheType.GENERAL))
            {
               Debug.log.println("Clearing user<->principal mappings.");
               getPermissionsCache().expirePrincipalMappings();
            }
         }

         @Subscribe
         public final void handleJournalWriteReadyEvent(final JournalWriteReadyEvent event)
         {
            // Records that records may now be appended, once the journal reports it is ready for
            // writing.
            Engine.startup.setIsSafeToAppendRecords(true);
         }
      };
   }

   /**
    * Synchronized, so checking the slot and filling it happen as one step. Of two concurrent
    * callers, the second sees the first's procedure and gets a MessageException.
    */
   private final synchronized <T extends PrincipalMigrationProcedure> T setPrincipalMigrationProcedure(final Supplier<T> creator)
   {
      checkMigratePrincipalsX();

      final T ret = creator.get();
      this.principalMigration = ret;

      return ret;
   }

   private final void clearPrincipalMigration()
   {
      // Reached only from PrincipalReplacementMigrationProcedure.onClose.
      principalMigration = null;
   }
}

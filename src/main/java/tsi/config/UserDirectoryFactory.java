/*
 * Builds user directories, their principal types and their components from configuration files
 * under the "user" subdirectory of a configuration directory. The constructor runs initImpl while
 * a chained bootstrap configuration hands out this factory. initImpl loads principal type configs
 * from "types", applies permission configs from "permissions" to every Permission, registers the
 * standard metadata collection types and finally loads directory configs from "directories".
 * Callers then ask for directories by name in use, test or inspection mode. Directories call back
 * into the load and create methods, which build login managers, authenticators and permissions
 * managers reflectively from their configuration namespaces. Directories in use get these
 * components wrapped in session or caching decorators.
 */
package tsi.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.admin.SessionAuthenticator;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.PrincipalMapper;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.SessionLoginManager;
import com.bralatix.sdk.admin.StandardPrincipalMetadataCollectionType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryComponent;
import com.bralatix.sdk.config.UserDirectoryComponentFactory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.JournalDataInterpreter;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.pluggable.CachingPermissionsManager;
import tsi.sdk.admin.DefaultPrincipalMapper;
import tsi.sdk.admin.acl.AclPermissionsManager;
import tsi.sdk.admin.principal.BuiltInPrincipalType;
import tsi.sdk.admin.principal.NewProjectPlaceholderGroupType;
import tsi.sdk.admin.principal.SystemType;
import tsi.sdk.admin.principal.TractionType;
import tsi.sdk.settings.AdminPageTracker;

public final class UserDirectoryFactory extends AbstractConfiguredElementFactory implements UserDirectoryComponentFactory
{
   private static final String USER_DIR = "user";

   private static final String PERMISSIONS_DIR = "permissions";

   private static final String DIRECTORIES_DIR = "directories";

   private static final String TYPES_DIR = "types";

   public static final String PROP_NAME_SUB_LOGIN_MANAGERS = "login_managers";

   public static final String PROP_NAME_SUB_AUTHENTICATORS = "authenticators";

   /**
    * Public because getDirectoryPath uses it too; with a '/' separator, "/conf" becomes
    * "/conf/user/directories".
    */
   public static final String getDirectoriesDirectoryPath(String configDirectoryPath)
   {
      return configDirectoryPath + File.separator + USER_DIR + File.separator + DIRECTORIES_DIR;
   }

   private static final String getPermissionsDirectoryPath(String configDirectoryPath)
   {
      return configDirectoryPath + File.separator + USER_DIR + File.separator + PERMISSIONS_DIR;
   }

   private static final String getPrincipalTypesDirectoryPath(String configDirectoryPath)
   {
      return configDirectoryPath + File.separator + USER_DIR + File.separator + TYPES_DIR;
   }

   /**
    * Directories that are not for use get the raw component. Otherwise login managers and
    * authenticators are wrapped in session decorators, and permissions managers in a caching
    * decorator. The instanceof checks run in order, so a component that is both a LoginManager and
    * an Authenticator is wrapped only as a login manager. The unchecked casts hold because the
    * load methods pass the interface types themselves as C.
    */
   private static final <C extends UserDirectoryComponent> C getWrappedComponent(UserDirectory directory, C component, Configuration componentConfig)
   {
      if(!directory.isForUse())
      {
         return component;
      }
      if(component instanceof LoginManager loginManager)
      {
         @SuppressWarnings("unchecked")
         C ret = (C)new SessionLoginManager(loginManager);
         return ret;
      }
      if(component instanceof Authenticator auth)
      {
         @SuppressWarnings("unchecked")
         C ret = (C)new SessionAuthenticator(auth);
         return ret;
      }
      if(component instanceof PermissionsManager pm)
      {
         // "caching" defaults to true, so only an explicit false in the component's namespace
         // turns the cache off and returns the unwrapped manager.
         if(componentConfig.getBooleanProperty("caching", true))
         {
            if(Debug.log != null)
            {
               Debug.log.println("Permissions cache enabled.");
            }
            @SuppressWarnings("unchecked")
            C ret = (C)new CachingPermissionsManager(pm);
            return ret;
         }
         else
         {
            if(Debug.log != null)
            {
               Debug.logWarning("Permissions cache disabled.");
            }
            return component;
         }
      }
      return component;
   }

   /**
    * A configured element that can build a PrincipalType for a given directory. create turns
    * reflection failures into a logged error and a null result, so getPrincipalType returns null
    * both for an unknown name and for a type whose construction failed.
    */
   private static abstract class PrincipalTypeConfig extends TemplatingConfiguredElement<PrincipalType>
   {
      PrincipalTypeConfig(Configuration config)
      {
         super(config);
      }

      public final PrincipalType create(UserDirectory directory)
      {
         try
         {
            return createImpl(directory);
         }
         catch(InstantiationException | IllegalAccessException | InvocationTargetException e)
         {
            Debug.logError(e, "Failed to create PrincipalType " + getName() + " for " + directory);
            return null;
         }
      }

      protected abstract PrincipalType createImpl(UserDirectory directory) throws InstantiationException, IllegalAccessException, InvocationTargetException;
   }

   /**
    * Base for principal types defined in code, whose configuration is built in memory rather than
    * read from a file.
    */
   private static abstract class BuiltInPrincipalTypeConfig<T extends BuiltInPrincipalType> extends PrincipalTypeConfig
   {
      /**
       * The configuration holds the class name and a display name written as an i18n reference,
       * e.g. "#{acladmin_user_type_system}". It also records the path where a file for this type
       * would sit.
       */
      static final Configuration_ createConfiguration(String typesDirPath,
                                                      String typeName,
                                                      Class<? extends PrincipalType> type,
                                                      String displayNamei18nResourceName)
      {
         return new Configuration_(typeName,
                                   ImmutableMap.of("class", type.getName(),
                                                   "display_name", "#{" + displayNamei18nResourceName + "}"),
                                   getFilePath(typesDirPath, typeName),
                                   true);
      }

      /**
       * E.g. typesDirPath "/conf/user/types" and typeName "system" give "/conf/user/types/system."
       * followed by the properties file extension.
       */
      static final String getFilePath(String typesDirPath, String typeName)
      {
         return typesDirPath +
                File.separator +
                typeName +
                "." +
                ConfigurationFile.PROPERTIES.getExtension();
      }

      BuiltInPrincipalTypeConfig(Configuration config)
      {
         super(config);
      }

      @Override
      public abstract Class<T> getObjectType();
   }

   /**
    * Registered under "traction"; unlike the file-loaded built-in types, it receives the directory
    * in its constructor.
    */
   private static final class TractionTypeConfig extends BuiltInPrincipalTypeConfig<TractionType>
   {
      static final Configuration_ createTractionTypeConfiguration(String typesDirPath)
      {
         return createConfiguration(typesDirPath,
                                    "traction",
                                    TractionType.class,
                                    "acladmin_user_type_traction");
      }

      private TractionTypeConfig(String typesDirPath)
      {
         super(createTractionTypeConfiguration(typesDirPath));
      }

      /**
       * Each call builds a fresh TractionType bound to the given directory.
       */
      @Override
      public final PrincipalType createImpl(UserDirectory directory)
      {
         return new TractionType(getConfiguration(), directory);
      }

      @Override
      public final Class<TractionType> getObjectType()
      {
         return TractionType.class;
      }
   }

   /**
    * Registered under "system" and built with the directory, like TractionTypeConfig.
    */
   private static final class SystemTypeConfig extends BuiltInPrincipalTypeConfig<SystemType>
   {
      static final Configuration_ createSystemTypeConfiguration(String typesDirPath)
      {
         return createConfiguration(typesDirPath,
                                    "system",
                                    SystemType.class,
                                    "acladmin_user_type_system");
      }

      private SystemTypeConfig(String typesDirPath)
      {
         super(createSystemTypeConfiguration(typesDirPath));
      }

      @Override
      public final PrincipalType createImpl(UserDirectory directory)
      {
         return new SystemType(getConfiguration(), directory);
      }

      @Override
      public final Class<SystemType> getObjectType()
      {
         return SystemType.class;
      }
   }

   /**
    * Registered under "placeholder"; its display name comes from the
    * principal_type_placeholder_displayname resource.
    */
   private static final class NewProjectPlaceholderGroupTypeConfig extends BuiltInPrincipalTypeConfig<NewProjectPlaceholderGroupType>
   {
      static final Configuration_ createNewProjectPlaceholderGroupTypeConfiguration(String typesDirPath)
      {
         return createConfiguration(typesDirPath,
                                    "placeholder",
                                    NewProjectPlaceholderGroupType.class,
                                    "principal_type_placeholder_displayname");
      }

      private NewProjectPlaceholderGroupTypeConfig(String typesDirPath)
      {
         super(createNewProjectPlaceholderGroupTypeConfiguration(typesDirPath));
      }

      @Override
      protected final PrincipalType createImpl(UserDirectory directory)
      {
         return new NewProjectPlaceholderGroupType(getConfiguration(), directory);
      }

      @Override
      public final Class<NewProjectPlaceholderGroupType> getObjectType()
      {
         return NewProjectPlaceholderGroupType.class;
      }
   }

   /**
    * Used for classes named in type files that extend BuiltInPrincipalType. These classes are
    * built with a constructor taking only the Configuration, so createImpl ignores the directory
    * argument.
    */
   private static final class OtherBuiltInPrincipalTypeConfig<T extends BuiltInPrincipalType> extends BuiltInPrincipalTypeConfig<T>
   {
      /**
       * The constructor is looked up once, when the config is created at load time, and not on
       * each create.
       */
      public static final <T extends BuiltInPrincipalType> OtherBuiltInPrincipalTypeConfig<T> getInstance(Configuration config,
                                                                                                          Class<T> type)
      {
         return new OtherBuiltInPrincipalTypeConfig<>(config,
                                                      ObjectLoadingUtil.getConstructor(config,
                                                                                       type,
                                                                                       new Class<?>[] { Configuration.class }));
      }

      private final Constructor<T> constructor;

      private OtherBuiltInPrincipalTypeConfig(Configuration config, Constructor<T> constructor)
      {
         super(config);
         this.constructor = constructor;
      }

      @Override
      protected final PrincipalType createImpl(UserDirectory directory) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
      {
         return constructor.newInstance(getConfiguration());
      }

      @Override
      public final Class<T> getObjectType()
      {
         // Reports the class whose constructor was resolved, which is the class named in the
         // configuration.
         return constructor.getDeclaringClass();
      }
   }

   /**
    * Used for file-loaded principal types that are not built-in. They must offer a (Configuration,
    * UserDirectory) constructor, so each instance is bound to the directory it is created for.
    */
   private static final class NormalPrincipalTypeConfig extends PrincipalTypeConfig
   {
      public static final NormalPrincipalTypeConfig getInstance(Configuration config,
                                                                Class<? extends PrincipalType> type)
      {
         return new NormalPrincipalTypeConfig(config,
                                              ObjectLoadingUtil.getConstructor(config,
                                                                               type,
                                                                               new Class<?>[] { Configuration.class,
                                                                                                UserDirectory.class }));
      }

      private final Constructor<? extends PrincipalType> constructor;

      private NormalPrincipalTypeConfig(Configuration config, Constructor<? extends PrincipalType> constructor)
      {
         super(config);
         this.constructor = constructor;
      }

      @Override
      public final PrincipalType createImpl(UserDirectory directory) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
      {
         return constructor.newInstance(getConfiguration(), directory);
      }

      @Override
      public final Class<? extends PrincipalType> getObjectType()
      {
         return constructor.getDeclaringClass();
      }
   }

   /**
    * Turns each type file's configuration into a config object. If the named class extends
    * BuiltInPrincipalType, the (Configuration) constructor is used; otherwise the (Configuration,
    * UserDirectory) constructor is used.
    */
   private static final ObjectCreator<PrincipalTypeConfig> PRINCIPAL_TYPE_CREATOR = new ObjectCreator<>()
   {
      @Override
      public final Class<PrincipalTypeConfig> getType()
      {
         return PrincipalTypeConfig.class;
      }

      @Override
      public final PrincipalTypeConfig create(Configuration config)
      {
         Class<? extends PrincipalType> type = ObjectLoadingUtil.<PrincipalType> loadClass(config,
                                                                                           PrincipalType.class);
         if(BuiltInPrincipalType.class.isAssignableFrom(type))
         {
            return OtherBuiltInPrincipalTypeConfig.getInstance(config,
                                                               type.asSubclass(BuiltInPrincipalType.class));
         }
         return NormalPrincipalTypeConfig.getInstance(config,
                                                      type);
      }
   };

   /**
    * Construction loads all type, permission and directory configuration at once, so a
    * configuration error fails here rather than on first lookup.
    */
   public static final UserDirectoryFactory createInstance(String configDirectoryPath)
   {
      return new UserDirectoryFactory(configDirectoryPath);
   }

   /**
    * Filled only during construction and afterwards only read. Built-in entries are put after the
    * file-loaded ones, so they replace any file type with the same name.
    */
   private final ConcurrentMap<String, PrincipalTypeConfig> name2type = new ConcurrentHashMap<>();

   /**
    * Filled once by initImpl and afterwards only read, so the plain HashMap is never changed after
    * construction.
    */
   private final Map<String, UserDirectoryConfig> name2directory = new HashMap<>();

   /**
    * Holds only the standard metadata collection types, keyed by their getName value.
    */
   private final Map<String, PrincipalMetadataCollectionType> metadataTypeName2Type = new HashMap<>();

   /**
    * Replaced, not updated in place, on each getUserDirectoryForUsage, so readers always get a
    * complete tracker without locking.
    */
   private volatile AdminPageTracker<AdminViewPage> directoryAdminPageTracker;

   @Override
   public final LoginManager loadLoginManager(UserDirectory directory)
   {
      // No default class is passed here, while loadPermissionsManager passes AclPermissionsManager
      // as its default to loadClass.
      return loadComponent(directory, LoginManager.class, null, "login_manager");
   }

   @Override
   public final PermissionsManager loadPermissionsManager(UserDirectory directory)
   {
      return loadComponent(directory, PermissionsManager.class, AclPermissionsManager.class, "permissions_manager");
   }

   @Override
   public final Authenticator loadAuthenticator(UserDirectory directory)
   {
      return loadComponent(directory, Authenticator.class, null, "authenticator");
   }

   @Override
   public final List<LoginManager> loadSubLoginManagers(UserDirectory directory, String namespace)
   {
      // The sub login managers are named in the "login_managers" property of the given namespace.
      return loadSubComponents(directory, LoginManager.class, namespace, PROP_NAME_SUB_LOGIN_MANAGERS);
   }

   @Override
   public final List<Authenticator> loadSubAuthenticators(UserDirectory directory, String namespace)
   {
      return loadSubComponents(directory, Authenticator.class, namespace, PROP_NAME_SUB_AUTHENTICATORS);
   }

   @Override
   public final <C extends UserDirectoryComponent> C createComponent(UserDirectory directory,
                                                                     Class<C> type,
                                                                     String componentName)
   {
      // Unlike loadComponent, the class is the given type rather than one read from configuration,
      // and the result is never wrapped in a session or caching decorator.
      return createComponent(directory, type,
                             directory.getConfiguration().getNamespace(componentName),
                             componentName);
   }

   @Override
   public final PrincipalMapper getDefaultPrincipalMapperInstance(UserDirectory directory)
   {
      return DefaultPrincipalMapper.getInstance(directory);
   }

   @Override
   public final PrincipalMetadataCollectionType getPrincipalMetadataCollectionType(String name)
   {
      // A null name and an unknown name both yield null.
      if(name == null)
      {
         return null;
      }
      return metadataTypeName2Type.get(name);
   }

   private UserDirectoryFactory(String configDirectoryPath)
   {
      super(configDirectoryPath);
      // For as long as initImpl runs, the chained bootstrap configuration returns this instance
      // from getUserDirectoryFactory, so code reached while loading can find the factory before
      // construction ends. The resource is closed whether initImpl returns or throws.
      try(@SuppressWarnings("unused") Resource resource = BootstrapConfiguration_.chain(this::getChainedBootstrapConfiguration))
      {
         initImpl();
      }
   }

   /**
    * Steps run in a fixed order: principal types first, then built-in types that override them,
    * then permissions, then metadata types, and directory configs last.
    */
   private final void initImpl()
   {
      String typesDirPath = getPrincipalTypesDirectoryPath(configDirectoryPath);
      initLoader().createConfiguredObjects(SimplestConfigurationSearchParameters.withDefaultOptions(typesDirPath),
                                           NormalConfigurationCreator.withNoDefaults(),
                                           PRINCIPAL_TYPE_CREATOR,
                                           name2type);
      name2type.put("traction",
                    new TractionTypeConfig(typesDirPath));
      name2type.put("system",
                    new SystemTypeConfig(typesDirPath));
      name2type.put("placeholder",
                    new NewProjectPlaceholderGroupTypeConfig(typesDirPath));
      // Permission files are keyed by name; a permission with no file looks up null here.
      Map<String, Configuration> name2permConfig = new HashMap<>();
      initLoader().createConfigurations(getPermissionsDirectoryPath(configDirectoryPath),
                                        name2permConfig);
      BiConsumer<Permission, Configuration> configSetter = ConfigurationManager.getPermissionConfigurationSetter();
      // The setter is called for every Permission, with or without a file. An
      // IllegalArgumentException becomes a CannotInitializeException, which aborts construction of
      // the whole factory.
      for(Permission perm : Permission.values())
      {
         try
         {
            configSetter.accept(perm,
                                name2permConfig.get(perm.getName()));
         }
         catch(IllegalArgumentException e)
         {
            throw new CannotInitializeException(e);
         }
      }
      for(StandardPrincipalMetadataCollectionType standardType : StandardPrincipalMetadataCollectionType.values())
      {
         metadataTypeName2Type.put(standardType.getName(),
                                   standardType);
      }
      // Directory files are searched in both the home and root scopes and become
      // UserDirectoryConfig elements keyed by name.
      initLoader().createConfiguredObjects(SimplestConfigurationSearchParameters.createInstance(getDirectoriesDirectoryPath(configDirectoryPath),
                                                                                                ConfigurationFile.PROPERTIES,
                                                                                                ConfigurationSearchScope.HOME_AND_ROOT),
                                           NormalConfigurationCreator.withNoDefaults(),
                                           DefaultConfiguredElementCreator.createInstance(UserDirectoryConfig.class,
                                                                                          UserDirectoryConfig.class,
                                                                                          "user_directory_config"),
                                           name2directory);
   }

   /**
    * Forwards every call to the current bootstrap configuration except getUserDirectoryFactory,
    * which returns this factory.
    */
   private final BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current)
   {
      return new StaticForwardingBootstrapConfiguration(current)
      {
         @Override
         public final UserDirectoryFactory getUserDirectoryFactory()
         {
            return UserDirectoryFactory.this;
         }
      };
   }

   /**
    * Each call builds a new PrincipalType for the directory. Null means either no such type name
    * or a failed construction.
    */
   public final PrincipalType getPrincipalType(UserDirectory directory, String typeName)
   {
      PrincipalTypeConfig creator = name2type.get(typeName);
      if(creator == null)
      {
         return null;
      }
      return creator.create(directory);
   }

   /**
    * Blank names, including null, "" and whitespace, and names with no config all give null.
    * Otherwise each call creates a new directory in the requested mode.
    */
   private final UserDirectory getUserDirectory(String name, UserDirectory.Mode mode)
   {
      if(StringUtils.isBlank(name))
      {
         return null;
      }
      UserDirectoryConfig directoryConfig = name2directory.get(name);
      if(directoryConfig == null)
      {
         return null;
      }
      return directoryConfig.createDirectory(mode);
   }

   /**
    * The name comes from the journal's data, which supplies a default when none is set. If no
    * directory can be loaded, this throws instead of returning null, e.g. "Unable to load the user
    * directory named 'corp'.". On success it replaces the admin page tracker.
    */
   public final UserDirectory getUserDirectoryForUsage(JournalInfo<?> journal)
   {
      JournalDataInterpreter journalData = journal.getJournalDataInterpreter();
      String name = journalData.getUserDirectoryNameOrDefault();
      UserDirectory ret = getUserDirectory(name, UserDirectory.Mode.USE);
      if(ret == null)
      {
         throw new ConfigurationException("Unable to load the user directory named '" + name + "'.");
      }
      registerUserDirectoryForSettingSearch(ret);
      return ret;
   }

   /**
    * Falls back to the raw name, so an unknown "corp" is shown as "corp".
    */
   public final String getUserDirectoryDisplayName(String name)
   {
      UserDirectoryConfig ret = name2directory.get(name);
      if(ret == null)
      {
         return name;
      }
      return ret.getDisplayName();
   }

   public final AdminPageTracker<AdminViewPage> getCurrentUserDirectoryAdminPageTracker()
   {
      return directoryAdminPageTracker;
   }

   /**
    * Synchronized so that concurrent registrations do not interleave. A fresh tracker is always
    * published, left empty when the directory has no admin page.
    */
   private final synchronized void registerUserDirectoryForSettingSearch(UserDirectory directory)
   {
      AdminPageTracker<AdminViewPage> tracker = AdminPageTracker.createInstance();
      UserDirectoryAdminPage userDirAdminPage = UserDirectoryAdminPage.fromUserDirectoryConfig(directory);
      if(userDirAdminPage == null)
      {
         directoryAdminPageTracker = tracker;
         return;
      }
      tracker.addPage(userDirAdminPage,
                      userDirAdminPage);
      directoryAdminPageTracker = tracker;
   }

   /**
    * Unlike the usage variant, a missing or blank name gives null instead of an exception.
    */
   public final UserDirectory getUserDirectoryForTesting(String name)
   {
      UserDirectory ret = getUserDirectory(name, UserDirectory.Mode.TEST);
      if(ret == null)
      {
         return null;
      }
      return ret;
   }

   /**
    * Returns a copy, so callers may change the list without touching the factory's map.
    */
   public final List<UserDirectoryConfig> getAllConfigs()
   {
      return new ArrayList<>(name2directory.values());
   }

   public final List<UserDirectoryConfig> getSelectableConfigs()
   {
      return name2directory.values().stream()
                           .filter(ConfiguredElement::isSelectable)
                           .collect(Collectors.toCollection(ArrayList::new));
   }

   /**
    * Builds an inspection instance for each config and drops those for which none could be
    * created.
    */
   public final List<UserDirectory> getAllDirectories()
   {
      return name2directory.values().stream()
                           .map(UserDirectoryConfig::createDirectoryForInspection)
                           .filter(Objects::nonNull)
                           .collect(Collectors.toCollection(ArrayList::new));
   }

   /**
    * Same as getAllDirectories but limited to selectable configs.
    */
   public final List<UserDirectory> getSelectableDirectories()
   {
      return name2directory.values().stream()
                           .filter(ConfiguredElement::isSelectable)
                           .map(UserDirectoryConfig::createDirectoryForInspection)
                           .filter(Objects::nonNull)
                           .collect(Collectors.toCollection(ArrayList::new));
   }

   /**
    * Uses the path from ConfigurationManager rather than the path this factory was built with.
    */
   public final String getDirectoryPath()
   {
      return getDirectoriesDirectoryPath(ConfigurationManager.getConfigDirectoryPath());
   }

   /**
    * Reads the class from the component's namespace, builds it through the (UserDirectory, String)
    * constructor with a null name, then wraps it according to the directory's mode.
    */
   private final <C extends UserDirectoryComponent> C loadComponent(UserDirectory directory,
                                                                    Class<C> componentType,
                                                                    Class<? extends C> defaultType,
                                                                    String componentName)
   {
      Configuration componentConfig = directory.getConfiguration().getNamespace(componentName);
      return getWrappedComponent(directory,
                                 createComponent(directory,
                                                 ObjectLoadingUtil.<C> loadClass(componentConfig,
                                                                                 componentType,
                                                                                 defaultType,
                                                                                 null),
                                                 componentConfig,
                                                 null),
                                 componentConfig);
   }

   /**
    * Passes the directory and componentName to the (UserDirectory, String) constructor;
    * loadComponent passes null as the name.
    */
   private final <C extends UserDirectoryComponent> C createComponent(UserDirectory directory,
                                                                      Class<C> type,
                                                                      Configuration componentConfig,
                                                                      String componentName)
   {
      return ObjectLoadingUtil.create(componentConfig,
                                      ObjectLoadingUtil.getConstructor(componentConfig,
                                                                       type,
                                                                       new Class<?>[] { UserDirectory.class,
                                                                                        String.class }),
                                      directory,
                                      componentName);
   }

   /**
    * Each name in the listed property selects a nested namespace, and one component is built from
    * each, e.g. names "a" and "b" give two components. Because ImmutableList rejects nulls, a null
    * component fails the build. An empty list is treated as a configuration error rather than
    * returned.
    */
   private final <C extends UserDirectoryComponent> List<C> loadSubComponents(UserDirectory directory,
                                                                              Class<C> type,
                                                                              String namespace,
                                                                              String subComponentsListPropertyName)
   {
      ImmutableList.Builder<C> builder = ImmutableList.builder();
      Configuration config = directory.getConfiguration();
      Configuration componentsConfig = config.getNamespace(namespace);
      for(String subComponentName : SimpleProperties.loadSet(componentsConfig,
                                                             subComponentsListPropertyName))
      {
         builder.add(loadSubComponent(directory,
                                      type,
                                      componentsConfig,
                                      subComponentName));
      }
      List<C> subManagers = builder.build();
      if(subManagers.isEmpty())
      {
         throw new ConfigurationException("Failed to load sub-components of type " +
                                          type.getSimpleName() +
                                          " for " +
                                          directory +
                                          ".");
      }
      return subManagers;
   }

   /**
    * No default class is passed; the constructor receives the sub-component's own name.
    */
   private final <C extends UserDirectoryComponent> C loadSubComponent(UserDirectory directory,
                                                                       Class<C> componentType,
                                                                       Configuration subComponentsConfig,
                                                                       String subComponentName)
   {
      Configuration subComponentConfig = subComponentsConfig.getNamespace(subComponentName);
      return ObjectLoadingUtil.create(subComponentConfig,
                                      ObjectLoadingUtil.getConstructor(subComponentConfig,
                                                                       ObjectLoadingUtil.<C> loadClass(subComponentConfig,
                                                                                                       componentType,
                                                                                                       null,
                                                                                                       null),
                                                                       new Class<?>[] { UserDirectory.class,
                                                                                        String.class }),
                                      directory,
                                      subComponentName);
   }
}

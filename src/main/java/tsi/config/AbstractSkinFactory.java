package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.config.SkinFactory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.skin.SimpleModeSelection;
import com.bralatix.sdk.skin.Skin;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import tsi.sdk.Context_;

public abstract class AbstractSkinFactory extends AbstractConfiguredElementFactory
    implements SkinFactory {
  private static final String PROP_NAME_SKIN_CONFIG = "skinconfig";

  /**
   * Returns null for selection sources not listed, so no overrides apply for them.
   */
  static GetProperty getSkinRequestOverrides(
      Context sdkCtx,
      String skinName,
      // The source of this skin selection.
      Skin.SelectionSource source) {
    Context_ ctx = (Context_) sdkCtx;

    return switch (source) {
      case REQUESTED, IMPLIED, COOKIE, USER_PREFERENCE, USER_AGENT, GWT_RPC ->
      ctx.userDataInterpreter().getSkinPreferences(ctx, skinName);
      case PROJECT_SETTING -> getProjectDataInterpreter(ctx).getSkinStore(ctx, skinName).toReadOnly();
      default -> null;
    };
  }

  static ProjectDataInterpreter getProjectDataInterpreter(Context_ ctx) {
    // Without a single project, the project defaults interpreter is used.
    Project_ project = (Project_) ctx.getDefaultJournalRequest().getOnlyProject();

    if (project == null) {
      return ProjectDataInterpreter.getInstanceForProjectDefaults();
    }
    return project.getProjectDataInterpreter();
  }

  private final class SkinConfigCreator implements ObjectCreator<SkinConfig> {
    private final ObjectCreator<SkinConfig> custom =
        DefaultConfiguredElementCreator.createInstance(SkinConfig.class, null, PROP_NAME_SKIN_CONFIG);

    @Override
    public final Class<SkinConfig> getType() {
      return SkinConfig.class;
    }

    @Override
    public SkinConfig create(Configuration config)
        throws InstantiationException, InvocationTargetException, IllegalAccessException {
      // A skinconfig property selects a custom SkinConfig class; otherwise the plain one is built
      // with the digest flag.
      if (config.hasProperty(PROP_NAME_SKIN_CONFIG)) {
        return custom.create(config);
      }
      return new SkinConfig(config, AbstractSkinFactory.this.isDigestFactory());
    }
  }

  private static final String NONE_NAME = "none";

  private final String skinsSubdirectoryName;
  /**
   * A TreeMap keeps skin listings in name order and makes lookups case-sensitive.
   */
  private final Map<String, SkinConfig> name2skinconfig = new TreeMap<>();
  /**
   * Volatile so readers see the default skin set by initImpl.
   */
  private volatile SkinConfig none;

  /**
   * @param configDirectoryPath The path to the root configuration directory.
   * @param skinsSubdirectoryName The name of the skins sub-directory of the root configuration
   *     directory.
   */
  protected AbstractSkinFactory(String configDirectoryPath, String skinsSubdirectoryName) {
    super(configDirectoryPath);

    /*
     * Set the skins sub-directory name early, before the initialization process begins, because
     * it is required by the getSkinsDirectoryPath() method, which is used by the initialization
     * process.
     */
    this.skinsSubdirectoryName = skinsSubdirectoryName;

    // The chained bootstrap configuration stays active only for this block and is closed even if
    // initialization throws.
    try (Resource resource = BootstrapConfiguration_.chain(this::getChainedBootstrapConfiguration)) {
      initImpl();

      // initImpl runs twice into the same map, so a later load can refer to entries created by the
      // first.
      initImpl();
      onInit();
    }
  }

  /**
   * Returns all skins as created from all (loaded) skin configurations.
   *
   * @return The Skin objects created from all SkinConfig objects. Those that can be selected are
   *     enumerated by {@link #getSelectableSkins()}.
   */
  @Override
  public final List<Skin> getAllSkins() {
    // As in getSelectableSkins, nulls from createSkinGenericSafe are filtered out here.
    return name2skinconfig.values().stream()
        .map(SkinConfig::createSkinGenericSafe)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Returns all <b>selectable</b> skins as created from <b>their</b> configurations.
   *
   * @return All selectable skins.
   */
  @Override
  public final List<Skin> getSelectableSkins() {
    return name2skinconfig.values().stream()
        .map(SkinConfig::createSkinGenericSafe)
        .filter(Objects::nonNull)
        .filter(ConfiguredElement::isSelectable) // Only selectable skins.
        .collect(Collectors.toList());
  }

  @Override
  public final boolean isValidSkin(String name) {
    return name2skinconfig.containsKey(name);
  }

  @Override
  public final Skin getSkin(String name) {
    SkinConfig sc = name2skinconfig.get(name);

    if (sc == null) {
      return null;
    }
    return sc.createSkinGenericWithName(name);
  }

  public final Skin getSkinOrDefault(Context sdkCtx, String name) {
    return getSkinOrDefault(sdkCtx, name, Skin.SelectionSource.OTHER);
  }

  public final Skin getSkinOrDefault(
      Context sdkCtx,
      String name,
      // The source of this skin selection.
      Skin.SelectionSource source) {
    return getSkinOrDefault(sdkCtx, name, source, getSkinRequestOverrides(sdkCtx, name, source));
  }

  public final Skin getSkinOrDefault(
      Context sdkCtx,
      String name,
      // The source of this skin selection.
      Skin.SelectionSource source,
      GetProperty overrides) {
    // Unknown names fall back to the "none" skin; the exception covers only a missing default.
    SkinConfig skinConfig = name2skinconfig.getOrDefault(name, none);

    if (skinConfig == null) {
      throw new ConfigurationException("Can't find the " + name + " skin, and no default skin is available.");
    }

    return skinConfig.createSkin(
        SimplestSkinRequest.createInstance(
            sdkCtx, source, name, overrides, useSimpleMode(sdkCtx, source, skinConfig, overrides)));
  }

  public final SkinConfig getSkinConfig(String name) {
    return name2skinconfig.get(name);
  }

  public final SkinConfig getSkinConfigOrDefault(String name) {
    return name2skinconfig.getOrDefault(name, none);
  }

  /**
   * Returns a value that indicates whether this factory is a digest skin factory.
   *
   * @return True if this factory is a digest skin factory.
   */
  public boolean isDigestFactory() {
    return false;
  }

  protected final SkinConfig none() {
    return none;
  }

  protected abstract BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current);

  void onInit() {}

  /**
   * Creates a skin for the supplied skin request.
   *
   * @param request The skin request.
   * @return The skin of the requested name, or null if no skin of that name is configured.
   */
  final Skin getSkin(SkinRequest request) {
    SkinConfig sc = name2skinconfig.get(request.getSkinName());

    if (sc == null) {
      return null;
    }
    return sc.createSkin(request);
  }

  /**
   * Returns a value that indicates whether simple mode should be used by the skin produced by this
   * factory. For example, a client may get simple mode on a mobile device, and normal mode on the
   * desktop.
   *
   * @param ctx The context to be used.
   * @param sc The skin config.
   * @return True if the skin should be produced in simple mode.
   */
  final boolean useSimpleMode(Context ctx, Skin.SelectionSource source, SkinConfig sc, GetProperty ovrds) {
    // Ignore the supplied selection source for now...
    if (!sc.supportsSimpleMode()) {
      return false;
    }
    // All three selection values are covered, so the switch needs no default.
    return switch (SimpleModeSelection.load(sc.getEffectiveProperties(ovrds))) {
      case ALWAYS -> true;
      case NEVER -> false;
      case MOBILE -> ctx.getUserAgent().isMobile();
    };
  }

  private final void initImpl() {
    initLoader()
        .createConfiguredObjects(
            SimplestConfigurationSearchParameters.withDefaultOptions(getSkinsDirectoryPath()),
            NormalConfigurationCreator.withNoDefaults(),
            new SkinConfigCreator(),
            name2skinconfig);
    // Every skins directory must define a skin named "none", which serves as the fallback for
    // unknown names.
    none = name2skinconfig.get(NONE_NAME);
    if (none == null) {
      throw new ConfigurationException(
          "No none has been designated for this factory ("
              + configDirectoryPath
              + ").");
    }
  }

  private final String getSkinsDirectoryPath() {
    return configDirectoryPath + File.separator + skinsSubdirectoryName;
  }
}

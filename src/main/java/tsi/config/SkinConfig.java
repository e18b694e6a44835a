/*
 * Holds one configured skin. It loads a Skin implementation class through ObjectLoadingUtil, finds
 * its (Configuration, Context, Skin.Options, GetProperty) constructor, and builds Skin instances
 * from it on demand. The constructor makes one trial skin, so a configuration whose class or
 * constructor does not fit fails while loading rather than on first use. Each createSkin call
 * first merges the request's skin name, the global skin setting defaults and the request's
 * override store into an effective Configuration. It then hands that to the inner SkinCreator,
 * which calls the constructor reflectively and turns failures into ConfigurationException.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingFactory;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

public class SkinConfig extends TemplatingConfiguredElement<Skin> {

  /**
   * Boolean key read in the constructor through SimpleProperties.loadBoolean to fill
   * supportsSimpleMode.
   */
  public static final String PROP_NAME_SUPPORTS_SIMPLE = "supports_simple";
  
  /*
   * The Skin class to create and options used to create each instance.
   */
  public final class SkinCreator {

    /**
     * The parameter order of this constructor is fixed by the type array in SkinConfig's
     * constructor, and createImpl must pass its arguments in that same order.
     */
    private final Constructor<? extends Skin> skinConstructor;

    private SkinCreator(Constructor<? extends Skin> skinConstructor) {
      this.skinConstructor = skinConstructor;
    }

    public final Class<? extends Skin> getSkinClass() {
      return skinConstructor.getDeclaringClass();
    }

    @Override
    public final String toString() {
      return skinConstructor.getDeclaringClass() + "::" + skinConstructor;
    }

    public final Skin create(Configuration useConfig, SkinRequest request) {
      try {
        return createImpl(useConfig, request);
      } catch (final ConfigurationException e) {
        throw e;
      } catch (final Exception e) {
        // Constructor.newInstance wraps whatever the skin constructor throws in an
        // InvocationTargetException, so the cause is checked to let a configuration error raised
        // by the skin itself surface unchanged.
        if (e.getCause() instanceof ConfigurationException ce) {
          throw ce;
        }
        // A skin that ends the request while it is made (an internal redirect) ends it as is.
        if (e.getCause() instanceof ViewCompleteException vce) {
          throw vce;
        }
        // Any other failure, including reflective access or instantiation problems, is wrapped
        // with the constructor in the message.
        throw new ConfigurationException("Failed to create Skin from " + skinConstructor, e);
      }
    }

    private final Skin createImpl(Configuration config, SkinRequest request)
        throws InvocationTargetException, InstantiationException, IllegalAccessException {
      // The context can be null for requests that are not tied to a request context, so skin
      // constructors have to cope with that.
      return skinConstructor.newInstance(config,
          request.getContext(), //
          createOptions(request),
          request.getOverrideStore());
    }

    private final Skin.Options createOptions(SkinRequest request) {
      // SkinCreator is a non-static inner class, so digest here is the enclosing SkinConfig's
      // flag; every options object it builds carries it.
      return Skin.SimplestOptions.getInstance(digest, request.isForRequest(),
          request.getSelectionSource(), //
          request.getUnsupportedSkinName(),
          request.useSimpleMode());
    }


  }

  private static final SettingFactory settingFactory() {
    // Uses the bootstrap setting factory while bootstrap configuration is ready, and otherwise
    // falls back to the server configuration's factory.
    final BootstrapConfiguration bootstrap = BootstrapConfiguration_.getInstanceIfReady();
    if (bootstrap != null) {
      return bootstrap.getSettingFactory();
    }
    return ServerConfiguration.getInstance().getSettingFactory();
  }

  private static final GetProperty getSkinDefaults() {
    // Looked up on every call rather than cached, so defaults follow whichever setting factory is
    // current.
    return settingFactory().getSkinSettingType().getDefaultValues();
  }

  /**
   * Passed into every Skin.Options this config builds, and compared in equals.
   */
  private final boolean digest;

  private final SkinCreator skinCreator;

  private final boolean supportsSimpleMode;
  
  public SkinConfig(Configuration config, boolean digest) {
    super(config);

    this.digest = digest;

    skinCreator =
        new SkinCreator(ObjectLoadingUtil.getConstructor(config,
            ObjectLoadingUtil.loadClass(config, Skin.class),
            new Class[] {Configuration.class, Context.class, Skin.Options.class, GetProperty.class}));
    // Read after the constructor lookup, so a class or constructor that cannot be loaded throws
    // before this flag is read.
    supportsSimpleMode = SimpleProperties.loadBoolean(config, PROP_NAME_SUPPORTS_SIMPLE);

    // Make sure the configuration file is well formed WRT the classes.
    skinCreator.create(config,
        SimplestSkinRequest.createInstanceForConfigurationLoading(config.getName()));
  }

  @Override
  public final boolean equals(Object other) {
    // Two configs are equal only when the base element matches, the digest flags match and they
    // use the same constructor.
    if (other instanceof SkinConfig otherSkinConfig) {
      return super.equals(other)
          && digest == otherSkinConfig.digest
          && Objects.equals(skinCreator.skinConstructor, otherSkinConfig.skinCreator.skinConstructor);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Leaves out digest, which is allowed because digest only narrows equality; equal configs
    // still hash alike.
    return ObjectsUtil.getCombinedHash(super.hashCode(), Objects.hash(skinCreator.skinConstructor));
  }

  @Override
  public final String toString() {
    return super.toString() + ":[" + skinCreator + "]";
  }

  @Override
  public final Class<? extends Skin> getObjectType() {
    return skinCreator.getSkinClass();
  }

  public final boolean supportsSimpleMode() {
    return this.supportsSimpleMode;
  }

  public final Skin createSkin(SkinRequest request) {
    // The effective configuration is built first, then the same request object supplies context,
    // options and override store to the constructor.
    return skinCreator.create(getEffectiveConfiguration(request), request);
  }

  public final Skin createSkinGeneric() {
    return createSkin(SimplestSkinRequest.createInstanceForGeneric(getName()));
  }

  public final Skin createSkinGenericSafe() {
    // Any runtime failure is logged and turned into a null result, so callers must check for null.
    try {
      return createSkinGeneric();
    } catch (final RuntimeException e) {
      Debug.logError(e, "Failed to load skin for " + this);
      return null;
    }
  }

  public final Skin createSkinGenericWithName(String name) {
    return createSkin(SimplestSkinRequest.createInstanceForGeneric(name));
  }

  public final Configuration getEffectiveConfiguration(SkinRequest request) {
    // Layers, from highest priority: the request's override store, then the base configuration,
    // then the global skin defaults. For example, a theme set in both the overrides and the base
    // comes from the overrides, and one set in neither comes from the defaults.
    final Configuration baseConfig = getBaseConfiguration(request).withDefaults(getSkinDefaults());

    final GetProperty overrides = request.getOverrideStore();
    if (overrides == null) {
      return baseConfig;
    }
    // The overrides take the base path and name, so the result still presents itself as this
    // skin's configuration.
    return overrides
        .asConfiguration(baseConfig.getPath())
        .withNewName(baseConfig.getName())
        .withDefaults(baseConfig);
  }

  public final Configuration getBaseConfiguration(SkinRequest request) {
    final Configuration config = getConfiguration();
    final String skinName = request.getSkinName();
    // A request skin name only renames the same configuration; it does not select a different one.
    if (skinName != null) {
      return config.withNewName(skinName);
    }
    return config;
  }

  public final GetProperty getEffectiveProperties(GetProperty overrides) {
    // Uses the same default layering as getEffectiveConfiguration, but ignores any request skin
    // name and returns plain properties.
    final Configuration baseConfig = getConfiguration().withDefaults(getSkinDefaults());
    if (overrides == null) {
      return baseConfig;
    }
    return overrides.withDefaults(baseConfig);
  }

}

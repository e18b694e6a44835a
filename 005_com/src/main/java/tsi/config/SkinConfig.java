/*
 * Turns a Configuration into configured Skin instances. The Skin class is loaded through
 * ObjectLoadingService and wrapped in a creator around its public no-argument constructor or its
 * public single-boolean constructor; the boolean one receives this object's digest flag.
 * setConfiguration picks that creator, runs it once as a trial and keeps it. createSkin then
 * reuses the creator, renaming the configuration when another skin name is requested, and turns a
 * null result into ConfigurationException.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class SkinConfig extends ConfiguredElement {

	public static interface SkinCreator extends Function<Configuration, Skin> {
		public abstract Class<? extends Skin> getSkinClass();
	}

	static final class NoParametersSkinCreator extends AbstractSkinCreator {
		NoParametersSkinCreator(Constructor<? extends Skin> skinConstructor) {
			super(skinConstructor);
		}

		protected final Skin createSkin(Constructor<? extends Skin> skinConstructor)
				throws InvocationTargetException, InstantiationException, IllegalAccessException {
			return skinConstructor.newInstance((Object[]) null);
		}
	}

	/**
	 * Equality and hashing depend only on the concrete creator class and the wrapped constructor.
	 */
	abstract static class AbstractSkinCreator implements SkinCreator {
		private final Constructor<? extends Skin> skinConstructor;

		AbstractSkinCreator(Constructor<? extends Skin> skinConstructor) {
			this.skinConstructor = skinConstructor;
		}

		public final Class<? extends Skin> getSkinClass() {
			return this.skinConstructor.getDeclaringClass();
		}

		@Override
		public final String toString() {
			return "" + this.skinConstructor.getDeclaringClass() + "::" + this.skinConstructor;
		}

		@Override
		public final boolean equals(Object other) {
			return other != null && getClass() == other.getClass()
					&& this.skinConstructor.equals(((AbstractSkinCreator) other).skinConstructor);
		}

		@Override
		public final int hashCode() {
			return this.skinConstructor.hashCode();
		}

		/**
		 * Each call builds a new Skin. A construction exception is logged and becomes null, and so
		 * does a failed check against INSTANCE_PARAMS; only a skin that passes the check gets the
		 * configuration applied.
		 */
		@Override
		public final Skin apply(Configuration config) {
			Skin skin;
			try {
				skin = createSkin(skinConstructor);
			} catch (Exception e) {
				Debug.logError(e, "Failed to create Skin from " + this.skinConstructor);
				return null;
			}
			if (ObjectLoadingService.getInstance().validateConfiguration(config, INSTANCE_PARAMS, skin)) {
				elementLoader().applyConfiguration(config, skin);
				return skin;
			}
			return null;
		}

		protected abstract Skin createSkin(Constructor<? extends Skin> skinConstructor)
				throws InvocationTargetException, InstantiationException, IllegalAccessException;
	}

	/**
	 * Non-static because it passes the enclosing SkinConfig's digest flag as the single boolean
	 * constructor argument.
	 */
	final class NormalOrDigestSkinCreator extends AbstractSkinCreator {
		NormalOrDigestSkinCreator(Constructor<? extends Skin> skinConstructor) {
			super(skinConstructor);
		}

		protected Skin createSkin(Constructor<? extends Skin> skinConstructor)
				throws InvocationTargetException, InstantiationException, IllegalAccessException {
			return skinConstructor.newInstance(digest);
		}
	}

	private static final ConfiguredElementLoadingService elementLoader() {
		return AbstractConfiguredElementFactory.defaultLoader();
	}
	
	/**
	 * Requires a Skin subtype named by the 'class' property, has no default class and reports
	 * errors to Debug.err.
	 */
	private static final InstanceParameters<Skin> INSTANCE_PARAMS = SimplestInstanceParameters.withDefaultOptions(Skin.class, null);

	private final boolean digest;
	/**
	 * Null until setConfiguration succeeds; volatile so that a creator stored by one thread is
	 * visible to threads calling createSkin.
	 */
	private volatile Function<Configuration, Skin> skinCreator;

	public SkinConfig(boolean digest) {
		this.digest = digest;
	}

	@Override
	public boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream) {
		// Resolving the creator also builds and configures a throwaway Skin, so configuration
		// failures surface here as well as class or constructor problems.
		try {
			getValidatedSkinCreator(testConfig);
			return false;
		} catch (ConfigurationException e) {
			errorStream.println("Failed to load a Skin from " + testConfig + ": " + e);
			return true;
		}
	}

	@Override
	public void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		// If this throws, super.setConfiguration has already run but the previously stored creator
		// stays in place.
		this.skinCreator = getValidatedSkinCreator(config);
	}

	@Override
	public final boolean equals(Object other) {
		if (other instanceof SkinConfig) {
			SkinConfig otherSkinConfig = (SkinConfig) other;
			if ((super.equals(other)) && (this.digest == otherSkinConfig.digest)
					&& (Objects.equals(this.skinCreator, otherSkinConfig.skinCreator))) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return ObjectsUtil.getCombinedHash(super.hashCode(), Objects.hash(new Object[] { this.skinCreator }));
	}

	@Override
	public final String toString() {
		return super.toString() + ":[" + this.skinCreator + "]";
	}

	/**
	 * Needs a prior successful setConfiguration, since skinCreator is dereferenced directly.
	 * ConfigurationException is unchecked, because it is thrown here without a throws clause.
	 */
	public final Skin createSkin(String requestedSkinName) {
		Skin skin = (Skin) this.skinCreator.apply(getEffectiveConfiguration(requestedSkinName));
		if (skin == null) {
			throw new ConfigurationException();
		}
		return skin;
	}

	/**
	 * The trial Skin is discarded; a creator is handed back only when its trial returns non-null.
	 */
	public final SkinCreator getValidatedSkinCreator(Configuration useConfig) throws ConfigurationException {
		SkinCreator creator = getSkinCreatorImpl(useConfig);
		if (creator.apply(useConfig) == null) {
			throw new ConfigurationException("Failed to create or configure a Skin with " + creator);
		}
		return creator;
	}

	/**
	 * For example, a stored configuration named 'main' with a request for 'dark' yields
	 * config.withNewName('dark'), while null or 'main' returns the stored configuration unchanged.
	 */
	private final Configuration getEffectiveConfiguration(final String skinName) {
		Configuration config = getConfiguration();
		String configName = config.getName();
		if ((skinName != null) && (!(Objects.equals(configName, skinName)))) {
			return config.withNewName(skinName);
		}
		return config;
	}

	/**
	 * A missing constructor just moves on to the next choice. SecurityExceptions from either
	 * lookup are attached as suppressed exceptions to the final ConfigurationException when
	 * neither constructor exists.
	 */
	protected SkinCreator getSkinCreatorImpl(Configuration useConfig) throws ConfigurationException {
		Class<? extends Skin> skinClass = ObjectLoadingService.getInstance().loadClass(useConfig, INSTANCE_PARAMS);
		if (skinClass == null)
			throw new ConfigurationException("Missing or invalid class.");

		List<Exception> suppressed = new ArrayList<>(2);
		try {
			return new NoParametersSkinCreator(skinClass.getConstructor(new Class[0]));
		} catch (NoSuchMethodException localNoSuchMethodException) {
		} catch (SecurityException e) {
			suppressed.add(e);
		}
		try {
			return new NormalOrDigestSkinCreator(skinClass.getConstructor(new Class[] { Boolean.TYPE }));
		} catch (NoSuchMethodException localNoSuchMethodException1) {
		} catch (SecurityException e) {
			suppressed.add(e);
		}
		ConfigurationException fatal = new ConfigurationException("Can't instantiate " + skinClass
				+ ": no nullary or single" + " boolean parameter construtor.");
		for (Exception e : suppressed) {
			fatal.addSuppressed(e);
		}
		throw fatal;
	}
}

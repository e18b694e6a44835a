package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Creates the object a configuration names: the class given by its class property (or the default
 * type when the property is not set) is loaded, checked against the super type and built with its
 * public constructor that takes the {@link Configuration}, or else with its public nullary
 * constructor followed by its <code>setConfiguration</code> method.
 *
 * @param <C> the super type of the created objects
 */
public final class DefaultConfiguredElementCreator<C> implements ObjectCreator<C> {

    /**
     * @param superType   the type every created object must have
     * @param defaultType the type to create when the configuration names no class; <code>null</code>
     *                    makes the class property required
     */
    public static final <C> DefaultConfiguredElementCreator<C> createInstance(Class<C> superType, Class<? extends C> defaultType) {
        return createInstance(superType, defaultType, ConfiguredElement.PROP_NAME_CLASS);
    }

    /**
     * As {@link #createInstance(Class, Class)}, with the class read from the given property.
     */
    public static final <C> DefaultConfiguredElementCreator<C> createInstance(Class<C> superType, Class<? extends C> defaultType,
            String classProperty) {
        return new DefaultConfiguredElementCreator<>(superType, defaultType, classProperty);
    }

    private final Class<C> superType;
    private final Class<? extends C> defaultType;
    private final String classProperty;

    private DefaultConfiguredElementCreator(Class<C> superType, Class<? extends C> defaultType, String classProperty) {
        this.superType = Objects.requireNonNull(superType, "superType");
        this.defaultType = defaultType;
        this.classProperty = Objects.requireNonNull(classProperty, "classProperty");
    }

    @Override
    public final Class<C> getType() {
        return this.superType;
    }

    @Override
    public final C create(Configuration config) throws InstantiationException, InvocationTargetException, IllegalAccessException {
        Class<? extends C> type = ObjectLoadingUtil.loadClass(config, this.superType, this.defaultType, this.classProperty);
        if (hasPublicConstructor(type, Configuration.class)) {
            Constructor<? extends C> constructor = ObjectLoadingUtil.getDefaultConstructor(config, type);
            return constructor.newInstance(config);
        }
        // Elements written for a nullary constructor get their configuration set afterwards.
        Constructor<? extends C> constructor = ObjectLoadingUtil.getConstructor(config, type, new Class<?>[0]);
        C created = constructor.newInstance();
        Method setter = getPublicMethod(type, "setConfiguration", Configuration.class);
        if (setter == null) {
            throw new ConfigurationException(ObjectLoadingUtil.getMessage(config,
                    type.getName() + " has neither a public constructor taking the configuration nor a setConfiguration method."));
        }
        setter.invoke(created, config);
        return created;
    }

    private static final boolean hasPublicConstructor(Class<?> type, Class<?>... parameterTypes) {
        try {
            type.getConstructor(parameterTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static final Method getPublicMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof DefaultConfiguredElementCreator<?> that) {
            return this.superType.equals(that.superType) && Objects.equals(this.defaultType, that.defaultType)
                    && this.classProperty.equals(that.classProperty);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.superType, this.defaultType, this.classProperty);
    }

    @Override
    public final String toString() {
        return this.superType.getName() + " from property " + this.classProperty
                + (this.defaultType == null ? "" : " (default " + this.defaultType.getName() + ")");
    }
}

/*
 * Caches one instance per implementation class of a supertype, created reflectively through the
 * class's public no-arg constructor. A caller supplies a class name (given directly or read from
 * the propName property) or a Class. Both paths key the cache by class name and load inside
 * computeIfAbsent, so a load that throws leaves no entry. Each failure is recorded by class name
 * together with its kind, and later loads of that name throw a ConfigurationException built from
 * the recorded kind without retrying. Apart from the property lookup, the config only appears in
 * failure messages, so a loaded instance is shared by every config.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;

import java.text.MessageFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

public final class SimpleObjectCache<T> {

    /**
     * Kinds of load failure. In each MessageFormat pattern, {0} is the supertype name, {1} the
     * class name and {2} the configuration; the doubled quotes in CLASS_LOAD print as single
     * quotes around the class name.
     */
    private enum LoadFailureType {
        
        CLASS_LOAD("Failed to load the {0} class ''{1}'' for {2}."), 
        CREATION("Failed to create an instance of the {0} class {1} for {2}."), 
        CONFIGURATION("Failed to initialize an instance of the {0} class {1} for {2}.");
        
        private final MessageFormat messageFormat;
        
        LoadFailureType(String messageFormat) {
            this.messageFormat = new MessageFormat(messageFormat);
        }
        
        public final String getMessage(Class<?> superType, String className, Configuration config) {
            return messageFormat.format(new Object[] { superType.getName(), className, config });
        }
    }
    
    /**
     * A remembered failure for one class name; the message is rebuilt from the failure kind on
     * each later request.
     */
    private static final class LoadFailureInfo {
        
        public static LoadFailureInfo createInstance(LoadFailureType loadFailureType, Exception e) {
            return new LoadFailureInfo(loadFailureType, e.getMessage());
        }
        
        private final LoadFailureType failureType;
        private final String originalMessage;
        
        private LoadFailureInfo(LoadFailureType failureType, String originalMessage) {
            this.failureType = failureType;
            this.originalMessage = originalMessage;
        }
        
        public final String getMessage(Class<?> superType, Class<?> type, Configuration config) {
            return failureType.getMessage(superType, type.getName(), config);
        }
        
        public final String getMessage(Class<?> superType, String className, Configuration config) {
            return failureType.getMessage(superType, className, config);
        }
    }
    
    /**
     * Mapping function for computeIfAbsent when the caller has only a class name; the key it
     * receives is the name to load.
     */
    private final class LoaderFromName implements Function<String, T> {
        
        private final Configuration config;
        
        private LoaderFromName(Configuration config) {
            this.config = config;
        }
        
        @Override
        public final T apply(String className) {
            return load(config, className);
        }
    }
    
    /**
     * The key passed to apply is ignored; the class loaded is the type given at construction,
     * whose name is already the cache key.
     */
    private final class LoaderFromType implements Function<String, T> {
        
        private final Configuration config;
        private final Class<? extends T> type;
        
        private LoaderFromType(Configuration config, Class<? extends T> type) {
            this.config = config;
            this.type = type;
        }
        
        @Override
        public final T apply(String className) {
            return load(config, type);
        }
    }

    /**
     * A name is present only after a successful load.
     */
    private final ConcurrentMap<String, T> cache = new ConcurrentHashMap<>();
    /**
     * Entries are only ever added: clear leaves them in place, so a class that once failed keeps
     * failing.
     */
    private final ConcurrentMap<String, LoadFailureInfo> failedLoadAttempts = new ConcurrentHashMap<>();
    private final Class<T> superType;
    private final String propName;
    
    public SimpleObjectCache(Class<T> superType, String propName) {
        this.superType = superType;
        this.propName = propName;
    }
    
    /**
     * <p>Returns an already-loaded instance of the implementation class of {@code <T>} named by the 
     * configuration property, or loads and caches a new instance if that class has not been 
     * loaded.</p>
     * 
     * <p>A new instance is created by calling the class's no-arg constructor. Failed load attempts 
     * are remembered, and later requests for the same class fail without retrying.</p>
     */
    public final T getOrLoadProvider(Configuration config) {
        return getOrLoadProvider(config, ConfiguredElement.getRequiredNonBlankProperty(config, propName));
    }
    
    /**
     * Once a name is cached, the same instance is returned whatever config is passed.
     */
    public final T getOrLoadProvider(Configuration config, String className) {
        return cache.computeIfAbsent(className, new LoaderFromName(config));
    }
    
    public final T getOrLoadProvider(Configuration config, Class<? extends T> type) {
        return cache.computeIfAbsent(type.getName(), new LoaderFromType(config, type));
    }
    
    /**
     * Clears the cache.
     */
    public final void clear() {
        cache.clear();
    }
    
    private final T load(Configuration config, String className) {
        // Checked before any attempt, so a recorded failure is rethrown as a fresh exception
        // instead of being retried.
        LoadFailureInfo failureInfo = failedLoadAttempts.get(className);
        if (failureInfo == null) {
            return loadImpl(config, className);
        }
        else {
            throw new ConfigurationException(failureInfo.getMessage(superType, className, config));
        }
    }
    
    private final T loadImpl(Configuration config, String className) {
        try {
            // asSubclass throws ClassCastException when the named class does not extend superType;
            // that, like a ClassNotFoundException, reaches the generic catch and is recorded as
            // CLASS_LOAD.
            Class<? extends T> clazz = Class.forName(className).asSubclass(superType);
            return loadImpl(config, clazz);
        }
        catch (ConfigurationException e) {
            throw e;
        }
        catch (Exception e) {
            LoadFailureInfo failureInfo = LoadFailureInfo.createInstance(LoadFailureType.CLASS_LOAD, e);
            failedLoadAttempts.put(className, failureInfo);
            throw new ConfigurationException(failureInfo.getMessage(superType, className, config), e);
        }
    }
    
    private final T load(Configuration config, Class<? extends T> type) {
        // Same check as the name-based load, keyed by the type's name so both paths share one
        // record.
        LoadFailureInfo failureInfo = failedLoadAttempts.get(type.getName());
        if (failureInfo == null) {
            return loadImpl(config, type);
        }
        else {
            throw new ConfigurationException(failureInfo.getMessage(superType, type, config));
        }
    }
    
    private final T loadImpl(Configuration config, Class<? extends T> type) {
        String className = type.getName();
        try {
            // getConstructor throws NoSuchMethodException when there is no public no-arg
            // constructor; that is recorded as CREATION.
            return type.getConstructor().newInstance();
        }
        catch (ConfigurationException e) {
            // Recorded as CONFIGURATION and rethrown unchanged, keeping its own message.
            failedLoadAttempts.put(className, LoadFailureInfo.createInstance(LoadFailureType.CONFIGURATION, e));
            throw e;
        }
        catch (Exception e) {
            LoadFailureInfo failureInfo = LoadFailureInfo.createInstance(LoadFailureType.CREATION, e);
            failedLoadAttempts.put(className, failureInfo);
            throw new ConfigurationException(failureInfo.getMessage(superType, className, config), e);
        }
    }
}

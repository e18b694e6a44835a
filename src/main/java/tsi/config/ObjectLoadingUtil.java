package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;

/**
 * Utilities for loading classes and creating instances of them via reflection
 * from configurations.
 * This has static methods for loading, logging errors, and generating
 * Exception messages.
 */
public final class ObjectLoadingUtil {
/**
 * Loads the class specified by a property in the specified {@link Configuration} that
 * should identify a specification of a particular type, requiring that this
 * configuration will specify one.
 * This performs all logic needed to load the class, verify that it is a subclass
 * or subinterface of {@code superType}, and perform all logging and throwing of
 * {@link ConfigurationException}s needed, so the calling code can assume success
 * in this method.
 *
 * <p>This will query the "class" property of the configuration.</p>
 *
 * @param config The {@link Configuration} that may specify the class to load.
 * @param superType The type that the loaded class must be a subclass of.
 * @return the subclass of {@code superType} loaded and verified from the specified {@code config}.
 * @throws ConfigurationException if loading the class fails for any reason.
 */
public static final <C> Class<? extends C> loadClass(Configuration config, Class<C> superType) {
    return loadClass(config, superType, null);
}
/**
 * Loads the class specified by a property in the specified {@link Configuration} that
 * should identify a specification of a particular type, falling back on a
 * default if the config property is not set.
 * This performs all logic needed to load the class, verify that it is a subclass
 * or subinterface of {@code superType}, and perform all logging and throwing of
 * {@link ConfigurationException}s needed, so the calling code can assume success
 * in this method (or a specified {@code defaultType}).
 *
 * <p>This will query the "class" property of the configuration.</p>
 *
 * @param config The {@link Configuration} that may specify the class to load.
 * @param superType The type that the loaded class must be a subclass of.
 * @param defaultType The type to return if nothing is defined.
 * @return the subclass of {@code superType} loaded and verified from the specified {@code config},
 *         or {@code defaultType} if none was specified.
 * @throws ConfigurationException if loading a class was specified and it fails for any reason,
 *         or if no class was specified and {@code defaultType} is {@code null}.
 */
public static final <C> Class<? extends C> loadClass(Configuration config, Class<C> superType,
                                                     Class<? extends C> defaultType) {
    return loadClass(config, superType, defaultType, "class");
}
/**
 * Loads the class specified by a property in the specified {@link Configuration} that
 * should identify a specification of a particular type, falling back on a
 * default if the config property is not set.
 * This performs all logic needed to load the class, verify that it is a subclass
 * or subinterface of {@code superType}, and perform all logging and throwing of
 * {@link ConfigurationException}s needed, so the calling code can assume success
 * in this method (or a specified {@code defaultType}).
 *
 * @param config The {@link Configuration} that may specify the class to load.
 * @param superType The type that the loaded class must be a subclass of.
 * @param defaultType The type to return if nothing is defined.
 * @param propName A {@link String} specifying the property name from which to load a
 *        class to load as identifying a class that is a subclass of the specified
 *        superclass.
 * @return the subclass of {@code superType} loaded and verified from the specified {@code config},
 *         or {@code defaultType} if none was specified.
 * @throws ConfigurationException if loading a class was specified and it fails for any reason,
 *         or if no class was specified and {@code defaultType} is {@code null}.
 */
public static final <C> Class<? extends C> loadClass(Configuration config, Class<C> superType,
                                                     Class<? extends C> defaultType, String propName) {
    // A null result means the property is unset; a named class that fails to load or check throws
    // instead, so the default is never used to cover a bad class name.
    final Class<? extends C> type = loadClassImpl(config, superType, propName);
    if(type != null) {
        return type;
    } else if(defaultType != null) {
        return defaultType;
    }
    // Reached only when the property is unset and no default was given, so the message names the
    // fully qualified property that was expected.
    throw new ConfigurationException(getNoRequiredClassErrorMessage(config, superType, propName));
}
/**
 * Gets the relevant constructor, specifically one that takes the specified parameter types
 * from the specified type, but only if that constructor is visible (public).
 * @param <C> The type of class to create.
 * @param config The {@link Configuration} that specifies the class to load.
 * @param type Class obtained from {@link #loadClass} to load and instantiate.
 * @param types An {@code Array} of the parameter {@code Class}es of the desired constructor.
 * @return a {@link Constructor} to create an instance of {@code type} via {@code config}.
 * @throws ConfigurationException if loading the constructor fails for any reason.
 */
public static final <C> Constructor<C> getConstructor(Configuration config, Class<C> type, Class<?>[] types) {
    final Constructor<?>[] constructors;
    try {
        // getConstructors returns only public constructors, so a matching non-public constructor
        // is never found and ends in the no-compatible-constructor error below.
        constructors = type.getConstructors();
    } catch (final SecurityException e) {
        throw new ConfigurationException(getInaccessibleConstructorMesage(config, type), e);
    }
    // The first public constructor whose parameter types match exactly is returned; constructors
    // taking subtypes or supertypes of the requested types are not considered.
    for (final Constructor<?> curcon : constructors) {
        final Parameter[] curParameters = curcon.getParameters();
        if (matchesParameterTypes(curParameters, types)) {
            // The constructors of type always construct a C, so this cast is safe.
            @SuppressWarnings("unchecked")
            final Constructor<C> ret = (Constructor<C>) curcon;
            return ret;
        }
    }
    // Also reached when the class has no public constructors at all, since the loop then has
    // nothing to check.
    throw new ConfigurationException(getNoCompatibleConstructorMessage(config, type));
}
/**
 * Gets the relevant constructor, specifically a default constructor (one that takes
 * just the relevant {@link Configuration}), but only if that constructor is visible
 * (public).
 * @param <C> The type of class to create.
 * @param config The {@link Configuration} that specifies the class to load.
 * @param type Class obtained from {@link #loadClass} to load and instantiate.
 * @return a {@link Constructor} to create an instance of {@code type} via
 *         {@code config}.
 * @throws ConfigurationException if loading the constructor fails for any reason.
 */
public static final <C> Constructor<C> getDefaultConstructor(Configuration config, Class<C> type) {
    // The single parameter must be exactly Configuration; a constructor taking a subtype or
    // supertype of Configuration does not match.
    return getConstructor(config, type, new Class<?>[] {
        Configuration.class
    });
}
/**
 * Creates an instance of the object created via the specified object creator.
 * This invokes .create, and performs all logging of errors or throwing {@link ConfigurationException}s
 * consistent with loading classes via {@link #loadClass}.
 * When this successfully returns, the caller can assume an object is returned.
 * @param config The {@link Configuration} that specifies the class.
 * @param objectCreator The object creator to invoke/call.
 * @return an object of the type created by {@code objectCreator}.
 * @throws ConfigurationException if creating the object fails for any reason.
 */
@SuppressWarnings("deprecation")
public static final <C> C create(Configuration config, ObjectCreator<C> objectCreator) {
    try {
        // ConfigurationException is unchecked, so without the first catch it would fall into the
        // RuntimeException branch and be wrapped again.
        return objectCreator.create(config);
    } catch (final ConfigurationException e) {
        throw e;
    } catch (final IllegalAccessException e) {
        // IllegalAccessException and InstantiationException are logged before rethrowing, while
        // the other failures below are only rethrown.
        logSevere(config, e, "The source file for this class must be fixed/recompiled.");
        throw new ConfigurationException(getGenericClassLoadFailureExceptionMessage(objectCreator.getType(), config), e);
    } catch (final InstantiationException e) {
        logSevere(config, e, "Could not create a " + objectCreator.getType() + " via " + objectCreator);
        throw new ConfigurationException(getGenericClassLoadFailureExceptionMessage(objectCreator.getType(), config), e);
    } catch (InvocationTargetException | RuntimeException e) {
        // For InvocationTargetException getCause is the exception thrown inside the creator; a
        // ConfigurationException found there is rethrown bare so its own message reaches the
        // caller.
        if (e.getCause() instanceof ConfigurationException) {
            // Should help the caller get the most useful exception.
            throw (ConfigurationException) e.getCause();
        } else {
            // Any other cause, including a null cause, is wrapped with a message naming the
            // creator and the configuration.
            throw new ConfigurationException(getGenericCreationFailureExceptionMessage(config, objectCreator), e);
        }
    }
}
/**
 * Creates an instance of the object supported by the specified {@link Constructor},
 * performing all logging of errors or throwing {@link ConfigurationException}s
 * consistent with loading classes via {@link #loadClass}.
 *
 * @param <C> The type of object to create.
 * @param config The {@link Configuration} that specifies the class.
 * @param constructor The constructor for the object to create.
 * @param args The constructor args array.
 * @return a new instance created by {@code constructor}.
 * @throws ConfigurationException if creating the object fails for any reason.
 */
public static final <C> C create(Configuration config, Constructor<? extends C> constructor, Object... args) {
    try {
        // A ConfigurationException thrown by the constructor body arrives wrapped in
        // InvocationTargetException and is unwrapped below; the catch just after this covers one
        // thrown directly.
        return constructor.newInstance(args);
    } catch (final ConfigurationException e) {
        throw e;
    } catch (final IllegalAccessException e) {
        logSevere(config, e, "The source file for this class must be fixed/recompiled.");
        throw new ConfigurationException(getGenericClassLoadFailureExceptionMessage(constructor.getDeclaringClass(), config),
            e);
    } catch (final InstantiationException e) {
        logSevere(config, e, "Could not create a " + constructor.getDeclaringClass() + " via " + constructor);
        throw new ConfigurationException(getGenericClassLoadFailureExceptionMessage(constructor.getDeclaringClass(), config),
            e);
    } catch (InvocationTargetException | RuntimeException e) {
        // Same unwrapping as in the ObjectCreator overload, so both creation paths report a
        // ConfigurationException the same way.
        if (e.getCause() instanceof ConfigurationException) {
            // Should help the caller get the most useful exception.
            throw (ConfigurationException) e.getCause();
        } else {
            throw new ConfigurationException(getGenericConstructorFailureExceptionMessage(config, constructor), e);
        }
    }
}
/**
 * Logs the specified exception at the "Severe" level with a message
 * prefixed by the common message part of the {@link Configuration}.
 * @param config The {@link Configuration} that caused the exception.
 * @param t The {@link Throwable} to log.
 * @param message A {@link String} providing extra information about the {@code Throwable}
 *        to log.
 */
public static void logSevere(Configuration config, Throwable t, String message) {
    // The message is prefixed with the configuration's name and path, for example "Error while
    // processing configuration X (p): msg".
    Debug.logSevere(t, getMessage(config, message));
}
/**
 * Logs the specified exception at the "Severe" level with the common
 * message part of the {@link Configuration}.
 * @param config The {@link Configuration} that caused the exception.
 * @param t The {@link Throwable} to log.
 */
public static void logSevere(Configuration config, Throwable t) {
    Debug.logSevere(t, getMessage(config));
}
/**
 * Logs the specified exception using {@code log} at the "Error" level
 * with the common message part of the {@link Configuration}.
 * This uses {@link Debug#formatError(java.io.PrintWriter, Throwable, String)} if {@code log} is not
 * a {@link NamedLogWriter}, and otherwise {@link Debug#logError(NamedLogWriter, Throwable, String)}.
 * This will do nothing if {@code log} is {@code null}.
 * @param log Where to log the error.
 * @param config The {@link Configuration} that caused the exception.
 * @param t The {@link Throwable} to log.
 */
public static void logError(PrintWriter log, Configuration config, Throwable t) {
    logError(log, t, getMessage(config));
}
/**
 * Logs the specified exception using {@code log} at the "Error" level with a message
 * prefixed by the common message part of the {@link Configuration}.
 * This uses {@link Debug#formatError(java.io.PrintWriter, Throwable, String)} if {@code log} is not
 * a {@link NamedLogWriter}, and otherwise {@link Debug#logError(NamedLogWriter, Throwable, String)}.
 * This will do nothing if {@code log} is {@code null}.
 * @param log Where to log the error.
 * @param config The {@link Configuration} that caused the exception.
 * @param t The {@link Throwable} to log.
 * @param message A {@link String} providing extra information about the {@code Throwable}
 *        to log.
 */
public static void logError(PrintWriter log, Configuration config, Throwable t, String message) {
    logError(log, t, getMessage(config, message));
}
/**
 * Logs the specified exception using {@code log} at the "Error" level with the
 * specified message.
 * This uses {@link Debug#formatError(java.io.PrintWriter, Throwable, String)} if {@code log} is not
 * a {@link NamedLogWriter}, and otherwise {@link Debug#logError(NamedLogWriter, Throwable, String)}.
 * This will do nothing if {@code log} is {@code null}.
 * @param log Where to log the error.
 * @param t The {@link Throwable} to log.
 * @param message A {@link String} providing extra information about the {@code Throwable}
 *        to log.
 */
public static void logError(PrintWriter log, Throwable t, String message) {
    // A NamedLogWriter goes through Debug.logError; any other non-null writer is formatted
    // directly; a null log is ignored without error.
    if (log instanceof NamedLogWriter) {
        Debug.logError((NamedLogWriter) log, t, message);
    } else if (log != null) {
        Debug.formatError(log, t, message);
    }
}
/**
 * Logs the specified exception using {@code log} at the "Warning" level
 * with the common message part of the {@link Configuration}.
 * This uses {@link Debug#formatWarning(java.io.PrintWriter, Throwable, String)} if {@code log} is not
 * a {@link NamedLogWriter}, and otherwise {@link Debug#logWarning(NamedLogWriter, Throwable, String)}.
 * This will do nothing if {@code log} is {@code null}.
 * @param log Where to log the warning.
 * @param config The {@link Configuration} that caused the exception.
 * @param t The {@link Throwable} to log.
 */
public static void logWarning(PrintWriter log, Configuration config, Throwable t) {
    logWarning(log, t, getMessage(config));
}
/**
 * Logs the specified exception using {@code log} at the "Warning" level with the
 * specified message.
 * This uses {@link Debug#formatWarning(java.io.PrintWriter, Throwable, String)} if {@code log} is not
 * a {@link NamedLogWriter}, and otherwise {@link Debug#logWarning(NamedLogWriter, Throwable, String)}.
 * This will do nothing if {@code log} is {@code null}.
 * @param log Where to log the warning.
 * @param t The {@link Throwable} to log.
 * @param message A {@link String} providing extra information about the {@code Throwable}
 *        to log.
 */
public static void logWarning(PrintWriter log, Throwable t, String message) {
    // Same dispatch as logError, at warning level; a null log does nothing.
    if (log instanceof NamedLogWriter) {
        Debug.logWarning(((NamedLogWriter) log), t, message);
    } else if (log != null) {
        Debug.formatWarning(log, t, message);
    }
}
/**
 * Gets the common {@code String} parts of an {@link Exception} or other message
 * based on the specified {@link Configuration}, which are its {@code name}
 * and {@code path}.
 * @param config The {@link Configuration} that has the Exception.
 * @return a {@code String} message based on the specified {@code config}.
 */
public static String getMessage(Configuration config) {
    return "Error while processing configuration " + getConfigMessagePart(config);
}
/**
 * Gets the common {@code String} parts of an {@link Exception} or other message
 * based on the specified {@link Configuration}, followed by the specified message.
 * @param config The {@link Configuration} that has the Exception.
 * @param message A more specific message to append to the common part.
 * @return a {@code String} message based on the specified {@code config}.
 */
public static String getMessage(Configuration config, String message) {
    // Adds ": " between the common part and the message.
    return getMessage(config) + ": " + message;
}
/**
 * Gets the {@link LinkageError} {@link Exception} message from using this class and config object.
 * @param type The {@link Class} that could not be loaded due to the {@link LinkageError}.
 * @param config The {@link Configuration} that described this class to load.
 * @return a {@link String} based on the specified {@code Configuration}
 *         and formatted consistently for {@link Exception} messages.
 */
public static String getLinkageErrorMessage(Class<?> type, Configuration config) {
    // Building the message touches the class name; if that itself throws, the class-free message
    // below is returned so a message is still produced.
    try {
        return getMessage(config, "The class " + type.getName() + " is not compatible with this "
                + "version of TeamPage. Please review the source for this class, make any "
                + "adjustments, and recompile with a compatible version of Java.");
    } catch(Throwable e) {
        return getLinkageErrorMessage(config);
    }
}
/**
 * Gets the {@link LinkageError} {@link Exception} message from using this config object.
 * @param config The {@link Configuration} that described this class to load.
 * @return a {@link String} based on the specified {@code Configuration}
 *         and formatted consistently for {@link Exception} messages.
 */
public static String getLinkageErrorMessage(Configuration config) {
    return getMessage(config, "This class is not compatible with this "
            + "version of TeamPage. Please review the source for this class, make any "
            + "adjustments, and recompile with a compatible version of Java.");
}
/**
 * Gets the {@link Exception} message for a class and config object
 * where the class does not have a matching constructor.
 * @param config The {@link Configuration} that has the Exception.
 * @param type The {@link Class} that the config described.
 * @return a {@link String} based on the specified {@code Configuration}
 *         and formatted consistently for {@link Exception} messages.
 */
public static String getNoCompatibleConstructorMessage(Configuration config, Class<?> type) {
    // Used when no public constructor has exactly the requested parameter types.
    return "The class " + type.getName() + " for " + getConfigMessagePart(config)
            + " does not seem to have the required constructor.";
}
/**
 * Gets the {@link Exception} message for a class and config object
 * where access to the constructors was denied by the JVM.
 * @param config The {@link Configuration} that has the Exception.
 * @param type The {@link Class} that the config described.
 * @return a {@link String} based on the specified {@code Configuration}
 *         and formatted consistently for {@link Exception} messages.
 */
public static String getInaccessibleConstructorMesage(Configuration config, Class<?> type) {
    return "The class " + type.getName() + " for " + getConfigMessagePart(config)
            + " has a supported constructor, but the JVM denied access to it.";
}
/**
 * Gets the {@link Exception} message from using this object creator and config object.
 * @param config The {@link Configuration} that has the Exception.
 * @param objectCreator The {@link ObjectCreator} that the {@code Configuration}
 *        is to create.
 * @return a {@link String} based on the specified {@code Configuration}
 *         and formatted consistently for {@link Exception} messages.
 */
public static final String getGenericCreationFailureExceptionMessage
        (Configuration config, ObjectCreator<?> objectCreator) {
    return "Failed to create an instance of " + objectCreator.getType().getName() + " via " + objectCreator
            + " from " + getConfigMessagePart(config) + ".";
}
/**
 * Gets the {@link Exception} message from using this constructor and config object.
 * @param config The {@link Configuration} that has the Exception.
 * @param constructor The {@link Constructor} that the {@code Configuration}
 *        is to use to create.
 * @return a {@link String} based on the specified {@code Configuration}
 *         and formatted consistently for {@link Exception} messages.
 */
public static final String getGenericConstructorFailureExceptionMessage
        (Configuration config, Constructor<?> constructor) {
    return "Failed to create an instance of " + constructor.getDeclaringClass().getName() + " via " + constructor
            + " from " + getConfigMessagePart(config) + ".";
}
/**
 * Gets the {@link Exception} message for failing to load a class from this config object.
 * @param superType The {@link Class} that the config should describe.
 * @param config The {@link Configuration} that has the Exception.
 * @return a {@link String} based on the specified {@code Configuration}
 *         and formatted consistently for {@link Exception} messages.
 */
public static String getGenericClassLoadFailureExceptionMessage(Class<?> superType, Configuration config) {
    // Callers pass either the required supertype or the created object's type here, so the named
    // class is not always the configured one.
    return "Failed to load a " + superType.getName() + " class from " + getConfigMessagePart(config) + ".";
}
/**
 * Gets the {@link Exception} message for a loaded class that is not of the expected type.
 * @param config The {@link Configuration} that has the Exception.
 * @param superType The {@link Class} that the loaded class should extend.
 * @param type The {@link Class} that the config described.
 * @return a {@link String} based on the specified {@code Configuration}
 *         and formatted consistently for {@link Exception} messages.
 */
public static String getClassCastExceptionMessage(Configuration config, Class<?> superType, Class<?> type) {
    return type.getName() + " does not seem to be an instance of " + superType.getName() + " from "
            + getConfigMessagePart(config) + ".";
}
/**
 * Gets the {@link Exception} message for not having a class that was expected.
 * @param config The {@link Configuration} that has the Exception.
 * @param superType The {@link Class} that the config should describe.
 * @param propName A {@link String} specifying the property name that we needed to load.
 * @return a {@link String} based on the specified {@code Configuration}
 *         and formatted consistently for {@link Exception} messages.
 */
public static String getNoRequiredClassErrorMessage(Configuration config, Class<?> superType, String propName) {
    return "No " + superType.getName()
            + " class was specified in the " + config.fullyQualify(propName) + " property in "
            + getConfigMessagePart(config) + ".";
}
/**
 * Gets the {@link Configuration} part of an {@link Exception} message.
 * @param config The {@link Configuration} of interest.
 * @return a {@code String} identifying the specified {@code Configuration},
 *         consistent with messages referencing it.
 */
public static String getConfigMessagePart(Configuration config) {
    // The format "name (path)" is shared by every message in this class.
    return config.getName() + " (" + config.getPath() + ")";
}
/**
 * Gets the {@link Exception} message for
 * a class that is being loaded but does not extend the required class.
 * @param type The class that is expected to be a subclass.
 * @param superType The superclass that is the class to extend.
 * @param config The {@link Configuration} that supplied the class.
 * @return a {@link String} based on the specified {@code Class}es
 *         and {@link Configuration}, formatted consistently for
 *         {@link Exception} messages.
 */
public static String getNotSubclassExceptionMessage(Class<?> type, Class<?> superType, Configuration config) {
    return type.getName() + " from " + getConfigMessagePart(config) + " is not a subclass of "
            + superType.getName() + ".";
}
/**
 * Loads the class specified by a property in the specified {@link Configuration} that
 * should identify a specification of a particular type or {@code null} if none is defined.
 * This performs all logic needed to load the class, verify that it is a subclass
 * or subinterface of {@code superType}, and perform all logging and throwing of
 * {@link ConfigurationException}s needed.
 * @param config The {@link Configuration} that may specify the class to load.
 * @param superType The type that the loaded class must be a subclass of.
 * @param propName A {@link String} specifying the property name from which to load a
 *        class to load as identifying a class that is a subclass of the specified
 *        superclass.
 * @return the subclass of {@code superType} loaded and verified from the specified {@code config}
 *         or {@code null} if none was defined.
 * @throws ConfigurationException if loading an actual class was specified and
 *         it fails for any reason.
 */
private static final <C> Class<? extends C> loadClassImpl
        (Configuration config, Class<C> superType, String propName) {
    // A missing property returns null and is not an error here; callers decide whether that is
    // allowed.
    final String className = config.getProperty(propName);
    if(className == null) {
        // Nothing specified. Return null to notify the caller.
        return null;
    }
    final Class<?> type;
    try {
        // Errors are caught in this order because ExceptionInInitializerError is a LinkageError;
        // catching LinkageError first would hide static-initializer failures behind the generic
        // linkage message.
        type = Class.forName(className);
    } catch (final ExceptionInInitializerError e) {
        // The static initializer of the loaded class failed.
        logSevere(config, e, "An Exception occurred in the static initializer code "
                + "for the class " + className + ".");
        throw new ConfigurationException(getGenericClassLoadFailureExceptionMessage(superType, config), e);
    } catch (final LinkageError e) {
        // The JVM could not link the class, so it cannot be used.
        logSevere(config, e);
        throw new ConfigurationException(getLinkageErrorMessage(config), e);
    } catch (ClassNotFoundException | RuntimeException e) {
        throw new ConfigurationException(getGenericClassLoadFailureExceptionMessage(superType, config), e);
    }
    try {
        // asSubclass also accepts superType itself and subinterfaces, not only strict subclasses.
        return type.asSubclass(superType);
    }  catch (final ClassCastException e) {
        // The loaded class is not a subtype of superType.
        throw new ConfigurationException(getClassCastExceptionMessage(config, superType, type), e);
    }
}
/**
 * Verifies that the {@code types} match the {@link Parameter} types.
 * @param params The {@link Parameter}s of the {@link Constructor} to check.
 * @param types The expected {@link Parameter} types (in order).
 * @return {@code true} if the types in {@code params} exactly match the specified {@code types}
 *         (and are thus correct for the {@link Constructor} of interest).
 */
private static final boolean matchesParameterTypes(Parameter[] params, Class<?>[] types) {
    final int len = params.length;
    // A length check first means two empty arrays match, which selects a no-argument constructor.
    if(len != types.length) {
        return false;
    }
    for (int i = 0; i < len; i++) {
        // Exact equality of types; assignable types and boxed or primitive equivalents do not
        // match.
        if(!types[i].equals(params[i].getType())) {
            return false;
        }
    }
    return true;
}
}

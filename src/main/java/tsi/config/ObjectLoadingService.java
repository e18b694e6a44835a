/*
 * Turns a configuration into a loaded class or a validated instance, guided by an
 * InstanceParameters that supplies the class name, default type, required supertype and
 * constructor call. loadClass resolves the class, and loadInstance builds on it to construct an
 * object. loadValidatedInstance then runs the object's own validateConfiguration when it is
 * Configurable. Failures at any step are logged through params, prefixed with the configuration's
 * name and path, and turn into a null result instead of an exception.
 */
package tsi.config;

import com.bralatix.sdk.Configurable;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.util.IOUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

public final class ObjectLoadingService {

    /**
     * Collects what a Configurable writes during validation so it can become the
     * ConfigurationException message.
     */
    protected static final class MessageCapturer {
        private final StringWriter writer = new StringWriter();

        MessageCapturer() {
        }

        public final PrintWriter asPrintWriter() {
            return IOUtil.getFlushInsteadOfClosePrintWriter(this.writer);
        }

        public final String getMessage() {
            return this.writer.toString();
        }
    }

    /**
     * Pairs the resolved class with its instance, so the concrete type is kept alongside the
     * object.
     */
    public static final class ClassAndInstance<C> {
        private final Class<? extends C> type;
        private final C instance;

        private ClassAndInstance(final Class<? extends C> type, final C instance) {
            this.type = type;
            this.instance = instance;
        }

        public final Class<? extends C> getType() {
            return this.type;
        }

        public final C getInstance() {
            return this.instance;
        }
    }

    /**
     * The service has no fields, so one shared instance serves all callers.
     */
    private static final ObjectLoadingService INSTANCE = new ObjectLoadingService();

    public static final ObjectLoadingService getInstance() {
        return INSTANCE;
    }

    private static final void logError(final Configuration config, final InstanceParameters<?> params, final Throwable t, final String message) {
        params.logError(t, getMessage(config, message));
    }

    private static final void logSevere(final Configuration config, final InstanceParameters<?> params, final Throwable t, final String message) {
        params.logSevere(t, getMessage(config, message));
    }

    private static final String getMessage(final Configuration config, final String message) {
        return "Error while processing configuration " + config.getName() + " (" + config.getPath() + "): " + message;
    }

    private ObjectLoadingService() {
    }

    /** The class only: its callers create their instances later, with the arguments of their own use. */
    public final <C> Class<? extends C> getValidatedClass(final Configuration config, final InstanceParameters<C> params) {
        return loadClass(config, params);
    }

    /**
     * Null means no class was found, construction failed or validation reported an error; each
     * case has already been logged.
     */
    public final <C> C getValidatedInstance(final Configuration config, final InstanceParameters<C> params) {
        final ClassAndInstance<C> loaded = loadValidatedInstance(config, params);
        if (loaded == null) {
            return null;
        }
        return loaded.getInstance();
    }

    public final <C> Class<? extends C> loadClass(final Configuration config, final InstanceParameters<C> params) {
        final String className = params.getClassName(config);
        // Without a class name the default type wins; with neither, the result is null, and an
        // error is logged only when params marks the object as required.
        if (className == null) {
            final Class<? extends C> defaultType = params.getDefaultType();
            if (defaultType != null) {
                return defaultType;
            }
            if (params.isRequired()) {
                logError(config, params, null, "Unable to identify the class to instantiate.");
            }
            return null;
        }

        final Class<C> superType = params.getSuperType();
        try {
            // Class.forName initializes the class using this class's loader; asSubclass throws
            // ClassCastException, a RuntimeException, for a class outside the supertype, which the
            // last handler catches.
            return Class.forName(className).asSubclass(superType);
        }
        catch (final ClassNotFoundException e) {
            logError(config, params, e, "Failed to resolve the class " + className + ".");
        }
        catch (final ExceptionInInitializerError e) {
            logSevere(config, params, e, "An Exception occurred in the static initializer code for the class " + className + ".");
        }
        catch (final LinkageError e) {
            logSevere(config, params, e, "The class " + className + " is not compatible with this version of TeamPage. "
                    + "The source file for this class must be fixed/recompiled.");
        }
        catch (final RuntimeException e) {
            logError(config, params, e, "Failed to load the class " + className + ".");
        }
        // Reached only after one of the handlers above has logged the failure.
        return null;
    }

    private final <C> ClassAndInstance<C> loadInstance(final Configuration config, final InstanceParameters<C> params) {
        final Class<? extends C> type = loadClass(config, params);
        if (type == null) {
            return null;
        }

        try {
            return new ClassAndInstance<C>(type, this.createInstance(type, config, params));
        }
        catch (final LinkageError e) {
            logSevere(config, params, e, "The class " + type + " is not compatible with this version of TeamPage. "
                    + "The source file for this class must be fixed/recompiled.");
        }
        catch (final InstantiationException e) {
            logSevere(config, params, e, "The class " + type + " could not be instantiated.");
        }
        catch (final NoSuchMethodException e) {
            logSevere(config, params, e, "The class " + type + " does not seem to have the required constructor.");
        }
        catch (final InvocationTargetException e) {
            logSevere(config, params, e, "The constructor for class " + type + " produced an exception.");
        }
        catch (final IllegalAccessException e) {
            logSevere(config, params, e, "The source file for this class must be fixed/recompiled.");
        }
        catch (final ClassCastException e) {
            logError(config, params, e, "The class " + type + " does not appear to be a subclass of "
                    + params.getSuperType() + ".");
        }
        catch (final RuntimeException e) {
            logError(config, params, e, "Failed to instantiate the class " + type + ".");
        }
        return null;
    }

    private final <C> ClassAndInstance<C> loadValidatedInstance(final Configuration config, final InstanceParameters<C> params) {
        final ClassAndInstance<C> loaded = loadInstance(config, params);
        if (loaded == null) {
            return null;
        }

        // A failed check drops the freshly built instance and returns null, so callers never
        // receive an object whose configuration was rejected.
        if (this.validateConfiguration(config, params, loaded.getInstance())) {
            return loaded;
        }
        else {
            return null;
        }
    }

    /**
     * Returns true when the configuration is acceptable, and objects that are not Configurable are
     * always accepted. The convention is inverted for Configurable.validateConfiguration: its true
     * means an error was found.
     */
    public final <C> boolean validateConfiguration(final Configuration config, final InstanceParameters<C> params, final C instance) {
        if (instance instanceof Configurable) {
            final Configurable configurable = (Configurable)instance;
            try {
                final MessageCapturer errorStream = new MessageCapturer();
                final boolean error;
                // The writer is closed before getMessage reads the captured text, so everything
                // written ends up in the exception message.
                try (final PrintWriter errorWriter = errorStream.asPrintWriter()) {
                    error = configurable.validateConfiguration(config, errorWriter);
                }
                if (error) {
                    // Thrown so that it shares one logging path with a ConfigurationException
                    // thrown by the Configurable itself.
                    throw new ConfigurationException(errorStream.getMessage());
                }
            }
            catch (final ConfigurationException e) {
                params.logError(e, "Failed to validate the configuration " + config);
                return false;
            }
        }
        return true;
    }

    private final <C> C createInstance(final Class<?> type, final Configuration config, final InstanceParameters<C> params)
    throws InstantiationException, IllegalAccessException, ClassCastException, InvocationTargetException, NoSuchMethodException {
        // asSubclass narrows the type for params.createInstance and cast checks the result; a
        // mismatch in either raises ClassCastException, which loadInstance logs.
        return params.getSuperType().cast(params.createInstance(type.asSubclass(params.getSuperType()), config));
    }
}

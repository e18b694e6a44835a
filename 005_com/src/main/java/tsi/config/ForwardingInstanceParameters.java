package tsi.config;

import com.bralatix.sdk.Configuration;

import java.lang.reflect.InvocationTargetException;

/**
 * Simple pass-through, intended to be used to allow specific methods to be overridden.
 *
 * @param <C> The type of the configured element in question.
 */
public abstract class ForwardingInstanceParameters<C>
        implements InstanceParameters<C> {
    /**
     * Returns the result of the delegate's {@link #getClassName(Configuration)}.
     */
    @Override
    public String getClassName(Configuration config) {
        // None of these methods add any behaviour; a subclass overrides a single method and
        // inherits the rest unchanged.
        return delegate().getClassName(config);
    }

    /**
     * Returns the result of the delegate's {@link #isRequired()}.
     */
    @Override
    public boolean isRequired() {
        return delegate().isRequired();
    }

    /**
     * Returns the result of the delegate's {@link #getSuperType()}.
     */
    @Override
    public Class<C> getSuperType() {
        return delegate().getSuperType();
    }

    /**
     * Returns the result of the delegate's {@link #getDefaultType()}.
     */
    @Override
    public Class<? extends C> getDefaultType() {
        return delegate().getDefaultType();
    }

    /**
     * Returns the result of the delegate's {@link #createInstance(Class, Configuration)}.
     */
    @Override
    public <T extends C> T createInstance(Class<T> ofType, Configuration config)
            throws InvocationTargetException,
                   InstantiationException,
                   IllegalAccessException,
                   NoSuchMethodException
    {
        return delegate().createInstance(ofType, config);
    }

    /**
     * Passes the parameters on to the delegate's {@link #logError(Throwable, String)}.
     */
    @Override
    public void logError(Throwable t, String message) {
        delegate().logError(t, message);
    }

    /**
     * Called on every forwarded call, so the delegate must not be null by then.
     */
    protected abstract InstanceParameters<C> delegate();
}

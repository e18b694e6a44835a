/*
 * Creates objects of one class by invoking a stored no-argument constructor reflectively; the
 * class it reports is that constructor's declaring class.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A helper class which just calls the nullary constructor.
 *
 * @param <C> the Object's type
 */
public final class SimplestObjectCreator<C> implements ObjectCreator<C> {
    private final Constructor<C>
    nullaryConstructor;

    public static final <T>
    SimplestObjectCreator<T> getInstance(final Class<T> type) throws NoSuchMethodException {
        // Class.getConstructor() finds only a public no-argument constructor and throws
        // NoSuchMethodException when there is none.
        return getInstanceForConstructor(type.getConstructor());
    }

    static final <C>
    SimplestObjectCreator<C> getInstanceForConstructor(final Constructor<C> constructor) {
        return new SimplestObjectCreator<C>(constructor);
    }

    private SimplestObjectCreator(final Constructor<C> nullaryConstructor) {
        this.nullaryConstructor= nullaryConstructor;
    }

    @Override
    public final Class<C>
    getType() {
        return this.nullaryConstructor.getDeclaringClass();
    }

    @Override
    public final C
    create(
        final Configuration config
    ) throws InstantiationException, InvocationTargetException, IllegalAccessException {
        // The configuration is ignored. Reflective failures propagate, including an exception
        // thrown by the constructor, which arrives wrapped in InvocationTargetException.
        return this.nullaryConstructor.newInstance();
    }
}

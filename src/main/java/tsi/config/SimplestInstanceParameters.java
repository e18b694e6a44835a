/*
 * Describes how to load a configured class: the property holding the class name, the required
 * supertype, an optional default type and where errors go. Every factory funnels into the
 * five-argument createInstance. It rejects a null property name, supertype or error stream but
 * accepts a null default type, which SkinConfig passes. The shorter factories fix required to true
 * and use Debug.err unless a stream is given; three of the four use the property name 'class'.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Objects;

public final class SimplestInstanceParameters<C> extends AbstractInstanceParameters<C> {

    /**
     * The supertype doubles as the default type.
     */
    public static final <C> SimplestInstanceParameters<C> withDefaultOptions(Class<C> superAndDefaultType) {
        return withDefaultOptions(superAndDefaultType, superAndDefaultType);
    }

    public static final <C> SimplestInstanceParameters<C> withDefaultOptions(Class<C> superType, Class<? extends C> defaultType) {
        return createInstance(true, "class", superType, defaultType, Debug.err);
    }

    public static final <C> SimplestInstanceParameters<C> createInstance(String classPropertyName, Class<C> superAndDefaultType) {
        return createInstance(true, classPropertyName, superAndDefaultType, superAndDefaultType, Debug.err);
    }
    
    public static final <C> SimplestInstanceParameters<C> createInstance(Class<C> superAndDefaultType, PrintWriter errorStream) {
        return createInstance(true, "class", superAndDefaultType, superAndDefaultType, errorStream);
    }
    
    public static final <C> SimplestInstanceParameters<C> createInstance(boolean required, String classPropertyName, Class<C> superType, Class<? extends C> defaultType, PrintWriter errorStream) {
        Objects.requireNonNull(classPropertyName, "class property name");
        Objects.requireNonNull(superType, "super type");
        Objects.requireNonNull(errorStream, "error stream");
        return new SimplestInstanceParameters<>(required, classPropertyName, superType, defaultType, errorStream);
    }
    
    private final String classPropertyName;
    private final Class<? extends C> defaultType;
    
    private SimplestInstanceParameters(boolean required, String classPropertyName, Class<C> superType, Class<? extends C> defaultType, PrintWriter errorStream) {
        super(required, superType, errorStream);
        this.classPropertyName = classPropertyName;
        this.defaultType = defaultType;
    }
    
    @Override
    public final String getClassName(Configuration config) {
        // Reads the class name from whichever property was chosen at creation, for example 'class'
        // for the default factories.
        return SimpleProperties.loadString(config, this.classPropertyName);
    }
    
    @Override
    public final Class<? extends C> getDefaultType() {
        return this.defaultType;
    }
}

/*
 * Configures an SDL tag type by holding a constructor for it, taken either from the tag class that
 * the configuration names or from a class passed in directly. getObjectType reports that
 * constructor's declaring class. createTagImpl builds a new tag on each call by passing the
 * configuration to that constructor.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Tag;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import tsi.sdk.sdl.SdlFactory_;

/**
 * Configuration for normal SDL tags.
 */
public final class NormalSdlTagConfig extends SdlTagConfig {

    private final Constructor<? extends Tag> tagConstructor;

    public static final NormalSdlTagConfig getInstance(Configuration config) {
        return new NormalSdlTagConfig(config, ObjectLoadingUtil.getDefaultConstructor(config,
                ObjectLoadingUtil.loadClass(config, Tag.class)));
    }

    public static final NormalSdlTagConfig getInstance(Configuration config, Class<? extends Tag> tagType) {
        return new NormalSdlTagConfig(config, ObjectLoadingUtil.getDefaultConstructor(config, tagType));
    }

    private NormalSdlTagConfig(Configuration config, Constructor<? extends Tag> tagConstructor) {
        super(config);
        this.tagConstructor = tagConstructor;
    }

    @Override
    public final Class<? extends Tag> getObjectType() {
        return tagConstructor.getDeclaringClass();
    }

    @Override
    protected final Tag createTagImpl(SdlFactory_ factory, CompiledTemplate container)
                                                       throws InvocationTargetException, InstantiationException,
                                                              IllegalAccessException {
        // The factory and container are not used, and each tag gets only this element's
        // configuration as its constructor argument.
        return tagConstructor.newInstance(getConfiguration());
    }

}

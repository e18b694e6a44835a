/*
 * Immutable skin request built only through the static factories. Every factory ends in the
 * six-argument createInstance, which checks that the selection source and skin name are non-null
 * and derives from the source whether the request is tied to a request. The two name-only
 * factories supply no context, overrides or unsupported skin name and turn simple mode off. The
 * five-argument factory passes no unsupported skin name.
 */
package tsi.config;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.skin.Skin;

import java.util.Objects;

/**
 * The most simple {@link SkinRequest Request object for skin configuration}.
 *
 * Whether the request is tied to a request depends on the selection source parameter, taken from
 * the {@link Skin.SelectionSource} enumeration.
 */
public final class SimplestSkinRequest implements SkinRequest {
    ///////////////////////////////////////////////////////////////////////////
    // FACTORY METHODS
    ///////////////////////////////////////////////////////////////////////////

    public static final SkinRequest
    createInstanceForConfigurationLoading(
        final String name
    ) {
        // Example: a CONFIGURATION_LOAD request for skin "x" has a null context and null
        // overrides, and isForRequest returns false.
        return createInstance(null, Skin.SelectionSource.CONFIGURATION_LOAD, name, null, null, false);
    }

    public static final SkinRequest
    createInstanceForGeneric(
        final String name
    ) {
        return createInstance(null, Skin.SelectionSource.OTHER, name, null, null, false);
    }

    public static final SimplestSkinRequest
    createInstance(
        final Context context,
        final Skin.SelectionSource source,
        final String name,
        final GetProperty overrides,
        final boolean simpleMode
    ) {
        return createInstance(context, source, name, overrides, null, simpleMode);
    }

    public static final SimplestSkinRequest
    createInstance(
        final Context context,
        final Skin.SelectionSource source,
        final String name,
        final GetProperty overrides,
        final String unsupportedSkinName,
        final boolean simpleMode
    ) {
        // Both checks throw NullPointerException carrying the given message; context, overrides
        // and the unsupported skin name may still be null.
        Objects.requireNonNull(source, "selection source");
        Objects.requireNonNull(name, "skin name");

        final boolean forRequest;
        // Only CONFIGURATION_LOAD and OTHER give false; every other source, including any added to
        // the enumeration later, counts as tied to a request through the default branch.
        switch (source) {
            case CONFIGURATION_LOAD:
            case OTHER:
                // These sources are not tied to a request.
                forRequest= false;
                break;
            default:
                forRequest= true;
                break;
        }

        // The private constructor takes the overrides last, so the arguments are reordered here.
        return new SimplestSkinRequest(context, source, name, forRequest, unsupportedSkinName, simpleMode, overrides);
    }

    private SimplestSkinRequest(
        final Context context,
        final Skin.SelectionSource source,
        final String name,
        final boolean forRequest,
        final String unsupportedSkinName,
        final boolean simpleMode,
        final GetProperty overrides
    ) {
        this.context= context;
        this.source= source;
        this.name= name;
        this.forRequest= forRequest;
        this.unsupportedSkinName=unsupportedSkinName;
        this.simpleMode=simpleMode;
        this.overrides= overrides;
    }

    private final Context
    context;

    private final Skin.SelectionSource
    source;

    private final String
    name;

    private final boolean
    forRequest;

    private final String
    unsupportedSkinName;
    private final boolean
    simpleMode;

    private final GetProperty
    overrides;

    @Override
    public final Context
    getContext() {
        return this.context;
    }

    @Override
    public final Skin.SelectionSource
    getSelectionSource() {
        return this.source;
    }

    @Override
    public final String
    getSkinName() {
        return this.name;
    }

    @Override
    public final String
    getUnsupportedSkinName() {
        return this.unsupportedSkinName;
    }

    /**
     * Unlike the other getters this one is not declared final, but the class is final, so it still
     * cannot be overridden.
     */
    @Override
    public boolean
    useSimpleMode() {
        return this.simpleMode;
    }

    @Override
    public final boolean
    isForRequest() {
        return this.forRequest;
    }

    @Override
    public final GetProperty
    getOverrideStore() {
        return this.overrides;
    }
}

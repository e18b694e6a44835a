package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.tag.UserTag;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.ResourceUtil;

public class JournalRequestTag extends ConditionalWithResourcesTag {
    /**
     * Attribute for clean journals.
     */
    public static final String ATTR_CLEAN = "clean";
    /**
     * Attribue for fully qualify link journal params.
     */
    public static final String ATTR_FULLYQUALIFYLINKS = "fullyqualifylinks";
    /**
     * Attribue for image alignment journal params.
     */
    public static final String ATTR_IMAGEALIGN = "imagealign";
    /**
     * Attribue for maximum image size journal params.
     */
    public static final String ATTR_IMAGEMAXSIZE = "imagemaxsize";
    /**
     * Attribue for show images journal params.
     */
    public static final String ATTR_SHOWIMAGES = "showimages";
    /**
     * Attribute for make default.
     */
    public static final String ATTR_MAKEDEFAULT = "makedefault";
    /**
     * Attribute for make main.
     */
    public static final String ATTR_MAKEMAIN = "makemain";
    /**
     * An attribute controlling draft preview mode.
     *
     * @see QueryBuilder
     */
    public static final String ATTR_DRAFTPREVIEWMODE = "draftpreviewmode";

    /**
     * An attribute controlling the "includehidden" option for the journal request.
     *
     * @see QueryBuilder
     */
    public static final String ATTR_INCLUDEHIDDEN = "includehidden";

    private static final String ATTR_NAMESPACE_TARGET_USER = "target_user";

    /**
     * Restores the context flags changed by modifyContext when closed. Each saved value uses a
     * three-state code: 0 means untouched, 1 means previously true, -1 means previously false.
     */
    private static final class ContextModifications implements AutoCloseable {
        private final Context context;
        private final int oldDraftPreviewMode;
        private final int oldIncludeHiddenArticles;

        private ContextModifications( final Context context, final int oldDraftPreviewMode, final int oldIncludeHiddenArticles ) {
            this.context = context;
            this.oldDraftPreviewMode = oldDraftPreviewMode;
            this.oldIncludeHiddenArticles = oldIncludeHiddenArticles;
        }

        @Override
        public final void close() {
            // Zero skips restoring, so flags this tag never changed are left alone.
            if (this.oldDraftPreviewMode != 0) {
                this.context.setDraftPreviewMode(this.oldDraftPreviewMode == 1);
            }
            if (this.oldIncludeHiddenArticles != 0) {
                this.context.setIncludeHiddenArticles(this.oldIncludeHiddenArticles == 1);
            }
        }
    }

    /**
     * initialisation constructor for JournalRequestTag.
     */
    public JournalRequestTag (final Configuration config) {
        super(config);
    }

    @Override
    public final Resource.LoadAttemptResult tryToLoadResource( final Scope scope ) {
        // Works on a copy so changes stay local unless makedefault is set or the request is
        // installed in scope below.
        final JournalRequest jreq = getBaseJournalRequest(scope).copy();
        try {
            modifyJournalRequest(scope, jreq);
            // Set only after all modifications succeed; on a setup failure the scope keeps its
            // previous request.
            scope.setCurrentJournalRequest(jreq);
        } catch (final TractionRuntimeException e) {
            return Resource.LoadErrorType.SETUP.createFailedAttemptResult( e );
        }
        if(NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_MAKEDEFAULT, scope, null), false)) {
            scope.getContext().setDefaultJournalRequest( jreq );
        }
        // The returned ContextModifications is the resource; closing it undoes the context flag
        // changes.
        return ResourceUtil.createSuccessfulResult(modifyContext( jreq ));
    }

    @SuppressWarnings("deprecation")
    private final ContextModifications modifyContext( final CJournalRequest jreq ) {
        final Context context = jreq.getContext();
        int oldDraftPreviewMode = 0;
        int oldIncludeHiddenArticles = 0;
        // Only flags whose attributes are present are pushed to the context and later restored.
        if ( hasAttribute(ATTR_DRAFTPREVIEWMODE) ) {
            // The setter's return value is stored as the previous setting, encoded 1 for true and
            // -1 for false.
            oldDraftPreviewMode = context.setDraftPreviewMode(jreq.isDraftPreviewMode()) ? 1 : -1;
        }
        if ( hasAttribute(ATTR_INCLUDEHIDDEN) ) {
            oldIncludeHiddenArticles = context.setIncludeHiddenArticles(jreq.includeHiddenArticles()) ? 1 : -1;
        }
        return new ContextModifications(context, oldDraftPreviewMode, oldIncludeHiddenArticles);
    }

    /**
     * Gets base journal request.  This is the journal request to start with before any other
     * modifiations are made.  By default, this is the current journal request.
     * Subclasses may choose to modify this behavior.
     *
     * @return Base journal request.
     */
    protected CJournalRequest getBaseJournalRequest( final Scope scope ) {
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_CLEAN, scope), false)) {
            return scope.getContext().createCleanJournalRequest();
        } else {
            return scope.getCurrentJournalRequest();
        }
    }

    /**
     * Modifies journal request based on tag attributes.  By default, calls {@link #defaultModifyJournalRequest}
     * for the basic set of attributes.  If subclasses override this method, they should remember to call the default version as well.
     *
     * @param jreq {@link JournalRequest} to modify.
     */
    protected void modifyJournalRequest( final Scope scope, final JournalRequest jreq ) {
        // Sticky modifications run before the defaults, so the explicit attributes below override
        // them.
        QueryBuilder.applyStickyJournalRequestModifications(new Tag.TagAttributesStickyJournalRequestModifications(scope), jreq, scope);
        defaultModifyJournalRequest(scope, jreq);
    }

    /**
     * Modifies journal request with default properties.
     * Applies the follow attributes if not null.
     * <ul>
     * <li>"showimages" for {@link JournalRequest#setShowImages(boolean)}</li>
     * <li>"imagealign" for {@link JournalRequest#setImageAlign(String)}</li>
     * <li>"fullyqualifylinks" for {@link JournalRequest#setFullyQualifyLinks(boolean)}</li>
     * <li>"imagemaxsize" for {@link JournalRequest#setMaximumImageDimensions(Dimensions)}</li>
     * <li>"draftpreviewmode" for {@link JournalRequest#setDraftPreviewMode(boolean)}</li>
     * <li>"includehidden" for {@link JournalRequest#setIncludeHiddenArticles(boolean)}</li>
     * </ul>
     *
     * @param jreq {@link JournalRequest} to modify.
     */
    protected final void defaultModifyJournalRequest( final Scope scope, final JournalRequest jreq ) {
        final String si = getAttributeValue(ATTR_SHOWIMAGES, scope);
        if (si != null) {
            jreq.setShowImages(NativeTypeConversion.stringToBoolean(si, false));
        }
        final String imagealign = getAttributeValue(ATTR_IMAGEALIGN, scope);
        if (imagealign != null) {
            jreq.setImageAlign(imagealign);
        }
        final String fqLinks = getAttributeValue(ATTR_FULLYQUALIFYLINKS, scope);
        if (fqLinks != null) {
            jreq.setFullyQualifyLinks(NativeTypeConversion.stringToBoolean(fqLinks, false));
        }
        // Parsing yields null for a missing or unparseable size, leaving the request's dimensions
        // unchanged.
        final Dimensions<Integer> imageMaxDimensions = Dimensions.parseMaxImageDimensions(getAttributeValue(ATTR_IMAGEMAXSIZE, scope));
        if (imageMaxDimensions != null) {
            jreq.setMaximumImageDimensions(imageMaxDimensions);
        }
        final String draftPreviewMode = getAttributeValue(ATTR_DRAFTPREVIEWMODE, scope);
        if ( draftPreviewMode != null ) {
            jreq.setDraftPreviewMode(NativeTypeConversion.string2boolean(draftPreviewMode, false));
        }
        final String includeHidden = getAttributeValue(ATTR_INCLUDEHIDDEN, scope);
        if ( includeHidden != null ) {
            jreq.setIncludeHiddenArticles(NativeTypeConversion.string2boolean(includeHidden, false));
        }

        final GetProperty getAttrs = getAttributesAsGetProperty(scope);
        // Target user comes from the "target_user" attribute namespace. It is applied only when it
        // resolves to a valid user; otherwise the current target is kept.
        final User newTargetUser =
                UserTag.getUserFromProperties(
                        scope.getContext(),
                        getAttrs.getNamespace(ATTR_NAMESPACE_TARGET_USER));
        if ( newTargetUser != null && newTargetUser.isValid() ) {
            jreq.setTargetUser(newTargetUser);
        }
    }
}

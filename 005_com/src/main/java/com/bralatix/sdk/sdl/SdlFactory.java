package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

import java.util.Collection;
import java.util.Date;

public interface SdlFactory {
    /**
     * @see #createInclude(CompiledTemplate, int, String, Collection)
     */
    int INCLUDE_TEMPLATE = 1;
    /**
     * Type codes for createInclude's type argument.
     */
    int INCLUDE_MODULE   = 2;

    boolean isTag(String name);

    /**
     * Return the data for the given tag
     */
    Configuration getTagConfiguration(String name);

    Tag createTag(CompiledTemplate ct, String name);

    Scope createScope(CompiledTemplate ct, Context context, Tag tag);

    /**
     * Create a generic include.
     */
    Template createInclude(CompiledTemplate hostOrRoot,
                           int type,
                           String name,
                           Collection<CompiledTemplate> set);

    Template createInclude(String template);

    SdlReference createReference(String spec);

    String fullyQualifyInclude(CompiledTemplate hostOrRoot, String name);

    CompiledTemplate createTemplate(String name);


    /**
     * A null block selects the root-level block, or the root if there is none. A named block that
     * is missing gives null.
     */
    default Tag getTemplateBlockOrRoot(final String name, final String block) {
        final CompiledTemplate template = this.createTemplate(name);
        if(block == null) {
            return template.getRootBlock(this);
        } else {
            return template.getBlock(this, block);
        }
    }

    SdlEvaluator createSdlEvaluator(Context context, String name);

    /**
     * Return true if the declared reference always exists within
     * the compiled template.  This is a static compile-time test.
     */
    boolean isReferenceDefined(CompiledTemplate host, SdlReference ref);

    /**
     * Return true if the referenced template or any of it's
     * includes has been modified since date.  Only check the
     * template cache.
     */
    boolean isReferenceModifiedSince(SdlReference ref, Date date);

    /**
     * Can this be loaded as a template?  This is only
     * known through a dynamic runtime test.
     */
    boolean isTemplateDefined(String name);
}

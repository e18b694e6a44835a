/*
 * Lists the three SDK types, Item, Attachment and File, whose tags are generated as
 * loadable-object tags, pairing each with the BooleanScopeTag subclass the generated tag extends.
 * get finds a constant by a method's return type, and the constant supplies a signature built once
 * from its parent tag and return type. Its get() returns a StandardLoadableObjectTagFileGenerator
 * that reads these values back to write the tag class.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.query.tag.AbstractAttachmentTag;
import com.bralatix.sdk.query.tag.AbstractFileTag;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.content.AbstractItemTag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.tools.codegen.java.MethodSignatureGenerator;

/**
 * This enum represents all of the "loadable object" tags. Each of these tags
 * extends a {@link BooleanScopeTag} and evaluates a "true" or "false" block
 * depending on whether the relevant object could be retrieved.
 */
enum StandardLoadableObjectTagType implements CustomTagType {
    
    ITEM(AbstractItemTag.class, Item.class),
    ATTACHMENT(AbstractAttachmentTag.class, Attachment.class),
    FILE(AbstractFileTag.class, File.class);
    
    /**
     * Exact class equality only: any other type, including a subclass or null, yields null. Item
     * maps here while ItemIterator maps to ITEMS in StandardGetObjectOverrideTagType.
     */
    static final StandardLoadableObjectTagType get(final Class<?> returnType) {
        if (Item.class.equals(returnType)) {
            return ITEM;
        }
        
        if (Attachment.class.equals(returnType)) {
            return ATTACHMENT;
        }
        
        if (File.class.equals(returnType)) {
            return FILE;
        }
        
        return null;
    }
    
    /**
     * Bounded to BooleanScopeTag, so a constant naming a parent outside that hierarchy fails to
     * compile.
     */
    private final Class<? extends BooleanScopeTag> parentTagType;
    private final Class<?> abstractMethodReturnType;
    private final SimpleGetObjectMethodSignatureGenerator signature;
    
    private StandardLoadableObjectTagType(
            final Class<? extends BooleanScopeTag> parentTagType,
            final Class<?> abstractMethodReturnType
        ) {
        this.parentTagType = parentTagType;
        this.abstractMethodReturnType = abstractMethodReturnType;
        // Built once per constant when the enum is initialised and returned unchanged by
        // getSignature.
        this.signature = SimpleGetObjectMethodSignatureGenerator.getInstance(
            parentTagType,
            abstractMethodReturnType
        );
    }
    
    @Override
    public final Class<? extends Tag> getParentTagType() {
        return this.parentTagType;
    }
    
    @Override
    public final Class<?> getAbstractMethodReturnType() {
        return this.abstractMethodReturnType;
    }
    
    @Override
    public final MethodSignatureGenerator getSignature() {
        return this.signature;
    }
    
    /**
     * Returns a new generator per call, bound to this constant.
     */
    @Override
    public final TagFileGenerator get() {
        return new StandardLoadableObjectTagFileGenerator(this);
    }

}

/*
 * Lists the SDK object types whose tags get a generated override of a getObject-style method. Each
 * type is paired with the abstract tag class the generated tag extends and the type that method
 * returns; iterating tags also carry an iterator type and an element type. A code generator looks
 * up a constant by a method's return type with get, then asks it for a signature generator and a
 * TagFileGenerator, which is handed the constant itself and reads its accessors back. Each
 * constant builds its signature once, when the enum is initialised, from its parent tag and return
 * type, so those two values fix the signature for the life of the program.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserProfile;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.tag.AbstractPrincipalTag;
import com.bralatix.sdk.config.tag.AbstractLocaleTag;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.tag.AbstractLabelNameBucketTag;
import com.bralatix.sdk.data.tag.AbstractReferenceBucketTag;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.tag.AbstractListTag;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.AbstractGetPropertyTag;
import com.bralatix.sdk.query.tag.AbstractPageNameTag;
import com.bralatix.sdk.query.tag.AbstractPageNamesTag;
import com.bralatix.sdk.query.tag.AbstractProxyTag;
import com.bralatix.sdk.query.tag.AbstractSectionTag;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.content.AbstractItemsTag;
import com.bralatix.sdk.sdl.tag.content.AbstractReferenceTypeTag;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;
import com.bralatix.sdk.sdl.tag.html.HTMLOpenGraphImageMetaMarkupTag;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;
import com.bralatix.sdk.sdl.tag.lang.DateTag;
import com.bralatix.sdk.tag.AbstractCIdCollectionTag;
import com.bralatix.sdk.tag.AbstractIdCollectionSetTag;
import com.bralatix.sdk.tag.AbstractLabelNameTag;
import com.bralatix.sdk.tag.AbstractProjectTag;
import com.bralatix.sdk.tag.AbstractProjectsTag;
import com.bralatix.sdk.tag.AbstractUserProfileTag;
import com.bralatix.sdk.tag.AbstractUserSetTag;
import com.bralatix.sdk.tag.AbstractUserTag;
import com.bralatix.sdk.tag.AbstractUsersTag;
import com.bralatix.sdk.tag.EntryClassTag;
import com.bralatix.sdk.util.OpenGraphHtmlImageMetadata;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;
import com.bralatix.tools.codegen.java.MethodSignatureGenerator;

import java.util.Date;
import java.util.Iterator;

/**
 * This enum represents all of the tag overrides whose values are derived from the
 * correspondingly named <code>getObject</code> methods on SDK object types.
 */
enum StandardGetObjectOverrideTagType implements CustomTagType {
    
    /**
     * Two-argument form: the return type doubles as the object type and no custom iterator is
     * stored, so getIteratorType falls back to Iterator.
     */
    DATE(
        DateTag.class,
        Date.class
    ),
    
    UTC_DISPLAY_DATE(
        AbstractDateTag.class,
        UTCDisplayDate.class
    ),
    
    USER(
        AbstractUserTag.class,
        User.class
    ),
    
    USER_PROFILE(
        AbstractUserProfileTag.class,
        UserProfile.class
    ),
    
    /**
     * Four-argument form: the override returns UserSet, but iteration uses UserIterator and yields
     * User elements.
     */
    USER_SET(
        AbstractUserSetTag.class,
        UserSet.class,
        UserIterator.class,
        User.class
    ),
    
    /**
     * Three-argument form: the iterator type also serves as the return type, so both are
     * UserIterator here and the element type is User.
     */
    USER_ITERATOR(
        AbstractUsersTag.class,
        UserIterator.class,
        User.class
    ),
    
    PROJECT(
        AbstractProjectTag.class,
        Project.class
    ),
    
    PROJECT_ITERATOR(
        AbstractProjectsTag.class,
        ProjectIterator.class,
        Project.class
    ),
    
    /**
     * Looked up by ItemIterator, not Item; Item alone maps to ITEM in
     * StandardLoadableObjectTagType instead.
     */
    ITEMS(
        AbstractItemsTag.class,
        ItemIterator.class,
        Item.class
    ),
    
    LABEL_NAME(
        AbstractLabelNameTag.class,
        LabelName.class
    ),
    
    PAGE_NAME(
        AbstractPageNameTag.class,
        PageName.class
    ),
    
    PAGE_NAMES(
        AbstractPageNamesTag.class,
        PageNameIterator.class,
        PageName.class
    ),
    
    PROXY(
        AbstractProxyTag.class,
        Proxy.class
    ),
    
    SECTION(
        AbstractSectionTag.class,
        Section.class
    ),
    
    /**
     * The explicit null selects the four-argument constructor with no custom iterator, so the
     * return type is SectionList, getIteratorType yields Iterator and the element type is Section.
     */
    SECTION_LIST(
        AbstractSectionsTag.class,
        SectionList.class,
        null,
        Section.class
    ),
    
    COLLECTION(
        AbstractCIdCollectionTag.class,
        CIdCollection.class
    ),
    
    COLLECTION_SET(
        AbstractIdCollectionSetTag.class,
        IdCollectionSet.class,
        CIdCollectionIterator.class,
        CIdCollection.class
    ),
    
    LIST_CONTEXT(
        AbstractListTag.class,
        ListContext.class
    ),
    
    PRINCIPAL(
        AbstractPrincipalTag.class,
        Principal.class
    ),
    
    ICON(
        AbstractHTMLIconImage.class,
        Icon.class
    ),
    
    OG_IMAGE_METADATA(
        HTMLOpenGraphImageMetaMarkupTag.class,
        OpenGraphHtmlImageMetadata.class
    ),
    
    TRACTION_LOCALE(
        AbstractLocaleTag.class,
        TractionLocale.class
    ),
    
    ENTRY_CLASS(
        EntryClassTag.class,
        EntryClass.class
    ),
    
    LABEL_NAME_BUCKET(
        AbstractLabelNameBucketTag.class,
        LabelNameBucket.class
    ),
    
    REFERENCE_BUCKET(
        AbstractReferenceBucketTag.class,
        ReferenceBucket.class
    ),
    
    REFERENCE_TYPE(
        AbstractReferenceTypeTag.class,
        ReferenceType.class
    ),
    
    GET_PROPERTY(
        AbstractGetPropertyTag.class,
        GetProperty.class
    );
    
    /**
     * Maps a method's return type to its constant by exact class equality, so a subclass or
     * implementation of a listed type does not match, and an unlisted type or null yields null.
     * Each constant's abstract method return type has a check here, so adding a constant also
     * needs a new check, or get will never return it.
     */
    static final StandardGetObjectOverrideTagType get(final Class<?> returnType) {
        if (Date.class.equals(returnType)) {
            return DATE;
        }
        
        if (UTCDisplayDate.class.equals(returnType)) {
            return UTC_DISPLAY_DATE;
        }
        
        if (User.class.equals(returnType)) {
            return USER;
        }
        
        if (UserProfile.class.equals(returnType)) {
            return USER_PROFILE;
        }
        
        if (UserSet.class.equals(returnType)) {
            return USER_SET;
        }
        
        if (UserIterator.class.equals(returnType)) {
            return USER_ITERATOR;
        }
        
        if (Project.class.equals(returnType)) {
            return PROJECT;
        }
        
        if (ProjectIterator.class.equals(returnType)) {
            return PROJECT_ITERATOR;
        }
        
        if (ItemIterator.class.equals(returnType)) {
            return ITEMS;
        }
        
        if (LabelName.class.equals(returnType)) {
            return LABEL_NAME;
        }
        
        if (PageName.class.equals(returnType)) {
            return PAGE_NAME;
        }
        
        if (PageNameIterator.class.equals(returnType)) {
            return PAGE_NAMES;
        }
        
        if (Proxy.class.equals(returnType)) {
            return PROXY;
        }
        
        if (Section.class.equals(returnType)) {
            return SECTION;
        }
        
        if (SectionList.class.equals(returnType)) {
            return SECTION_LIST;
        }
        
        if (CIdCollection.class.equals(returnType)) {
            return COLLECTION;
        }
        
        if (IdCollectionSet.class.equals(returnType)) {
            return COLLECTION_SET;
        }
        
        if (ListContext.class.equals(returnType)) {
            return LIST_CONTEXT;
        }
        
        if (Principal.class.equals(returnType)) {
            return PRINCIPAL;
        }
        
        if (Icon.class.equals(returnType)) {
            return ICON;
        }
        
        if (OpenGraphHtmlImageMetadata.class.equals(returnType)) {
            return OG_IMAGE_METADATA;
        }
        
        if (TractionLocale.class.equals(returnType)) {
            return TRACTION_LOCALE;
        }
        
        if (EntryClass.class.equals(returnType)) {
            return ENTRY_CLASS;
        }
        
        if (LabelNameBucket.class.equals(returnType)) {
            return LABEL_NAME_BUCKET;
        }
        
        if (ReferenceBucket.class.equals(returnType)) {
            return REFERENCE_BUCKET;
        }
        
        if (ReferenceType.class.equals(returnType)) {
            return REFERENCE_TYPE;
        }
        
        if (GetProperty.class.equals(returnType)) {
            return GET_PROPERTY;
        }
        
        return null;
    }
    
    
    private final Class<? extends Tag> parentTagType;
    private final Class<?> abstractMethodReturnType;
    /**
     * Null when the constant names no iterator; getIteratorType substitutes Iterator for that
     * case.
     */
    private final Class<?> customIteratorType;
    /**
     * Element type for iterating constants; for the two-argument constants it equals the return
     * type, so DATE holds Date here.
     */
    private final Class<?> objectType;
    /**
     * Built once per constant in the constructor and shared by every caller of getSignature.
     */
    private final SimpleGetObjectMethodSignatureGenerator signature;
    
    /**
     * Chains to the four-argument constructor with a null iterator, reusing the return type as the
     * object type.
     */
    private StandardGetObjectOverrideTagType(
            final Class<? extends Tag> parentTagType,
            final Class<?> abstractMethodReturnType
        ) {
        this(parentTagType, abstractMethodReturnType, null, abstractMethodReturnType);
    }
    
    /**
     * Chains to the four-argument constructor using the iterator type as the return type as well.
     */
    private StandardGetObjectOverrideTagType(
            final Class<? extends Tag> parentTagType,
            final Class<?> customIteratorType,
            final Class<?> objectType
        ) {
        this(parentTagType, customIteratorType, customIteratorType, objectType);
    }
    
    /**
     * Sets the fields and then builds the signature from the parent tag and return type only; the
     * iterator and object types play no part in it.
     */
    private StandardGetObjectOverrideTagType(
            final Class<? extends Tag> parentTagType,
            final Class<?> abstractMethodReturnType,
            final Class<?> customIteratorType, 
            final Class<?> objectType
        ) {
        this.parentTagType = parentTagType;
        this.abstractMethodReturnType = abstractMethodReturnType;
        this.customIteratorType = customIteratorType;
        this.objectType = objectType;
        this.signature = SimpleGetObjectMethodSignatureGenerator.getInstance(
            parentTagType,
            abstractMethodReturnType
        );
    }
    
    @Override
    public Class<? extends Tag> getParentTagType() {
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
     * Creates a new file generator on each call, bound to this constant.
     */
    @Override
    public final TagFileGenerator get() {
        return new StandardGetObjectOverrideTagFileGenerator(this);
    }
    
    /**
     * Example: USER_SET gives UserIterator, while SECTION_LIST and every two-argument constant,
     * such as DATE, give Iterator.
     */
    public final Class<?> getIteratorType() {
        return this.customIteratorType == null ? Iterator.class : this.customIteratorType;
    }
    
    /**
     * For USER_SET this is User, for SECTION_LIST it is Section, and for DATE it is Date.
     */
    public final Class<?> getObjectType() {
        return this.objectType;
    }

}

/*
 * Lists every supported pairing of an SDK parent tag class with the object type its overridden
 * getter returns. get(Class) maps a method return type back to its constant. Each constant records
 * the parent tag, the return type, an iterator type for loop cases, and the element or object
 * type. It also builds its method signature once, while the enum initializes. get() hands the
 * constant to a new StandardGetObjectOverrideTagFileGenerator, whose descriptions read these
 * fields.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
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
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.tag.AbstractListTag;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.AbstractGetPropertyTag;
import com.bralatix.sdk.query.tag.AbstractProxyTag;
import com.bralatix.sdk.query.tag.AbstractSectionTag;
import com.bralatix.sdk.sdl.Tag;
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

import java.util.Date;

enum StandardGetObjectOverrideTagType implements CustomTagType {

	/**
	 * Two-argument constants have no iterator type, and their object type is the return type
	 * itself.
	 */
	DATE(DateTag.class, Date.class),
	UTC_DISPLAY_DATE(AbstractDateTag.class, UTCDisplayDate.class),
	USER(AbstractUserTag.class, User.class),
	USER_PROFILE(AbstractUserProfileTag.class, UserProfile.class),
	/**
	 * Four-argument form: the getter returns a set (UserSet), the set is iterated with
	 * UserIterator, and each element is a User.
	 */
	USER_SET(AbstractUserSetTag.class, UserSet.class, UserIterator.class, User.class),
	/**
	 * Three-argument form: the getter returns the iterator itself, so the return type and the
	 * iterator type are the same class.
	 */
	USER_ITERATOR(AbstractUsersTag.class, UserIterator.class, User.class),
	PROJECT(AbstractProjectTag.class, Project.class),
	PROJECT_ITERATOR(AbstractProjectsTag.class, ProjectIterator.class, Project.class),
	LABEL_NAME(AbstractLabelNameTag.class, LabelName.class),
	PROXY(AbstractProxyTag.class, Proxy.class),
	SECTION(AbstractSectionTag.class, Section.class),
	COLLECTION(AbstractCIdCollectionTag.class, CIdCollection.class),
	COLLECTION_SET(AbstractIdCollectionSetTag.class, IdCollectionSet.class, CIdCollectionIterator.class, CIdCollection.class),
	LIST_CONTEXT(AbstractListTag.class, ListContext.class),
	PRINCIPAL(AbstractPrincipalTag.class, Principal.class),
	ICON(AbstractHTMLIconImage.class, Icon.class),
	OG_IMAGE_METADATA(HTMLOpenGraphImageMetaMarkupTag.class, OpenGraphHtmlImageMetadata.class),
	TRACTION_LOCALE(AbstractLocaleTag.class, TractionLocale.class),
	ENTRY_CLASS(EntryClassTag.class, EntryClass.class),
	LABEL_NAME_BUCKET(AbstractLabelNameBucketTag.class, LabelNameBucket.class),
	REFERENCE_BUCKET(AbstractReferenceBucketTag.class, ReferenceBucket.class),
	GET_PROPERTY(AbstractGetPropertyTag.class, GetProperty.class);

	/**
	 * Matches by exact class equality, not subtyping. A subclass of User, or a null argument,
	 * therefore returns null, and callers must handle that. Since every tested class is distinct,
	 * at most one branch can match, so their order does not change the result.
	 */
	static final StandardGetObjectOverrideTagType get(final Class<?> returnType) {
		if (Date.class.equals(returnType)) {
			return DATE;
		} else if (UTCDisplayDate.class.equals(returnType)) {
			return UTC_DISPLAY_DATE;
		} else if (User.class.equals(returnType)) {
			return USER;
		} else if (UserProfile.class.equals(returnType)) {
			return USER_PROFILE;
		} else if (UserSet.class.equals(returnType)) {
			return USER_SET;
		} else if (UserIterator.class.equals(returnType)) {
			return USER_ITERATOR;
		} else if (Project.class.equals(returnType)) {
			return PROJECT;
		} else if (ProjectIterator.class.equals(returnType)) {
			return PROJECT_ITERATOR;
		} else if (LabelName.class.equals(returnType)) {
			return LABEL_NAME;
		} else if (Proxy.class.equals(returnType)) {
			return PROXY;
		} else if (Section.class.equals(returnType)) {
			return SECTION;
		} else if (CIdCollection.class.equals(returnType)) {
			return COLLECTION;
		} else if (IdCollectionSet.class.equals(returnType)) {
			return COLLECTION_SET;
		} else if (ListContext.class.equals(returnType)) {
			return LIST_CONTEXT;
		} else if (Principal.class.equals(returnType)) {
			return PRINCIPAL;
		} else if (Icon.class.equals(returnType)) {
			return ICON;
		} else if (OpenGraphHtmlImageMetadata.class.equals(returnType)) {
			return OG_IMAGE_METADATA;
		} else if (TractionLocale.class.equals(returnType)) {
			return TRACTION_LOCALE;
		} else if (EntryClass.class.equals(returnType)) {
			return ENTRY_CLASS;
		} else if (LabelNameBucket.class.equals(returnType)) {
			return LABEL_NAME_BUCKET;
		} else if (ReferenceBucket.class.equals(returnType)) {
			return REFERENCE_BUCKET;
		} else if (GetProperty.class.equals(returnType)) {
			return GET_PROPERTY;
		}
		return null;
	}

	private final Class<? extends Tag>
		parentTagType;
	private final Class<?>
		abstractMethodReturnType;
	/**
	 * Null for every constant built with the two-argument constructor, so getIteratorType returns
	 * null for them.
	 */
	private final Class<? extends TractionIterator<?>>
		iteratorType;

	/**
	 * The type of each individual object the tag works with: the element type for iterator and set
	 * constants, otherwise the return type.
	 */
	private final Class<?>
		objectType;

	/**
	 * Created once per constant during enum initialization, from the parent tag and return type
	 * only; the object type does not affect it.
	 */
	private final SimpleGetObjectMethodSignature
		signature;

	// @formatter:off

	StandardGetObjectOverrideTagType(
		final Class<? extends Tag
	
	> parentTagType, final Class<?> abstractMethodReturnType) {
		// Example: PROJECT becomes (AbstractProjectTag, Project, null, Project).
		this(parentTagType, abstractMethodReturnType, null, abstractMethodReturnType);
	}

	StandardGetObjectOverrideTagType(
		final Class<? extends Tag
	
	> parentTagType, final Class<? extends TractionIterator<?>> iteratorType, final Class<?> objectType) {
		// Example: PROJECT_ITERATOR becomes (AbstractProjectsTag, ProjectIterator,
		// ProjectIterator, Project), passing the iterator twice as both return type and iterator
		// type.
		this(parentTagType, iteratorType, iteratorType, objectType);
	}

	StandardGetObjectOverrideTagType(
		final Class<? extends Tag
	
	> parentTagType, final Class<?> abstractMethodReturnType, final Class<? extends TractionIterator<?>> iteratorType, final Class<?> objectType
	) {
		this.parentTagType = parentTagType;
		this.abstractMethodReturnType = abstractMethodReturnType;
		this.iteratorType = iteratorType;
		this.objectType =  objectType;
		this.signature = SimpleGetObjectMethodSignature.getInstance(parentTagType, abstractMethodReturnType);
	}

	// @formatter:on

	@Override
	public Class<? extends Tag
	
	> getParentTagType() {
		return parentTagType;
	}

	@Override
	public final Class<?> getAbstractMethodReturnType() {
		return abstractMethodReturnType;
	}

	@Override
	public final MethodSignature getSignature() {
		return signature;
	}

	@Override
	public final TagFileGenerator get() {
		// Each call creates a new generator bound to this constant.
		return new StandardGetObjectOverrideTagFileGenerator(this);
	}

	public final Class<?> getIteratorType() {
		return iteratorType;
	}

	public final Class<?> getObjectType() {
		return objectType;
	}
}

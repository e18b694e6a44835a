package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.html.SelectCollection;
import com.bralatix.sdk.sdl.tag.html.SelectProject;
import com.bralatix.sdk.sdl.tag.html.SelectUser;
import com.bralatix.tools.codegen.java.MethodSignatureGenerator;

import java.lang.reflect.Method;

/**
 * <p>{@link TagType} for tags which output HTML SELECT tags with OPTION tags for
 * all objects covered by an iterator or collection set.</p>
 */
enum HtmlSelectTagType implements CustomTagType {
	
	/**
	 * Each constant pairs a parent tag class, the return type of the abstract method that supplies
	 * the objects, and the type of each object.
	 */
	USER_ITERATOR(SelectUser.class, UserIterator.class, User.class),
	PROJECT_ITERATOR(SelectProject.class, ProjectIterator.class, Project.class),
	COLLECTION_SET(SelectCollection.class, IdCollectionSet.class, CIdCollection.class),
	;
	
	/**
	 * <p>Gets the {@link HtmlSelectTagType} for which the given type is the top-level type.</p>
	 * 
	 * @param clsMethodReturnType
	 *         the type to examine.
	 *         
	 * @return
	 *         the {@link HtmlSelectTagType} in which this type is the base return type,
	 *         or <code>null</code> if there is none.
	 */
	public static HtmlSelectTagType getTopLevel(Class<?> clsMethodReturnType) {
		// Only the collection set counts as a top-level type; the iterators return null here.
		if (IdCollectionSet.class.equals(clsMethodReturnType)) return COLLECTION_SET;
		return null;
	}
	
	/**
	 * <p>Examine whether the {@link Method} applies to this {@link TagType},
	 *         and if so provide the {@link TagType} to implement this {@link Method}.</p>
	 * 
	 * @param m
	 *         the method to test (may not be <code>null</code>).  It will not be tested
	 *         for metadata-specific settings such as path matching from  {@link SDL#includePaths()}
	 *         or {@link SDL#excludePaths()}.
	 *         
	 * @return
	 *         the {@link TagType} which applies to this {@link Method}, or <code>null</code>
	 *         if no tag type applies to this {@link Method}.
	 */
	public static HtmlSelectTagType get(Method m) {
		SDL sdl = m.getAnnotation(SDL.class);
		// An SDL annotation with includeSelectTag off turns off SELECT generation; with no
		// annotation the tag is allowed.
		if (sdl != null && !sdl.includeSelectTag()) return null;
		
		Class<?> clsMethodReturnType = m.getReturnType();
		
		// first check for iterators
		if (ProjectIterator.class.equals(clsMethodReturnType)) return PROJECT_ITERATOR;
		if (UserIterator.class.equals(clsMethodReturnType)) return USER_ITERATOR;
		
		if (IdCollectionSet.class.equals(clsMethodReturnType)) return COLLECTION_SET;
		
		return null;
	}

	private final Class<? extends Tag> parentTagType;
	private final Class<?> abstractMethodReturnType;
	private final Class<?> objectType;
	private final SimpleGetObjectMethodSignatureGenerator signature;
	
	/**
	 * 
	 * @param tagClass
	 *         the parent {@link Tag} type.
	 * @param abstractMethodReturnType
	 *         the return type of the abstract {@link Method} which returns a collection of objects.
	 * @param objectType
	 *         the type of object covered by the iterator or collection set.
	 */
	private HtmlSelectTagType(
			Class<? extends Tag> tagClass, Class<?> abstractMethodReturnType, Class<?> objectType
	) {
		this.parentTagType = tagClass;
		this.abstractMethodReturnType = abstractMethodReturnType;
		this.objectType = objectType;
		
		// The signature generator is made once per constant, from the parent tag class and the
		// return type of the abstract method.
		this.signature = SimpleGetObjectMethodSignatureGenerator.getInstance(
				tagClass, abstractMethodReturnType
		);
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.tools.codegen.java.sdl.TagType#get()
	 */
	@Override
	public final TagFileGenerator get() {
		return new HtmlSelectTagFileGenerator(this);
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.tools.codegen.java.sdl.CustomTagType#getParentTagType()
	 */
	@Override
	public final Class<? extends Tag> getParentTagType() { return parentTagType; }
	
	/* (non-Javadoc)
	 * @see com.bralatix.tools.codegen.java.sdl.CustomTagType#getAbstractMethodReturnType()
	 */
	@Override
	public final Class<?> getAbstractMethodReturnType() { return abstractMethodReturnType; }

	/**
	 * @return
	 *         the type of object (such as {@link User}) in the {@link ProjectIterator},
	 *         {@link UserIterator} or {@link IdCollectionSet}.
	 */
	public final Class<?> getObjectType() { return objectType; }
	
	/* (non-Javadoc)
	 * @see com.bralatix.tools.codegen.java.sdl.TagType#getSignature()
	 */
	@Override
	public final MethodSignatureGenerator getSignature() { return signature; }

}

/*
 * Lists the three kinds of HTML SELECT tag that can be generated. Each kind pairs a parent Tag
 * class, the exact return type the abstract method must have, and the type of object that becomes
 * one OPTION each. Static lookups map a reflected Method's return type, or a top-level class, to a
 * constant. get() then yields a file generator for that constant, and each constant builds its
 * method signature once in its constructor.
 */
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

import java.lang.reflect.Method;

enum HtmlSelectTagType implements CustomTagType {
	USER_ITERATOR(SelectUser.class, UserIterator.class, User.class),
	PROJECT_ITERATOR(SelectProject.class, ProjectIterator.class, Project.class),
	COLLECTION_SET(SelectCollection.class, IdCollectionSet.class, CIdCollection.class);

	private final Class<? extends Tag> parentTagType;
	private final Class<?> abstractMethodReturnType;
	private final Class<?> objectType;
	private final SimpleGetObjectMethodSignature signature;

	/**
	 * Only IdCollectionSet maps to a constant; any other class, null included, yields null.
	 */
	public static HtmlSelectTagType getTopLevel(Class<?> type) {
		if (IdCollectionSet.class.equals(type)) {
			return COLLECTION_SET;
		}
		return null;
	}

	public static HtmlSelectTagType get(Method method) {
		final SDL annotation = method.getAnnotation(SDL.class);
		if (annotation != null && !annotation.includeSelectTag()) {
			return null;
		}
		final Class<?> returnType = method.getReturnType();
		if (ProjectIterator.class.equals(returnType)) {
			return PROJECT_ITERATOR;
		}
		if (UserIterator.class.equals(returnType)) {
			return USER_ITERATOR;
		}
		if(IdCollectionSet.class.equals(returnType)) {
			return COLLECTION_SET;
		}
		return null;
	}

	HtmlSelectTagType(Class<? extends Tag> parentTagType, Class<?> abstractMethodReturnType, Class<?> objectType) {
		this.parentTagType = parentTagType;
		this.abstractMethodReturnType = abstractMethodReturnType;
		this.objectType = objectType;
		// Built once per constant from the parent tag and return type, so getSignature hands back
		// this stored object every time.
		this.signature = SimpleGetObjectMethodSignature.getInstance(parentTagType, abstractMethodReturnType);
	}

	@Override
	public final TagFileGenerator get() {
		// Each call creates a new generator bound to this constant.
		return new HtmlSelectTagFileGenerator(this);
	}

	@Override
	public final Class<? extends Tag> getParentTagType() {
		return parentTagType;
	}

	@Override
	public final Class<?> getAbstractMethodReturnType() {
		return this.abstractMethodReturnType;
	}

	public final Class<?> getObjectType() {
		return objectType;
	}

	@Override
	public final MethodSignature getSignature() {
		return signature;
	}
}

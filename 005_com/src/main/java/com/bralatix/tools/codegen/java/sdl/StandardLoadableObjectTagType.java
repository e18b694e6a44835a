/*
 * Lists the three loadable SDK object types, each paired with the boolean scope tag class whose
 * getter returns it. get maps a method return type to a constant, and each constant builds its
 * method signature when the enum initializes. get() creates the
 * StandardLoadableObjectTagFileGenerator that writes the tag file.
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

enum StandardLoadableObjectTagType implements CustomTagType {

	ITEM(AbstractItemTag.class, Item.class),
	ATTACHMENT(AbstractAttachmentTag.class, Attachment.class),
	FILE(AbstractFileTag.class, File.class);

	/**
	 * Exact class equality only. Any other class, a subclass, or null yields null.
	 */
	static final StandardLoadableObjectTagType get(final Class<?> returnType) {
		if (Item.class.equals(returnType)) {
			return ITEM;
		} else if (Attachment.class.equals(returnType)) {
			return ATTACHMENT;
		} else if (File.class.equals(returnType)) {
			return FILE;
		}
		return null;
	}

	/**
	 * Declared as a BooleanScopeTag subtype, so every constant's parent tag is checked by the
	 * compiler to be a boolean scope tag; getParentTagType still returns it as a plain Tag class.
	 */
	private final Class<? extends BooleanScopeTag>
		parentTagType;
	private final Class<?>
		abstractMethodReturnType;

	private final SimpleGetObjectMethodSignature
		signature;

	StandardLoadableObjectTagType(final Class<? extends BooleanScopeTag> parentTagType, final Class<?> abstractMethodReturnType) {
		this.parentTagType = parentTagType;
		this.abstractMethodReturnType = abstractMethodReturnType;
		// Built once per constant from the parent tag and return type, in the same way as the
		// get-object enum.
		this.signature = SimpleGetObjectMethodSignature.getInstance(parentTagType, abstractMethodReturnType);
	}

	@Override
	public final Class<? extends Tag
	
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
		return new StandardLoadableObjectTagFileGenerator(this);
	}
}

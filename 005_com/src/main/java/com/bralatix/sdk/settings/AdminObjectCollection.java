/*
 * Collection of admin objects whose modifyScope writes its name, label and description into a
 * scope under admin.collection.* variables. The label falls back to the display name, as
 * BasicProperties.fromObject computes, and each call returns true.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.sdl.Scope;

public class AdminObjectCollection extends AdminObject
{
	public AdminObjectCollection()
	{
		super();
	}

	
	public static final String VAR_ADMIN_COLLECTION_NAME = "admin.collection.name";
	public static final String VAR_ADMIN_COLLECTION_LABEL = "admin.collection.label";
	public static final String VAR_ADMIN_COLLECTION_DESCRIPTION = "admin.collection.description";

	public boolean modifyScope(Scope scope)
	{
		AdminObject.BasicProperties props = AdminObject.BasicProperties.fromObject(this);
		scope.setVariable(VAR_ADMIN_COLLECTION_NAME, props.getName());
		scope.setVariable(VAR_ADMIN_COLLECTION_LABEL, props.getLabel());
		scope.setVariable(VAR_ADMIN_COLLECTION_DESCRIPTION, props.getDescription());
		return true;
	}

}

/*
 * Serializable common base for project scopings such as SpecificProjectsScoping and
 * PermissionBasedProjectScoping.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings( { "JavaDoc" } )
public abstract class ProjectScoping implements IsSerializable {
}

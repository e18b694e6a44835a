package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;

/**
 * Extends PrincipalType to return caching wrapper Principals for groups,
 * roles and users, except when the user directory is used for testing, in
 * which case the normal Principal implementations are returned.
 */
@Beta
public abstract class CachingPrincipalType extends PrincipalType {

	/**
	 * Volatile so the directory set in init is visible to threads that create principals later.
	 */
	protected volatile UserDirectory directory;
	@Override
	public void init(UserDirectory directory) {
		super.init(directory);
		this.directory = directory;
	}

	@Override
	public final UserDirectory getUserDirectory() {
		return directory;
	}

	/**
	 * isForTesting is read on every call, so the directory must be initialised via init before any
	 * principal is created.
	 */
	@Override
	protected final Principal createPrincipalForGroup(Principal.ObjectType objectType, String id, String encoding) {
		// use the normal Principals when testing
		if(directory.isForTesting())
			return createNormalPrincipalForGroup(objectType, id, encoding);
		return createCacheWrapperPrincipal(objectType, id, encoding);
	}

	@Override
	protected final Principal createPrincipalForRole(Principal.ObjectType objectType, String id, String encoding) {
		// use the normal Principals when testing
		if(directory.isForTesting())
			return createNormalPrincipalForRole(objectType, id, encoding);
		return createCacheWrapperPrincipal(objectType, id, encoding);
	}

	@Override
	protected final Principal createPrincipalForUser(Principal.ObjectType objectType, String id, String encoding) {
		// use the normal Principals when testing
		if(directory.isForTesting())
			return createNormalPrincipalForUser(objectType, id, encoding);
		return createCacheWrapperPrincipal(objectType, id, encoding);
	}

	protected abstract Principal createCacheWrapperPrincipal(Principal.ObjectType objectType, String id, String encoding);

	protected abstract Principal createNormalPrincipalForGroup(Principal.ObjectType objectType, String id, String encoding);


	/**
	 * By default a role is built the same way as a group; override this to make them differ.
	 */
	protected Principal createNormalPrincipalForRole(Principal.ObjectType objectType, String id, String encoding) {
		return createNormalPrincipalForGroup(objectType, id, encoding);
	}

	protected abstract Principal createNormalPrincipalForUser(Principal.ObjectType objectType, String id, String encoding);

}

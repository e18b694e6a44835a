/*
 * Declares ways to list projects, each either as a Project array or as a ProjectIterator stream,
 * chosen by active status, by a Permission, by a named capability such as read or erase, or by a
 * ProjectQuery. Every array method, getDefaultProjectForComments, the Permission iterator
 * overloads and find carry the SDL ignore flag, while most iterator methods carry an SDL tag
 * instead.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.ProjectQuery;
import com.bralatix.sdk.util.ActiveStatusFilter;

/**
 * The tag projects is the prefix used in the alias strings below, such as projects.post.
 */
@SDL(tag = "projects")
public interface ProjectSet {

	@SDL(ignore = true)
	public Project[] getAllProjects();

	@SDL(ignore = true)
	public Project[] getActiveProjects();

	@SDL(ignore = true)
	public Project[] getInactiveProjects();

	/**
	 * Takes the active status choice as an ActiveStatusFilter argument rather than in the method
	 * name.
	 */
	@SDL(ignore = true)
	public Project[] getProjects(ActiveStatusFilter filter);

	@SDL(ignore = true)
	public Project[] getAllProjects(Permission permission);

	@SDL(ignore = true)
	public Project[] getActiveProjects(Permission permission);

	@SDL(ignore = true)
	public Project[] getInactiveProjects(Permission permission);

	/**
	 * Combines a Permission with a status filter, so both axes of the overloads above can be set
	 * together.
	 */
	@SDL(ignore = true)
	public Project[] getProjects(Permission permission, ActiveStatusFilter filter);

	@SDL(ignore = true)
	public Project[] getMember();

	@SDL(ignore = true)
	public Project[] getAdminister();

	@SDL(ignore = true)
	public Project[] getAccess();

	@SDL(ignore = true)
	public Project[] getRead();

	@SDL(ignore = true)
	public Project[] getReadOwn();

	@SDL(ignore = true)
	public Project[] getAuthor();

	@SDL(ignore = true)
	public Project[] getAuthorByEmail();

	@SDL(ignore = true)
	public Project[] getEdit();

	@SDL(ignore = true)
	public Project[] getErase();

	@SDL(ignore = true)
	public Project[] getPostComment(Project entryProject);

	@SDL(ignore = true)
	public Project[] getReclassify();

	@SDL(ignore = true)
	public Project[] getDigest();

	@SDL(ignore = true)
	public Project[] getManageNames();

	@SDL(ignore = true)
	public Project[] getReadDrafts();

	@SDL(ignore = true)
	public Project[] getReadShare();

	@SDL(ignore = true)
	public Project[] getFavorites();

	@SDL(ignore = true)
	public Project[] getAddAttachments();

	/**
	 * Takes the entry's project, like getPostComment and getCanPostComment.
	 */
	@SDL(ignore = true)
	public Project getDefaultProjectForComments(Project entryProject);

	/* STREAM METHODS */

	public ProjectIterator getAll();

	public ProjectIterator getActive();

	public ProjectIterator getInactive();

	@SDL(ignore = true)
	public ProjectIterator getAll(Permission permission);

	@SDL(ignore = true)
	public ProjectIterator getActive(Permission permission);

	@SDL(ignore = true)
	public ProjectIterator getInactive(Permission permission);

	/**
	 * Every capability stream from here to getCanReadShare sets recurse to false.
	 */
	@SDL(tag="access", recurse=false)
	public ProjectIterator getCanAccess();

	@SDL(tag="homepage", recurse=false)
	public ProjectIterator getHomepage();

	@SDL(tag="ismember", recurse=false)
	public ProjectIterator getIsMember();

	@SDL(tag="administer", recurse=false)
	public ProjectIterator getCanAdminister();

	@SDL(tag="read", recurse=false)
	public ProjectIterator getCanRead();

	@SDL(tag="readown", recurse=false)
	public ProjectIterator getCanReadOwn();

	/**
	 * The aliases string pairs projects.post with projects.author, the name the array method
	 * getAuthor uses; postbyemail, comment and reclassify follow the same pattern.
	 */
	@SDL(tag="post", recurse=false, aliases="projects.post:projects.author")
	public ProjectIterator getCanPost();

	@SDL(tag="postbyemail", recurse=false, aliases="projects.postbyemail:projects.authorbyemail")
	public ProjectIterator getCanPostByEmail();

	@SDL(tag="edit", recurse=false)
	public ProjectIterator getCanEdit();

	/**
	 * Tagged erase, matching the array method getErase despite the different method name.
	 */
	@SDL(tag="erase", recurse=false)
	public ProjectIterator getCanExcise();

	/**
	 * The argumentFormula current:entry is attached to entryProject, the parameter that
	 * getPostComment takes explicitly.
	 */
	@SDL(tag="comment", recurse=false, aliases="projects.comment:projects.postcomment")
	public ProjectIterator getCanPostComment(@SDL(argumentFormula = "current:entry") Project entryProject);

	@SDL(tag="reclassify", recurse=false, aliases="projects.reclassify:projects.changetags")
	public ProjectIterator getCanReclassify();

	@SDL(tag="digest", recurse=false)
	public ProjectIterator getIncludeInDigest();

	@SDL(tag="namingoperations", recurse=false)
	public ProjectIterator getCanPerformNamingOperations();

	@SDL(tag="readshare", recurse=false)
	public ProjectIterator getCanReadShare();

	/**
	 * Unlike the tags above, favorites does not set recurse to false.
	 */
	@SDL(tag="favorites")
	public ProjectIterator getIsFavorite();

	/**
	 * Returns projects matching a ProjectQuery as a stream; it has no array counterpart.
	 */
	@SDL(ignore = true)
	public ProjectIterator find(ProjectQuery query);

}

package tsi.util;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

public final class i18nUtil {
	private i18nUtil() {}

	/** @return the project looked up by id or name */
	public static final Project_ filename2project(String idOrName) {
		// Uses the shared atom store of Engine.
		return Engine.atoms.getProjectFromIdOrName(idOrName);
	}
	
	
	/** shorthand util method */
	public static final String project2filename(Project_ project) {
		return projectname2filename(project.getName(), project.getId());
	}
	
	
	/** shorthand util method */
	public static final String project2filename(String project) {
		return project2filename(Engine.atoms.getProjectFromIdOrName(project));
	}
	
	
	/** project, id -> best choice on i18n friendliness */
	public static final String projectname2filename(String projectName, int projectId) {
		// Names made only of Basic Latin characters are used as is; any other character makes it
		// fall back to the numeric id, so "Alpha" stays "Alpha" but a name with an accented letter
		// becomes, say, "42".
		return isBasicLatin(projectName) ? projectName : String.valueOf(projectId);
	}


	/** user id -> best choice on i18n friendliness */
	public static final String userid2filename(int userid) {
		return String.valueOf(userid);
	}
	
	
	
	// --- predicates ---
	
	
	/** 
	 * Checks if every character of the string is in the Basic Latin block;
	 * null counts as Basic Latin.
	 */ 
	public static final boolean isBasicLatin(String name) {
		// A null name counts as Basic Latin, so projectname2filename returns null for it.
		if (name == null) {
			return true;
		}
		
		int sz = name.length();
		for (int i = 0; i < sz; i++) {
			if (!isBasicLatin(name.charAt(i))) {
				return false;
			}
		}
		
		return true;
	}
	
	public static final boolean isBasicLatin(char c) {
		// Basic Latin covers code points 0 to 127, control characters included.
		return Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN;
	}
}

/*
 * Holds the edit state of one page name: its current name, an optional new name, its project
 * scope, a number that is NUMBER_NEW for a name not yet stored, and removed, title and
 * already-used flags. The static helpers scan lists of these states to find conflicts, count kept
 * names, pick the title or join display strings. getPageNameOperationKeyword derives the add,
 * change or remove keyword from number, removed and newname, and toOperationString renders that as
 * text. loadInstance and saveInstance map the seven public fields to the PROP_ keys and back.
 * equals, hashCode and compareTo use only the names, project and removed flag, all
 * case-insensitively.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public final class PageNameState implements GetProperty, ComplexProperty, Comparable<PageNameState> {
	
	/**
	 * Property keys shared by getProperty, getPropertyNames, loadInstance and saveInstance, so a
	 * saved namespace loads back into the same fields.
	 */
	public static final String PROP_NUMBER    = "number";
	public static final String PROP_CURNAME   = "curname";
	public static final String PROP_NEWNAME   = "newname";
	public static final String PROP_PROJECTNAME = "project";
	public static final String PROP_REMOVED   = "removed";
	public static final String PROP_ISTITLE = "istitle";
	public static final String PROP_ALREADYUSED = "alreadyused";
	
	/**
	 * getPageNameOperationKeyword treats a state with this number as an add, and loadInstance
	 * falls back to it when no number is stored.
	 */
	public static final int NUMBER_NEW = -1;
	
	/**
	 * Keywords returned by getPageNameOperationKeyword.
	 */
	public static final String ADDPAGENAME_KEYWORD = "addpagename";
	public static final String CHANGEPAGENAME_KEYWORD = "changepagename";
	public static final String REMOVEPAGENAME_KEYWORD = "removepagename";
	
	/**
	 * Each comparator is wrapped in nullsFirst for null elements; a null new name or project
	 * inside a non-null state sorts first, while a null current name still reaches
	 * CASE_INSENSITIVE_ORDER.
	 */
	private static final Comparator<PageNameState> CURRENT_NAME_CASE_INSENSITIVE_ORDER = 
		Comparator.nullsFirst(Comparator.comparing(PageNameState::currentName, String.CASE_INSENSITIVE_ORDER));
	private static final Comparator<PageNameState> NEW_NAME_CASE_INSENSITIVE_ORDER     = 
		Comparator.nullsFirst(Comparator.comparing(PageNameState::newName,     Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
	private static final Comparator<PageNameState> PROJECT_NAME_CASE_INSENSITIVE_ORDER = 
		Comparator.nullsFirst(Comparator.comparing(PageNameState::projectName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
	private static final Comparator<PageNameState> REMOVED_ORDER                       = 
		Comparator.nullsFirst(Comparator.comparing(PageNameState::removed));
	
	/**
	 * Sorts by current name, then new name, then project, then removed, with false before true.
	 * For example "Home" and "home" tie on current name, so the new name decides.
	 */
	public static final Comparator<PageNameState> DEFAULT_COMPARATOR = 
		CURRENT_NAME_CASE_INSENSITIVE_ORDER
			.thenComparing(NEW_NAME_CASE_INSENSITIVE_ORDER)
			.thenComparing(PROJECT_NAME_CASE_INSENSITIVE_ORDER)
			.thenComparing(REMOVED_ORDER);
	
	/**
	 * Returns true at the first state flagged alreadyUsed; a null or empty list gives false.
	 */
	public static final boolean hasConflicts(List<PageNameState> nameStates) {
		if (CollectionsUtil.isNullOrEmpty(nameStates)) {
			return false;
		}
		for (PageNameState nameState : nameStates) {
			if (nameState.alreadyUsed) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts every state not marked removed, both existing and new ones; for three states with one
	 * removed this gives 2, and a null or empty list gives 0.
	 */
	public static final int getKeptAndNewCount(List<PageNameState> nameStates) {
		if (CollectionsUtil.isNullOrEmpty(nameStates)) {
			return 0;
		}
		int count = 0;
		for (PageNameState nameState : nameStates) {
			if (nameState.removed == false) {
				++count;
			}
		}
		return count;
	}
	
	public static final String getTitleName(List<PageNameState> nameStates) {
		return getTitleName(nameStates, true);
	}
	
	/**
	 * Only the first state flagged as title is checked. It returns that state's current name, not
	 * its new name, or null when the state is removed and evenIfRemoved is false.
	 */
	public static final String getTitleName(List<PageNameState> nameStates, boolean evenIfRemoved) {
		if (CollectionsUtil.isNullOrEmpty(nameStates)) {
			return null;
		}
		for (PageNameState nameState : nameStates) {
			if (nameState.isTitle) {
				if (nameState.removed && !evenIfRemoved) {
					return null;
				}
				return nameState.curname;
			}
		}
		return null;
	}
	
	/**
	 * Uses the page's current name and falls back to getName only when the current name is null.
	 */
	private static final String getCurrentName(PageName pageName) {
		return Objects.toString(pageName.getCurrentName(), pageName.getName());
	}
	
	/**
	 * A page without a project yields null, which later displays as "*" or as no prefix, depending
	 * on the method.
	 */
	public static final String getProjectName(PageName pageName) {
        Project proj = pageName.getProject();
		if (proj == null) {
			return null;
		}
		return proj.getName();
	}
	
    /**
     * Skips states whose operation string is null or blank and joins the rest with ", ", e.g. "+
     * docs:Intro, docs:A -> B".
     */
    public static final String displayOperations(Collection<PageNameState> states) {
        var ops = new StringBuilder();
        for (PageNameState pns : states) {
            var opString = pns.toOperationString();
            if (StringUtils.isNotBlank(opString)) {
                if (!ops.isEmpty()) {
                    ops.append(", ");
                }
                ops.append(opString);
            }
        }
        return ops.toString();
    }
    
    /**
     * Includes every state, removed ones too, and writes a missing project as "*", e.g. "*:Home,
     * docs:Index".
     */
    public static final String displayCurrentNames(Collection<PageNameState> states) {
        var curNames = new StringBuilder();
        for (PageNameState pns : states) {
            if (!curNames.isEmpty()) {
                curNames.append(", ");
            }
            curNames.append(pns.getUseProjectName());
            curNames.append(':');
            curNames.append(pns.curname);
        }
        return curNames.toString();
    }

    public PageNameState() {
		super();
	}
	
	public PageNameState(int number, String curname, String newname, String projectName, boolean removed, boolean isTitle, boolean alreadyUsed) {
		this();
		this.number = number;
		this.curname = curname;
		this.newname = newname;
		this.projectName = projectName;
		this.removed = removed;
		this.isTitle = isTitle;
		this.alreadyUsed = alreadyUsed;
	}
	
	/**
	 * Starts from an existing page name with no new name and removed set to false.
	 */
	public PageNameState(int number, PageName pageName, boolean isTitle, boolean alreadyUsed) {
		this(number, getCurrentName(pageName),
			  null,
			  getProjectName(pageName),
			  false,
		      isTitle,
		      alreadyUsed);
	}
	
	@Override
	public final String toString() {
		return toOperationString();
	}
	
	/**
	 * Copies all seven fields, including number, isTitle and alreadyUsed, which equals ignores.
	 */
	public final PageNameState copy() {
		return new PageNameState(number, curname, newname, projectName, removed, isTitle, alreadyUsed);
	}

	@Override
	public final boolean equals(Object other) {
		// number, isTitle and alreadyUsed are not compared, so two states that differ only in
		// those flags are equal.
		if (other instanceof PageNameState otherNs) {
			if (StringUtils.equalsIgnoreCase(curname,       otherNs.curname)
			    &&
			    StringUtils.equalsIgnoreCase(newname,         otherNs.newname)
			    &&
			    StringUtils.equalsIgnoreCase(projectName, otherNs.projectName)                          
				&&
				removed == otherNs.removed) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	@Override
	public final int hashCode() {
		// Lowercasing matches equals' case-insensitive checks, so "Home" and "HOME" produce the
		// same hash.
		return Objects.hash(
				StringUtils.lowerCase(curname), 
						StringUtils.lowerCase(newname),
						StringUtils.lowerCase(projectName), 
						removed);
	}
	
	@Override
	public final int compareTo(PageNameState otherState) {
		// null checks are handled by the comparator, 
		// and this is consistent with equals
		return DEFAULT_COMPARATOR.compare(this, otherState);
	}

	@Override
	public final String getProperty(String name) {
		// A null name or an unknown key gives null. The number and flags are returned as strings
		// through NativeTypeConversion.
		return switch (name) {
        case     PROP_NUMBER     -> NativeTypeConversion.intToString(number);
        case     PROP_CURNAME    -> curname; 
        case     PROP_NEWNAME    -> newname;
        case     PROP_PROJECTNAME -> projectName;
        case     PROP_REMOVED    -> NativeTypeConversion.booleanToString(removed); 
        case     PROP_ISTITLE    -> NativeTypeConversion.booleanToString(isTitle); 
        case     PROP_ALREADYUSED -> NativeTypeConversion.booleanToString(alreadyUsed); 
        case null, default -> null;
		};
	}

	@Override
	public final String[] getPropertyNames() {
		return new String[] {
				PROP_NUMBER , 
				PROP_CURNAME, 
				PROP_NEWNAME, 
				PROP_PROJECTNAME, 
				PROP_REMOVED, 
				PROP_ISTITLE,
				PROP_ALREADYUSED
		};
	}

	@Override
	public final boolean loadInstance(GetProperty namespace) {
		// An empty namespace leaves every field unchanged and returns false. Otherwise a missing
		// number becomes NUMBER_NEW and a missing flag becomes false.
		if (ArrayUtils.isEmpty(namespace.getPropertyNames())) {
			return false;
		}
		
		number    = SimpleProperties.loadInt(namespace, PROP_NUMBER, NUMBER_NEW);
		curname   = SimpleProperties.loadString(namespace, PROP_CURNAME);
		newname   = SimpleProperties.loadString(namespace, PROP_NEWNAME);
		projectName = SimpleProperties.loadString(namespace, PROP_PROJECTNAME);
		removed   = SimpleProperties.loadBoolean(namespace, PROP_REMOVED, false);
		isTitle = SimpleProperties.loadBoolean(namespace, PROP_ISTITLE, false);
		alreadyUsed = SimpleProperties.loadBoolean(namespace, PROP_ALREADYUSED, false);
        
		return true;
	}

	@Override
	public final void saveInstance(GetPutProperty namespace) {
		// Writes all seven keys, matching what loadInstance reads.
		SimpleProperties.saveInt(namespace, PROP_NUMBER,       number);
		SimpleProperties.saveString(namespace, PROP_CURNAME,   curname);
		SimpleProperties.saveString(namespace, PROP_NEWNAME,   newname);
		SimpleProperties.saveString(namespace, PROP_PROJECTNAME, projectName);
		SimpleProperties.saveBoolean(namespace, PROP_REMOVED,  removed);
		SimpleProperties.saveBoolean(namespace, PROP_ISTITLE,  isTitle);
		SimpleProperties.saveBoolean(namespace, PROP_ALREADYUSED,  alreadyUsed);
	}
	
	/**
	 * Unlike equals, this compares the project case-sensitively and compares effective names (the
	 * new name, or else the current name). So "A" renamed to "B" matches an unchanged "B" in the
	 * same project.
	 */
	public final boolean isSameNameState(PageNameState pns) {
    	if (removed != pns.removed) { // duplicate removeds are not collapsible
    		return false;
    	}
    	
    	if (projectName == null) {
    		if (pns.projectName != null) {
    			return false;
    		}
    	}
    	else {
    		if (!projectName.equals(pns.projectName)) {
    			return false;
    		}
    	}
    	
    	return StringUtils.equalsIgnoreCase(getUseName(), pns.getUseName());
	}
	
	/**
	 * Exact, case-sensitive match, and a null project matches only a null scope.
	 */
	final boolean sameProjectScope(String asProjectName) {
		return Objects.equals(projectName, asProjectName);
	}
	
	/**
	 * nameString is dereferenced, so it must not be null. A removed state never matches, and the
	 * effective name is compared case-sensitively.
	 */
	public final boolean willBeSameName(String scopeProjectName, String nameString) {
		if (sameProjectScope(scopeProjectName)
				&& removed == false) {
			if (nameString.equals(getUseName())) {
				return true;
			}
		}
		return false;
	}
	
	public final void setIsTitle(boolean isTitle) {
		this.isTitle = isTitle;
	}
	
	public final void setCurrentName(String curname) {
		this.curname = curname;
	}
	
	public final void setNewName(String newname) {
		this.newname = newname;
	}
	
	public final void setAlreadyUsed(boolean alreadyUsed) {
		this.alreadyUsed = alreadyUsed;
	}
	
	public final void setProjectName(String projectName) {
		this.projectName = projectName;
	}	
	
	/**
	 * @return add, remove or change or null if no operation for server
	 */
	public final String getPageNameOperationKeyword() {
		// A new, kept state gives add, and a new, removed state gives null because nothing was
		// stored. An existing, removed state gives remove. An existing, kept state gives change
		// only when the new name is not blank and differs case-sensitively from the current one,
		// so "Home" to "home" is a change.
		String opRSKeyword = null;
		if (number == NUMBER_NEW) {
			if (removed == false) {
				opRSKeyword = ADDPAGENAME_KEYWORD;
			}
		}
		else {
			if (removed) {
				opRSKeyword = REMOVEPAGENAME_KEYWORD;
			}
			else {
				if (StringUtils.isNotBlank(newname) && newname.equals(curname) == false) {
					opRSKeyword = CHANGEPAGENAME_KEYWORD;
				}
			}
		}
		return opRSKeyword;
	}

	/**
	 * Shows the effective name, prefixed by the project or by "*" when there is none.
	 */
	public final String getDisplayName() {
		return getUseProjectName() + ":" + Objects.toString(newname, curname);
	}
	
	public final String toOperationString() {
		// Unlike getDisplayName, no prefix is written when the project is null.
		var projDisplay = projectName == null ? "" : projectName + ":";

		var opRSKeyword = getPageNameOperationKeyword();
		// A removed state that was never stored has no keyword, so it yields null and
		// displayOperations leaves it out.
		if (removed) {
			if (REMOVEPAGENAME_KEYWORD.equals(opRSKeyword)) {
		        return "- " + projDisplay + curname;
			}
			else {
				return null;
			}
		}
		
		if (ADDPAGENAME_KEYWORD.equals(opRSKeyword)) {
			// " (*)" marks the title name.
			return "+ " + projDisplay + curname + (isTitle ? " (*)" : "");
		}
				
		if (CHANGEPAGENAME_KEYWORD.equals(opRSKeyword)) {
			return projDisplay + curname + " -> " + newname + (isTitle ? " (*)" : "");
		}
		
		// Existing names that are kept with a blank or identical new name show as "OK".
		if (opRSKeyword == null) {
			return "OK " + projDisplay + curname + (isTitle ? " (*)" : "");
		}
		
		return null;
	}
	
	/**
	 * Creates the project from its name through the context's SDK factory. Without a project name
	 * it returns null.
	 */
	public final Project getProject(Context context) {
		if (projectName == null) return null;
        return context.getSdkFactory().createProject(context, projectName);
	}
	
	public final String getCurrentOrNewName() {
		if (newname == null) {
			return curname;
		}
		else {
			return newname;
		}
	}
	
	/**
	 * If the name has been found and the project scope can be determined, return the PageName
	 */
	public final PageName getPageNameForCurrentName(CJournalRequest jrequest) {
        Context context = jrequest.getContext();
        getProject(context);
        // Looks up the current name, not the new name, within the project, which may be null.
        return context.getJournal().getPageName(getProject(context), curname, jrequest);
	}

	/**
	 * The new name, or the current name when no new name is set.
	 */
	private final String getUseName() {
		return Objects.toString(newname, curname);
	}
	
	private final String getUseProjectName() {
		return Objects.toString(projectName, "*");
	}

	// accessors used by the comparators
	
	private final String currentName() {
		return curname;
	}
	
	private final String newName() {
		return newname;
	}
	
	private final String projectName() {
		return projectName;
	}
	
	private final boolean removed() {
		return removed;
	}
	
	// JavaBeans
    
	public int         number;
	/**
	 * The name before this edit. The new name counts as a change only when it is non-blank and
	 * different.
	 */
	public String      curname;
	public String      newname;
	public String      projectName;
	public boolean     removed;
	public boolean     isTitle;
	/**
	 * Read by hasConflicts. This class itself never sets it except through the constructors,
	 * setAlreadyUsed and loadInstance.
	 */
	public boolean     alreadyUsed;
}

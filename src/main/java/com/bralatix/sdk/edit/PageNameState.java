/*
 * Holds the before-and-after state of one page name during an edit: its current name, an optional
 * new name, its project scope, and flags for removal, title and a name clash. Static helpers
 * summarize a collection of states. getPageNameOperationKeyword classifies one state as an add,
 * change, remove or no-op, and toOperationString renders that result for display. States
 * round-trip through a property namespace via saveInstance and loadInstance, and they compare,
 * hash and sort ignoring case on current name, new name, project and the removed flag.
 */
package com.bralatix.sdk.edit;

import com.google.common.collect.ImmutableSet;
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
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class PageNameState
        implements GetProperty, ComplexProperty, Comparable<PageNameState> {
    public static final String PROP_NUMBER = "number";
    public static final String PROP_CURNAME = "curname";
    public static final String PROP_NEWNAME = "newname";
    public static final String PROP_PROJECTNAME = "project";
    public static final String PROP_REMOVED = "removed";
    public static final String PROP_ISTITLE = "istitle";
    public static final String PROP_ALREADYUSED = "alreadyused";
    
    /**
     * Marks a name added during the edit rather than one that already existed; loadInstance uses
     * it as the default number, while the no-argument constructor leaves number at 0.
     */
    public static final int NUMBER_NEW = -1;
    
    public static final String ADDPAGENAME_KEYWORD = "addpagename";
    public static final String CHANGEPAGENAME_KEYWORD = "changepagename";
    public static final String REMOVEPAGENAME_KEYWORD = "removepagename";

    /**
     * Puts null states first, then orders by current name ignoring case.
     */
    private static final Comparator<PageNameState> CURRENT_NAME_CASE_INSENSITIVE_ORDER = Comparator.nullsFirst(
            Comparator.comparing(PageNameState::currentName, String.CASE_INSENSITIVE_ORDER));

    private static final Comparator<PageNameState> NEW_NAME_CASE_INSENSITIVE_ORDER = Comparator.nullsFirst(
            Comparator.comparing(PageNameState::newName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));

    private static final Comparator<PageNameState> PROJECT_NAME_CASE_INSENSITIVE_ORDER = Comparator.nullsFirst(
            Comparator.comparing(PageNameState::projectName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));

    private static final Comparator<PageNameState> REMOVED_ORDER = Comparator.nullsFirst(
            Comparator.comparing(PageNameState::removed));

    /**
     * Ties on current name fall through to new name, then project (null first, case ignored), then
     * removed, where false sorts before true. For example, two states named "Foo" in projects "A"
     * and "b" put A first.
     */
    public static final Comparator<PageNameState> DEFAULT_COMPARATOR =
            CURRENT_NAME_CASE_INSENSITIVE_ORDER.thenComparing(NEW_NAME_CASE_INSENSITIVE_ORDER)
            .thenComparing(PROJECT_NAME_CASE_INSENSITIVE_ORDER)
            .thenComparing(REMOVED_ORDER);

    /**
     * Returns true as soon as any state has alreadyUsed set; a null or empty collection has no
     * conflicts.
     */
    public static final boolean hasConflicts(Collection<PageNameState> nameStates) {
        if (CollectionsUtil.isNullOrEmpty(nameStates)) {
            return false;
        } else {
            for (PageNameState nameState : nameStates) {
                if (nameState.alreadyUsed) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Counts states not marked removed, meaning names that stay or are added; a null or empty
     * collection gives 0.
     */
    public static final int getKeptAndNewCount(Collection<PageNameState> nameStates) {
        if (CollectionsUtil.isNullOrEmpty(nameStates)) {
            return 0;
        } else {
            int count = 0;
            for (PageNameState nameState : nameStates) {
                if (!nameState.removed) {
                    ++count;
                }
            }
            return count;
        }
    }

    public static final String getTitleName(Collection<PageNameState> nameStates) {
        return getTitleName(nameStates, true);
    }

    /**
     * Finds the first state flagged as title and returns its current name, not its new name. If
     * that state is removed and evenIfRemoved is false, the result is null without searching
     * further, so any later title flag is never reached. The one-argument form passes true.
     */
    public static final String getTitleName(Collection<PageNameState> nameStates, boolean evenIfRemoved) {
        if (CollectionsUtil.isNullOrEmpty(nameStates)) {
            return null;
        } else {
            for (PageNameState nameState : nameStates) {
                if (nameState.isTitle) {
                    if (nameState.removed && !evenIfRemoved) {
                        return null;
                    } else {
                        return nameState.curname;
                    }
                }
            }
            return null;
        }
    }

    private static final String getCurrentName(PageName pageName) {
        return Objects.toString(pageName.getCurrentName(), pageName.getName());
    }

    public static final String getProjectName(PageName pageName) {
        Project proj = pageName.getProject();
        if (proj == null) {
            return null;
        } else {
            return proj.getName();
        }
    }

    /**
     * Joins the non-blank operation strings with ", " and drops the null returned for a name both
     * added and removed, for example "+ Docs:Foo (*), - Bar".
     */
    public static final String displayOperations(Collection<PageNameState> states) {
        StringBuilder ops = new StringBuilder();
        for (PageNameState pns : states) {
            String opString = pns.toOperationString();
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
     * Lists every state as project:current name, using "*" for a null project, for example "*:Foo,
     * Docs:Bar"; removed states are included too.
     */
    public static final String displayCurrentNames(Collection<PageNameState> states) {
        StringBuilder curNames = new StringBuilder();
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

    /**
     * The position of an existing name, or NUMBER_NEW for a name added in this edit;
     * getPageNameOperationKeyword relies on this distinction.
     */
    public int number;

    //
    // current name
    //
    public String curname;

    //
    // new name
    //
    public String newname;

    //
    // project name - could be null or blank if no project specified
    //
    public String projectName;

    public boolean removed;
    public boolean isTitle;

    //
    // true if the new pagename isn't available for addition or rename (to that project).
    //
    public boolean alreadyUsed;

    public PageNameState() {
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
     * Starts from an existing page name with no new name and not removed. The current name falls
     * back to getName when getCurrentName is null, and a null project gives a null project name.
     */
    public PageNameState(int number, PageName pageName, boolean isTitle, boolean alreadyUsed) {
        this(number, getCurrentName(pageName), null, getProjectName(pageName), false, isTitle, alreadyUsed);
    }

    /**
     * Delegates to toOperationString, so it returns null for a name that was both added and
     * removed.
     */
    @Override
    public final String toString() {
        return toOperationString();
    }

    public final PageNameState copy() {
        return new PageNameState(number, curname, newname, projectName, removed, isTitle, alreadyUsed);
    }

    /**
     * States are equal when current name, new name and project match ignoring case and removed
     * matches. Number, isTitle and alreadyUsed are ignored, so a title and a non-title state for
     * "Foo" are equal.
     */
    @Override
    public final boolean equals(Object other) {
        if (other instanceof PageNameState) {
            PageNameState otherNs = (PageNameState)other;
            if ((Strings.CI.equals(curname, otherNs.curname))
                    && (Strings.CI.equals(newname, otherNs.newname))
                    && (Strings.CI.equals(projectName, otherNs.projectName))
                    && (removed == otherNs.removed)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Lowercases each name before hashing, so states equal under the case-insensitive equals also
     * hash alike.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(StringUtils.lowerCase(curname),
                StringUtils.lowerCase(newname),
                StringUtils.lowerCase(projectName),
                removed);
    }
    
    @Override
    public final int compareTo(PageNameState otherState) {
        return DEFAULT_COMPARATOR.compare(this, otherState);
    }

    /**
     * Returns each field as a string for the PROP_ names, and null for a null or unknown name.
     */
    @Override
    public final String getProperty(String name) {
        return switch (name) {
            case PROP_NUMBER ->
                NativeTypeConversion.intToString(number);
            case PROP_CURNAME ->
                curname;
            case PROP_NEWNAME ->
                newname;
            case PROP_PROJECTNAME ->
                projectName;
            case PROP_REMOVED ->
                NativeTypeConversion.booleanToString(removed);
            case PROP_ISTITLE ->
                NativeTypeConversion.booleanToString(isTitle);
            case PROP_ALREADYUSED ->
                NativeTypeConversion.booleanToString(alreadyUsed);
            case null, default ->
                null;
        };
    }

    @Override
    public final Set<String> getPropertyNames() {
        return ImmutableSet.of(
                PROP_NUMBER,
                PROP_CURNAME,
                PROP_NEWNAME,
                PROP_PROJECTNAME,
                PROP_REMOVED,
                PROP_ISTITLE,
                PROP_ALREADYUSED);
    }

    /**
     * Returns false and leaves the instance untouched when the namespace has no properties.
     * Otherwise it reloads every field, and missing ones take defaults: NUMBER_NEW for number and
     * false for the flags.
     */
    @Override
    public final boolean loadInstance(GetProperty namespace) {
        if (namespace.getPropertyNames().isEmpty()) {
            return false;
        } else {
            number = SimpleProperties.loadInt(namespace, PROP_NUMBER, NUMBER_NEW);
            curname = SimpleProperties.loadString(namespace, PROP_CURNAME);
            newname = SimpleProperties.loadString(namespace, PROP_NEWNAME);
            projectName = SimpleProperties.loadString(namespace, PROP_PROJECTNAME);
            removed = SimpleProperties.loadBoolean(namespace, PROP_REMOVED, false);
            isTitle = SimpleProperties.loadBoolean(namespace, PROP_ISTITLE, false);
            alreadyUsed = SimpleProperties.loadBoolean(namespace, PROP_ALREADYUSED, false);
            return true;
        }
    }

    @Override
    public final void saveInstance(GetPutProperty namespace) {
        SimpleProperties.saveInt(namespace, PROP_NUMBER, number);
        SimpleProperties.saveString(namespace, PROP_CURNAME, curname);
        SimpleProperties.saveString(namespace, PROP_NEWNAME, newname);
        SimpleProperties.saveString(namespace, PROP_PROJECTNAME, projectName);
        SimpleProperties.saveBoolean(namespace, PROP_REMOVED, removed);
        SimpleProperties.saveBoolean(namespace, PROP_ISTITLE, isTitle);
        SimpleProperties.saveBoolean(namespace, PROP_ALREADYUSED, alreadyUsed);
    }

    /**
     * Tests whether two states end as the same name. Removed must match, and project names must
     * match exactly with case, where null matches only null. Then the effective name (new name,
     * else current name) is compared ignoring case.
     */
    public final boolean isSameNameState(PageNameState pns) {
        if (removed != pns.removed) { // XXX what about added?
            return false;
        }
        if (projectName == null) {
            if (pns.projectName != null) {
                return false;
            }
        } else if (!projectName.equals(pns.projectName)) {
            return false;
        }
        return Strings.CI.equals(getUseName(), pns.getUseName());
    }

    final boolean sameProjectScope(String asProjectName) {
        return Objects.equals(projectName, asProjectName);
    }
    
    /**
     * True when this state is in the given project, is not removed, and its effective name equals
     * nameString exactly. For example, "Foo" renamed to "Bar" in "P" matches ("P", "Bar") but not
     * ("P", "Foo").
     */
    public final boolean willBeSameName(String scopeProjectName, String nameString) {
        if (sameProjectScope(scopeProjectName) && !removed && nameString.equals(getUseName())) {
            return true;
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
     * Traced cases: NUMBER_NEW and not removed gives add, while NUMBER_NEW and removed gives null.
     * An existing removed name gives remove. An existing name whose new name is non-blank and
     * differs from the current name gives change, and anything else gives null. The comparison is
     * case-sensitive, so renaming "Foo" to "foo" counts as a change.
     */
    public final String getPageNameOperationKeyword() {
        String opRSKeyword = null;
        if (number == NUMBER_NEW) { // internally added
            if (!removed) {
                opRSKeyword = ADDPAGENAME_KEYWORD;
            }
        } else if (removed) {
            opRSKeyword = REMOVEPAGENAME_KEYWORD;
        } else if (StringUtils.isNotBlank(newname) && !newname.equals(curname)) {
            opRSKeyword = CHANGEPAGENAME_KEYWORD;
        }
        return opRSKeyword;
    }

    public final String getDisplayName() {
        return getUseProjectName() + ":" + Objects.toString(newname, curname);
    }

    /**
     * Prefixes the project and a colon when one is set: "- P:Foo" for a removal, "+ P:Foo" for an
     * add, "P:Foo -> Bar" for a change and "OK P:Foo" for no change. " (*)" is appended to
     * non-removed title names. A removed state whose keyword is not remove yields null.
     */
    public final String toOperationString() {
        String projDisplay = (projectName == null ? "" : (projectName + ":"));
        String opRSKeyword = getPageNameOperationKeyword();
        if (removed) {
            if (REMOVEPAGENAME_KEYWORD.equals(opRSKeyword)) {
                return "- " + projDisplay + curname;
            } else {
                return null;
            }
        } else if (ADDPAGENAME_KEYWORD.equals(opRSKeyword)) {
            return "+ " + projDisplay + curname + (isTitle ? " (*)" : "");
        } else if (CHANGEPAGENAME_KEYWORD.equals(opRSKeyword)) {
            return projDisplay + curname + " -> " + newname + (isTitle ? " (*)" : "");
        } else if (opRSKeyword == null) {
            return "OK " + projDisplay + curname + (isTitle ? " (*)" : "");
        } else {
            return null;
        }
    }

    /**
     * Returns null when no project name is set; otherwise asks the context's SDK factory to build
     * a Project for that name.
     */
    public final Project getProject(Context context) {
        if (projectName == null) {
            return null;
        } else {
            return context.getSdkFactory().createProject(projectName);
        }
    }

    public final String getCurrentOrNewName() {
        if (newname == null) {
            return curname;
        } else {
            return newname;
        }
    }

    /**
     * Looks up the journal's PageName for the current name, scoped to the project from getProject,
     * which may be null.
     */
    public final PageName getPageNameForCurrentName(CJournalRequest jrequest) {
        Context context = jrequest.getContext();
        Project proj = getProject(context);
        return context.getJournal().getPageName(getProject(context), curname, jrequest);
    }

    /**
     * The effective name after the edit: the new name, or the current name when no new name is
     * set.
     */
    private final String getUseName() { // used for comparison
        return Objects.toString(newname, curname);
    }

    private final String getUseProjectName() { // used for display
        return Objects.toString(projectName, "*");
    }

    /**
     * These accessors exist so the comparators above can use method references.
     */
    private final String currentName() { // used for sorting and comparison
        return curname;
    }

    private final String newName() { // used for sorting and comparison
        return newname;
    }

    private final String projectName() { // used for sorting and comparison
        return projectName;
    }

    private final boolean removed() { // used for sorting and comparison
        return removed;
    }
}

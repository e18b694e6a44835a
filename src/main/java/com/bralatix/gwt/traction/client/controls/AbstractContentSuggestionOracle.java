/*
 * Holds the settings a content suggestion oracle searches with and turns content items into
 * suggestion names and values. An optional display/value provider decides the text and value;
 * without one, each item supplies its own. The set-valued settings are stored as given but handed
 * out as fresh copies, and unset ones stay null.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.ContentDetails;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.ObviousDisplayValuePairProvider;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;

import java.util.HashSet;

public abstract class AbstractContentSuggestionOracle<T extends ContentDetails>
    extends TractionSuggestOracle<T>
{
    private Project project;
    private final DisplayValuePairProvider<? super T> pair;

    /**
     * Passes a null provider, which makes getResultName and getResultValue fall back to the item's
     * own text and value.
     */
    public AbstractContentSuggestionOracle() {this(null);}
    public AbstractContentSuggestionOracle(final DisplayValuePairProvider<? super T> pair)
    {this.pair = pair;}

    public Project getProject()
    {return project;}

    public void setProject(Project project)
    {this.project=project;}

    /**
     * Each call builds a new provider that reads the project field only when asked, so a later
     * setProject changes what an already-returned provider shows.
     */
    public DisplayValuePairProvider<T> getProjectAndContentItemDetailsDisplayValuePairProvider()
    {return new ObviousDisplayValuePairProvider<T>()
    {
        public String getDisplayText(T obj)
        {
            return obj.getProjectAndContentText(project);
        }
        public String getDisplayHtml(T obj)
        {
            return obj.getProjectAndContentHtml(project,"s","p-text");
        }
    };}

    /**
     * The query is ignored; the name depends only on the item.
     */
    public String getResultName(String query, T content)
    {
        return (pair==null?content.getDisplayText():pair.getDisplayText(content));
    }

    public String getResultValue(T content)
    {
        return (pair==null?content.getValue():pair.getValue(content));
    }

    /**
     * The inherited control is cast, so this fails with ClassCastException if the oracle is
     * attached to a box that is not a content search.
     */
    protected AbstractContentSearch<?,?> contentSearch()
    {
        return (AbstractContentSearch<?,?>) control;
    }


    private String proj;

    public void setProj(String proj)
    {this.proj = proj;}

    protected String getProj()
    {return proj;}


    public void setFindByPageName(boolean findByPageName)
    {this.findByPageName = findByPageName;}

    public boolean isFindByPageName()
    {return findByPageName;}

    private boolean findByPageName = false;


    private String resultSdlDisplayTemplate;

    public void setResultSdlDisplayTemplate(String sdlt)
    {this.resultSdlDisplayTemplate = sdlt;}

    public String getResultSdlDisplayTemplate()
    {return resultSdlDisplayTemplate;}


    /**
     * The base supplies no project set; subclasses can override this.
     */
    protected HashSet<Project> getProjects() {return null;}


    private boolean includeTemplateEntries = false;

    public void setIncludeTemplateEntries(boolean b)
    { this.includeTemplateEntries = b; }

    public boolean includeTemplateEntries()
    { return includeTemplateEntries; }


    /**
     * Kept by reference, so changes the caller later makes to its set are seen by the next
     * getIndexEntryTypes call.
     */
    private HashSet<String> indexEntryTypes;

    public void setIndexEntryTypes(HashSet<String> indexEntryTypes)
    {this.indexEntryTypes=indexEntryTypes;}

    protected HashSet<String> getIndexEntryTypes()
    {
        // A null set stays null, so callers can tell "not set" from an empty copy.
        if (indexEntryTypes==null)
        { return null; }
        else
        { return new HashSet<String>(indexEntryTypes); }
    }


    private HashSet<User> authors;

    public void setAuthors(HashSet<User> authors)
    {this.authors=authors;}

    protected HashSet<User> getAuthors()
    {
        if (authors==null)
        { return null; }
        else
        { return new HashSet<User>(authors); }
    }

}

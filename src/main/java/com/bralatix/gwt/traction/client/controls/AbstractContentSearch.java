/*
 * Adds an entry type, a template source and a context project to the suggest box. All three start
 * null and are stored without checks, while the oracle and options go straight to the superclass.
 * Only getContextProject is final, so subclasses may still override the other accessors.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.ContentDetails;
import com.bralatix.gwt.traction.client.Project;

public abstract class AbstractContentSearch<T extends ContentDetails, S extends TractionSuggestOracle<T>>
    extends SimpleSuggestBox<T, S>
{
    private String entryType = null;
    public EntrySearchTemplateSource getTemplateSource () { return templateSource; }
    public void setTemplateSource (EntrySearchTemplateSource templateSource) { this.templateSource = templateSource; }
    private EntrySearchTemplateSource templateSource = null;

    public String getEntryType()
    {return entryType;}

    public void setEntryType(String entryType)
    {this.entryType=entryType;}

    private Project contextProject = null;

    public void setContextProject(Project p) { contextProject=p; }
    public final Project getContextProject() { return contextProject; }

    public AbstractContentSearch(S oracle, SimpleSuggestBoxOptions options)
    {
        super(oracle, options);
    }
}

/*
 * Suggest box for entry label names that keeps the entry type and template source
 * EntryLabelNameOracle reads on every query; the factory methods and the constructor substitute
 * defaults for a missing oracle or missing options.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.EntryLabelName;

public final class EntryLabelNameSearch extends AbstractLabelNameSearch<EntryLabelName, EntryLabelNameOracle>
{
    public static final EntryLabelNameSearch createDefaultInstance()
    {
        return createInstance(new EntryLabelNameOracle(), SimpleSuggestBoxFactory.getOptionsForEntryLabelNameSearch(null));
    }

    public static final EntryLabelNameSearch createInstance(EntryLabelNameOracle suggestions, SimpleSuggestBoxOptions appearance)
    {
        return new EntryLabelNameSearch(suggestions, appearance);
    }

    /**
     * Both fields start null, which yields a query with no entry type filter, no template and a
     * 100-result limit.
     */
    private String entryType = null;
    private EntrySearchTemplateSource templateSource = null;

    private EntryLabelNameSearch(EntryLabelNameOracle suggestions, SimpleSuggestBoxOptions appearance)
    {
        super((suggestions == null) ? new EntryLabelNameOracle() : suggestions,
              (appearance == null) ? SimpleSuggestBoxFactory.getOptionsForEntryLabelNameSearch(null) : appearance);
    }

    /**
     * The oracle reads these values each time it builds a query, so changes apply from the next
     * lookup on.
     */
    public EntrySearchTemplateSource getTemplateSource()                    { return this.templateSource; }
    public void                      setTemplateSource(EntrySearchTemplateSource v) { this.templateSource = v; }

    public String getEntryType()            { return this.entryType; }
    public void   setEntryType(String v)    { this.entryType = v; }

    @Override
    protected final EntryLabelName getLabelNameForQueryOnDelimiterKeyPress(String query)
    {
        // No label name is synthesized from the query text.
        return null;
    }
}

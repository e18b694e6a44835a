/*
 * Keeps two views of a process entry's definitions in step while it is edited: the
 * tom_process_definition_entries field, which lists definition entries, and a multi-type
 * Definitions section inside the encoded sections. When either one changes, updateDependentFields
 * rewrites the other. New entries also sync once in finish, from the sections to the field.
 * ProcessedSectionList decodes the sections from the current values and locates the definitions
 * section, and both sync methods start from it. All updates go into the results property set.
 */
package com.bralatix.tom.data;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.SectionList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;
import tsi.sdk.data.field.type.EntryCheckListFieldType;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.ClassicSectionProperty;

public final class ProcessEntrySource extends EntrySource
{

    /**
     * Name of the field listing definition entries; it is also the updatedField value that
     * triggers a rebuild of the sections.
     */
    private static final String FIELD_NAME_DEFINITIONS = "tom_process_definition_entries";

    /**
     * Decoded snapshot of the sections namespace, together with the position of the first
     * definitions section in it.
     */
    private static final class ProcessedSectionList
    {

        public final ClassicSectionListProperty sectionList;
        public final List<ClassicSectionProperty> sections;
        /**
         * The index of the definitions section, or -1 if not found
         */
        public final int definitionsSectionIndex;

        private static final ProcessedSectionList createInstance(final NewContentEntry entry,
                final GetProperty currentValues)
        {
            // Reads the encoded list from sections.encoded. For an edit of an existing entry the
            // entry's TractionId is passed to the decoder, otherwise null.
            final String sectionsEncoded = SimpleProperties
                    .loadString(currentValues.getNamespace("sections"), "encoded");
            final ClassicSectionListProperty sectionList = ClassicSectionListProperty
                    .loadInstance(SectionList.Type.ENTRY, sectionsEncoded,
                            entry.getProject(),
                            null,
                            entry instanceof NewEdit ? ((NewEdit) entry).getTractionId() : null);
            final List<ClassicSectionProperty> sections = sectionList.getSectionProperties();
            int definitionsSectionIndex = -1;
            int i = 0;
            // A section matches when its type is multi and either its title contains definitions
            // in any case or its id is exactly definitions. For example, a multi section titled
            // Key Definitions at position 2 gives index 2. Only the first match counts.
            for (final ClassicSectionProperty section : sections) {
                if ("multi".equals(section.getType())
                    && (Strings.CI.contains(section.getTitle(), "definitions")
                        || "definitions".equals(section.getId()))) {
                    definitionsSectionIndex = i;
                    break;
                }
                i++;
            }
            return new ProcessedSectionList(sectionList, sections, definitionsSectionIndex);
        }

        private ProcessedSectionList(final ClassicSectionListProperty sectionList,
                final List<ClassicSectionProperty> sections,
                final int definitionsSectionIndex)
        {
            this.sectionList = sectionList;
            this.sections = sections;
            this.definitionsSectionIndex = definitionsSectionIndex;
        }
        
        public final boolean hasDefinitionsSections()
        {
            if (definitionsSectionIndex == -1)
                return false;
            return true;
        }

        /**
         * Returns null when no definitions section was found, so callers must check.
         */
        public ClassicSectionProperty getDefinitionsSection()
        {
            if (definitionsSectionIndex == -1)
                return null;
            return sections.get(definitionsSectionIndex);
        }

    }

    /**
     * Values source for new entries that, after the default finish, derives the definitions field
     * from the final sections.
     */
    protected final class ProcessEntrySourceNewEntryValuesSource
            extends AbstractEntrySource.EntrySourceNewEntryValuesSource
    {

        ProcessEntrySourceNewEntryValuesSource(final NewEntry entry,
                final GetProperty currentValues,
                final GetProperty baseValues)
        {
            super(entry, currentValues, baseValues);
        }

        @Override
        public final void finish(final Set<String> updatedFields,
                final GetPutProperty results)
        {
            super.defaultFinish(updatedFields, results);
            // Reads from the results that defaultFinish just produced, so the field reflects the
            // sections after the defaults are applied.
            updateDefinitionsFromSections(entry, results.toReadOnly(), results);
        }
    }

    public ProcessEntrySource(final Context ctx, final Configuration config,
                              final FormDefinition layoutDef, final GetProperty config2,
                              final AbstractEntrySource.Parameters params)
    {
        super(ctx, config, layoutDef, config2, params);
    }

    @Override
    protected final void updateDependentFields(final NewContentEntry entry,
            final GetProperty values,
            final GetPutProperty results, final String updatedField)
    {
        // The superclass updates run first. A blank field name means no specific field changed, so
        // no sync happens.
        super.updateDependentFields(entry, values, results, updatedField);
        if (StringUtils.isBlank(updatedField)) {
            return;
        }
        // Only the two linked fields trigger a sync; any other field leaves both sections and
        // definitions as they are.
        switch (updatedField) {
            case FIELD_NAME_DEFINITIONS:
                updateSectionsFromDefinitions(entry, values, results);
                break;
            case "sections":
                updateDefinitionsFromSections(entry, values, results);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the Definitions section from the field's entry specs, then writes the re-encoded
     * section list and its count into the sections namespace of results.
     */
    private final void updateSectionsFromDefinitions(final NewContentEntry entry,
            final GetProperty values,
            final GetPutProperty results)
    {
        final ProcessedSectionList processed = ProcessedSectionList.createInstance(entry,
                values);
        ClassicSectionListProperty sectionList = processed.sectionList;
        List<ClassicSectionProperty> sections = processed.sections;

        // Entry specs that resolve to null or to an invalid TractionId are dropped, so the section
        // lists only fqids of valid entries.
        final List<Long> fqids = SimpleProperties
                .loadList(values, FIELD_NAME_DEFINITIONS)
                .stream()
                .map(EntryCheckListFieldType.getEntryIdSpecToIdFunction(ctx))
                .filter(Objects::nonNull)
                .filter(TractionId::isValid)
                .map(TractionId::getFqid)
                .collect(Collectors.toList());

        // The new section is constructed from sections.size() + 1 and the list; its settings come
        // from definitionSectionProps below.
        final ClassicSectionProperty definitionsSection = new ClassicSectionProperty(
                sections.size() + 1, sectionList);
        final GetPutProperty definitionSectionProps = SimpleProperties
                .asGetPutProperty(new LinkedHashMap<>());
        // An existing definitions section keeps its saved props and is replaced in place.
        // Otherwise a new multi section with id definitions, title Definitions and duplicates
        // allowed is appended at the end. For example, three sections with no match become four,
        // the last being Definitions.
        if (processed.hasDefinitionsSections()) {
            // Preserve any original props for the matching section
            sections.get(processed.definitionsSectionIndex).saveInstance(definitionSectionProps);
            // Replace the old definitions section with the new one
            sections.set(processed.definitionsSectionIndex, definitionsSection);
        } else {
            final List<ClassicSectionProperty> newSections = new ArrayList<>(sections.size() + 1);
            newSections.addAll(sections);
            newSections.add(definitionsSection);
            sections = newSections;
            definitionSectionProps.putProperty("type", "multi");
            definitionSectionProps.putProperty("id", "definitions");
            definitionSectionProps.putBooleanProperty("titleres", false);
            definitionSectionProps.putProperty("title", "Definitions");
            definitionSectionProps.putBooleanProperty("duplicates", true);
        }
        // The fqids are stored after any preserved props and before loadInstance, so the new
        // section is loaded with both.
        SimpleProperties.saveList(definitionSectionProps, "fqids", fqids, 1,
                true);
        definitionsSection.loadInstance(definitionSectionProps);
        // Replace the entire section list
        sectionList = sectionList.getWithNewSections(sections);
        final GetPutProperty updatedSectionListProps = SimpleProperties
                .asGetPutProperty(new LinkedHashMap<>());
        // The encoded form is read back from the data key of the saved props and stored as
        // sections.encoded along with the new count, the same namespace that createInstance reads.
        sectionList.saveInstance(updatedSectionListProps);
        // Put the section list properties
        final GetPutProperty sectionsUpdates = results.getNamespace("sections");
        sectionsUpdates.putProperty("encoded", updatedSectionListProps.getProperty("data"));
        sectionsUpdates.putIntProperty("count", sections.size());
    }

    /**
     * Writes the names of the definitions section's entries into the field, or an empty list when
     * no definitions section exists.
     */
    private final void updateDefinitionsFromSections(final NewContentEntry entry,
            final GetProperty values,
            final GetPutProperty results)
    {
        final ProcessedSectionList processed = ProcessedSectionList.createInstance(entry,
                values);
        final ClassicSectionListProperty sectionList = processed.sectionList;
        final List<ClassicSectionProperty> sections = processed.sections;

        final ClassicSectionProperty definitionsSection = processed.getDefinitionsSection();

        final List<String> definitionEntryNames;
        if (definitionsSection == null) {
            definitionEntryNames = ImmutableList.of();
        } else {
            // Convert tids to names
            definitionEntryNames = definitionsSection.getTractionIds().stream()
                    .map(TractionId::getName)
                    .collect(Collectors.toList());
        }
        SimpleProperties.saveList(results, FIELD_NAME_DEFINITIONS,
                definitionEntryNames, 1, true);
    }

}

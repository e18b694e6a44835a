/*
 * Exposes a configured section through the Section interface. Nearly every value is delegated to
 * its SectionDefinition, and the context is passed along to the definition getters that need it.
 * Three things are local. findSection resolves a section from a user-supplied name. Title
 * visibility depends on whether the scope is inside this section's entry loop. Equality and
 * hashing depend on the definition alone. The entry-loop state lives in scope variables that
 * onBeforeSectionEntries sets and isInSectionEntries reads. The per-section variable name comes
 * from getUniqueId, which depends on the context.
 */
package com.bralatix.sdk.view;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;
import java.util.Objects;
import java.util.SequencedSet;

public class SimpleSection
	implements Section
{
	/**
	 * Base name of the entry-loop flags. The per-section flag appends "_" and the unique id.
	 */
	private static final String VAR_IN_SECTION_ENTRIES = "__in_section_entries";

	/**
	 * Matching tries three rules in order on the trimmed name. First a case-insensitive id, then a
	 * case-insensitive title after stripping surrounding double quotes, then a positive number
	 * taken as a 1-based position. With sections A, B, C, the name "2" returns B when no id or
	 * title equals "2". A null name or a null collection returns null.
	 */
	public static final Section findSection(String name, Iterable<? extends Section> sections)
	{
		if (sections == null || name == null)
		{
			return null;
		}

		name = name.trim();

		for (Section section : sections)
		{
			if (name.equalsIgnoreCase(section.getId()))
			{
				return section;
			}
		}

		// The quotes are stripped only after the id pass, so a quoted name is compared to titles
		// and numbers but not to ids.
		if (StringUtil.isDoubleQuoted(name))
		{
			name = StringUtil.extractQuotation(name);
		}

		for (Section section : sections)
		{
			if (name.equalsIgnoreCase(section.getTitle()))
			{
				return section;
			}
		}

		// A value that is not a number, or is zero or negative, gives -1 or less, skips the
		// position lookup and returns null.
		int index = NativeTypeConversion.string2int(name, -1);
		if (index > 0)
		{
			--index;

			try
			{
				// A position past the end makes Iterables.get throw. The exception is logged here
				// and null is returned, so "5" with three sections gives null.
				return Iterables.get(sections, index);
			}
			catch (RuntimeException ex)
			{
				Debug.logWarning(Debug.sdk, ex, "Failed to resolve section at index " + index);
				return null;
			}
		}

		return null;
	}


	private final Context context;

	private final SectionDefinition definition;

	public SimpleSection(Context context, SectionDefinition definition)
	{
		this.context = context;
		this.definition = definition;
	}



	/**
	 * The context is ignored, so two sections built from equal definitions in different contexts
	 * are equal.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		else if (other instanceof SimpleSection == false)
		{
			return false;
		}
		else if (this.definition.equals(((SimpleSection) other).definition))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Hashes only the definition, which matches equals.
		return Objects.hash(this.definition);
		// TODO Maybe rather return super hashCode.
	}

	@Override
	public String toString()
	{
		return getTitle();
	}




	@Override
	public final Context getContext()
	{
		return this.context;
	}



	@Override
	public String getId()
	{
		return this.definition.getId();
	}

	@Override
	public String getUniqueId()
	{
		return this.definition.getUniqueId(this.context);
	}

	@Override
	public int getNumber()
	{
		return this.definition.getNumber();
	}

	@Override
	public boolean getActive()
	{
		return this.definition.getActive(this.context);
	}



	@Override
	public String getUrl(TractionUrlGenerator urlgen)
	{
		// getTractionId may be null, and that null is handed to the generator.
		return urlgen.section(getTractionId(), this);
	}

	@Override
	public String getType()
	{
		return this.definition.getType();
	}

	@Override
	public String getTitle()
	{
		return this.definition.getTitle();
	}

	@Override
	public int getShowTitle()
	{
		return this.definition.getShowTitle();
	}

	/**
	 * getShowTitle works as three states: 1 forces the title, -1 suppresses it, and any other
	 * value is the default. Inside this section's entry loop, 0 shows the title only on the first
	 * entry, and 1 shows it on the first entry and also when the loop has no entries. Outside the
	 * loop, every value except -1 shows the title.
	 */
	@Override
	public boolean shouldShowTitle(Scope scope)
	{
		if (isInSectionEntries(scope))
		{
			if (scope.getLoopState().isNone())
			{
				// No entries in section. Show only if explicitly requested.
				return this.getShowTitle() == 1;
			}
			else if (scope.getLoopState().isFirst())
			{
				// The first entry.
				// Show unless explicitly suppressed.
				return this.getShowTitle() != -1;
			}
			else
			{
				// Other entries.
				return false;
			}
		}
		else
		{
			// Outside of section entries loop, always show title unless explicitly suppressed.
			return this.getShowTitle() != -1;
		}
	}

	@Override
	public boolean isInSectionEntries(Scope scope)
	{
		// A null scope counts as being outside the loop.
		if (scope == null)
		{
			return false;
		}
		else
		{
			return SimpleProperties.loadBoolean(scope, getIsInSectionEntriesVariableName(), false);
		}
	}

	@Override
	public void onBeforeSectionEntries(Scope scope)
	{
		// The generic flag is set but not read back by this class. isInSectionEntries checks only
		// the per-section flag. onAfterSectionEntries clears neither flag.
		SimpleProperties.saveBoolean(scope, VAR_IN_SECTION_ENTRIES, true);
		SimpleProperties.saveBoolean(scope, getIsInSectionEntriesVariableName(), true);
	}

	@Override
	public void onAfterSectionEntries(Scope scope)
	{
		// Nothing currently.
	}

	@Override
	public String getDescription()
	{
		return this.definition.getDescription();
	}

	@Override
	public String getSearch()
	{
		return this.definition.getSearch(this.context);
	}

	@Override
	public DateRange getFocusRange(Date today)
	{
		// A null date falls back to the context's date for today.
		if (today == null)
		{
			today = this.context.getTodaysDate();
		}

		return this.definition.getFocusRange(today);
	}

	@Override
	public boolean hasFocusRange()
	{
		return this.definition.hasFocusRange();
	}

	@Override
	public int getMin()
	{
		return this.definition.getMin();
	}

	@Override
	public int getMax()
	{
		return this.definition.getMax();
	}

	@Override
	public boolean getDuplicates()
	{
		return this.definition.getDuplicates();
	}

	@Override
	public String getLabels()
	{
		return this.definition.getLabels();
	}

	@Override
	public String getCollectionKey()
	{
		return this.definition.getCollection();
	}

	@Override
	public int getSize()
	{
		return this.definition.getSize();
	}

	@Override
	public int getWidth()
	{
		return this.definition.getWidth();
	}

	@Override
	public char getVolume()
	{
		return this.definition.getVolume();
	}

	@Override
	public boolean getRepeat()
	{
		return this.definition.getRepeat();
	}

	@Override
	public TractionId getTractionId()
	{
		// The id is derived from the definition's entry id and the current title, so a different
		// title yields a different section id. Without an entry id the result is null.
		TractionId entryId = this.definition.getEntryId();
		if (entryId == null)
		{
			return null;
		}

		return entryId.getSectionId(getTitle());
	}

	@Override
	public Project getProject()
	{
		return this.definition.getProject();
	}

	@Override
	public String getProj()
	{
		return this.definition.getProj();
	}

	@Override
	public int getSort()
	{
		return this.definition.getSort();
	}

	@Override
	public boolean getShowAdd()
	{
		return this.definition.getShowAdd(this.context);
	}

	@Override
	public String getLabelsForAdd()
	{
		return this.definition.getLabelsForAdd(this.context);
	}

	@Override
	public boolean getRequireConfirmForAdd()
	{
		return this.definition.getRequireConfirmForAdd(this.context);
	}

	@Override
	public SequencedSet<? extends TractionId> getTractionIds()
	{
		return this.definition.getTractionIds();
	}

	@Override
	public String getAuthorId()
	{
		return this.definition.getAuthorId(this.context);
	}

	@Override
	public User getSearchAuthor()
	{
		return this.definition.getSearchAuthor(this.context);
	}

	@Override
	public User getSearchTargetUser()
	{
		return this.definition.getSearchTargetUser(this.context);
	}

	@Override
	public boolean showCompleted()
	{
		return this.definition.showComplete();
	}

	@Override
	public boolean getShowTitles()
	{
		// The five document-part flags all ask the definition, each with a different
		// DocumentDisplayPart.
		return this.definition.getShowDocumentPart(SectionDefinition.DocumentDisplayPart.TITLE);
	}

	@Override
	public boolean getShowDetails()
	{
		return this.definition.getShowDocumentPart(SectionDefinition.DocumentDisplayPart.DETAILS);
	}

	@Override
	public boolean getShowLabels()
	{
		return this.definition.getShowDocumentPart(SectionDefinition.DocumentDisplayPart.LABELS);
	}

	@Override
	public boolean getShowComments()
	{
		return this.definition.getShowDocumentPart(SectionDefinition.DocumentDisplayPart.COMMENTS);
	}

	@Override
	public boolean getShowAttachments()
	{
		return this.definition.getShowDocumentPart(SectionDefinition.DocumentDisplayPart.ATTACHMENTS);
	}

	@Override
	public String getSearchEngineFilter()
	{
		return this.definition.getSearchEngineFilter(this.context);
	}

	@Override
	public String getSearchEngineSort()
	{
		return this.definition.getSearchEngineSort();
	}

	@Override
	public String getDocTypes()
	{
		return this.definition.getDocTypes();
	}

	@Override
	public String getDocStatuses()
	{
		return this.definition.getDocStatuses();
	}
	
	@Override
	public String getSearchEngineQueryType()
	{
		return this.definition.getSearchEngineQueryType();
	}

	@Override
	public TractionId getTemplateId()
	{
		return this.definition.getTemplateId();
	}

	@Override
	public EntryClass getEntryClass()
	{
		return this.definition.getEntryClass();
	}

	@Override
	public SectionList.Type getListType()
	{
		// The list type is what the definition returns from getPropertyType.
		return this.definition.getPropertyType();
	}

	@Override
	public boolean canAdd()
	{
		return this.definition.canAdd(this.context);
	}

	@Override
	public Project getRequiredProjectForAdd()
	{
		return this.definition.getRequiredProjectForAdd();
	}

	@Override
	public Project getDefaultProjectForAdd()
	{
		return this.definition.getDefaultProjectForAdd(this.context);
	}

	@Override
	public String getEntryTypeFilterSpecificTypes()
	{
		return this.definition.getEntryTypeFilterSpecificTypes();
	}
	
	@Override
	public boolean includeEmptyThreads()
	{
		return this.definition.includeEmptyThreads();
	}

	protected final String getIsInSectionEntriesVariableName()
	{
		// For example, a unique id "x" gives "__in_section_entries_x".
		return VAR_IN_SECTION_ENTRIES + "_" + getUniqueId();
	}
}

/*
 * Builds the author and entry-type filters for a journal request; subclasses supply the raw author
 * filter name, the author id list and an EntryTypeFilterProvider. Entry types are resolved in two
 * steps. First, a non-blank explicit type list wins; otherwise a family name plus include flags is
 * expanded into such a list. Then each listed name is checked against the server's index entry
 * type factory. A null spec at either step makes getEntryTypes return null.
 */
package com.bralatix.sdk.view;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.IndexEntryTypeFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class GenericFilterProvider implements JournalRequest.FilterProvider {
  /**
   * Source of the raw entry-type inputs. The family and both include flags are consulted only when
   * getSpecificTypes is blank.
   */
  public interface EntryTypeFilterProvider {
    String getSpecificTypes();

    String getFamily();

    boolean getIncludeSystem();

    boolean getIncludeNormal();
  }

  /**
   * Provider for callers that name types directly. Because the family is null, a blank spec here
   * makes getEntryTypes return null.
   */
  public static final class SpecificTypesEntryFilterProvider implements EntryTypeFilterProvider {
    private final String indexEntryTypesListSpec;

    public SpecificTypesEntryFilterProvider(String indexEntryTypesListSpec) {
      this.indexEntryTypesListSpec = indexEntryTypesListSpec;
    }

    @Override
    public final String getSpecificTypes() {
      return indexEntryTypesListSpec;
    }

    @Override
    public final String getFamily() {
      // We ignore this.
      return null;
    }

    @Override
    public final boolean getIncludeSystem() {
      return false;
    }

    @Override
    public final boolean getIncludeNormal() {
      return true;
    }
  }

  public final Context context;

  public GenericFilterProvider(Context context) {
    this.context = context;
  }

  /**
   * The subclass's name is mapped through AuthorFilterType.fromName on every call.
   */
  @Override
  public JournalRequest.AuthorFilterType getAuthorFilterType() {
    return JournalRequest.AuthorFilterType.fromName(getAuthorFilterTypeName());
  }

  protected abstract String getAuthorFilterTypeName();

  protected abstract String getAuthorIdsSpec();

  @Override
  public Set<? extends User> getCustomAuthors() {
    SequencedSet<? extends User> users = context.getSdkFactory().createUsersFromIds(getAuthorIdsSpec());
    // A spec that resolves to no users is reported as null, not as an empty set.
    return users.isEmpty() ? null : users;
  }

  @Override
  public Set<String> getEntryTypes() {
    return getEntryTypesFromSpec(getEntryTypesSpec());
  }

  protected final String getEntryTypesSpec() {
    return getEntryTypeSpecFromEntryTypeFilterProvider(getEntryTypeFilterProvider());
  }

  protected abstract EntryTypeFilterProvider getEntryTypeFilterProvider();

  /**
   * The explicit list takes precedence. For example, specific types "normal" with family "system"
   * returns "normal", and a whitespace-only spec falls through to the family.
   */
  protected final String getEntryTypeSpecFromEntryTypeFilterProvider(EntryTypeFilterProvider provider) {
    String specificTypesSpec = provider.getSpecificTypes();
    if (StringUtils.isNotBlank(specificTypesSpec)) {
      return specificTypesSpec;
    }
    return getEntryTypesSpecFromTypeFamily(provider.getFamily(), provider.getIncludeSystem(),
        provider.getIncludeNormal());
  }

  /**
   * Names are not trimmed, and those for which the factory returns null are dropped. Each kept
   * entry is the type's own name in a LinkedHashSet, so input order is kept and two inputs
   * resolving to one type appear once. For example, "normal,bogus" gives {normal} when "bogus" is
   * unknown.
   */
  protected final Set<String> getEntryTypesFromSpec(String entryTypesSpec) {
    if (entryTypesSpec == null) {
      return null;
    }
    Set<String> indexEntryTypeNames = new LinkedHashSet<>();
    IndexEntryTypeFactory ietf = ServerConfiguration.getInstance().getIndexEntryTypeFactory();
    for (String indexTypeName : entryTypesSpec.split(",")) {
      IndexEntryType type = ietf.getIndexEntryType(indexTypeName);
      if (type != null) {
        indexEntryTypeNames.add(type.getName());
      }
    }
    return indexEntryTypeNames;
  }

  /**
   * Only "normal" and "system" are recognised; any other value, including null, yields null.
   * includeSystem matters only for "normal" and includeNormal only for "system". For example,
   * ("system", false, true) returns "normal,system".
   */
  protected final String getEntryTypesSpecFromTypeFamily(String typeFamilySpec,
      boolean includeSystem, boolean includeNormal) {
    if ("normal".equals(typeFamilySpec)) {
      if (includeSystem) {
        Debug.sdk.println(
            "[GenericFilterProvider] Defaulting requested index entry types for 'normal' family to 'normal,system'."
        );
        return "normal,system";
      } else {
        Debug.sdk.println(
            "[GenericFilterProvider] Defaulting requested index entry types for 'normal' family to 'normal' (system omitted)."
        );
        return "normal";
      }
    } else if ("system".equals(typeFamilySpec)) {
      if (includeNormal) {
        Debug.sdk.println(
            "[GenericFilterProvider] Defaulting requested index entry types for 'system' family to 'normal,system'."
        );
        // The join produces the same "normal,system" string that the normal branch returns as a
        // literal.
        return StringUtil.join(ImmutableList.of("normal", "system"), ',');
      } else {
        Debug.sdk.println(
            "[GenericFilterProvider] Defaulting requested index entry types for 'system' family to 'system' (normal omitted)."
        );
        return "system";
      }
    }
    return null;
  }
}

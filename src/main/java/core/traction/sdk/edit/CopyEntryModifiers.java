package core.traction.sdk.edit;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import tsi.config.ConfigurationManager;

/**
 * A static class containing formulas that can be used to modify new entries created as part of a copy
 * operation.
 */
public final class CopyEntryModifiers {

  /**
   * Abstract class implementation of a {@link NewEntry new entry} consumer that can be used to
   * modify a new entry as part of a copy operation.
   * <p>
   * The constructor takes a {@link Predicate predicate} that can be used to filter out
   * {@link NewEntry new entries} to which the consumer may be applied. When
   * {@link #accept(NewEntry)} is invoked, the {@code predicate} is tested against the entry, and
   * {@link #modifyIfNecessary(NewEntry)} is invoked iff it resolves to {@code true}. If no predicate
   * is supplied to the constructor when an instance of this class is created, then
   * {@link #accept(NewEntry)} will cause {@link #modifyIfNecessary(NewEntry)} to be invoked
   * irrespective of the new entry supplied.
   * <p>
   * Implementations of this abstract class should provide the actual formula through which the new
   * entry will be modified, in {@link #modifyIfNecessary(NewEntry)}.
   * <p>
   * For an example, see {@link EntryPropertyNamespaceModifier}, which defines a modifier that
   * updates a set of properties within a certain namespace.
   */
  public static abstract class AbstractNewEntryModifier implements Consumer<NewEntry> {
    private final Predicate<? super NewEntry> newEntryMatcher;

    /**
     * Creates an instance with the specified {@link Predicate predicate} to determine whether
     * argument {@link NewEntry new entries} supplied to {@link #accept(NewEntry)} should be
     * modified.
     * 
     * @param newEntryMatcher predicate to test against entries supplied to {@link #accept(NewEntry)}
     */
    public AbstractNewEntryModifier(Predicate<? super NewEntry> newEntryMatcher) {
      this.newEntryMatcher = newEntryMatcher;
    }

    /**
     * Executes the object's {@link Predicate predicate} against the supplied
     * {@link NewEntry new entry}, and executes {@link #modifyIfNecessary(NewEntry)} with it if it
     * passes.
     * 
     * @see java.util.function.Consumer#accept(Object)
     */
    @Override
    public final void accept(NewEntry entry) {
      if (shouldBeAppliedTo(entry)) {
        modifyIfNecessary(entry);
      }
    }

    /**
     * Tests {@code entry} against the predicate of this modifier, and returns {@code true} in all
     * cases if none has been specified.
     * 
     * @param entry to be checked
     * @return {@code true} if the supplied entry should be modified by this modifier
     * 
     * @see #AbstractNewEntryModifier(Predicate)
     */
    private final boolean shouldBeAppliedTo(NewEntry entry) {
      // A null matcher means the modifier applies to every entry.
      if (newEntryMatcher == null) {
        // if no predicate is supplied, we apply to all entries
        return true;
      }
      return newEntryMatcher.test(entry);
    }

    /**
     * Implementations should make modifications of some kind to the supplied {@link NewEntry entry}
     * as part of a copy operation.
     * 
     * @param entry to be modified
     */
    protected abstract void modifyIfNecessary(NewEntry entry);
  }

  /**
   * Implements {@link AbstractNewEntryModifier} by modifying the specified namespace within a
   * supplied entry's {@link GetPutProperty properties} using the function associated with this
   * class.
   * <p>
   * The function receives a read-only view of the namespace indicated by {@code propNs} in the new
   * entry's properties, and the properties it returns are put into that namespace.
   * <p>
   * Properties not returned by the function remain untouched.
   * 
   * @see AbstractNewEntryModifier
   * @see #accept(NewEntry)
   * @see NewEntry
   * @see CopyEntryModifiers#getEntryPropertyModifier(Set, String, Function)
   */
  private static final class EntryPropertyNamespaceModifier extends AbstractNewEntryModifier {
    private final String propNs;
    private final Function<GetProperty, GetProperty> nsUpdateProvider;

    /**
     * Creates an instance that will modify the namespace {@code propNs} in the properties of the
     * {@link NewEntry entries} supplied with the properties returned by {@code nsUpdateProvider}.
     * 
     * @see CopyEntryModifiers#getEntryPropertyModifier(Set, String, Function)
     * 
     * @param filter used to test specified {@link NewEntry new entries} before modifying their
     *        properties
     * @param propNs namespace within the properties to be modified
     * @param nsUpdateProvider provides updates that will be made to entries' properties within that
     *        namespace
     * 
     * @throws NullPointerException if {@code propNs} or {@code nsUpdateProvider} is {@code null}
     */
    public EntryPropertyNamespaceModifier(Predicate<? super NewEntry> filter, String propNs,
        Function<GetProperty, GetProperty> nsUpdateProvider) {
      super(filter);
      Objects.requireNonNull(propNs, "property namespace");
      Objects.requireNonNull(nsUpdateProvider, "namespace update provider");

      this.propNs = propNs;
      this.nsUpdateProvider = nsUpdateProvider;
    }

    /**
     * The function only sees a read-only view, and its result is merged in with putAllProperties;
     * properties it does not return keep their values, so an empty result leaves the namespace
     * unchanged.
     */
    @Override
    protected final void modifyIfNecessary(NewEntry entry) {
      // first obtain a writable view of the namespace within
      // the properties of the supplied entry
      GetPutProperty entryPropsNs = entry.getProperties().getNamespace(propNs);
      // then obtain a read-only view having the same
      // properties within that namespace
      GetProperty readOnlyNs = entryPropsNs.toReadOnly();
      // then send this read-only view to the supplied function, which
      // inspects the namespace looking for properties for which
      // updates need to be supplied. it returns a new view with those
      // properties having their suggested updates
      GetProperty nsWithUpdates = nsUpdateProvider.apply(readOnlyNs);
      // replace (in the new entry) the original properties with those
      // suggested as updates by the function
      entryPropsNs.putAllProperties(nsWithUpdates);
    }
  }

  /**
   * Implements {@link AbstractNewEntryModifier} by setting the configured {@link EntryClass entry
   * class} on matching {@link NewEntry new entries}, or the default entry class if none is
   * configured.
   */
  private static class EntryClassModifier extends AbstractNewEntryModifier {
    private final EntryClass entryClass;

    private EntryClassModifier(Predicate<? super NewEntry> newEntryMatcher,
        EntryClass entryClass) {
      super(newEntryMatcher);
      this.entryClass = entryClass;
    }

    @Override
    protected final void modifyIfNecessary(NewEntry entry) {
      EntryClass useClass;
      // A null entry class is resolved when the modifier runs, not when it is built, so the
      // current configured default is used.
      if (entryClass == null) {
        useClass = ConfigurationManager.getEntryClasses().getDefaultEntryClass();
      } else {
        useClass = entryClass;
      }
      entry.setEntryClass(useClass);
    }
  }

  /**
   * A function taking, as a parameter, the properties defined in a specific namespace of an entry's
   * properties.
   * <p>
   * The comma-delimited user identifiers found there are compared with those in the user
   * {@link Map map} specified in the call to
   * {@link CopyEntryModifiers#getStandardUsersEntryPropertyUpdateProvider(Map)}: mapped users are
   * replaced by their target users, users mapped to {@code null} are omitted, and other users are
   * left untouched.
   * 
   * @see #getStandardUsersEntryPropertyUpdateProvider(Map)
   * @see #getStandardUsersEntryPropertyModifier(Set, String, Map)
   */
  private static final class StandardUsersEntryPropertyTransformer
      implements Function<GetProperty, GetProperty> {
    private final Map<User, User> map;

    private StandardUsersEntryPropertyTransformer(Map<User, User> map) {
      this.map = map;
    }

    @Override
    public final GetProperty apply(GetProperty ns) {
      boolean changed = false;
      List<String> updated = new ArrayList<>();
      // The list is read from the namespace's default (null-named) property.
      for (String userIdSpec : SimpleProperties.loadList(ns, null)) {
        String updatedUserIdSpec = getUpdatedUserIdSpec(userIdSpec);
        // A user mapped to null gives a null spec, which counts as a change and is then left out
        // of the list.
        if (!userIdSpec.equals(updatedUserIdSpec)) {
          changed = true;
        }
        if (updatedUserIdSpec != null) {
          updated.add(updatedUserIdSpec);
        }
      }

      // When nothing changed an empty view is returned, so the existing value is left exactly as
      // it was, formatting included.
      if (changed) {
        return new MapPropertyStore("changes",
            Collections.singletonMap(null, StringUtil.join(updated, ',')));
      }
      return SimpleProperties.emptyGetProperty();
    }

    private final String getUpdatedUserIdSpec(String userIdSpec) {
      // The id spec is resolved to a user object, so the map lookup depends on how the map keys
      // compare with that object.
      User_ existing = Engine.atoms.getUserFromId(userIdSpec);
      if (!map.containsKey(existing)) {
        // the supplied user was not in the mapping map,
        // we leave it untouched
        return userIdSpec;
      }

      User mapped = map.get(existing);
      if (mapped == null) {
        // the supplied user was mapped to null,
        // we omit it
        return null;
      }

      // the supplied user was associated with another using
      // the supplied map
      return String.valueOf(mapped.getId());
    }
  }

  /**
   * Moves a date stored as epoch milliseconds in the namespace's default property by a number of
   * days, counted in GMT. A missing value reads as Long.MIN_VALUE, and it or any value up to 0 is
   * left unchanged. For example, translating by 7 days moves the stored time forward by 7 days.
   */
  private static final class StandardDateTranslationEntryPropertyUpdateProvider
      implements Function<GetProperty, GetProperty> {
    private final long translateByDays;

    private StandardDateTranslationEntryPropertyUpdateProvider(long translateByDays) {
      this.translateByDays = translateByDays;
    }

    @Override
    public final GetProperty apply(GetProperty ns) {
      long dateRaw = SimpleProperties.loadLong(ns, null, Long.MIN_VALUE);
      if (dateRaw > 0) {
        Date updatedDate =
            DateUtil.getTranslateByDays(new Date(dateRaw), DateUtil.GMT, translateByDays);
        return SimpleProperties.asGetProperty(
            Collections.singletonMap(null, String.valueOf(updatedDate.getTime())));
      }
      return SimpleProperties.emptyGetProperty();
    }
  }

  /**
   * Returns a {@link Consumer consumer} backed by a {@link EntryPropertyNamespaceModifier}.
   * 
   * @see EntryPropertyNamespaceModifier#EntryPropertyNamespaceModifier(Predicate, String, Function)
   * 
   * @param newEntryMatcher optional predicate used to test specified {@link NewEntry new entries}
   *        before modifying their namespace
   * @param propNs namespace within the entry properties to be modified
   * @param propNsUpdateProvider provides updates that will be made to all properties in the
   *        specified namespace for each matching new entry
   * @return a consumer that can be applied to new (or target) entries to modify them
   */
  public static final Consumer<NewEntry> getEntryPropertyModifier(
      Predicate<? super NewEntry> newEntryMatcher, String propNs,
      Function<GetProperty, GetProperty> propNsUpdateProvider) {
    return new EntryPropertyNamespaceModifier(newEntryMatcher, propNs, propNsUpdateProvider);
  }

  /**
   * Returns a {@link Consumer consumer} backed by a {@link EntryPropertyNamespaceModifier} that
   * modifies an entry if it has a custom entry type within the argument {@code Set<String>},
   * updating only the properties within the namespace {@code propNs} with those returned by the
   * {@code propNsUpdateProvider} function, which receives a view of the namespace as its argument.
   * 
   * @see #getEligibleCustomEntryTypePredicate(Set)
   * @see EntryPropertyNamespaceModifier
   * 
   * @param allowedCustomTypes consulted for the custom type name of each argument
   *        {@link NewEntry entry} to the consumer for membership
   * @param propNs namespace within the entry properties to be modified
   * @param propNsUpdateProvider provides updates that will be made to entries' properties within
   *        the namespace
   * @return a consumer that can be applied to new (or target) entries to modify them
   */
  public static final Consumer<NewEntry> getEntryPropertyModifier(Set<String> allowedCustomTypes,
      String propNs, Function<GetProperty, GetProperty> propNsUpdateProvider) {
    return getEntryPropertyModifier(getEligibleCustomEntryTypePredicate(allowedCustomTypes), propNs,
        propNsUpdateProvider);
  }

  /**
   * Returns a {@link Predicate predicate} that can be supplied to a new
   * {@link EntryPropertyNamespaceModifier entry property namespace modifier} to limit accepted new
   * entries to those having one of the custom entry types in the supplied {@code Set<String>}.
   * 
   * @param allowedCustomTypes matching custom entry types
   * @return a predicate that can be used by an {@link AbstractNewEntryModifier new entry modifier}
   *         to determine whether a new entry should be modified
   */
  public static final Predicate<NewEntry> getEligibleCustomEntryTypePredicate(
      Set<String> allowedCustomTypes) {
    return new Predicate<NewEntry>() {
      @Override
      public final boolean test(NewEntry entry) {
        // Matching uses the custom type name of the entry class the new entry has when the
        // predicate runs, so a modifier that changes the entry class can affect which later
        // modifiers match.
        if (allowedCustomTypes.contains(entry.getEntryClass().getCustomEntryTypeName())) {
          return true;
        }
        return false;
      }
    };
  }

  /**
   * Returns a function producing an updated view of the user identifiers namespace supplied as an
   * argument, using the specified map of source users to target users as a guide.
   * <p>
   * The argument namespace is expected to contain a comma-delimited list of {@link User}
   * identifiers within its default property.
   *
   * @see #getStandardUsersEntryPropertyModifier(Set, String, Map)
   * 
   * @param userMap of source-to-target user mappings
   * @return a function returning the updated user identifiers, or an empty view if nothing changed
   */
  public static final Function<GetProperty, GetProperty> getStandardUsersEntryPropertyUpdateProvider(
      Map<User, User> userMap) {
    return new StandardUsersEntryPropertyTransformer(userMap);
  }

  /**
   * Returns, as a {@link Consumer consumer}, a modifier backed by
   * {@link EntryPropertyNamespaceModifier} that updates the user identifiers in the entry
   * properties within the namespace {@code entryPropertyName} of matching {@link NewEntry new
   * entries}, using {@link #getStandardUsersEntryPropertyUpdateProvider(Map)}.
   *
   * @param allowedCustomTypes custom entry types of the entries to be modified
   * @param entryPropertyName namespace in the entry's properties in which user identifiers can be
   *        expected to be found
   * @param userMap of source-to-target user mappings
   * @return a consumer that can be applied to {@link NewEntry new entries} with a custom entry type
   *         found in {@code allowedCustomTypes}
   */
  public static final Consumer<NewEntry> getStandardUsersEntryPropertyModifier(
      Set<String> allowedCustomTypes, String entryPropertyName, Map<User, User> userMap) {
    return getEntryPropertyModifier(allowedCustomTypes, entryPropertyName,
        getStandardUsersEntryPropertyUpdateProvider(userMap));
  }

  /**
   * Produces the date-shifting function used by getStandardDateEntryPropertyTranslationProvider;
   * the day count may be negative.
   */
  public static final Function<GetProperty, GetProperty> getStandardDateTranslationEntryPropertyUpdateProvider(
      long days) {
    return new StandardDateTranslationEntryPropertyUpdateProvider(days);
  }

  /**
   * Returns a {@link Consumer consumer} that uses
   * {@link #getStandardDateTranslationEntryPropertyUpdateProvider(long)} to translate the date
   * stored within namespace {@code entryPropertyName} on the new entries.
   * 
   * @see CopyEntryModifiers#getStandardDateTranslationEntryPropertyUpdateProvider(long)
   * 
   * @param allowedCustomTypes allowed entry custom types
   * @param entryPropertyName namespace in the entry's properties that is expected to contain the
   *        date to modify
   * @param days to translate
   * @return a new entry modifier
   */
  public static final Consumer<NewEntry> getStandardDateEntryPropertyTranslationProvider(
      Set<String> allowedCustomTypes, String entryPropertyName, int days) {
    return getEntryPropertyModifier(getEligibleCustomEntryTypePredicate(allowedCustomTypes),
        entryPropertyName, getStandardDateTranslationEntryPropertyUpdateProvider(days));
  }

  /**
   * Returns a {@link Consumer consumer} that sets {@code entryClass} on matching entries, or the
   * default entry class if {@code entryClass} is {@code null}.
   * 
   * @see #getEligibleCustomEntryTypePredicate(Set)
   * 
   * @param allowedCustomTypes all entries with one of these types will be the targeted to receive
   *        {@code NewEntry#setEntryClass(EntryClass)} invocations
   * @param entryClass to set on the entry
   * 
   * @return a consumer that sets an entry class on all targeted entries
   */
  public static final Consumer<NewEntry> getEntryClassSetter(Set<String> allowedCustomTypes,
      EntryClass entryClass) {
    return getEntryClassSetter(getEligibleCustomEntryTypePredicate(allowedCustomTypes), entryClass);
  }

  /**
   * A null matcher applies the setter to every new entry, and a null entryClass sets the
   * configured default class.
   */
  public static final Consumer<NewEntry> getEntryClassSetter(
      Predicate<? super NewEntry> newEntryMatcher, EntryClass entryClass) {
    return new EntryClassModifier(newEntryMatcher, entryClass);
  }
}

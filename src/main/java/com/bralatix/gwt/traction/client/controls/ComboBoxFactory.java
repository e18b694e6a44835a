/*
 * Builds ready-made ComboBox widgets for projects, goals, milestones, entries, generic Options,
 * colors and durations. Most builders follow one path: take fresh defaults from getDefaultOptions
 * with a per-type popup style, apply the caller's properties on top, create the oracle, wrap it in
 * a search or suggest box, and wrap that in a ComboBox with a display-value provider. Most boxes
 * then turn off accept-on-blur and add a per-type style class. The only shared state is the static
 * provider constants, so each call returns an independent box.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.ObviousDisplayValuePairProvider;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.SearchableStringsProvider;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

/**
 * Provide a "nice" interface to ComboBox construction methods
 */
public class ComboBoxFactory {

  /**
   * Makes each color searchable only by its display text.
   */
  public static final SearchableStringsProvider<ColorOption> COLOR_OPTIONS_DEFAULT_SEARCHABLE_STRINGS_PROVIDER = new SearchableStringsProvider<ColorOption>() {
    @Override
    public final String[] getSearchableStrings(ColorOption colorOption) {
      // Delegates to the option itself, so a null option throws NullPointerException here.
      return colorOption.getSearchableStrings();
    }
  };

  /**
   * Reads display text and value from an Options object under the keys given at construction.
   */
  public static final class SimplestOptionsDisplayValuePairProvider implements DisplayValuePairProvider<Options> {
    /**
     * Key whose string getDisplayText returns; valueKey plays the same role for getValue.
     */
    private final String displayKey;
    private final String valueKey;

    /**
     * Keys are stored as given, so one provider instance can be reused for any Options objects
     * laid out with these keys.
     */
    public SimplestOptionsDisplayValuePairProvider(final String displayKey, final String valueKey) {
      this.displayKey = displayKey;
      this.valueKey = valueKey;
    }

    @Override
    public final String getDisplayText(Options obj) {
      return obj.getString(displayKey);
    }

    @Override
    public final String getValue(Options obj) {
      return obj.getString(valueKey);
    }
  }

  /**
   * Returns new defaults for each call, so callers can change them freely.
   */
  public static final SimpleSuggestBoxOptions getDefaultOptions(String popupStyleName) {
    final SimpleSuggestBoxOptions result = new SimpleSuggestBoxOptions();
    // Keeping the defaults in setUpOptionDefaults lets a caller reset an existing options object
    // to exactly the same values.
    setUpOptionDefaults(result, popupStyleName);
    return result;
  }

  public static final void setUpOptionDefaults(SimpleSuggestBoxOptions options, String popupStyleName) {
    // Up to 1000 results, with suggestions shown even for an empty query; the first result is
    // auto-selected only for non-empty queries.
    options.setResultLimit(1000);
    options.setShowDropDown(true);
    options.setShowSuggestionsForEmptyQuery(true);
    options.setHideSuggestionsOnEscape(true);
    // Closing the popup on its own does not accept the highlighted suggestion.
    options.setAcceptOnAutoClose(false);
    options.setPopupStyleName(popupStyleName);
    options.setPopupStyleBase("pillbox-popup combobox-popup");
    options.setAutoSelectFirstResult(true);
    options.setAutoSelectFirstResultEmptyQuery(false);
    // Focus alone does not request suggestions; they are requested through typing or the
    // drop-down.
    options.setShowSuggestionsOnFocus(false);
    // The first empty-query request is handled like any other, which works together with showing
    // suggestions for an empty query.
    options.setIgnoreFirstEmptySuggestionRequest(false);
    options.setNoMatchesText("No matches");
  }

  /*******************************************/
  /************ PROJECT **********************/
  /*******************************************/
  public static final ComboBox<Project,ProjectOracle,ProjectSearch> createForProject() {
    // Project name as the value, AUTHOR permission, and no extra properties.
    return createForProject(Project.getNameAsValue(), Permission.AUTHOR, null);
  }

  public static final ComboBox<Project,ProjectOracle,ProjectSearch> createForProjectId() {
    // Same as createForProject except that the combo box value is the project id rather than its
    // name.
    return createForProject(Project.getIdAsValue(), Permission.AUTHOR, null);
  }

  /**
   * Null permission falls back to AUTHOR, and a null provider to the project name as value;
   * suggestionProperties override the defaults.
   */
  public static final ComboBox<Project,ProjectOracle,ProjectSearch> createForProject(final DisplayValuePairProvider<Project> dvProvider,
                                                                                     Permission permission,
                                                                                     GetProperty suggestionProperties) {
    // Fresh options per call, so the applied properties never leak into other boxes.
    final SimpleSuggestBoxOptions options = getDefaultOptions("search-popup-projects");
    // Properties are applied after the defaults so they take precedence.
    options.applyProperties(suggestionProperties);


    final ProjectOracle oracle = new ProjectOracle();
    oracle.setPermission(permission != null ? permission : Permission.AUTHOR );

    final DisplayValuePairProvider<Project> effectiveDVPairProvider = dvProvider != null
                                                                    ? dvProvider
                                                                    : Project.getNameAsValue();
    
    // ProjectSearch is built through its factory method, whereas goals and milestones use
    // constructors.
    final ProjectSearch search = ProjectSearch.createInstance(oracle, options);
    final ComboBox<Project,ProjectOracle,ProjectSearch> result = new ComboBox<Project,ProjectOracle,ProjectSearch>(search, effectiveDVPairProvider);
    // No accept-on-blur or style-class change is made here, so a project box keeps the ComboBox
    // defaults for both.
    return result;
  }


  /*******************************************/
  /************ GOAL **********************/
  /*******************************************/
  public static final ComboBox<Goal, GoalOracle, GoalSearch> createForGoal() {
    // Goal box with default options and no extra suggestion properties.
    return createForGoal(null);
  }

  public static final ComboBox<Goal, GoalOracle, GoalSearch> createForGoal(final GetProperty suggestionProperties) {
    final SimpleSuggestBoxOptions options = getDefaultOptions("search-popup-goals");
    options.applyProperties(suggestionProperties);

    final GoalOracle oracle = new GoalOracle();
    final GoalSearch search = new GoalSearch(oracle, options);

    // The box takes its display and value provider from the same oracle that produces the
    // suggestions.
    final DisplayValuePairProvider<Goal> dvPairProvider = oracle.getProjectAndContentItemDetailsDisplayValuePairProvider();

    final ComboBox<Goal, GoalOracle, GoalSearch> box =  new ComboBox<Goal, GoalOracle, GoalSearch>(search,dvPairProvider);
    // Leaving the field does not accept the typed text as the goal.
    box.setAcceptOnBlur(false);
    box.addStyleName("combobox-goals");
    return box;
  }

  /*******************************************/
  /************ MILESTONE ********************/
  /*******************************************/
  public static ComboBox<Milestone, MilestoneOracle, MilestoneSearch> createForMilestone() {
    // Milestone box with default options and no extra suggestion properties.
    return createForMilestone(null);
  }
  public static final ComboBox<Milestone, MilestoneOracle, MilestoneSearch> createForMilestone(GetProperty suggestionProperties) {
    final SimpleSuggestBoxOptions options = getDefaultOptions("search-popup-milestones");
    options.applyProperties(suggestionProperties);

    final MilestoneOracle oracle = new MilestoneOracle();
    final MilestoneSearch search = new MilestoneSearch(oracle, options);

    // As for goals, the provider comes from the milestone oracle itself.
    final DisplayValuePairProvider<Milestone> dvPairProvider = oracle.getProjectAndContentItemDetailsDisplayValuePairProvider();

    final ComboBox<Milestone, MilestoneOracle, MilestoneSearch> box =  new ComboBox<Milestone, MilestoneOracle, MilestoneSearch>(search,dvPairProvider);
    box.setAcceptOnBlur(false);
    box.addStyleName("combobox-milestones");
    return box;
  }

  /*******************************************/
  /************ ENTRY ************************/
  /*******************************************/
  public static final ComboBox<EntryDetails, EntryOracle, EntrySearch> createForEntryClassic() {
    // Null provider and null properties: the oracle gets no caller-supplied provider and the
    // options stay at their defaults.
    return createForEntryClassic(null,null);
  }
  /**
   * Both arguments may be null; the oracle takes dvProvider, but the box always uses the oracle's
   * project-and-content provider for display.
   */
  public static final ComboBox<EntryDetails, EntryOracle, EntrySearch>
               createForEntryClassic(DisplayValuePairProvider<? super EntryDetails> dvProvider,
                                     GetProperty suggestionProperties) {

    final SimpleSuggestBoxOptions options = getDefaultOptions("search-popup-entries");
    options.applyProperties(suggestionProperties);

    // ClassicEntryOracle gets the caller's dvProvider, which may be null; ClassicEntrySearch ties
    // that oracle to the options.
    final EntrySearch search = ClassicEntrySearch.createInstance(
            new ClassicEntryOracle(dvProvider),
            options);
    final ComboBox<EntryDetails, EntryOracle, EntrySearch> box =
            new ComboBox<EntryDetails, EntryOracle, EntrySearch>(
                    search,
                    search.oracle().getProjectAndContentItemDetailsDisplayValuePairProvider());
    box.setAcceptOnBlur(false);
    box.addStyleName("combobox-entries");
    return box;
  }

  public static final ComboBox<EntryDetails, EntryOracle, EntrySearch> createForEntryDefault() {
    // Entry box with no suggestion properties, so getEntrySuggestionOracleDisplayValuePairProvider
    // sees no "server_display" and yields null.
    return createForEntryDefault(null);
  }

  public static final ComboBox<EntryDetails, EntryOracle, EntrySearch> createForEntryDefault(GetProperty suggestionProperties) {
    final SimpleSuggestBoxOptions options = getDefaultOptions("search-popup-entries");
    options.applyProperties(suggestionProperties);

    // Oracle display uses server display only when "server_display" is true.
    final DefaultEntryOracle oracle = new DefaultEntryOracle(getEntrySuggestionOracleDisplayValuePairProvider(suggestionProperties));
    // Same shape as the classic entry box, except that the oracle's provider is chosen from the
    // properties instead of being passed in.
    final EntrySearch search = DefaultEntrySearch.createInstance(oracle, options);

    final ComboBox<EntryDetails, EntryOracle, EntrySearch> box =  new ComboBox<EntryDetails, EntryOracle, EntrySearch>(search,
            search.oracle().getProjectAndContentItemDetailsDisplayValuePairProvider());
    box.setAcceptOnBlur(false);
    box.addStyleName("combobox-entries");
    return box;
  }

  /**
   * Returns SERVER_DISPLAY when the "server_display" property is true and null otherwise; a
   * missing property counts as false.
   */
  public static final DisplayValuePairProvider<? super EntryDetails> getEntrySuggestionOracleDisplayValuePairProvider(final GetProperty suggestionProperties) {
    final DisplayValuePairProvider<? super EntryDetails> result;

    // Example: properties with "server_display" set to true give SERVER_DISPLAY; null properties
    // or a missing key fall back to the default false and give null.
    if (ParseProperty.asBoolean(suggestionProperties, "server_display", false)) {
      result = ItemDetails.SERVER_DISPLAY;
    } else {
      result = null;
    }

    return result;
  }

  /**
   * Item counterpart of getEntrySuggestionOracleDisplayValuePairProvider with the same
   * "server_display" rule; its result type fits ItemOracle constructors such as
   * ClassicItemOracle's.
   */
  public static final DisplayValuePairProvider<? super ItemDetails> getItemSuggestionOracleDisplayValuePairProvider(final GetProperty suggestionProperties) {
    final DisplayValuePairProvider<? super ItemDetails> result;
    if (ParseProperty.asBoolean(suggestionProperties, "server_display", false)) {
      result = ItemDetails.SERVER_DISPLAY;
    } else {
      result = null;
    }

    return result;
  }


  /*******************************************/
  /************ Generic searches *************/
  /*******************************************/
  public static final ComboBox<Options, GenericOracle, GenericSearch> createForGenericDefault() {
    // Uses its own fresh defaults with the generic popup style.
    return createForGenericDefault(getDefaultOptions("search-popup-generic"));
  }

  public static final ComboBox<Options, GenericOracle, GenericSearch> createForGenericDefault(final SimpleSuggestBoxOptions options) {
    // Example: an Options object with display "Red" and value "r" shows "Red" in the box and
    // yields "r" as its value.
    return createForGenericDefault(options, new SimplestOptionsDisplayValuePairProvider("display", "value"));
  }

  public static final ComboBox<Options, GenericOracle, GenericSearch> createForGenericDefault(final SimpleSuggestBoxOptions options,
                                                                                              final DisplayValuePairProvider<Options> dvPairProvider) {
    // Oracle and extra arguments are passed as null; matching Options use the "display" and
    // "value" keys by default.
    final GenericSearch search = GenericSearch.createInstance(null, null, options);
    final ComboBox<Options,GenericOracle,GenericSearch> comboBox =
            new ComboBox<Options,GenericOracle,GenericSearch>(search,dvPairProvider);
    // As with entries, blur does not accept the typed text.
    comboBox.setAcceptOnBlur(false);
    comboBox.addStyleName("combobox-entries");
    return comboBox;
  }

  /*******************************************/
  /************ Colors ***********************/
  /*******************************************/
  public static ComboBox<ColorOption, TractionSuggestOracle<ColorOption>, SimpleSuggestBox<ColorOption, TractionSuggestOracle<ColorOption>>> createForColor () {
    // Colors are matched by the option's own searchable strings and shown with the default plain
    // provider, with no extra properties.
    return createForColor(COLOR_OPTIONS_DEFAULT_SEARCHABLE_STRINGS_PROVIDER, ObviousDisplayValuePairProvider.<ColorOption>getDefaultInstance(), null);
  }

  /** Create a color combo box that matches input against the strings from localOracleResults */
  public static ComboBox<ColorOption, TractionSuggestOracle<ColorOption>, SimpleSuggestBox<ColorOption, TractionSuggestOracle<ColorOption>>> createForColor(final SearchableStringsProvider<ColorOption> localOracleResults,
                                                                                                                                                         final DisplayValuePairProvider<ColorOption> dvProvider,
                                                                                                                                                         final GetProperty suggestionProperties) {

    final SimpleSuggestBoxOptions options = getDefaultOptions("search-popup-colors");
    // No query delay, since colors are matched locally; properties can still override this.
    options.setQueryDelay(0);
    // Applied after the zero delay, so a "queryDelay"-style property from the caller still wins
    // over it.
    options.applyProperties(suggestionProperties);

    // setup must run before the oracle is used, which is why it follows construction directly.
    final LocalOracle<ColorOption> oracle = new LocalOracle<ColorOption>();
    oracle.setup(localOracleResults, dvProvider);
    // The oracle is used through its TractionSuggestOracle type, matching the generic type of the
    // returned box.
    final SimpleSuggestBox<ColorOption, TractionSuggestOracle<ColorOption>> search = new SimpleSuggestBox<ColorOption, TractionSuggestOracle<ColorOption>>(oracle,options);


    // The box always uses the plain display provider, whatever dvProvider the oracle was given.
    final ComboBox<ColorOption, TractionSuggestOracle<ColorOption>, SimpleSuggestBox<ColorOption, TractionSuggestOracle<ColorOption>>> box =
            new ComboBox<ColorOption, TractionSuggestOracle<ColorOption>, SimpleSuggestBox<ColorOption, TractionSuggestOracle<ColorOption>>>(search, new ObviousDisplayValuePairProvider<ColorOption>());
    box.setAcceptOnBlur(false);
    box.addStyleName("combobox-colors");
    return box;
  }

  public static DurationBox createForDuration() {
    return createForDuration(null);
  }

  /**
   * Unlike the other boxes, a duration is accepted on blur, and delete puts the value back into
   * the input for editing.
   */
  public static DurationBox createForDuration(GetProperty suggestionProperties) {
    final SimpleSuggestBoxOptions options = getDefaultOptions("search-popup-duration");
    // Durations are parsed locally by DurationOracle, so no delay is needed before querying.
    options.setQueryDelay(0);
    options.setAutoSelectFirstResult(true);
    // Properties are applied last, so callers can still override both settings above.
    options.applyProperties(suggestionProperties);

    // The same oracle goes to both the suggest box and the DurationBox, so the box works with the
    // exact oracle that produced the suggestions.
    final DurationOracle oracle = new DurationOracle();

    final SimpleSuggestBox<DurationOption, DurationOracle> search = new SimpleSuggestBox<DurationOption, DurationOracle>(oracle,options);
    final DurationBox box = new DurationBox(search, oracle);
    // A typed duration is taken as soon as focus leaves the field, unlike the other boxes.
    box.setAcceptOnBlur(true);
    box.addStyleName("combobox-duration");
    // Deleting the selected duration puts its value back into the input so it can be edited rather
    // than retyped.
    box.setEditValueOnDelete(true);
    return box;
  }
}

package com.bralatix.view.modern;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.view.modern.html.editRelationships;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EditRelationships extends TractionView {

    public static final String TRIGGER_MORE = "more";
    public static final String TRIGGER_DONE = "done";

    public static final String FORM_VERBS = "verbs";
    public static final String FORM_TARGETS = "targets";
    public static final String FORM_TITLE = "title";
    public static final String FORM_HTMLTITLE = "htmltitle";
    public static final String FORM_PAGETITLE = "pagetitle";
    public static final String FORM_DIALOGNAME = "dialogname";
    public static final String FORM_SHOWCREATE = "showcreate";
    public static final String FORM_TOTALROWS = "totalrows"; // integer

    public static final String FOOTER_STYLE_FIXED = "position: fixed; bottom: 0px; z-index: 1;";
    // For user agents that don't support a fixed bottom, use static positioning.
    public static final String FOOTER_STYLE_STATIC = "position: static; bottom: auto;";

    /**
     * Browsers whose user-agent properties do not state "supports_position_fixed_bottom" get the
     * static footer, because the lookup defaults to false.
     */
    public static final String getFooterStyle(final Context context) {
        final UserAgent ua = context.getUserAgent();
        final boolean supportsFixedBottom = SimpleProperties.loadBoolean(ua, "supports_position_fixed_bottom", false);
        final String s = supportsFixedBottom ? FOOTER_STYLE_FIXED : FOOTER_STYLE_STATIC;
        return s;
    } // method getFooterStyle(Context)

    private CTractionUrl url;
    private TractionUrlGenerator urlgen;

    private ArrayList<String> verbs = new ArrayList<String>();
    private ArrayList<String> targets = new ArrayList<String>();
    private String title;
    private String dialogname = null;
    private int totalrows = 0;
    private Project project = null;
    private String doneCode = "";

    @Override
    public void init(final Context context) {
        super.init(context);
        this.url = context.getUrl();
        this.urlgen = url.getUrlGenerator();
        this.title = SimpleProperties.loadString(url, FORM_TITLE, i18n.core("Edit_Relationships"));
        this.dialogname = SimpleProperties.loadString(url, FORM_DIALOGNAME, "");
        this.totalrows = SimpleProperties.loadInt(url, FORM_TOTALROWS, 0);

        // The project is looked up only when the URL names one. Otherwise it stays null and is
        // passed on as null to the security check and to the name lookups.
        if (url.getProj() != null)
            project = context.getDefaultJournalRequest().getProject();

        // Obtain form parameters for verbs and targets
        final String verbstring = SimpleProperties.loadString(url, FORM_VERBS, null);
        final String targetstring = SimpleProperties.loadString(url, FORM_TARGETS, null);

        // The delimited forms are used only when both parameters are present. Otherwise both lists
        // are loaded as list parameters, so the two lists always come from the same source.
        if (verbstring != null && targetstring != null) {
            verbs = FormUtil.parseCommaSpaceSemicolonSeperatedList(verbstring, true);
            targets = FormUtil.parseCommaSpaceSemicolonSeperatedList(targetstring, true);
        } else {
            SimpleProperties.loadList(url, FORM_VERBS, verbs, 2);
            SimpleProperties.loadList(url, FORM_TARGETS, targets, 2);
        }

        // Remove invalid assignments, so that the user only sees the
        // valid ones.
        ignoreBlanksAndReservedVerbs(verbs, targets);

        // The totalrows paramater (number of rows to display) should be
        // at least the number of verbs/targets pairs that were
        // already entered. Otherwise, some relationships might
        // get lost.
        if (totalrows < verbs.size())
            totalrows = verbs.size();
    } // method init(Context)

    // Remove invalid relationships from the lists of verbs and targets.
    // Verb and target need to be non-blank, and the verb cannot be
    // a reserved reply verb.
    private final void ignoreBlanksAndReservedVerbs(final ArrayList<String> verbs,
            final ArrayList<String> targets) {
        // Only indexes below the shorter list's length are checked. Entries past that in the
        // longer list are kept unchecked.
        final int sz = verbs.size() < targets.size() ? verbs.size() : targets.size();
        // Walk backwards through the arrays, is cleaner because the index is
        // stable.
        for (int i = sz - 1; i >= 0; --i) {
            final String verbName = verbs.get(i).trim().toLowerCase();
            // Verbs are compared trimmed and lower-cased. A verb is rejected if it ends in one of
            // the reply suffixes, including the localized active reply word, so reply
            // relationships cannot be entered here.
            final boolean invalid = verbName.length() == 0
                    || verbName.endsWith(":response:replies")
                    || verbName.endsWith(":response:replies to")
                    || verbName.endsWith(":response:" + i18n.core("replies_active", "replies").toLowerCase())
                    || targets.get(i).trim().length() == 0;
            if (invalid) {
                verbs.remove(i);
                targets.remove(i);
            }
        }
    } // method ignoreBlanksAndReservedVerbs(ArrayList<String>, ArrayList<String>)

    /**
     * Checked against the request's project, which may be null.
     */
    public boolean showCreateNewLabel() {
        return context.getSecurityManager().checkCreateNewLabelsQ(project);
    }

    public void process(final String trigger)
            throws IOException {
        if (EditRelationships.TRIGGER_MORE.equals(trigger)) {
            totalrows += 1;
        } else if (EditRelationships.TRIGGER_DONE.equals(trigger)) {
            // This only arms the JS callback. display() clears it again if any target is invalid,
            // so the dialog stays open until every target resolves.
            doneCode = "EditRelationships_Done();"; // call back to parent in JS
        }
    } // method process(String)

    // Writes the dialog: stylesheets, one row per existing relationship,
    // blank rows up to totalrows, then the footer and JS data.
    public void display(final TractionOutputStream out)
            throws IOException {
        final String htmltitle = SimpleProperties.loadString(url, FORM_HTMLTITLE, title);
        final String pagetitle = SimpleProperties.loadString(url, FORM_PAGETITLE, title);

        // generate html before the javascript stylesheets
        final editRelationships er = new editRelationships(FormUtil.getReadWriteFormAction(urlgen), htmltitle, pagetitle);
        er.writeOpen(out);

        final ViewGenUtil util = context.getViewGenUtil();
        out.print(util.getDialogStylesheets(context));
        out.print(context.getUserAgent().getProperty("modern_dialog_styles"));

        // The smaller of the two list sizes is used as the row count, so both lists are indexed up
        // to it below.
        final int relationshipCount = Math.min(verbs.size(), targets.size());
        // Ensure that at least one line is shown.
        if (relationshipCount == 0 && totalrows == 0)
            totalrows = 1;

        final boolean showCreate = showCreateNewLabel();

        er.writeAfterStylesheets(out, context.getUserAgent().getJavaScriptURL(),
                String.valueOf(totalrows), dialogname,
                title, htmltitle, pagetitle,
                NativeTypeConversion.boolean2string(showCreate), url.toForm());

        if (showCreate)
            er.writeCreateNewLabel(out);

        er.writeAfterCreateNewLabel(out);

        final Project curproj = jreq.getProject();

        final List<ReferenceType> types = new ArrayList<ReferenceType>(Arrays.asList(curproj.getReferenceTypesForEdit(context)));

        // Obtain the options for verbs.
        // Obtain the rs format but have the option labels be in the active tense for display purposes.
        ArrayList<String> verbNames = new ArrayList<String>();
        ArrayList<String> verbValues = new ArrayList<String>();
        for (final ReferenceType type : types) {
            // Verbs that are filtered out of the option list still pass through the loop below if
            // a row already uses one. That loop adds them back as options.
            switch (type.getVerb()) {
                // Skip reply and naming types.
                case "replies":
                case "replies to":
                case "names":
                    break;

                default:
                    verbNames.add(type.getActiveName(project));
                    verbValues.add(type.getRapidSelectorFormat());
                    break;
            }
        }

        final RapidSelector rs = context.getRapidSelector();

        // Put the current verb selection choices into the set of options.
        for (int i = 0; i < relationshipCount; ++i) {
            final String rawVerbRs = String.valueOf(verbs.get(i));

            try {
                final String useVerbRs;
                // rs.parseLabelName is given a "+"-prefixed string, while rawVerbRs keeps its
                // original form for the fallback options.
                if (rawVerbRs.startsWith("+")) {
                    useVerbRs = rawVerbRs;
                } else {
                    useVerbRs = "+" + rawVerbRs;
                }
                final LabelName ln = rs.parseLabelName(useVerbRs, project);

                if (ln.isValid()) {
                    if (ln.isNew()) {
                        // A not-yet-created verb is listed once under "+:<short name>", even if
                        // several rows use it.
                        final String activeName = "+:" + ln.getShortName();
                        if (!verbNames.contains(activeName)) {
                            verbNames.add(activeName);
                            verbValues.add(useVerbRs);
                        }
                    } else {
                        final ReferenceType type = context.getSdkFactory().createReferenceType(context, ln.getId());
                        final String rsFormat = type.getRapidSelectorFormat();
                        // An existing type not among the options is still added once, so the row's
                        // current choice can be shown as selected.
                        if (!verbValues.contains(rsFormat)) {
                            // This is unusual, but we should keep it as an option.
                            verbNames.add(type.getActiveName(project));
                            verbValues.add(rsFormat);
                            Debug.logWarning("Edit Relationships: had to add non-new unknown type " + type + " (" + rawVerbRs + ").");
                        }
                    }
                } else {
                    // The RS string may not be a valid verb.
                    // Just use the raw string for both the name and the verb value so that the 'selected'
                    // logic below works.
                    Debug.logWarning("Edit Relationships: invalid RS format verb expression '" + useVerbRs + "'? Adding raw formats.");
                    // Using the raw string as the value lets isSameVerb match the row's own verb,
                    // so the unparsable choice stays selected rather than silently changing.
                    if (!verbValues.contains(rawVerbRs)) {
                        verbValues.add(rawVerbRs);
                        verbNames.add(rawVerbRs);
                    }
                }
            } catch (final UnrecognizedLabelException ule) {
                // This is unusual.
                // Just use the raw string for both the name and the verb value so that the 'selected'
                // logic below works.
                Debug.logWarning(Debug.edit, ule, "Edit Relationships: unable to parse verb RS " + rawVerbRs);
                if (!verbValues.contains(rawVerbRs)) {
                    verbNames.add(rawVerbRs);
                    verbValues.add(rawVerbRs);
                }
            } // catch unrecognized label
        } // loop over relationship count

        // Enables fast lookups of the value for a given name
        int numverbs = verbNames.size();

        // Keyed by display name. If two options share a name, only the last value survives, and
        // after the rebuild both entries carry that value.
        final HashMap<String, String> nameValuePairs = new HashMap<String, String>(numverbs);

        for (int j = 0; j < numverbs; ++j)
            nameValuePairs.put(verbNames.get(j), verbValues.get(j));

        // sort both strings in lock step so they stay synchronized
        Collections.sort(verbNames, String.CASE_INSENSITIVE_ORDER);
        final ArrayList<String> newNames = new ArrayList<String>();
        final ArrayList<String> newValues = new ArrayList<String>();

        for (final String name : verbNames) {
            newNames.add(name);
            newValues.add(nameValuePairs.get(name));
        }

        // plug sorted array back into place
        verbNames = newNames;
        verbValues = newValues;

        // write previously chosen relationships and calculate colors
        for (int i = 0; i < relationshipCount; i++) {
            final String istr = String.valueOf(i);
            er.writeBeginRelationshipRow(out, istr);

            // write the reference type's verb/option text out as select options
            final String selverb = String.valueOf(verbs.get(i));
            for (int j = 0; j < numverbs; ++j) {
                final String name = verbNames.get(j);
                final String value = verbValues.get(j);
                FormUtil.printOption(out, name, FormUtil.cvtForXML(value), isSameVerb(selverb, value));
            }

            // write out the reference's targets (default color is gray)
            String bgcolor = "#eeeeee";
            String target = targets.get(i);
            final TractionId id = rs.parseTractionId(target);
            // A target that resolves is shown by its name. Otherwise the typed text is shown
            // unchanged on a red row.
            if (id != null && id.isValid() && id.exists()) {
                target = id.getName();
            } else { // passed invalid id
                bgcolor = "#dd0000"; // make the row red
                // Any unresolved target cancels a pending done callback for this render.
                doneCode = "";
            }

            // finish the row
            er.writeAfterVerbOptions(out, bgcolor, istr, String.valueOf(target));
        }

        // write the rest of the initial values (as blanks)
        for (int i = relationshipCount; i < totalrows; i++) {
            final String istr = String.valueOf(i);
            er.writeBeginRelationshipRow(out, istr);

            // Empty option for defaults
            FormUtil.printOption(out, "", "", true);

            // write out the options text values
            for (int j = 0; j < numverbs; ++j) {
                final String name = verbNames.get(j);
                final String value = verbValues.get(j);
                FormUtil.printOption(out, name, FormUtil.cvtForXML(value), false);
            }
            // finish
            er.writeAfterVerbOptions(out, "#eeeeee", istr, "");
        }

        // Write the footer and the JS data
        er.writeAfterRelationshipRows(out, EditRelationships.getFooterStyle(context));
        // Receives an empty string unless TRIGGER_DONE was processed and every target was valid.
        er.writeAfterJavaScriptData(out, doneCode);
    } // method display(TractionOutputStream)

    @Override
    public void generate() throws IOException {
        final TractionOutputStream out = context.getOutputStream();
        final String trigger = context.getFormParser().findTrigger();

        /*
         * Two main flows - process the event and refresh, or just display.
         */
        if (trigger != null)
            process(trigger);

        display(out);
    } // method generate()

    //////////////////////////////////
    // View handling methods

    @Override
    public int getVolumeIndex() {
        return 0; // no offset
    }

    //////////////////////////////////
    // Utility methods

    /**
     * Return true if one verb specification matches another. The verbs may have the verb type ID or verb name attached
     * to them. The verb type ID or name is stripped off before comparison.
     * 
     * @param v1
     *            a verb specification.
     * @param v2
     *            a verb specification.
     * @return true the verb specifications match.
     */
    protected final static boolean isSameVerb(String v1, String v2) {

        // If a verb specification starts with +, remove it.
        if (v1.startsWith("+")) {
            v1 = v1.substring(1);
        }

        // If a verb specification starts with ::, remove the part before
        // the next colon.
        if (v1.startsWith("::") && v1.indexOf(":", 2) >= 0) {
            // The text from the colon after the "::" prefix onward is kept, including that colon,
            // and the leading id segment is dropped.
            v1 = v1.substring(v1.indexOf(":", 2));
        }

        // If a verb specification starts with +, remove it.
        if (v2.startsWith("+")) {
            v2 = v2.substring(1);
        }

        // If a verb specification starts with ::, remove the part before
        // the next colon.
        if (v2.startsWith("::") && v2.indexOf(":", 2) >= 0) {
            v2 = v2.substring(v2.indexOf(":", 2));
        }

        // The verbs match only if identical. No case sensitivity.
        return v1.equalsIgnoreCase(v2);
    }
} // class EditRelationships

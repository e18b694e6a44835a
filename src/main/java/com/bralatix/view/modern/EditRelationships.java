package com.bralatix.view.modern;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.view.modern.html.editRelationships;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 EditRelationships is a dialog for editing a list of relationships, each made of a verb and a target.
 
 The verbs and targets come in the "verbs" and "targets" url parameters respectively.
 These parameters may either be given as comma, space or semicolon separated lists,
 or as multivalued parameters.
 
 HTML generation is handled by editRelationships.java.
 */
public class EditRelationships extends TractionView {

	// Triggers
	public static final String TRIGGER_MORE				= "more";				 // add another row
	public static final String TRIGGER_DONE 			= "done";			     // done - return info to the parent window
	
	public static final String FORM_VERBS 				= "verbs";		         // the selected verbs
	public static final String FORM_TARGETS 			= "targets";	         // the targets of the selected verbs
	
	public static final String FORM_TITLE 			    = "title";	             // the dialog title
	public static final String FORM_HTMLTITLE 		    = "htmltitle";	         // the HTML title, defaults to the title
	public static final String FORM_PAGETITLE 			= "pagetitle";	         // the page title, defaults to the title
	public static final String FORM_DIALOGNAME 		    = "dialogname";	         // the dialog's name, passed on to the javascript
	public static final String FORM_SHOWCREATE 		    = "showcreate";
	
	public static final String FORM_TOTALROWS 		    = "totalrows";	         // number of rows to show

	public static final String FOOTER_STYLE_FIXED 		= "position: fixed; bottom: 0px; z-index: 1;"; //   Fixed style for the footer
	public static final String FOOTER_STYLE_STATIC 		= "position: static; bottom: auto;"; //   Static style for the footer
	
	public static final String getFooterStyle(Context context) {
		return SimpleProperties.loadBoolean(context.getUserAgent(), "supports_position_fixed_bottom", false) ? FOOTER_STYLE_FIXED : FOOTER_STYLE_STATIC;  //$NON-NLS-1$

	}
	
	private static final String BGCOLOR_NORMAL 			= "#eeeeee"; //$NON-NLS-1$
	private static final String BGCOLOR_ERROR 			= "#dd0000"; //$NON-NLS-1$
	
	private final CTractionUrl url;
	private final TractionUrlGenerator urlgen;

	private List<String> verbs = new ArrayList<String>();
	private List<String> targets = new ArrayList<String>();
	private       final String title;
	private       final String dialogname;
	private       int totalrows;
	private final Project project;
	
	private String doneCode = ""; //$NON-NLS-1$
	
	private final void ignoreBlanksAndReservedVerbs(List<String> verbs, List<String> targets) {
			
		final int sz = Math.min(verbs.size(), targets.size());

		// iterate from end to beginning to avoid shifting on any removes
		for (int i = sz - 1; i >= 0; i--) {
			String verbName = verbs.get(i).trim().toLowerCase();
			// "Ignore blank or reserved verbs"
			if (verbName.isEmpty()
					|| verbName.endsWith(":response:replies")
					|| verbName.endsWith(":response:replies to")
					|| verbName.endsWith(":response:" + i18n.core("replies_active", "replies").toLowerCase())
					 || StringUtils.isBlank(targets.get(i))) {
				verbs.remove(i);
				targets.remove(i);
			}
		}
	}

	public boolean showCreateNewLabel() {
		return context.getSecurityManager().checkCreateNewLabelsQ(project);
	}
	
	public EditRelationships(ViewAssembly viewparams) {
		super(viewparams);
		
		this.url = context.getUrl(); 
		this.urlgen = url.getUrlGenerator();

		this.title = SimpleProperties.loadString(url, FORM_TITLE, 			i18n.core("Edit_Relationships"));  //$NON-NLS-1$
		this.dialogname = SimpleProperties.loadString(url,  FORM_DIALOGNAME, ""); //$NON-NLS-1$
		this.totalrows = SimpleProperties.loadInt(url, FORM_TOTALROWS, 0);  //$NON-NLS-1$
		
		if (url.getProj() != null) this.project = context.getDefaultJournalRequest().getProject(); else project = null; 

		/*
			NOTE on verbs and targets - use the separated string version if both exist, the multivalued list otherwise.
		*/
		final String verbstring = SimpleProperties.loadString(url, FORM_VERBS, null);
		final String targetstring = SimpleProperties.loadString(url, FORM_TARGETS, null);

		
		if (verbstring != null && targetstring != null) {
			verbs = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(verbstring);
			targets = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(targetstring);	
		} else {
			SimpleProperties.loadList(url, FORM_VERBS, this.verbs, 2);   //$NON-NLS-1$
			SimpleProperties.loadList(url, FORM_TARGETS, this.targets, 2); //$NON-NLS-1$
		}
		

		// Ignore blank or reserved verbs.
		ignoreBlanksAndReservedVerbs(verbs, targets);


		if (totalrows < verbs.size()) {
			totalrows = verbs.size(); // always make room for any passed in relationships.
		}

	}

	public void process(String trigger) throws IOException {
	 
		if (TRIGGER_MORE.equals(trigger)) {
			this.totalrows ++;
		} else if ("done".equals(trigger)) { //$NON-NLS-1$
			this.doneCode = "EditRelationships_Done();"; //$NON-NLS-1$
		}
		
	}
	
	public void display(PrintWriter out) throws IOException {
		final String htmltitle = SimpleProperties.loadString(url, FORM_HTMLTITLE, title);
		final String pagetitle = SimpleProperties.loadString(url, FORM_PAGETITLE, title);

		final editRelationships er = new editRelationships(TractionUrlGenerator.getReadWriteFormAction(urlgen), htmltitle, pagetitle);
		
		er.writeOpen(out);
		
		final ViewGenUtil util = context.getViewGenUtil();
		util.writeDialogStylesheets(out);
		
		String iPhoneCSS = context.getUserAgent().getProperty("modern_dialog_styles");
		out.print(iPhoneCSS);
		
		final int relationshipCount = Math.min(verbs.size(), targets.size());
		
		if (relationshipCount == 0 && this.totalrows == 0) this.totalrows = 1; // always show at least one row

		final boolean showCreate = this.showCreateNewLabel();
		
		er.writeAfterStylesheets(out, context.getUserAgent().getJavaScriptURL(), String.valueOf(totalrows), dialogname, title, htmltitle, pagetitle, NativeTypeConversion.boolean2string(showCreate), url.toForm());

		if (showCreate) er.writeCreateNewLabel(out);
		er.writeAfterCreateNewLabel(out);
		
		final Project curProj = jreq.getProject();
		final Set<ReferenceType> typesForEdit = ImmutableSet.copyOf(curProj.getReferenceTypesForEdit(this.context)); 
		
		ArrayList<String> verbNames = new ArrayList<>();
		ArrayList<String> verbValues = new ArrayList<>();

		for (ReferenceType type : typesForEdit) {
			verbNames.add(type.getActiveName(project));
			verbValues.add(type.getRapidSelectorFormat());
		}

		final RapidSelector rs = context.getRapidSelector();
		for (final String rawVerbRs : verbs) {
			String useVerbRs = Strings.CS.prependIfMissing(rawVerbRs, "+");
			
			// This fixes verbs if it doesn't have a leading "+". 
			LabelName labelName;
			try {
				labelName = rs.parseLabelName(useVerbRs, project);
			} catch (UnrecognizedLabelException e) {
				Debug.logWarning(Debug.edit, e, "Edit Relationships: unable to parse verb RS " + rawVerbRs);
				if (!verbValues.contains(rawVerbRs)) {
					verbNames.add(rawVerbRs);
					verbValues.add(rawVerbRs);
				}
				continue;
			}
			
			if (labelName.isValid()) {
				if (labelName.isNew()) {
					String activeName = "+:" + labelName.getShortName();
					if (!verbNames.contains(activeName)) {
						verbNames.add(activeName);
						verbValues.add(useVerbRs);	
					}
				} else {
					// It's an existing reference type. If it isn't appearing in typesForEdit, add it anyways
					ReferenceType type = this.context.getSdkFactory().createReferenceType(labelName.getId());
					String rsFormat = type.getRapidSelectorFormat();
					if (!verbValues.contains(rsFormat)) {
						verbNames.add(type.getActiveName(project));
						verbValues.add(rsFormat);
						Debug.logWarning("Edit Relationships: had to add non-new unknown type " + type + " (" + rawVerbRs + ").");
					}
				}
				
			} else {		
				Debug.logWarning("Edit Relationships: invalid RS format verb expression '" + useVerbRs + "'? Adding raw formats.");
				if (!verbValues.contains(rawVerbRs)) {
					verbValues.add(rawVerbRs);
					verbNames.add(rawVerbRs);				
				}
			}

		}


		// sort the verbs by name, keeping each value with its name
		int numverbs = verbNames.size();

		final HashMap<String,String> nameValuePairs = new HashMap<String, String>(numverbs); 

		for (int j = 0; j < numverbs; j++) {
			nameValuePairs.put(verbNames.get(j), verbValues.get(j));
		}

		verbNames.sort(String.CASE_INSENSITIVE_ORDER);

		ArrayList<String> newNames = new ArrayList<>();
		ArrayList<String> newValues = new ArrayList<>();

		for (String name : verbNames)
		{
			newNames.add(name);
			newValues.add(nameValuePairs.get(name));
		}

		verbNames = newNames;
		verbValues = newValues;

		for (int i = 0; i < relationshipCount; i++) {
			final String indexStr = String.valueOf(i);
			er.writeBeginRelationshipRow(out, indexStr);
			final String selverb = String.valueOf(verbs.get(i));
			
			for (int j = 0; j < numverbs; j++) {
				final String name = verbNames.get(j);
				final String value = verbValues.get(j);
				
				HtmlUtil.printOption(out, name, value, isSameVerb(selverb, value));
			}

			final String bgcolor;
			String target = targets.get(i);

			// Rapid Selector - show the target by its name if it exists.
			final TractionId id = rs.parseTractionId(target);
			if (id != null && id.exists(context)) {
				bgcolor = BGCOLOR_NORMAL;
				target = id.getName();
			} else {
				// it's not a valid TractionId - show an error, and don't complete the transaction.
				bgcolor = BGCOLOR_ERROR;
				this.doneCode = "";
			}

			er.writeAfterVerbOptions(out, bgcolor, indexStr, String.valueOf(target));
		}

		for (int i = relationshipCount; i < totalrows; i++) {
			final String indexStr = String.valueOf(i);
			er.writeBeginRelationshipRow(out, indexStr);

			HtmlUtil.printOption(out, "", "", true);
			
			for (int j = 0; j < numverbs; j++) {
				final String name = verbNames.get(j);
				final String value = verbValues.get(j);

				HtmlUtil.printOption(out, name, value, false);
			}

			er.writeAfterVerbOptions(out, BGCOLOR_NORMAL, indexStr, ""); 
		}
	       

		er.writeAfterRelationshipRows(out, getFooterStyle(context));
		

		er.writeAfterJavaScriptData(out, doneCode);

	}



	  @Override
	  public void generate() throws IOException {
		  final String trigger = this.context.getFormParser().findTrigger();
		  if (trigger != null) process(trigger);  
		  
		  PrintWriter out = context.getWriter();

		  display(out);
	  }
	  
		@Override
		public int getVolumeIndex() {
			return 0; 
		}
	  
	    /**
	     * Compares two verbs, ignoring case, a leading "+" and a leading "::" prefix up to its next ":".
	     * @param verb1
	     * @param verb2
	     * @return true if both verbs are the same
	     */
	    protected final static boolean isSameVerb(String verb1, String verb2) {
	    	
	    	if (verb1.startsWith("+")) verb1 = verb1.substring(1);  //$NON-NLS-1$
	    	if (verb1.startsWith("::") && verb1.indexOf(":", 2) >= 0) verb1 = verb1.substring(verb1.indexOf(":", 2)); //$NON-NLS-1$
	    	if (verb2.startsWith("+")) verb2 = verb2.substring(1); //$NON-NLS-1$
	    	if (verb2.startsWith("::") && verb2.indexOf(":", 2) >= 0) verb2 = verb2.substring(verb2.indexOf(":", 2)); //$NON-NLS-1$
	    	
	    	return verb1.equalsIgnoreCase(verb2);
	    }
	    
}

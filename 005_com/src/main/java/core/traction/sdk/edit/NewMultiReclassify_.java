/*
 * Builds a journal record that adds, removes and replaces labels on a set of target entries.
 * Callers register targets and label operations in any order, and each call runs a security check
 * on the id or label before storing it. Every label call feeds two views at once: typed LabelName
 * lists, which setRecordFieldsOther copies into the record details, and operation objects, which
 * getFinalOperations expands once per target into the operation string. processRecord then passes
 * the record to the engine's multi-reclassify processor.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewMultiReclassify;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.MultiReclassifyDetails;
import core.traction.journal.record.MultiReclassifyRecord;
import core.traction.journal.record.processor.EntryRecordProcessor;

import java.util.ArrayList;
import java.util.List;

import tsi.sdk.JournalRequest_;
import tsi.sdk.RapidSelector_;
import tsi.sdk.edit.MultiReclassifyAddLabel;
import tsi.sdk.edit.MultiReclassifyChangeLabel;
import tsi.sdk.edit.MultiReclassifyOperation;
import tsi.sdk.edit.MultiReclassifyRemoveLabel;
import tsi.sdk.edit.ReclassifyOperation;
import tsi.view.URLspec;

public final class NewMultiReclassify_
	extends NewReclassify_<MultiReclassifyRecord>
	implements NewMultiReclassify
{
	/**
	 * Entries the operations apply to, kept in insertion order; duplicates are not filtered out.
	 */
	private final List<TractionId> targets;
	/**
	 * Operations in call order; getFinalOperations replays this sequence for every target, and
	 * hasChangesToPerform looks only at whether this list is empty.
	 */
	private final List<MultiReclassifyOperation> operations;
	private final List<LabelName> adds;
	private final List<LabelName> removes;
	/**
	 * Parallel to replacementLabels: index i pairs a from label with one replacement, so
	 * changeLabel always appends to both lists together.
	 */
	private final List<LabelName> replaceLabels;
	private final List<LabelName> replacementLabels;
	
	/**
	 * Placeholders that getFinalContent writes into the record content, title first and body after
	 * a blank line.
	 */
	public static final String MRECAT_TITLE_TOKEN = "[[/token mreclasstitle]]";
	public static final String MRECAT_BODY_TOKEN = "[[/token mreclassbody]]";
	
	public NewMultiReclassify_(Context context, User user, Project project)
		throws AuthenticationException
	{
		super(context,user,project);
		this.targets = new ArrayList<>(); 
		this.operations = new ArrayList<>(); 
		this.adds = new ArrayList<>(); 
		this.removes = new ArrayList<>(); 
		this.replaceLabels = new ArrayList<>(); 
		this.replacementLabels = new ArrayList<>(); 
	}
	
	@Override protected final Stats.Counter getStatsCounter() { return(Stats.reclassify_single); }
	@Override protected final Meter getMeter() { return(Meter.sdkRecordMultiReclassify); }
	
	
	@Override
	protected final String getFinalOperations()
	{
		// Output is target-major, so each target gets the whole sequence before the next starts.
		// With targets T1 and T2 and operations add x then remove y, the string is T1-add,
		// T1-remove, T2-add, T2-remove. No targets or no operations gives an empty string.
		StringBuffer opTokens = new StringBuffer();
		for (TractionId id : targets) {
			for (MultiReclassifyOperation op : operations) {
				opTokens.append(op.getRs(id));
			}
		}
		Debug.edit.println("Multi reclassify record operations:\n",opTokens);
		return(opTokens.toString());
	}
	
	@Override
	protected final String getFinalContent()
	{
		return(String.format("%s\n\n%s",MRECAT_TITLE_TOKEN,MRECAT_BODY_TOKEN));
	}
	
	@Override
	protected final void setRecordFieldsOther(MultiReclassifyRecord record)
	{
		MultiReclassifyDetails details = new MultiReclassifyDetails();
		for (LabelName add : adds) { details.addAdd(LabelNameField.fromLabelName(add)); }
		for (LabelName remove : removes) { details.addRemove(LabelNameField.fromLabelName(remove),true); }
		// For changeLabel("a",["b","c"]), replaceLabels holds [a,a] and replacementLabels holds
		// [b,c], which gives the replace pairs a to b and a to c.
		int i,replaceCount = replaceLabels.size();
		for (i = 0 ; i < replaceCount ; i++) {
			details.addReplace(
				LabelNameField.fromLabelName(replaceLabels.get(i)),LabelNameField.fromLabelName(replacementLabels.get(i)),true);
		}
		for (TractionId target : targets) { details.addEntry(target); }
		record.details = details;
	}

	@Override
	protected final MultiReclassifyRecord createInitEntryRecord()	{ return(new MultiReclassifyRecord()); }
	
	@Override
	protected final EntryRecordProcessor.Result processRecord(MultiReclassifyRecord record)
	{
		// The processor gets a copy of the context's default journal request, not the instance the
		// context holds.
		return(Engine.processors.processMultiReclassifyRecord(record,(JournalRequest_)ctx.getDefaultJournalRequest().copy()));
	}
	
	
	@Override protected final void removeNoOps() { }
	@Override protected final List<? extends ReclassifyOperation> getReclassifyOperations() { return(operations); }
	
	
	@Override
	public final void addTarget(TractionId target)
		throws AuthenticationException
	{
		// A failed read check throws before the id is stored.
		getSecurityManager().checkReadX(target);
		targets.add(target);
	}

	@Override
	public final void addTargets(TractionId[] targets)
		throws AuthenticationException
	{
		// A null array adds nothing; each element goes through the single-id check in addTarget.
		int i,size = (targets != null) ? targets.length : 0;
		for (i = 0 ; i < size ; i++) { addTarget(targets[i]); }
	}

	@Override
	public final void addTarget(String idSpec)
		throws AuthenticationException
	{
		// The spec is parsed under the caller's user context, and each id it yields is checked and
		// added on its own.
		URLspec url = new URLspec();
		url.setUserContext(ctx.getUserContext());
		addTargets(RapidSelector_.parseTractionIds(url,idSpec));
	}
	
	@Override
	public final void addLabel(String label)
		throws AuthenticationException
	{
		LabelName ln = label_name(label);
		getSecurityManager().checkReclassifyX(ln);
		adds.add(ln);
		// The operation keeps the raw string for the operation tokens, while the parsed name goes
		// to the record details.
		operations.add(new MultiReclassifyAddLabel(label));
	}

	@Override
	public final void removeLabel(String label)
		throws AuthenticationException
	{
		LabelName ln = label_name(label);
		getSecurityManager().checkReclassifyX(ln);
		removes.add(ln);
		operations.add(new MultiReclassifyRemoveLabel(label));
	}

	@Override
	public final void changeLabel(String from_label, List<String> to_labels)
		throws AuthenticationException
	{
		LabelName fromLn = label_name(from_label);
		getSecurityManager().checkReclassifyX(fromLn);
		// The from label is checked once, and each to label is checked before its pair is
		// appended. An empty list still records the operation, but with no replace pairs.
		for (String to_label : to_labels) {
			LabelName toLn = label_name(to_label);
			getSecurityManager().checkReclassifyX(toLn);
			replaceLabels.add(fromLn);
			replacementLabels.add(toLn);
		}
		operations.add(new MultiReclassifyChangeLabel(from_label,to_labels));
	}
	
	@Override
	public final void changeLabel(String from_label, String to_label)
	throws AuthenticationException
	{
		// CONSISDER: do we want to add a fill/clear mode for the replace? (i.e. on error, the operation
		// does nothing/or "partial match" - presumably we'd only support "do nothing" and ignore "partial"
		// ... possibly make it a system wide option???)
		List<String> l = new ArrayList<>();
		l.add(to_label);
		changeLabel(from_label,l);
	}
	
	@Override
	protected final String debugDescription()
	{
		StringBuilder ret = new StringBuilder();
		ret.append("single reclassify (tag change) on ");
		ret.append(StringUtil.join(targets,','));
		return(ret.toString());
	}
	
	@Override
	public final boolean hasChangesToPerform()
	{
		// we have changes to perform regardless of if the target was changed
		// the only case where we don't is if there are no actual operations
		if (operations.isEmpty()) { return(false); }
		return(true);
	}
}

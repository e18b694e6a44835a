/*
 * Builds a progress overview by counting the journal entries whose labels changed in the way each
 * configured row's sign selects. The fields used here (config, context, out, jreq, statsWriter,
 * urlgen) are inherited from Statistics, as are printUserList and formatLabelName. The overview
 * calls statsWriter in page order: caption, one row per LabelResults entry, table end, user list,
 * end. getUserEntries applies the same sign-to-status mapping to one label and request.
 */
package com.bralatix.customer.opa.stats;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

public class ProgressStatistics extends Statistics {

  public ProgressStatistics(ViewAssembly assembly) {
    super(assembly);
  }

  protected void generateOverviewStatistics() throws IOException {
      LabelNameWithState cur;
      LabelName curlabel;
      int curstate,count,sz,i;
      Label.Status status;
      // retrieve strings to use for statistics
      String desc = SimpleProperties.loadString(config,"overviewdescription","This is the progress overview.");
      // display header
      statsWriter.writeBeginStatistics(out,desc);
      // retrieve labels to use for statistics
      labelresults = new LabelResults(this,"overviewlabels",false,false);

      Journal journal = context.getJournal();
      sz = labelresults.size();
      for(i = 0; i < sz; i++) {
	switch(labelresults.getType(i)){
	  // A total's count sums results stored earlier in this loop, so labels must appear above
	  // their total.
	  case LabelResults.TOTAL:
	    // display total, followed by a space unless it is the last row
	    statsWriter.writeLabelRow(out,"TOTAL",String.valueOf(labelresults.getCount(i)));
	    // When the total is not the last row, it falls through to SPACE, which adds a blank row
	    // after it.
	    if(i == sz - 1) break;
	  case LabelResults.SPACE:
	    // display space
	    statsWriter.writeLabelRow(out,"&nbsp;","&nbsp;");
	    break;
	  case LabelResults.LABEL:
	    // display label
	    cur = labelresults.getLabelNameWithState(i);
	    curlabel = cur.label;
	    curstate = cur.state;
	    Debug.view.println("------------------------------ ",curlabel," ------------------------------");
	    // PLUS selects ADDED_PRESENT, MINUS selects REMOVED_GONE, and any other state selects
	    // CURRENT, matching getUserEntries.
	    switch(curstate){
		case LabelNameWithState.PLUS:
			status = Label.Status.ADDED_PRESENT;
			break;
		case LabelNameWithState.MINUS:
			status = Label.Status.REMOVED_GONE;
			break;
		default:
			status = Label.Status.CURRENT;
			break;
	    }
	    EntryIterator iter = journal.getLabelChangedEntries(ImmutableSet.of(curlabel),status,jreq);
	    count = iter.size();
	    // A zero count gets no link, since it would lead to an empty list.
	    if(count > 0){
		// at least one -> display as link
		statsWriter.writeLabelRowWithUrl(out,formatLabelName(curlabel,curstate),urlname(),
		 urlgen.labelChanged(curlabel,status),String.valueOf(count));
	    }else{
		// none -> display count
		statsWriter.writeLabelRow(out,formatLabelName(curlabel,curstate),String.valueOf(count));
	    }
	    // store count (used for totals)
	    labelresults.setResult(cur,count);
	    break;
	  default:
	    break;
	}
      }
      statsWriter.writeAfterLabelRows(out);
      // The caption is followed by the user links that printUserList writes.
      printUserList("Show progress for");
      statsWriter.writeEndStatistics(out);

  }
  /**
   * Maps state to the same change status as the overview: PLUS ADDED_PRESENT, MINUS REMOVED_GONE, otherwise CURRENT.
   */
  protected EntryIterator getUserEntries(LabelNameWithState cur, Journal journal, JournalRequest jreq){
    Label.Status status;
    switch(cur.state){
	case LabelNameWithState.PLUS:
		status = Label.Status.ADDED_PRESENT;
		break;
	case LabelNameWithState.MINUS:
		status = Label.Status.REMOVED_GONE;
		break;
	default:
		status = Label.Status.CURRENT;
		break;
    }
    // The query uses the jreq passed in, not the inherited field, so callers can narrow it, for
    // example to one user.
    return  journal.getLabelChangedEntries(ImmutableSet.of(cur.label),status,jreq);
  }
}

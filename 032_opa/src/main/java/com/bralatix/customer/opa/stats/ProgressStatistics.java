/*
 * Writes the progress overview page. For each row configured under overviewlabels it writes a
 * blank row, a total, or a label with the number of journal entries where that label changed; that
 * number is linked to the entries when there are any. A label's state picks the status passed to
 * the journal: 101 for PLUS, 1001 for MINUS and 0 otherwise. Each count is stored in labelresults
 * as its row is written, so a later total row sums counts already known.
 */
package com.bralatix.customer.opa.stats;

import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;

public class ProgressStatistics extends Statistics {

  protected void generateOverviewStatistics() throws IOException {
      LabelNameWithState cur;
      LabelName curlabel;
      int curstate,status,count,sz,i;
      // retrieve strings to use for statistics
      String desc = SimpleProperties.loadString(config,"overviewdescription","This is the progress overview.");
      // display header
      s.writeBeginStatistics(out,desc);
      // retrieve labels to use for statistics
      labelresults = new LabelResults(this,"overviewlabels",false,false);

      LabelName[] labels;
      Journal journal = context.getJournal();
      sz = labelresults.size();
      for(i = 0; i < sz; i++) {
	switch(labelresults.getType(i)){
	  case LabelResults.TOTAL:
	    // display total, followed by a space unless it is the last row
	    s.writeLabelRow(out,"TOTAL",String.valueOf(labelresults.getCount(i)));
	    if(i == sz - 1) break;
	  case LabelResults.SPACE:
	    // display space
	    s.writeLabelRow(out,"&nbsp;","&nbsp;");
	    break;
	  case LabelResults.LABEL:
	    // display label
	    cur = labelresults.getLabelNameWithState(i);
	    curlabel = cur.label;
	    curstate = cur.state;
	    Debug.view.println("------------------------------ ",curlabel," ------------------------------");
	    switch(curstate){
		case LabelNameWithState.PLUS:
			status = 101;
			break;
		case LabelNameWithState.MINUS:
			status = 1001;
			break;
		default:
			status = 0;
			break;
	    }
	    labels = new LabelName[]{curlabel};
	    // Queries one label at a time so each row gets its own count.
	    EntryIterator iter = journal.getLabelChangedEntries(labels,status,jreq);
	    count = iter.size();
	    if(count > 0){
		// at least one -> display as link
		s.writeLabelRowWithUrl(out,formatLabelName(curlabel,curstate),urlname(),
		 urlgen.labelChanged(curlabel,status),String.valueOf(count));
	    }else{
		// none -> display count
		s.writeLabelRow(out,formatLabelName(curlabel,curstate),String.valueOf(count));
	    }
	    // store count (used for totals)
	    labelresults.setResult(cur,count);
	    break;
	  default:
	    break;
	}
      }
      // Closes the table before the user list and footer are written.
      s.writeAfterLabelRows(out);
      printUserList("Show progress for");
      s.writeEndStatistics(out);

  }
  /**
   * Returns the entries for one label row, using the same state-to-status mapping as the overview.
   */
  protected EntryIterator getUserEntries(LabelNameWithState cur, Journal journal, JournalRequest jreq){
    int status;
    LabelName[] labels = new LabelName[]{cur.label};
    switch(cur.state){
	case LabelNameWithState.PLUS:
		status = 101;
		break;
	case LabelNameWithState.MINUS:
		status = 1001;
		break;
	default:
		status = 0;
		break;
    }
    return  journal.getLabelChangedEntries(labels,status,jreq);
  }
}

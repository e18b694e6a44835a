/*
 * Builds an ordered row layout for a statistics table from a configuration list, and holds the
 * counts that callers store per label with setResult. types holds one code per row: SPACE or
 * TOTAL, which are negative, or a nonnegative index into labels. getCount reads a label row's
 * stored count, or for a total sums the label rows directly above it.
 */
package com.bralatix.customer.opa.stats;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.HashMap;

public class LabelResults {
  public static final int ERROR = -99;
  public static final int TOTAL = -2;
  public static final int SPACE = -1;
  public static final int LABEL = 1;

  /**
   * Reads the list under key, or the statlabels list if that one can't be loaded. A leading + or -
   * sets the state and is stripped before parsing; with onlyPlusMinus, unsigned names are skipped.
   * Names that are unrecognized or invalid add no row. forceStateNone stores NONE whatever the
   * sign, so +bug becomes label bug with state NONE.
   */
  public LabelResults(Statistics stats, String key, boolean onlyPlusMinus, boolean forceStateNone){
    LabelName curlabel;
    int curstate;
    String curname;
    RapidSelector rs = stats.getContext().getRapidSelector();
    ArrayList labellist = new ArrayList();
    if(!SimpleProperties.loadList(stats.getViewConfiguration(),key,labellist,LABEL)){
      SimpleProperties.loadList(stats.getViewConfiguration(),STAT_LABELS,labellist,LABEL);
    }
    int sz = labellist.size();
    for(int i = 0; i < sz; i++) {
      curname = ((String)labellist.get(i)).trim();
      if(VAR_SPACE.equalsIgnoreCase(curname)){
	 types.add(new Integer(SPACE));
      } else if(VAR_TOTAL.equalsIgnoreCase(curname)){
	 types.add(new Integer(TOTAL));
      } else {
	try {
	  curstate = determineLabelState(curname);
	  if(curstate != LabelNameWithState.NONE){
	    curname = curname.substring(1);
	  }else if(onlyPlusMinus) {
	    continue;
	  }
	  curlabel = rs.parseLabelName(curname,stats.getMainJournalRequest().getProject());
	  if(curlabel.isValid()){
	    // The row code is the index the label is about to get, so codes 0 to n-1 map in order onto
	    // labels.
	    types.add(new Integer(labels.size()));
	    labels.add(new LabelNameWithState(curlabel,forceStateNone?LabelNameWithState.NONE:curstate));
	  }
	} catch (UnrecognizedLabelException e) {
	}
      }
    }

  }

  /**
   * An empty trimmed name makes charAt throw; the exception is caught and the name is treated as
   * NONE.
   */
  private int determineLabelState(String label){
    try{
      switch(label.charAt(0)){
	case '+':
	      return LabelNameWithState.PLUS;
	case '-':
	      return LabelNameWithState.MINUS;
	default:
	      return LabelNameWithState.NONE;
      }
    }catch (Exception e){}
    return LabelNameWithState.NONE;
  }


  public void setResult(LabelNameWithState label, int value){
    results.put(label,new Integer(value));
  }
  public int size(){ return types.size(); }
  /**
   * Any out-of-range index gives ERROR (-99); getType passes it through, and getLabelNameWithState
   * turns it into null.
   */
  private int type(int i){
    return (i < 0 || i >= size())?ERROR:((Integer)types.get(i)).intValue();
  }
  public int getType(int i){
    int x = type(i);
    return (x < 0)?x:LABEL;
  }
  public int getCount(int i){
    int total = 0;
    switch(getType(i)){
      case LABEL:
	  return result(i);
      case TOTAL:
	  while(getType(--i)==LABEL) total+=result(i);
	  return total;
      default:
          return 0;
    }
  }
  /**
   * A label row with no stored result counts as 0 after a debug line, so counts must be set before
   * totals are read.
   */
  private int result(int i){
    LabelNameWithState labelState = getLabelNameWithState(i);
    if(labelState != null){
      Integer ret = (Integer)results.get(labelState);
      if(ret != null){
        return ret.intValue();
      }else{
        Debug.view.println("results.get(",labelState,") = ",ret);
      }
    }else{
      Debug.view.println("getLabelNameWithState(" + i + ") = ",labelState);
    }
    return 0;
  }
  public LabelNameWithState getLabelNameWithState(int i){
    int x = type(i);
    return (x < 0)?null:(LabelNameWithState)labels.get(x);
  }
  /**
   * Returns the labels in row order, leaving out space and total rows.
   */
  public LabelName[] getLabels(){
    ArrayList ret = new ArrayList();
    LabelNameWithState add;
    int sz = size();
    for(int i = 0; i < sz; i++) {
	add = getLabelNameWithState(i);
	if(add != null) ret.add(add.label);
    }
    return (LabelName[])ret.toArray(new LabelName[ret.size()]);
  }

// Attributes

private ArrayList labels = new ArrayList();
private ArrayList types = new ArrayList();
private HashMap results = new HashMap();
public static final String VAR_SPACE = "{space}";
public static final String VAR_TOTAL = "{total}";

private static final String STAT_LABELS = "statlabels";

}

/*
 * Abstract base for objects that answer a journal request with filtered entry results of several
 * result types, two of which also take a labels query. The journal info is fixed at construction
 * and held for subclasses; each abstract method maps a JournalRequest_, plus an optional labels
 * query, to a TsiDbFilteredEntryResults typed by the kind of result it returns.
 */
package tsi.sdk;

import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.SimplestEntryResult;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;

public abstract class TsiDbEntryQueries
{
  /**
   * Assigned once by the constructor and shared read-only with every subclass.
   */
  protected final TsiDbJournalInfo journalInfo;
  
  protected TsiDbEntryQueries (TsiDbJournalInfo journalInfo)
  {
    this.journalInfo =  journalInfo;
  }
  
  public abstract TsiDbFilteredEntryResults<SimplestEntryResult> getSearchResults (JournalRequest_ jreq);
  
  public abstract TsiDbFilteredEntryResults<TsiDbLabelsChangedEntryResult> getLabelsChangedResults 
                (JournalRequest_ jreq, LabelsQueryImpl<TsiDbLabelName> labelsQuery);
  
  public abstract TsiDbFilteredEntryResults<SimplestEntryResult> getLabelNameResults (JournalRequest_ jreq,
                                                                                      LabelsQueryImpl<TsiDbLabelName> labelsQuery);
  
  public abstract TsiDbFilteredEntryResults<SimplestEntryResult> getMetaRequestResults (JournalRequest_ jreq);
  
  public abstract TsiDbFilteredEntryResults<SimplestEntryResult> getChronRequestResults (JournalRequest_ jreq);
  
  public abstract TsiDbFilteredEntryResults<TsiDbUpdatedEntryResult> getUpdatedRequestResults (JournalRequest_ jreq);
  
  public abstract TsiDbFilteredEntryResults<TsiDbActiveThreadsEntryResult> getActiveThreadRequestResults (JournalRequest_ jreq);
}

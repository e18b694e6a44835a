package com.bralatix.sdk.util.report;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Objects;

@Beta
public interface ReportGenerator<R extends Report, S> {

  /**
   * Returns an API-friendly name for a ReportGenerator.
   * 
   * @return an API-friendly unique name for a ReportGenerator.
   */
  public String getName();

  /**
   * Returns a formatted display name for the ReportGenerator that
   * can be shown in the UI. Could be the same as {@link #getName()}.
   * 
   * @return a formatted display name for the ReportGenerator
   */
  public String getDisplayName();
  
  /**
   * Generates a report state object from an entry over a journal request in the journal executing the request.
   * <p>
   * If an entry is supplied, some attributes of the report may be computed over entry's
   * descendants.
   * 
   * @param entry the entry
   * @param jrequest a journal request
   * @return a report state
   */
  public S getStats(Entry entry, CJournalRequest jrequest);

  /**
   * Generates a report state object for an entry over the default journal request
   * of the entry's context.
   * 
   * @param entry the entry. Cannot be null.
   * @return a report state
   */
  public default S getStats(Entry entry) {
      // The null check runs first, because a null entry would otherwise fail only later, inside
      // getContext.
      Objects.requireNonNull(entry, "Entry");
      // This delegates to the two-argument form, using the default journal request taken from the
      // entry's own context.
      return getStats(entry, entry.getContext().getDefaultJournalRequest());
  }

  /**
   * Returns true iff the report requires an entry.
   * 
   * @return true iff an entry is required
   * @see #getStats(Entry, CJournalRequest)
   */
  public boolean requiresEntry();

  /**
   * Returns true iff the entry is eligible for this generator.
   * 
   * @param entry an entry
   * @return true iff the entry is eligible for this generator.
   */
  public boolean isEligible(Entry entry);

  /**
   * Sets up any properties for the generator form.
   * 
   * @param gwtActionGeneratorProps the generator action properties.
   * @param entry the entry (or null)
   */
  public default void setGwtActionPropertiesForGeneratorForm(GetPutProperty gwtActionGeneratorProps, Entry entry) {
  }

  /**
   * Produces a {@link FormFactory} that can be used to configure generation
   * of a report over a request for this generator.
   * 
   * @return a form 
   */
  public FormFactory getGeneratorFormFactory();
  
    
}

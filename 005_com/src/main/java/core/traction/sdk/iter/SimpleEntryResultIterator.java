/*
 * Walks an Iterable of entry results lazily, prefetching one result to answer hasNext. The caller
 * must mark each returned result as accepted or ignored before asking for another. A tracker
 * chosen at construction counts those marks. With a positive minimum it also records the sort date
 * of the last counted result, and iteration stops once enough results are accepted and that date
 * falls outside the requested range. The covered date range is computed lazily and falls back to
 * the requested range, and copies get a tracker with zero counts.
 */
package core.traction.sdk.iter;

import com.google.common.base.Suppliers;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardDateRange;

import core.traction.sdk.EntryResult;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;

import tsi.sdk.JournalRequest_;

/*
 * SimpleEntryResultIterator
 * 
 * When a minimum is requested, this iterator stops returning values once the
 * minimum number of results has been ACCEPTED and the last counted result lies
 * outside the requested date range. Every returned result must be counted as
 * accepted or ignored before the next one can be fetched.
 */
public final class SimpleEntryResultIterator<R extends EntryResult>
    implements EntryResultIterator<R>
{


  
  /**
   * Both accept and ignore pass the result to onResult, so subclasses see every counted result
   * whatever its outcome.
   */
  private static abstract class ResultCountTracker
  {
    
    
    protected int acceptedCount;
    protected int ignoredCount;
    
    protected ResultCountTracker()
    {
      acceptedCount = 0;
      ignoredCount = 0;
    }
    
    public final void accept(EntryResult er)
    {
      acceptedCount++;
      this.onResult(er);
    }
    
    public final void ignore(EntryResult er)
    {
      ignoredCount++;
      this.onResult(er);
    }
    
    /**
     * Counts are cleared before onReset so a subclass can clear its own state afterwards.
     */
    public final void reset()
    {
      acceptedCount = 0;
      ignoredCount = 0;
      onReset();
    }
    
    public final int getAcceptedCount()
    {
      return this.acceptedCount;
    }
    
    public final int getIgnoredCount()
    {
      return this.ignoredCount;
    }
    
    public abstract boolean shouldStillReturnResults();
    
    public abstract ResultCountTracker copy();
    
    protected abstract void onResult(EntryResult er);
    
    protected abstract void onReset();
    
    
  }
  
  private static final class RequestedMinimumResultCountTracker
    extends ResultCountTracker
  {
    
    
    private final int min;
    private final DateRange requestedDateRange;
    private Date lastResultDate;
    
    protected RequestedMinimumResultCountTracker(int min, DateRange requestedDateRange)
    {
      this.min = min;
      this.requestedDateRange = requestedDateRange;
    }
    
    @Override
    public final boolean shouldStillReturnResults()
    {
      // With min 3 this returns true until three results are accepted, then only while the last
      // counted result's sort date is in the requested range; an ignored result also moves that
      // date. While acceptedCount is below min, includes is never reached with the initial null
      // date.
      if (min > 0) {
        if (acceptedCount < min) {
          return true;
        }
        else if (requestedDateRange.includes(lastResultDate)) {
          return true;
        }
        else {
          return false;
        }
      }
      else {
        return true;
      }
    }

    @Override
    public final ResultCountTracker copy()
    {
      // The copy keeps min and the range but starts with zero counts and no last date.
      return new RequestedMinimumResultCountTracker(min, requestedDateRange);
    }

    @Override
    protected final void onResult(EntryResult er)
    {
      lastResultDate = er.getSortDate();
    }

    @Override
    protected final void onReset()
    {
      lastResultDate = null;
    }
    
    
  }
  
  private static final class SimpleResultCountTracker
    extends ResultCountTracker
  {
    
  
    @Override
    public final boolean shouldStillReturnResults()
    {
      return true;
    }

    @Override
    public final ResultCountTracker copy()
    {
      return new SimpleResultCountTracker();
    }

    @Override
    protected final void onResult(EntryResult er)
    {
      /* no op */
    }

    @Override
    protected final void onReset()
    {
      /* no op */
    }
    
    
  }
  
  /**
   * A min of zero or less picks the tracker that never stops iteration.
   */
  private static final ResultCountTracker createResultCountTracker(int min, DateRange requestedDateRange)
  {
    if (min > 0) {
      return new RequestedMinimumResultCountTracker(min, requestedDateRange);
    }
    else {
      return new SimpleResultCountTracker();
    }
  }
  
  
  /**
   * Has no results and an upper bound of 0, uses sort order 2 with the request's focus range and
   * minimum, and supplies the covered range from StandardDateRange::createEmptyCenteredOnNow.
   */
  public static final <R extends EntryResult> SimpleEntryResultIterator<R> createEmptyInstance(JournalRequest_ jreq)
  {
    return new SimpleEntryResultIterator<R>(
        Collections.emptyList(), jreq, jreq.getFocusRange(), 
        2, jreq.getMinResults(),
        0, StandardDateRange::createEmptyCenteredOnNow);
  }

  private static final Supplier<DateRange> getCoveredDateRangeSupplier(Supplier<? extends DateRange> supplier, 
        DateRange requested)
  {
    // With no supplier the covered range is always the requested range.
    if (supplier == null) {
      return Suppliers.ofInstance(requested);
    }
    else {
      // memoize runs the supplier at most once; a null result is replaced by the requested range
      // on every get.
      Supplier<DateRange> useCoveredDateRange = Suppliers.memoize(supplier::get);
      return () -> ObjectUtils.defaultIfNull(useCoveredDateRange.get(), requested);
    }
  }
  
  
  
  private final Iterable<R> rawResults;
  private final JournalRequest_ jreq;
  private final int sortOrder;
  private final Supplier<DateRange> coveredDateRange;
  private final ResultCountTracker resultCountTracker;
  /**
   * Stays null until the first fetch; reset sets it back to null so iteration restarts with a
   * fresh iterator over rawResults.
   */
  private Iterator<R> iter;
  /**
   * nextReady means next holds the prefetched result, where null marks the end; mustCountLast
   * means lastReturned still awaits accept or ignore.
   */
  private boolean nextReady;
  private boolean mustCountLast;
  private R lastReturned;
  private R next;
  private final int rawResultsUpperSizeBound;
  
  public SimpleEntryResultIterator(Iterable<R> rawResults, JournalRequest_ jreq, 
      DateRange requestedDateRange, int sortOrder, int min, int rawResultsUpperSizeBound)
  {
    this(rawResults, jreq, requestedDateRange, sortOrder, min, rawResultsUpperSizeBound, null);
  }
  
  public SimpleEntryResultIterator(Iterable<R> rawResults, JournalRequest_ jreq,
      DateRange requestedDateRange, int sortOrder, int min, 
      int rawResultsUpperSizeBound, Supplier<? extends DateRange> coveredDateRange)
  {
    this(rawResults, jreq, sortOrder, rawResultsUpperSizeBound, 
        getCoveredDateRangeSupplier(coveredDateRange, requestedDateRange), 
        createResultCountTracker(min, requestedDateRange));
  }
  
  private SimpleEntryResultIterator(Iterable<R> rawResults, JournalRequest_ jreq,
      int sortOrder, int rawResultsUpperSizeBound, 
      Supplier<DateRange> coveredDateRange, ResultCountTracker resultCountTracker)
  {
    this.rawResults = rawResults;
    this.jreq = jreq;
    this.sortOrder = sortOrder;
    // Zero is allowed; only negative bounds are rejected.
    if (rawResultsUpperSizeBound < 0) {
      throw new IllegalArgumentException("rawResultsUpperSizeBound < 0 ("+rawResultsUpperSizeBound+")");
    }
    this.rawResultsUpperSizeBound = rawResultsUpperSizeBound;
    this.coveredDateRange = coveredDateRange;
    this.resultCountTracker = resultCountTracker;
    this.nextReady = false;
    this.mustCountLast = false;
  }
  

  @Override
  public final String toString()
  {
    return "SimpleEntryResultIterator";
  }
  
  @Override
  public final int getSortOrder() 
  {
    return this.sortOrder;
  }
  
  @Override
  public final boolean hasNext()
  {
    // hasNext prefetches through getNextResult, so a null element in rawResults also reads as the
    // end.
    if (this.getNextResult() == null) {
      return false;
    }
    else if (this.resultCountTracker.shouldStillReturnResults()) {
      return true;
    }
    else {
      return false;
    }
  }
  
  @Override
  public final R next()
  {
    // The uncounted check comes first, so two next calls without accept or ignore throw
    // IllegalStateException even when results remain.
    if (this.mustCountLast) {
      throw new IllegalStateException("Last result not counted.");
    }
    else if (!this.hasNext()) {
      throw new NoSuchElementException();
    }
    else {
      this.lastReturned = this.next;
      this.mustCountLast = true;
      // Clearing nextReady makes the following hasNext fetch a new result instead of reusing the
      // one just returned.
      this.nextReady = false;
      return this.lastReturned;
    }
  }
  
  @Override
  public final void accept()
  {
    // accept and ignore both throw when nothing is pending, so each returned result is counted
    // exactly once.
    if (!this.mustCountLast) {
      throw new IllegalStateException("Last result already counted.");
    }
    this.resultCountTracker.accept(this.lastReturned);
    this.mustCountLast = false;
  }
  
  @Override
  public final void ignore()
  {
    if (!this.mustCountLast) {
      throw new IllegalStateException("Last result already counted.");
    }
    this.resultCountTracker.ignore(this.lastReturned);
    this.mustCountLast = false;
  }
  
  @Override
  public final void reset()
  {
    // Acts only after a result has been returned; before that, the only progress is at most one
    // prefetched first result, which is kept.
    if (this.iter != null && this.lastReturned != null) {
      this.iter = null;
      this.resultCountTracker.reset();
      this.lastReturned = null;
      this.next = null;
      this.mustCountLast = false;
      this.nextReady = false;
    }
  }
  
  
  
  
  @Override
  public final int getAcceptedResultCount()
  {
    return this.resultCountTracker.getAcceptedCount();
  }

  @Override
  public final int getIgnoredResultCount()
  {
    return this.resultCountTracker.getIgnoredCount();
  }
  
  @Override
  public final Long getLastResultId()
  {
    // Null before the first next and after a reset.
    if (this.lastReturned == null) {
      return null;
    } 
    else {
      return this.lastReturned.getFqid();
    }
  }
  
  @Override
  public final JournalRequest_ getJournalRequest() 
  {
    return this.jreq;
  }
  
  
  @Override
  public final EntryResultIterator<R> copy()
  {
    // The copy shares rawResults, so it starts again from the beginning with a tracker of zero
    // counts, carrying neither this iterator's position nor its counts.
    return new SimpleEntryResultIterator<R>(this.rawResults, this.jreq,
        this.sortOrder, this.rawResultsUpperSizeBound, this.coveredDateRange, 
        this.resultCountTracker.copy());
  }
  
  @Override
  public final EntryResultIterator<R> emptyCopy()
  {
    // Keeps the request, sort order, covered range supplier and tracker settings, but has no
    // results and an upper bound of 0.
    return new SimpleEntryResultIterator<R>(Collections.emptyList(), this.jreq, 
        this.sortOrder, 0, this.coveredDateRange, 
        this.resultCountTracker.copy());
  }

  @Override
  public final DateRange getCoveredDateRange()
  {
    return this.coveredDateRange.get();
  }
  
  @Override
  public final int getUpperSizeBound()
  {
    return this.rawResultsUpperSizeBound;
  }

  
  
  
  /*----------------------------------------------------------------------------*
   * PRIVATE METHODS
   *----------------------------------------------------------------------------*/
  
  private final R getNextResult()
  {
    // Caches one lookahead so repeated hasNext calls do not consume further raw results.
    if (!this.nextReady) {
      this.next = this.findNextResult();
      this.nextReady = true;
    }
    return this.next;
  }
  
  private final R findNextResult()
  {
    if (this.iter == null) {
      // The raw iterator is created on first need and again after reset.
      this.iter = this.rawResults.iterator();
    }
    if (this.iter.hasNext()) {
      return this.iter.next();
    }
    else {
      return null;
    }
  }
  
}

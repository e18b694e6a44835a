package tsi.sdk.data.entry;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import tsi.sdk.JournalRequest_;
import tsi.sdk.data.AbstractDataSource;

public class AbstractSubmitStrategy
{
  /**
   * Looks up the entry for the given id and computes the label changes
   * for it; failures are logged and leave the collections untouched.
   */
  public static final
  void
  determineLabelsForReclassify(
    Context context,
    TractionId baseId,
    AbstractDataSource dataSource,
    GetProperty values,
    Collection<LabelName> removes,
    Collection<LabelName> adds,
    LabelGrouper labelGrouper
  ) {
    try {
      // The entry is looked up by the fqid of baseId.getOriginal() and fetched through the
      // context's default journal request.
      Entry
      entry = Engine.meta.getEntryInfo(
        baseId.getOriginal().getFqid()
      ).getEntry((JournalRequest_)context.getDefaultJournalRequest());

      determineLabelsForReclassify(
       entry,dataSource,values,removes,adds,labelGrouper
      );
    } catch (Exception e) {
      // Because any Exception is caught here, a lookup or computation failure does not propagate
      // to the surrounding entry operation and appears only as a log warning.
      Debug.logWarning(
        Debug.forms,
        e,
        "Unable to compute a tag change operation to go with this entry operation."
      );
    }
  } // end of determineLabelsForReclassify()

  public static final
  void
  determineLabelsForReclassify(
    Entry entry,
    AbstractDataSource dataSource,
    GetProperty values,
    Collection<LabelName> removes,
    Collection<LabelName> adds,
    LabelGrouper labelGrouper
  ) {
    if ( labelGrouper != null ) {
      // The LinkedHashSet copy keeps the grouper's order, drops duplicates and gives
      // computeReclassify a set separate from the grouper's result.
      Set<LabelName>
      labelNames = new LinkedHashSet<>(
        labelGrouper.getLabelsFromEntry(entry,dataSource)
      );
      // The data source supplies the form field namespace for each label bucket, which tells
      // computeReclassify where each group's values sit in values.
      labelGrouper.computeReclassify(
        labelNames,
        values,
        dataSource::getFormFieldNamespaceForLabelNameBucket,
        removes,
        adds
      );
    }
    /* apply the edit action done/todo check */
    EntryFormUtil.applyTodoOrDoneAction(entry,values,dataSource,removes,adds);
  }

  protected final Context context;
  protected final AbstractDataSource source;
  protected final GetProperty values;
  protected final LabelGrouper labelGrouper;

  protected AbstractSubmitStrategy(
    Context context,
    AbstractDataSource source,
    GetProperty values,
    LabelGrouper labelGrouper
  ) {
    this.context = context;
    this.source = source;
    this.values = values;
    this.labelGrouper = labelGrouper;
  }

  /**
   * Shortcut that runs the id-based computation with this strategy's stored context, source,
   * values and grouper.
   */
  protected final void determineLabelsForReclassify(TractionId baseId,Collection<LabelName> removes,Collection<LabelName> adds)
  {
    determineLabelsForReclassify(context,baseId,source,values,removes,adds,labelGrouper);
  }
} /* end of class AbstractSubmitStrategy */

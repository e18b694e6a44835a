/*
 * Supplies a select field listing the cells of a risk matrix named on the form. The provider reads
 * the matrix entry's fqid from the form values, loads that entry through the journal, has the risk
 * matrix manager build a RiskMatrix from it and adds one option per cell after a leading blank
 * option. An invalid id, a failed load or a null matrix each leave only the blank option.
 */
package com.bralatix.tom.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tom.TomUtil;
import com.bralatix.tom.csvattachmentdata.RiskMatrix;
import com.bralatix.tom.csvattachmentdata.RiskMatrixCell;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.field.type.AbstractDataProvider;
import tsi.sdk.data.field.type.SelectFieldType;

public final class RiskMatrixValueSelectFieldType extends SelectFieldType {

   /**
    * The configuration is passed unchanged to SelectFieldType.
    */
   public RiskMatrixValueSelectFieldType(Configuration config) {
      super(config);
   }

   private static final class RiskMatrixEntriesDataProvider extends AbstractDataProvider {

      private RiskMatrixEntriesDataProvider(Context context, FormDefinition definition, Field field) {
         super(context, definition, field);
      }

      @Override
      public final ArrayList<ViewContent> getFieldData(GetProperty formValues) {

         ArrayList<ViewContent> options = new ArrayList<>();
         // The blank option is added before the matrix lookup, so it is present even when no
         // matrix is found and the list is never empty.
         options.add(SelectFieldType.getStandardViewDataForSelectOption("", ""));

         RiskMatrix matrix = getRiskMatrix(formValues);
         if (matrix != null) {
            // Options appear in the order getCells returns the cells.
            for (RiskMatrixCell cell : matrix.getCells()) {
               // The label gets the classification appended only when it is not blank, for example
               // code "A1" with classification "High" shows as "A1 [High]". The stored value is
               // always the bare code.
               String text = cell.getCode();
               String classification = cell.getClassification();
               if (StringUtils.isNotBlank(classification))
                  text += " [" + classification + "]";
               // Unlike the two-argument form, this call also passes the cell's description along
               // with the value and label.
               options.add(SelectFieldType.getStandardViewDataForSelectOption(cell.getCode(), text, cell.getDescription()));
            }
         }
         return options;
      }

      private final RiskMatrix getRiskMatrix(GetProperty formValues) {
         // Reads the matrix entry's fqid from "tom_risk_matrix_target"; an invalid id returns null
         // before any journal access.
         long matrixEntryFqid = SimpleProperties.loadLong(formValues, "tom_risk_matrix_target");

         TractionId matrixEntryId = context.getSdkFactory().createTractionId(matrixEntryFqid);
         if (!matrixEntryId.isValid())
            return null;

         Entry matrixEntry = getMatrixEntry(matrixEntryId);
         // A null entry skips the manager call, so getRiskMatrix returns null in that case as
         // well.
         return matrixEntry == null ? null : TomUtil.getRiskMatrixManager().getData(matrixEntry);
      }

      private final Entry getMatrixEntry(TractionId matrixEntryId) {
         // Load failures are logged and mapped to null, and the caller treats null the same as an
         // absent matrix.
         try {
            return context.getJournal().getEntry(matrixEntryId, context.createCleanJournalRequest());
         } catch (AuthenticationException | JournalException ex) {
            Debug.logWarning(Debug.forms, ex, "Failed to load matrix entry " + matrixEntryId);
            return null;
         }
      }
   }

   @Override
   protected final FieldType.DataProvider getDataProvider(Context context, FormDefinition definition, Field field) {

      // A new provider is created for each request, bound to the given context, definition and
      // field.
      return new RiskMatrixEntriesDataProvider(context, definition, field);
   }

}

/*
 * Builds a risk matrix from a CSV attachment on an entry, turning each CSV row into a cell keyed
 * by its code. createData reads the first CSV as UTF-8, with column headers as property names, and
 * passes each row to createCell; rows without a code are logged and skipped. If no row yields a
 * cell, null is returned instead of a matrix. The matrix keeps the entry's fqid and the number of
 * the first spreadsheet attachment, so getDisplayUrl can link to that spreadsheet or fall back to
 * the entry itself.
 */
package com.bralatix.tom.csvattachmentdata;

import com.google.common.collect.ImmutableMap;
import com.bralatix.csvattachmentdata.AbstractCsvAttachmentDataManager;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ColumnMapCsvReader;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class SimpleRiskMatrixManager extends AbstractCsvAttachmentDataManager<RiskMatrix> {

    /**
     * Immutable matrix holding the cells in CSV row order, because ImmutableMap keeps insertion
     * order.
     */
    private static final class SimpleMatrix implements RiskMatrix {
        private final long entryFqid;
        private final ImmutableMap<String,SimpleCell> code2cell;
        /**
         * Holds -1 when the entry had no spreadsheet; only a value above zero makes getDisplayUrl
         * link to the attachment.
         */
        private final int spreadsheetAttachmentNumber;

        private SimpleMatrix(long entryFqid, ImmutableMap<String, SimpleCell> code2cell, int spreadsheetAttachmentNumber) {
            this.entryFqid = entryFqid;
            this.code2cell = code2cell;
            this.spreadsheetAttachmentNumber = spreadsheetAttachmentNumber;
        }

        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder();

            ret.append("Risk Matrix from ");
            // The readable entry id is looked up from the stored fqid each time the string is
            // built.
            ret.append(Engine.atoms.getEntryId(entryFqid));
            ret.append(": {");
            ret.append(code2cell.values());
            ret.append("}");
            return ret.toString();
        }

        @Override
        public final String getDisplayUrl(Context context, TractionUrlGenerator urlgen) {
            TractionId entryId = getEntryId(context);
            // Callers must handle null here, since an invalid entry id yields no URL at all.
            if (!entryId.isValid()) {
                return null;
            }

            // A recorded spreadsheet wins over the entry page; with -1 or 0 the entry URL is used.
            if (spreadsheetAttachmentNumber > 0) {
                TractionId attachmentId = context.getSdkFactory().createTractionId(entryFqid, spreadsheetAttachmentNumber, 2);
                return urlgen.attachment(attachmentId);
            }

            return urlgen.singleEntry(entryId);

        }

        @Override
        public final Iterable<? extends RiskMatrixCell> getCells() {
            return code2cell.values();
        }

        @Override
        public final RiskMatrixCell getCell(String code) {
            // The lookup is an exact, case-sensitive match on the code string and returns null for
            // an unknown code.
            return code2cell.get(code);
        }

        private final TractionId getEntryId(Context context) {
            return context.getSdkFactory().createTractionId(entryFqid);
        }
    }


    private static final class SimpleCell implements RiskMatrixCell {
        private final String code;
        private final String classification;
        private final String description;
        private final int sortValue;
        private final String color;
        /**
         * Every column not matched by one of the five known names, keyed by its header exactly as
         * written.
         */
        private final ImmutableMap<String,String> other;

        private SimpleCell(String code,
                           String classification,
                           String description,
                           int sortValue,
                           String color,
                           ImmutableMap<String, String> other) {
            this.code = code;
            this.classification = classification;
            this.description = description;
            this.sortValue = sortValue;
            this.color = color;
            this.other = other;
        }

        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder();
            ret.append("{");
            ret.append(code);
            ret.append(" - ");
            ret.append(classification);
            ret.append("[");
            ret.append(color);
            ret.append(" ");
            ret.append(sortValue);
            ret.append("]");
            // A blank description and an empty extras map are both left out, so a cell with code
            // A1, classification High, color red and sort 80 prints as {A1 - High[red 80]}.
            if (StringUtils.isNotBlank(description)) {
                ret.append(": ");
                ret.append(description);
            }

            if (!other.isEmpty()) {
                ret.append(" (");
                ret.append(other);
                ret.append(")");
            }

            ret.append("}");
            return ret.toString();
        }

        @Override
        public final String getCode() {
            return code;
        }

        @Override
        public final String getClassification() {
            return classification;
        }

        @Override
        public final String getDescription() {
            return description;
        }

        @Override
        public final int getSortValue() {
            return sortValue;
        }

        @Override
        public final String getColor() {
            return color;
        }

        @Override
        public final ImmutableMap<String, String> getOtherProperties() {
            return other;
        }
    }

    /**
     * Header names are matched case-insensitively, so Code, CODE and code all fill the code field.
     * A null name becomes "" and lands in the extras map.
     */
    private static final SimpleCell createCell(GetProperty cellProps) {
        String code = null;
        String classification = null;
        String description = null;
        int sortValue = 0;
        String color = null;
        ImmutableMap.Builder<String,String> otherBuilder = ImmutableMap.builder();

        for (String propName : cellProps.getPropertyNames()) {
            switch (StringUtils.defaultString(StringUtils.lowerCase(propName))) {
                case "code":
                    code = SimpleProperties.loadString(cellProps, propName, code);
                    break;

                case "classification":
                    classification = SimpleProperties.loadString(cellProps, propName, classification);
                    break;

                case "description":
                    description = SimpleProperties.loadString(cellProps, propName, description);
                    break;

                case "sort":
                    // The sort value is clamped to the range 0 to 100: for 150, min gives 100 and
                    // max keeps 100; for -5, min keeps -5 and max gives 0.
                    sortValue = Math.max(Math.min(SimpleProperties.loadInt(cellProps, propName, sortValue), 100), 0);
                    break;

                case "color":
                    color = SimpleProperties.loadString(cellProps, propName, color);
                    break;

                default:
                    // Unrecognised columns are kept rather than dropped, with "" as the fallback
                    // value.
                    otherBuilder.put(propName, SimpleProperties.loadString(cellProps, propName, ""));
                    break;
            }
        }

        // A row with no usable code cannot be keyed, so it is rejected with null and the caller
        // logs it.
        if (StringUtils.isBlank(code)) {
            return null;
        }

        return new SimpleCell(code,
                              classification,
                              description,
                              sortValue,
                              color,
                              otherBuilder.build());
    }

    protected final String getRequiredEntryClassName() {
        return "tom_risk_matrix";
    }

    @Override
    protected final RiskMatrix createData(Entry entry, List<Attachment> csvs, List<Attachment> spreadSheets) throws IOException {
        // Only the first CSV is read; an empty csvs list would throw IndexOutOfBoundsException
        // here.
        Attachment csv = csvs.get(0);
        // Try-with-resources closes the stream even when parsing throws.
        try (InputStream csvInputStream = csv.getInputStream()) {
            // Without a spreadsheet, -1 is passed, which later makes getDisplayUrl fall back to
            // the entry URL.
            return createData(entry, csv, csvInputStream, spreadSheets.isEmpty() ? -1 : spreadSheets.get(0).getTractionId().getId());
        }
    }

    private final RiskMatrix createData(Entry entry, Attachment csv, InputStream csvInputStream, int spreadSheetAttachmentNumber) throws IOException {
        ImmutableMap.Builder<String,SimpleCell> code2cellBuilder = ImmutableMap.builder();
        // Each CSV row arrives as a property set whose names are the header columns.
        for (GetProperty cellProps : ColumnMapCsvReader.createInstance(IOUtil.getBufferedUtf8Reader(csvInputStream)).asGetPropertyList()) {
            SimpleCell cell = createCell(cellProps);
            if (cell == null) {
                Debug.logWarning("SimpleRiskMatrixManager: failed to create a cell from the row data " + cellProps);
                continue;
            }
            code2cellBuilder.put(cell.getCode(), cell);
        }
        // Guava's builder throws IllegalArgumentException on duplicate keys, so two rows sharing a
        // code abort the whole parse instead of one overwriting the other.
        ImmutableMap<String,SimpleCell> code2cell = code2cellBuilder.build();
        // A CSV with no valid rows produces no matrix; the warning names the entry, the file name
        // and the attachment id.
        if (code2cell.isEmpty()) {
            Debug.logWarning("SimpleRiskMatrixManager: "+entry+" CSV file "+csv.getFilename()+" ( "+csv.getTractionId()+") did not seem to have any valid cell definitions.");
            return null;
        }
        // Only the entry's fqid is stored, not the Entry object, and ids are rebuilt from it on
        // demand.
        return new SimpleMatrix(entry.getTractionId().getFqid(), code2cell, spreadSheetAttachmentNumber);
    }
}

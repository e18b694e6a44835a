package com.garvalin.request;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ColumnMapCsvReader;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.SimpleFileInfoIconFileAdapater;
import com.bralatix.sdk.util.TestResultHandler;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.util.MimeUtil;

/**
 * The global approval request data.
 */
public final class ApprovalRequestTypes {
    /** the CSV file path */
    private static final String FILE_PATH = "settings/garvalin-approval-request-types.csv";
    /** the global instance */
    private static ApprovalRequestTypes instance = null;

    /**
     * Keyed by the trimmed Code column in file order; a later row with the same code replaces the
     * earlier value but keeps the first row's position.
     */
    private final Map<String, ApprovalRequestData> code2data;
    /**
     * Distinct non-null business areas, sorted; getAreas hands out copies so this list is never
     * changed after construction.
     */
    private final List<String> areas;
    /**
     * Distinct non-null reviewers and approvers from all seven columns together, sorted, so a name
     * used as both appears once.
     */
    private final List<String> reviewers;

    /**
     * Reset the global singleton instance.
     */
    public static final synchronized void reset() {
        // Dropping the instance makes the next getInstance call reread the CSV file, so reset is
        // how edits to the file take effect.
        if (instance != null) {
            instance = null;
        }
    } // end reset

    /**
     * Update the underlying CSV file with the given content.
     * 
     * @param sourceFile the new data file
     */
    public static final synchronized void updateCsvFile(final FileInfo sourceFile) {
        // Overwrites the mapped settings file in place; the cached instance keeps the old data
        // until reset is called.
        try {
            try (InputStream input = sourceFile.getInputStream();
                    OutputStream output = FileUtil.getBufferedOutputStream(getFile())) {
                FileUtil.copyToEOF(input, output);
            }
        } catch (IOException e) {
            // Wraps the checked IOException so callers need no throws clause; a failure partway
            // through may leave the file truncated.
            throw new TractionRuntimeException(e);
        }
    } // end updateCsvFile

    /**
     * Create a FileInfo instance for the given file path.
     * 
     * @param localFilePath the local file path
     * @return the wrapped FileInfo instance.
     */
    private static final FileInfo getFileInfo(final String localFilePath) {
        final File file = new File(localFilePath);
        return new FileInfo() {

            @Override
            public final boolean isValid() {
                // Reports validity as a readable regular file; getInstance never calls this.
                return file.isFile() && file.canRead();
            }

            @Override
            public final InputStream getInputStream() throws IOException {
                return FileUtil.getBufferedInputStream(file);
            }

            @Override
            public final String getFilename() {
                return file.getName();
            }

            @Override
            public final String getDescription() {
                return null;
            }

            @Override
            public String getContentType() {
                String filename = file.getName();
                // An empty default extension is passed so a name without a dot still yields a
                // lookup rather than null.
                return MimeUtil.getMimeType(FileUtil.getExtension(filename, ""));
            }

            @Override
            public final long getByteSize() {
                return file.length();
            }

            @Override
            public final String getFormattedSize() {
                return AbstractFile.getFormattedSize(getByteSize());
            }

            @Override
            public final Date getLastModified() {
                return new Date(file.lastModified());
            }

            @Override
            public final Icon getImage(final Dimensions<Integer> dimensions) {
                return new SimpleFileInfoIconFileAdapater(this, Icon.ImageResourceType.CONTENT).getImage(dimensions);
            }

            @Override
            public final String getURL(final TractionUrlGenerator urlgen) {
                return null;
            }

            @Override
            public final String getDirectURL(final TractionUrlGenerator urlgen) {
                return null;
            }

            // Null tells callers the content comes from the local file system and has no stored
            // file record.
            @Override
            public final FileData getFileData() {
                // not from a database
                return null;
            }
        };
    } // end getFileInfo

    /**
     * Get the global singleton instance, reading or rereading the CSV file as needed.
     * 
     * @return the global instance.
     */
    public static final synchronized ApprovalRequestTypes getInstance() {
        // Lazy load under the class lock; a read failure throws and leaves instance null, so the
        // next call tries again.
        if (instance == null) {
            try {

                // read the data
                final Map<String, ApprovalRequestData> code2data = readData(getFileInfo(getFile().getPath()));

                // collect the areas and reviewers
                final Set<String> areaSet = new HashSet<>();
                final Set<String> reviewerSet = new HashSet<>();
                for (final ApprovalRequestData data : code2data.values()) {
                    // Blank areas are stored as empty strings rather than null, so a row without
                    // an area adds "" to the area list.
                    CollectionsUtil.addIfNotNull(data.getArea(), areaSet);
                    // Reviewer and approver columns stay null when absent, so only columns present
                    // in the file add names, untrimmed.
                    CollectionsUtil.addIfNotNull(data.getReviewer1(), reviewerSet);
                    CollectionsUtil.addIfNotNull(data.getReviewer2(), reviewerSet);
                    CollectionsUtil.addIfNotNull(data.getReviewer3(), reviewerSet);
                    CollectionsUtil.addIfNotNull(data.getReviewer4(), reviewerSet);
                    CollectionsUtil.addIfNotNull(data.getApprover1(), reviewerSet);
                    CollectionsUtil.addIfNotNull(data.getApprover2(), reviewerSet);
                    CollectionsUtil.addIfNotNull(data.getApprover3(), reviewerSet);
                }

                // alpha sort them
                final List<String> areas = new ArrayList<>(areaSet);
                final List<String> reviewers = new ArrayList<>(reviewerSet);
                // Natural String order is case-sensitive, so "Zed" sorts before "adam".
                Collections.sort(areas);
                Collections.sort(reviewers);

                // done
                instance = new ApprovalRequestTypes(code2data, areas, reviewers);

            } catch (IOException e) {
                throw new TractionRuntimeException(e);
            }
        }
        return instance;
    }

    /**
     * Parse the file data into a Map of code=>ApprovalRequestData instances.
     * 
     * @param info the file data
     * @return the map of types
     * @throws IOException if there is a problem
     */
    private static final Map<String, ApprovalRequestData> readData(final FileInfo info) throws IOException {
        // LinkedHashMap keeps CSV row order, which getTypes promises to return.
        final Map<String, ApprovalRequestData> code2data = new LinkedHashMap<>();

        // parse the data
        code2data.clear();
        Reader reader = null;
        ColumnMapCsvReader csv = null;
        try {
            reader = info.getReader(StandardCharsets.UTF_8);
            csv = ColumnMapCsvReader.createInstance(reader);

            // read the values
            while (csv.hasNext()) {
                final SimpleApprovalRequestData data = new SimpleApprovalRequestData();
                // Rows with a blank code are skipped silently rather than failing the whole file.
                if (data.loadInstance(csv.next())) {
                    code2data.put(data.getCode(), data);
                }
            }
        } finally {
            // Closed in reverse order of opening; both are closed even when parsing throws, and
            // either may still be null.
            FileUtil.close(csv);
            FileUtil.close(reader);
        }

        // done
        return code2data;
    }

    /**
     * Test the given CSV file data.
     * 
     * @param info the csv file data.
     * @param handler result callback
     */
    public static final void test(final FileInfo info, final TestResultHandler handler) {
        // Parses the candidate file without touching the cached instance, so a file can be checked
        // before updateCsvFile replaces the live one.
        try {
            readData(info);
            handler.onSuccess();
        } catch (Exception e) {
            handler.onFailure(e);
        }
    }

    /** Return the File reference. */
    private static final File getFile() {
        return Engine.config.getMappedSystemFile(FILE_PATH);
    }

    private ApprovalRequestTypes(final Map<String, ApprovalRequestData> code2data,
            final List<String> areas, final List<String> reviewers) {
        this.code2data = code2data;
        this.areas = areas;
        this.reviewers = reviewers;
    }

    /**
     * Return all the ApprovalRequestData instances in file order.
     * 
     * @return the instances
     */
    public final List<ApprovalRequestData> getTypes() {
        // A fresh copy each call, so callers cannot change the cached map.
        return new ArrayList<>(code2data.values());
    }

    /**
     * Return the ApprovalRequestData instance for the given code.
     * 
     * @param code the code
     * @return the instance, or null if it doesn't exist
     */
    public final ApprovalRequestData getTypeForCode(final String code) {
        // Codes are matched exactly against the trimmed stored code, so callers should trim too.
        return code2data.get(code);
    }

    /**
     * Return all the business areas in sorted order.
     * 
     * @return the business areas
     */
    public final List<String> getAreas() {
        return new ArrayList<>(areas);
    }

    /**
     * Return all the recommended reviewers and approvers in sorted order.
     * 
     * @return the reviewers and approvers
     */
    public final List<String> getReviewers() {
        return new ArrayList<>(reviewers);
    }
}

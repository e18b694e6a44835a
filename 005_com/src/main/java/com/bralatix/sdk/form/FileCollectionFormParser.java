package com.bralatix.sdk.form;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("nls")

public class FileCollectionFormParser extends CachedRapidSelectorExpressionFormParser {
    class FileCollectionFormData {
        public Action action;
        public List<FileData> filecollection;
        public List<FileData> garbagecollection;

        public boolean addeduploads;
        public String error = null;

        public FileCollectionFormData(Context context, GetProperty formdata) {
            addeduploads = false;

            // Translate from serialized file collection; "filecollection_files" MAY NOT BE "null"
            String collectionserialization = SimpleProperties.loadString(formdata, FM_FILECOLLECTION_FILES, "");
            filecollection = ComplexPropertyList.getListFromSerialization(collectionserialization, FileData.class);
            if (!StringUtils.isBlank(collectionserialization) && filecollection.isEmpty()) {
                Debug.logWarning("The file collection serialization was not empty, but the file collection contains no files.");
            }

            action = Action.fromValue(formdata, Action.FINALIZE);
            if (Debug.formparser.enabled()) {
                Debug.formparser.println("FileCollectionFormParser: action = ", action);
            }

            // Uploads are always read from the request.
            List<FileData> uploads = StandardFormParser.getFileDatasForUploads(context.getRequest().getFiles());

            if (action == Action.ADD_UPLOADS || action == Action.FINALIZE) {
                int usz = uploads.size();
                if (usz == 0 && action == Action.ADD_UPLOADS) {
                    Debug.formparser
                            .println("FileCollectionFormParser:  ***WARNING*** no uploads to add.");
                }

                // filecollection_description may be submitted in two ways:
                // 1. As a list. (Serialization will be a comma-, space- or semicolon- separated list.)
                // 2. As multiple parameters. (Each parameter's name will be filecollection_description.)
                String descriptionstring = SimpleProperties
                        .loadString(formdata, FM_FILECOLLECTION_DESCRIPTIONS, null);
                List<String> descriptions;
                if (descriptionstring == null) {
                    descriptions = new ArrayList<String>();
                    SimpleProperties.loadList(formdata, FM_FILECOLLECTION_DESCRIPTIONS, descriptions, 2);
                } else {
                    descriptions = StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(descriptionstring);
                }

                int dsz = descriptions.size();

                // In case we have file uploads with error responses, store those in an error message.
                int u = 0;
                ArrayList<String> uploadErrors = new ArrayList<String>();
                // Recount only the uploads that succeeded.
                usz = 0;
                for (Iterator<FileData> uploadIter = uploads.iterator(); uploadIter.hasNext();) {
                    FileData upload = uploadIter.next();

                    // Uploads with errors are dropped and their messages collected.
                    if (upload.hasError()) {
                        uploadErrors.add(upload.getErrorMessage());
                        uploadIter.remove();
                    } else {
                        // Only attempt to associate a description with the uploaded file if it was
                        // uploaded correctly.
                        addeduploads = true;
                        usz++;
                        if (u < dsz) {
                            // Descriptions match the uploads by position.
                            String description = descriptions.get(u);
                            upload.setDescription(description);
                        }
                    }
                    u++;
                }

                int errors = uploadErrors.size();
                if (errors > 0) {
                    boolean htmlErrors = SimpleProperties.loadBoolean(formdata,
                            FM_FILECOLLECTION_ERROR_HTML, true);

                    StringBuilder errorSb = new StringBuilder(i18n.core("uploads_failed_exception"));
                    for (String uploadError : uploadErrors) {
                        if (htmlErrors) {
                            errorSb.append("<br>&#149; ");
                        } else {
                            errorSb.append("\n\u00b7 ");
                        }
                        errorSb.append(uploadError);
                    }

                    error = errorSb.toString();
                }

                if (usz != 0) {
                    // Renumber the newly uploaded files, appending them to the existing collection.
                    int csz = filecollection.size();
                    int nextnumber;
                    if (csz == 0) {
                        // No files exist.  Start numbering new uploads
                        // at the set starting number, or 1, if it's not set.
                        nextnumber = SimpleProperties.loadInt(formdata, FM_FILECOLLECTION_NEW_FILE_START_NUMBER,
                                1);
                    } else {
                        // Files exist.  Load the last file.  Use it's number, or the
                        // next starting number setting, whichever is larger.
                        FileData lastfile = filecollection.get(csz - 1);
                        // Defaults to -1 when unset, so the number after the last file wins.
                        nextnumber = SimpleProperties.loadInt(formdata,
                                FM_FILECOLLECTION_NEW_FILE_START_NUMBER, -1);
                        int nextunusednumber = lastfile.getNumber() + 1;
                        if (nextnumber < nextunusednumber) {
                            nextnumber = nextunusednumber;
                        }
                    }

                    // Renumber and insert 
                    for (int i = 0; i < usz; i++) {
                        FileData fd = uploads.get(i);
                        fd.setNumber(nextnumber);
                        filecollection.add(fd);
                        nextnumber++;
                    }
                }
            }

            if (action == Action.REMOVE) {
                ArrayList<String> indexStrings = new ArrayList<String>();

                // Indexes of the files to remove.
                SimpleProperties.loadList(formdata, FM_FILECOLLECTION_INDEX, indexStrings, 1);

                ArrayList<FileData> keep = new ArrayList<FileData>();

                garbagecollection = new ArrayList<FileData>();

                int sz = filecollection.size();
                for (int i = 0; i < sz; i++) {
                    FileData fd = filecollection.get(i);
                    // If the index appears in the list, then mark this file for removal
                    // by putting it in the separate garbage list.
                    if (indexStrings.contains(String.valueOf(i))) {
                        garbagecollection.add(fd);
                    } else {
                        keep.add(fd);
                    }
                }
                // Set the index numbers in the keep collection.
                renumber(keep, SimpleProperties.loadInt(formdata, FM_FILECOLLECTION_NEW_FILE_START_NUMBER, 1));
                filecollection = keep;
            } else if (action == Action.COLLECT_GARBAGE || action == Action.FINALIZE) {
                // Translate from serialized garbage collection
                String garbagecollectionserialization = SimpleProperties.loadString(formdata,
                        FM_FILECOLLECTION_GARBAGE, "");
                garbagecollection = ComplexPropertyList.getListFromSerialization(
                        garbagecollectionserialization, FileData.class);

                // Delete the temporary uploads unless finalizing.
                if (action != Action.FINALIZE) {
                    FileUtil.deleteTemporaryFiles(context, uploads);
                }
            }
        }
    }

    // Perform an action, and set load the updated form and paging state.
    @Override
    protected String executeAction() {
        CTractionUrl url = context.getUrl();
        FileCollectionFormData data = new FileCollectionFormData(context,
                new RequestProperties(context));

        // Work on a copy so that the URL parsed at the start of the request stays unchanged.
        TractionUrl newurl = url.copy();

        switch (data.action) {
        case FINALIZE: {
            Debug.formparser
                    .println("FileCollectionFormParser:  Finalizing (adding uploads and collecting garbage).");
            newurl.setParameter(FM_FILECOLLECTION_FILES,
                    ComplexPropertyList.getSerializationFromList(data.filecollection));
            FileUtil.deleteTemporaryFiles(context, data.garbagecollection);
            newurl.setParameter(FM_FILECOLLECTION_GARBAGE, "");
        }
            break;
        case ADD_UPLOADS:
            Debug.formparser.println("FileCollectionFormParser:  Adding uploads.");
            newurl.setParameter(FM_FILECOLLECTION_FILES,
                    ComplexPropertyList.getSerializationFromList(data.filecollection));
            break;
        case COLLECT_GARBAGE: {
            Debug.formparser.println("FileCollectionFormParser:  Collecting garbage.");
            FileUtil.deleteTemporaryFiles(context, data.garbagecollection);
            newurl.setParameter(FM_FILECOLLECTION_GARBAGE, ""); // Prevent trying to re-delete the same files.
        }
            break;
        case REMOVE: {
            Debug.formparser.println("FileCollectionFormParser:  Removing files.");
            newurl.setParameter(FM_FILECOLLECTION_FILES,
                    ComplexPropertyList.getSerializationFromList(data.filecollection));
            FileUtil.deleteTemporaryFiles(context, data.garbagecollection);
            newurl.setParameter(FM_FILECOLLECTION_GARBAGE, ""); // Prevent trying to re-delete the same files.
        }
            break;
        default: // All actions are handled above.
            break;
        }

        // Set the "addeduploads" property on the URL.
        newurl.setParameter(FM_FILECOLLECTION_ADDED_UPLOADS, String.valueOf(data.addeduploads));
        newurl.setParameter(FM_FILECOLLECTION_COUNT, String.valueOf(data.filecollection.size()));
        if (data.error != null) {
            newurl.setParameter(FM_FILECOLLECTION_ERROR, data.error);
        }

        // Load the URL that was set up.
        context.setUrl(newurl);
        if (data.error != null) {
            // An upload failed; return no selector expression.
            return null;
        }

        return getDefaultRapidSelectorExpr(context);
    }

    public static enum Action {
        FINALIZE(-1, "finalize"), ADD_UPLOADS(0, "adduploads"), COLLECT_GARBAGE(1, "collectgarbage"), REMOVE(
                2, "remove");

        private final int code;
        private final String value;

        public static final Action fromValue(GetProperty values) {
            return fromValue(values, FINALIZE);
        }

        public static final Action fromValue(GetProperty values, Action defaultValue) {
            return fromValue(values.getProperty(FM_FILECOLLECTION_ACTION), defaultValue);
        }

        public static final Action fromValue(String value) {
            return fromValue(value, FINALIZE);
        }

        public static final Action fromValue(String value, Action defaultAction) {
            for (Action action : values()) {
                if (StringUtils.equalsAnyIgnoreCase(value, action.getValue(), action.name())) {
                    return action;
                }
            }

            return defaultAction;
        }

        private Action(int code, String value) {
            this.code = code;
            this.value = value;
        }

        public final int getCode() {
            return code;
        }

        public final String getValue() {
            return value;
        }
    }

    private final void renumber(ArrayList<FileData> list, int startNumber) {
        for (FileData fd : list) {
            if (fd.isReferenceToPersistedFile()) {
                if (startNumber <= fd.getNumber()) {
                    startNumber = fd.getNumber() + 1;
                }
            } else {
                fd.setNumber(startNumber++);
            }
        }
    }

    public static final String FM_FILECOLLECTION_ACTION = "filecollection_action";
    public static final String FM_FILECOLLECTION_FILES = "filecollection_files";
    public static final String FM_FILECOLLECTION_GARBAGE = "filecollection_garbage";
    public static final String FM_FILECOLLECTION_DESCRIPTIONS = "filecollection_description";
    public static final String FM_FILECOLLECTION_NEW_FILE_START_NUMBER = "filecollection_next_file_number"; // number to assign to the first new file/upload.
    public static final String FM_FILECOLLECTION_COUNT = "filecollection_count";
    public static final String FM_FILECOLLECTION_ADDED_UPLOADS = "filecollection_added_uploads";
    public static final String FM_FILECOLLECTION_ERROR = "filecollection_error";
    public static final String FM_FILECOLLECTION_INDEX = "filecollection_index";
    public static final String FM_FILECOLLECTION_ERROR_HTML = "filecollection_error_html";
}

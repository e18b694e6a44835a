package com.bralatix.sdk.form;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.http.TractionRequest;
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
import org.apache.commons.lang3.Strings;

/**
 * A FormParser to deal with a file collection. Provides a standard mechanism
 * to add uploaded files to the collection, remove files from it, and delete
 * files that are no longer needed.
 *
 */
public class FileCollectionFormParser extends CachedRapidSelectorExpressionFormParser
{
  public static final String FM_FILECOLLECTION_ACTION = "filecollection_action";

  /**
   * <p>The 'filecollection_files' form parameter is a
   * {@link com.bralatix.sdk.props.ComplexProperty complex property}.</p>
   *
   * The list of existing files is a complex property list containing
   * serialized FileData objects.
   */
  public static final String FM_FILECOLLECTION_FILES = "filecollection_files";

  public static final String FM_FILECOLLECTION_GARBAGE = "filecollection_garbage";
  public static final String FM_FILECOLLECTION_DESCRIPTIONS = "filecollection_description";
  public static final String FM_FILECOLLECTION_NEW_FILE_START_NUMBER = "filecollection_next_file_number";
  public static final String FM_FILECOLLECTION_COUNT = "filecollection_count";
  public static final String FM_FILECOLLECTION_ADDED_UPLOADS = "filecollection_added_uploads";
  public static final String FM_FILECOLLECTION_ERROR = "filecollection_error";
  public static final String FM_FILECOLLECTION_INDEX = "filecollection_index";
  public static final String FM_FILECOLLECTION_ERROR_HTML = "filecollection_error_html";

  /**
   * <p>Actions that can be performed by this form parser.</p>
   *
   * <dl>
   *  <dt><strong>{@code FINALIZE}</strong>
   *  <dd>This action adds the uploads to the file collection and then
   *      deletes the files in the garbage data collection.
   *  <dt><strong>{@code ADD_UPLOADS}</strong>
   *  <dd>This action only adds the uploads to the file collection. Garbage
   *      data is not affected by this action.
   *  <dt><strong>{@code COLLECT_GARBAGE}</strong>
   *  <dd>This action only deletes the files in the garbage data collection.
   *      The file collection is not affected by this information.
   *  <dt><strong>{@code REMOVE}</strong>
   *  <dd>This action moves the files at the indices given in the form
   *      parameters to the garbage data collection, deletes them, and
   *      renumbers the remaining files in the file collection.</dd>
   * </dl>
   *
   */
  public static enum Action
  {
    /**
     * Action to finalize, the default action.
     */
    FINALIZE(-1, "finalize"),

    /**
     * <p>Action to add uploads.</p>
     *
     */
    ADD_UPLOADS(0, "adduploads"),

    /**
     * Action to collect garbage.
     */
    COLLECT_GARBAGE(1, "collectgarbage"),

    REMOVE(2, "remove");

    /**
     * Returns the FileCollectionFormParser.Action named by the action form
     * parameter in the provided properties, matching case-insensitively on
     * values and Action names; returns {@code FINALIZE} if no Action matches.
     *
     * @param values The properties from which the action is read.
     *
     * @return The matched FileCollectionFormParser.Action, or {@code FINALIZE}
     *         if no Action matches.
     */
    public static final Action fromValue(GetProperty values) {
      return fromValue(values, FINALIZE);
    }

    /**
     * Returns the FileCollectionFormParser.Action named by the action form
     * parameter in the provided properties, matching case-insensitively on
     * values and Action names; returns the provided default if no Action
     * matches.
     *
     * @param values The properties from which the action is read.
     *
     * @param defaultAction The Action returned if no Action matches.
     *
     * @return The matched FileCollectionFormParser.Action, or
     *         {@code defaultAction} if no Action matches.
     */
    public static final Action fromValue(GetProperty values, Action defaultAction) {
      return fromValue(values.getProperty(FM_FILECOLLECTION_ACTION), defaultAction);
    }

    /**
     * Returns the FileCollectionFormParser.Action whose value or name matches
     * the provided value case-insensitively; returns {@code FINALIZE} if no
     * Action matches.
     *
     * @param value The value for which to search.
     *
     * @return The matched FileCollectionFormParser.Action, or {@code FINALIZE}
     *         if no Action matches.
     */
    public static final Action fromValue(String value) {
      return fromValue(value, FINALIZE);
    }

    /**
     * Returns the FileCollectionFormParser.Action whose value or name matches
     * the provided value case-insensitively; returns the provided default if
     * no Action matches.
     *
     * @param value The value for which to search.
     *
     * @param defaultAction The Action returned if no Action matches.
     *
     * @return The matched FileCollectionFormParser.Action, or
     *         {@code defaultAction} if no Action matches.
     */
    public static final Action fromValue(String value, Action defaultAction) {
      Action[] actions = Action.values();

      for (Action action : actions) {
        if (Strings.CI.equalsAny(value, action.getValue(), action.name())) {
          return action;
        }
      }

      return defaultAction;
    }

    private Action(int code, String value) {
      this.code = code;
      this.value = value;
    }

    private final int code;
    private final String value;

    public final int getCode() {
      return this.code;
    }

    public final String getValue() {
      return this.value;
    }
  }

  /**
   * Context for the execution of the actions.
   */
  class FileCollectionFormData
  {
    /**
     * Action specified.
     */
    public Action action;

    /**
     * File collection.
     */
    public List<FileData> filecollection;

    /**
     * Garbage collection.
     */
    public List<FileData> garbagecollection;

    public boolean addeduploads;
    public String error = null;

    /**
     *
     * @param context The context providing the request and its uploads.
     * @param formdata The FormData from which the information needs to be
     *        extracted.
     */
    public FileCollectionFormData(Context context, GetProperty formdata) {
      addeduploads = false;
      String collectionserialization =
        SimpleProperties.loadString(formdata, FM_FILECOLLECTION_FILES, "");
      filecollection = ComplexPropertyList.getListFromSerialization(collectionserialization, FileData.class);
      if (!StringUtils.isBlank(collectionserialization) &&
          filecollection.isEmpty()) {
        Debug.logWarning(
          "The file collection serialization was not " +
          "empty, but the file collection contains no files.");
      }

      action = Action.fromValue(formdata, Action.FINALIZE);

      if (Debug.formparser.enabled()) {
        Debug.formparser.println("FileCollectionFormParser: action = ", this.action);
      }

      //could be 0, will check later.
      List<FileData> uploads =
        StandardFormParser.getFileDatasForUploads(context.getRequest().getFiles());

      // Only the adduploads and finalize actions add uploads.
      if (action == Action.ADD_UPLOADS || action == Action.FINALIZE) {
        int usz = uploads.size();

        // Final check on uploads.
        if (usz == 0) {
          if (action == Action.ADD_UPLOADS) {
            Debug.formparser.println(
              "FileCollectionFormParser:  ***WARNING*** no uploads to add.");
          }
        }

        //
        // Load descriptions.
        String descriptionstring = SimpleProperties.loadString(
          formdata, FM_FILECOLLECTION_DESCRIPTIONS, null);
        List<String> descriptions;
        if (descriptionstring == null) {
          descriptions = new ArrayList<String>();
          SimpleProperties.loadList(formdata, FM_FILECOLLECTION_DESCRIPTIONS,
            descriptions, 2);
        } else {
          descriptions = StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(
            descriptionstring);
        }
        int dsz = descriptions.size();

        ArrayList<String> uploadErrors = new ArrayList<String>();

        // Check for failed uploads; usz counts only the successful ones.
        {
          int u = 0;
          usz = 0;
          for (Iterator<FileData> uploadIter = uploads.iterator(); uploadIter.hasNext();) {
            FileData upload = uploadIter.next();
            if (upload.hasError()) {
              uploadErrors.add(upload.getErrorMessage());
              uploadIter.remove();
            } else {
              addeduploads = true;
              usz++;

              if (u < dsz) {
                String description = descriptions.get(u);
                upload.setDescription(description);
              }
            }
            u++;
          }
        }

        int errors = uploadErrors.size();
        if (errors > 0) {
          boolean htmlErrors = SimpleProperties.loadBoolean(
            formdata, FM_FILECOLLECTION_ERROR_HTML, true);
          StringBuilder errorSb = new StringBuilder(
            i18n.core("uploads_failed_exception"));
          for (String uploadError: uploadErrors) {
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
          // If there are old files, increment by one from the last, else,
          // the new file numbers to be applied start with the value
          // of FM_FILECOLLECTION_NEW_FILE_START_NUMBER, else if none is
          // provided, begin numbering at 1.
          int csz = this.filecollection.size();
          int nextnumber;
          if (csz == 0) {
            nextnumber = SimpleProperties.loadInt(formdata,
              FM_FILECOLLECTION_NEW_FILE_START_NUMBER, 1);
          } else {
            FileData lastfile = this.filecollection.get(csz - 1);

            // Start with the value provided and, if it is too small, use one
            // more than the number of the last file.
            nextnumber = SimpleProperties.loadInt(formdata,
              FM_FILECOLLECTION_NEW_FILE_START_NUMBER, -1);
            int nextunusednumber = lastfile.getNumber() + 1;
            if (nextnumber < nextunusednumber) {
              nextnumber = nextunusednumber;
            }
          }

          for (int i = 0; i < usz; i++)
          {
            FileData fd = uploads.get(i);
            fd.setNumber(nextnumber);
            this.filecollection.add(fd);
            nextnumber++;
          }
        }
      }

      if (action == Action.REMOVE) {
        ArrayList<String> indexStrings = new ArrayList<String>();
        SimpleProperties.loadList(formdata, FM_FILECOLLECTION_INDEX,
          indexStrings, 1);

        ArrayList<FileData> keep = new ArrayList<FileData>();
        this.garbagecollection = new ArrayList<FileData>();

        int sz = this.filecollection.size();
        for (int i = 0; i < sz; i++) {
          FileData fd = this.filecollection.get(i);
          if (indexStrings.contains(String.valueOf(i))) {
            // Removing this file, collect for deletion.
            this.garbagecollection.add(fd);
          } else {
            // Keeping file.
            keep.add(fd);
          }
        }
        renumber(keep, SimpleProperties.loadInt(formdata, FM_FILECOLLECTION_NEW_FILE_START_NUMBER, 1));
        this.filecollection = keep;

        FileUtil.deleteTemporaryFiles(context, uploads);
      } else if (action == Action.COLLECT_GARBAGE || action == Action.FINALIZE) {
        // Load the garbage data, if any.
        String garbagecollectionserialization = SimpleProperties.loadString(formdata,
          FM_FILECOLLECTION_GARBAGE, "");
        this.garbagecollection =
          ComplexPropertyList.getListFromSerialization(garbagecollectionserialization, FileData.class);

        if (action != Action.FINALIZE) {
          FileUtil.deleteTemporaryFiles(context, uploads);
        }
      }
    } // FileCollectionFormData constructor
  }

  /**
   * Constructor for the FileCollectionFormParser.
   *
   * @param config The configuration.
   * @param req The request.
   */
  public FileCollectionFormParser(Configuration config, TractionRequest req) {
    super(config, req);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String executeAction() {
    Context context = getContext();

    CTractionUrl url = context.getUrl();

    FileCollectionFormData data = new FileCollectionFormData(context, new RequestProperties(context));

    TractionUrl newurl = url.copy();

    switch (data.action) {
      case FINALIZE:
        Debug.formparser.println(
          "FileCollectionFormParser:  Finalizing " +
          "(adding uploads and collecting garbage).");
        newurl.setParameter(FM_FILECOLLECTION_FILES,
          ComplexPropertyList.getSerializationFromList(data.filecollection));
        FileUtil.deleteTemporaryFiles(context, data.garbagecollection);
        newurl.setParameter(FM_FILECOLLECTION_GARBAGE, "");
        break;
      case ADD_UPLOADS:
        Debug.formparser.println(
          "FileCollectionFormParser:  Adding uploads.");
        newurl.setParameter(FM_FILECOLLECTION_FILES,
          ComplexPropertyList.getSerializationFromList(data.filecollection));
        break;
      case COLLECT_GARBAGE:
        Debug.formparser.println(
          "FileCollectionFormParser:  Collecting garbage.");
        FileUtil.deleteTemporaryFiles(context, data.garbagecollection);
        newurl.setParameter(FM_FILECOLLECTION_GARBAGE, "");
        break;
      case REMOVE:
        Debug.formparser.println(
          "FileCollectionFormParser:  Removing files.");
        newurl.setParameter(FM_FILECOLLECTION_FILES,
          ComplexPropertyList.getSerializationFromList(data.filecollection));

        FileUtil.deleteTemporaryFiles(context, data.garbagecollection);
        newurl.setParameter(FM_FILECOLLECTION_GARBAGE, "");
        break;
    }

    newurl.setParameter(FM_FILECOLLECTION_ADDED_UPLOADS, String.valueOf(data.addeduploads));
    newurl.setParameter(FM_FILECOLLECTION_COUNT, String.valueOf(data.filecollection.size()));

    if (data.error != null) {
      newurl.setParameter(FM_FILECOLLECTION_ERROR, data.error);
    }

    context.setUrl(newurl);

    if (data.error != null) {
      return null;
    }

    return getDefaultRapidSelectorExpr();
  }

  /**
   * Renumber the files in the provided {@link ArrayList} starting at the
   * provided startnumber or higher as needed to not overlap with the number
   * associated with {@link FileData} objects that are references to persisted
   * files.
   *
   * @param list The file list to renumber.
   *
   * @param startnumber The first number to use in the renumber process.
   *        {@code FileData} objects that are references to persisted files
   *        are not renumbered.
   */
  private final void renumber(ArrayList<FileData> list, int startnumber) {
    for (FileData fd: list) {
      if (fd.isReferenceToPersistedFile()) {
        if (startnumber <= fd.getNumber()) {
          startnumber = fd.getNumber() + 1;
        }
      } else {
        fd.setNumber(startnumber++);
      }
    }
  }
}

/*
 * Renders a license editor page and saves licenses for users who may author in the journal's Buy
 * space. generate checks that access, then runs process on the pressed submit button, and finally
 * display fills an SDL template. process fills licenseHash, through licenseWriteProps, from one of
 * three sources: the current entry's attachment, an uploaded license file, or the submitted form.
 * It may then reset licenseHash to new-license defaults. On save, it checks the user's password,
 * creates a Buy entry and redirects to it. licenseHash, license, heading and desc are the state
 * shared between process and display.
 */
package util.license;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropertyAdapters;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CLicenseInfo;
import tsi.admin.UserAdmin;
import tsi.http.TsiServletRequest;
import tsi.license.LicenseHelper;

public class License extends TractionView
{
  /**
   * Key under which license.allowOwner() is copied into licenseHash, and the form checkbox read
   * back in the ownerkeys case.
   */
  private static final String PROP_NAME_ALLOW_OWNER = "allowowner";

  protected static final String DEFAULT_COUNTRY = "United States";

  public static final String VIEW_TYPE = "license";

  /**
   * Compared against the trigger in process; any other non-null trigger only rebuilds the license
   * from the form.
   */
  public static String TRIGGER_LOAD_LICENSE = "Load License";
  public static String TRIGGER_NEW_LICENSE = "New License";
  public static String TRIGGER_SAVE_LICENSE = "Save License";

  public static final String KEY_LICENSE = "license";
  public static final String KEY_EDITS = "edits";
  public static final String KEY_ID = "id";
  public static final String KEY_ROW = "row";
  public static final String KEY_PROJ = "proj";
  public static final String KEY_DESC = "desc";
  public static final String KEY_PASSWD = "password";

  /**
   * Form values that must be computed before CLicenseInfo reads them; licenseProps puts these in
   * front of the plain request data, and the default case returns null for every other name.
   */
  private final GetProperty specialLicenseFormProperties = new GetProperty() {

    @Override
    public final String getProperty(String propName) {
      switch (StringUtils.defaultString(propName)) {

      case "type":
        // The form field is named lictype, while the license reads it as "type".
        return SimpleProperties.loadString(requestData(), "lictype");

      case "allowsecure":
        // If SSL is generally off...
        boolean allowSSL = SimpleProperties.loadBoolean(requestData(), "allowssl", false);
        // With allowssl unchecked the answer is "0", whatever allowsecure holds.
        if (!allowSSL) {
          return "0";
        }

        // Default to 3 unless a value was already selected.
        int allowSecure = SimpleProperties.loadInt(requestData(), "allowsecure", -1);
        // Absent or non-positive values (absent loads as -1) become "3"; e.g. allowssl on and
        // allowsecure 2 gives "2", allowsecure missing gives "3".
        if (allowSecure <= 0) {
          return "3";
        }

        // Keep the one set already...
        return NativeTypeConversion.intToString(allowSecure);

      case "ownerkeys":

        ArrayList<String> ownerKeys = new ArrayList<>();
        SimpleProperties.loadList(requestData(), "ownerkeys", ownerKeys, 1);

        String masterKey = requestData().getProperty("masterkey");
        // Makes the owner-key list follow the checkbox: the master key is added once when checked
        // and removed when unchecked; e.g. keys [a], master m, box checked gives [a, m].
        if (SimpleProperties.loadBoolean(requestData(), PROP_NAME_ALLOW_OWNER, false)) {
          if (!ownerKeys.contains(masterKey)) {
            ownerKeys.add(masterKey);
          }

        } else {
          ownerKeys.remove(masterKey);
        }

        return NativeTypeConversion.list2string(ownerKeys, true);

      case "other_components":

        // Collect the checked standard modules from the "other" checkboxes.
        List<String> otherList = new ArrayList<>();

        GetProperty otherProps = requestData().getNamespace("other");
        // Keeps only standard module names whose checkbox under the "other" namespace is checked,
        // in the order getStandardModuleNames returns them.
        for (String standardModuleName : CLicenseInfo.getStandardModuleNames()) {
          addIfMatched(otherProps, standardModuleName, otherList);
        }

        // grab the others that are checked and then add any custom modules that
        // were specified in the "other_custom" field which is really just a big
        // string property...
        String otherStr = FormUtil.join(otherList, ',');
        String customStr = otherProps.getProperty("custom");
        // E.g. A and B checked with custom " X " gives "A,B,X"; with nothing checked the custom
        // text is returned as typed, untrimmed.
        if (StringUtils.isBlank(customStr)) {
          return otherStr;

        } else if (otherStr.isEmpty()) {
          return customStr;

        } else {
          return otherStr + ',' + customStr.trim();
        }

      default:
        return null;
      }
    }

    private final void addIfMatched(GetProperty otherProps, String name, List<String> otherList) {
      if (SimpleProperties.loadBoolean(otherProps, name)) {
        otherList.add(name);
      }
    }

    public final String[] getPropertyNames() {
      return new String[] {
          "type",
          "allowsecure",
          "ownerkeys", };
    }

  };

  /**
   * The data being modified, shown in the form.
   */
  private final Map<String, String> licenseHash = new Hashtable<>();

  /**
   * The write properties for the licence which go in and out of the
   * licenseHash
   */
  private final PutProperty licenseWriteProps = PropertyAdapters
      .wrapNullIsEmptyString(SimpleProperties.asPutProperty(licenseHash));

  /**
   * Set by process from an entry, an upload or the form; saveLicense submits this object.
   */
  private CLicenseInfo license = null;

  /**
   * Wraps the requestData method reference rather than its result, so each lookup asks the context
   * for the request data.
   */
  private final GetProperty generalLicenseProps = DynamicForwardingGetProperty
      .wrap(this::requestData);

  /**
   * Computed values first; names the special source does not handle come from the request data.
   */
  private final GetProperty licenseProps = specialLicenseFormProperties
      .withDefaults(generalLicenseProps);

  private CTractionUrl url = null;

  /**
   * When still null at display time, the template gets "Create or Modify a License".
   */
  private String heading = null;
  private String desc = null;
  /**
   * Read from the URL in init and checked against the user's account only on Save License.
   */
  private String password = null;

  @Override
  public void init(Context context)
  {
    super.init(context);

    // Kept so loadCurrentEntryByDefault can find the entry being viewed.
    url = context.getUrl();

    desc = SimpleProperties.loadString(url, KEY_DESC, "");
    password = SimpleProperties.loadString(url, KEY_PASSWD, "");
  }

  /**
   * Fails with TractionRuntimeException when the journal has no valid Buy space, before any form
   * handling.
   */
  public void generate() throws java.io.IOException
  {
    context.getHttpResponse().setContentType("text/html");

    Project buyProject = LicenseHelper.getBuyProject(context);
    if (!buyProject.isValid()) {
      throw new TractionRuntimeException("There is no 'Buy' space in this journal.");
    }

    // Ensure we have permission!
    try {
      context.getSecurityManager().checkAuthorX(buyProject);
    } catch (AuthenticationException e) {
      TractionSecurityException.sendLoginPrompt(e, context);
    }

    // Null when no submit button was pressed, which process treats as a first visit.
    String trigger = context.getFormParser().findTrigger();

    // Temporary files of the request are deleted whether processing succeeds or fails, and before
    // the page is rendered.
    try {
      process(trigger);
    } catch (IOException e) {
      throw new TractionRuntimeException(e);
    } finally {
      // Delete temporary files of the request
      FileUtil.deleteTemporaryFiles(context);
    }

    // Runs after process, so the page shows whatever licenseHash and heading process left.
    display();
  }

  public int getVolumeIndex()
  {
    return 0;
  }

  /**
   * Chooses from licenseHash: isfree5 true wins; projects 2 with accounts 3 gives communicator;
   * projects 5 with accounts 15 (the new-license defaults) gives teampage15; anything else,
   * including missing values parsed as -1, gives teampage.
   */
  private final String getProductId()
  {
    boolean isFree5 = NativeTypeConversion.string2boolean(licenseHash.get("isfree5"), false);
    if (isFree5) {
      return "free5";
    }

    int projs = NativeTypeConversion.string2int(licenseHash.get("projects"), -1);
    int users = NativeTypeConversion.string2int(licenseHash.get("accounts"), -1);

    if (projs == 2 && users == 3) {
      return "communicator";
    } else if (projs == 5 && users == 15) {
      return "teampage15";
    } else {
      return "teampage";
    }
  }

  /**
   * remove all standard components and show anything else
   */
  private final String getOtherCustom()
  {
    // Splits the stored list, drops the standard module names and rejoins the rest with commas, so
    // the custom field shows only what the checkboxes cannot.
    String otherStr = licenseHash.get("other_components");

    if (StringUtils.isBlank(otherStr)) {
      return "";
    }

    List<String> otherList = new ArrayList<>();
    NativeTypeConversion.stringToList(otherStr, otherList);

    Predicate<Object> p = PredicatesUtil.onlyOtherThanThese(CLicenseInfo.getStandardModuleNames());
    return FormUtil.join(Iterables.filter(otherList, p::test), ',');
  }

  private final void display() throws IOException
  {
    // Search selector with the current license id embedded between quotes.
    String idSearchUrl = context.getUrl().getUrlGenerator()
        .rapidSelector("/cba ::* c(\"" + licenseHash.get("id") + "\")");

    // Template looked up by the name util.license.license; if it cannot be found, a
    // ConfigurationException is raised instead of rendering.
    SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context,
        "util.license.license");
    if (!sdl.isValid()) {
      throw new ConfigurationException("Missing util/license/license.sdl?");
    }

    Scope scope = sdl.getScope();
    scope.setVariable("heading", StringUtils.defaultString(heading,"Create or Modify a License"));
    scope.setVariable("licenseInfo", licenseHash);
    scope.setVariable("addrTypes", LicenseHelper.getAddressTypes());
    scope.setVariable(KEY_DESC, desc);
    scope.setVariable("idSearchUrl", idSearchUrl);
    scope.setVariable("productId", getProductId());
    scope.setVariable("otherCustom", getOtherCustom());
    // Writes the page straight to the response writer.
    sdl.eval(context.getWriter());
  }

  private final void saveLicense()
      throws SubmitException, IOException, ViewCompleteException
  {
    // Creates the Buy entry as the current user from license and desc, redirects to it, then
    // throws ViewCompleteException so that display never runs for this request.
    TractionId saved = LicenseHelper
        .createBuyEntryForLicense(context.getUser(), license, desc);
    String url = context.getUrl().getUrlGenerator().singleEntry(saved);
    context.getServletResponse().sendRedirect(url);
    throw new ViewCompleteException();
  }

  private final boolean loadLicense()
  {
    // Browser id is verified before the upload is looked at.
    context.getSecurityManager().checkBrowserIdX(context);

    List<? extends TempFile> files = context.getRequest().getFiles();
    // Only the first uploaded file is used; any extra files are logged and ignored.
    if (files.isEmpty()) {
      context.getTractionView().addErrorMessage("Upload failed.");
      return false;
    }

    if (files.size() > 1) {
      Debug.logWarning("More than 1 license file uploaded?");
    }

    TempFile licenseUpload = files.get(0);
    String uploadError = licenseUpload.getErrorMessage();

    if (uploadError != null) {
      context.getTractionView().addErrorMessage(uploadError);
      return false;
    }

    // An invalid or incomplete license adds an error and returns false with licenseHash untouched.
    license = CLicenseInfo.load(licenseUpload);
    if (license.isBogus() || license.isMissing()) {
      context.getTractionView().addErrorMessage("The license was invalid or incomplete.");
      return false;
    }

    // Copy the license into the hash table for display.
    license.writeEditable(licenseWriteProps);
    // Both editable and full data are copied, plus allowowner, so the form checkbox reflects the
    // loaded license.
    license.writeAllData(licenseWriteProps);
    SimpleProperties.saveBoolean(licenseWriteProps, PROP_NAME_ALLOW_OWNER, license.allowOwner());

    // Deleted here only on success; on failure the generic temporary file cleanup in generate
    // removes it.
    licenseUpload.delete();

    return true;
  }

  /**
   * Load the current entry if there is one and it a valid license chunk.
   * 
   * @return true if loaded
   */
  private final boolean loadCurrentEntryByDefault()
  {
    // Every failed step returns false without touching license or licenseHash, letting process
    // fall back to a new license.
    TractionId currentEntryId = url.getEntry();
    if (null == currentEntryId || !currentEntryId.isValid()) {
      return false;
    }

    // Attachment id built from the current entry's project and entry with the fixed values 1 and
    // 2.
    TractionId licenseAttachmentId = context.getSdkFactory().createTractionId(currentEntryId.getProject(),
        currentEntryId.getEntry(), 1, 2);
    if (null == licenseAttachmentId || !licenseAttachmentId.isValid()) {
      return false;
    }

    File licenseFile = LicenseHelper.getAttachmentFile(context, licenseAttachmentId);
    if (null == licenseFile || !licenseFile.exists()) {
      return false;
    }

    byte[] licenseData = LicenseHelper.getData(licenseFile);

    if (null == licenseData) {
      return false;
    }

    CLicenseInfo currentLicense = LicenseHelper.getLicenseFromData(licenseData);
    if (null == currentLicense) {
      return false;
    }

    // if we get here the license chunk is valid and we good to go...
    license = currentLicense;

    // Copy the license into the hash table for display.
    license.writeEditable(licenseWriteProps);
    license.writeAllData(licenseWriteProps);
    SimpleProperties.saveBoolean(licenseWriteProps, PROP_NAME_ALLOW_OWNER, license.allowOwner());
    // When the license has no maintenance date but has an expiration, the expiration is shown as
    // maintenance, formatted in the server's default time zone.
    if (license.getMaintenance() == null && license.getExpiration() != null) {
      SimpleProperties.saveUrlDate(licenseWriteProps, "maintenance", license.getExpiration(),
          TimeZone.getDefault());
    }

    // desc is passed to createBuyEntryForLicense on save, so the new entry names the entry it
    // updates.
    heading = "Editing license from " + licenseAttachmentId;
    desc = "Updates " + currentEntryId + "\r\n";

    return true;
  }

  private final void process(String trigger) throws java.io.IOException
  {
    // If they didn't hit a button then use the space/entry
    // if we can.
    if (null == trigger && loadCurrentEntryByDefault()) {
      return;
    }

    // desc is cleared after an upload whether or not loading succeeded.
    if (TRIGGER_LOAD_LICENSE.equals(trigger)) {
      // if upload was successful, attach license info...
      if (loadLicense()) {
        heading = "Editing Uploaded License";
      }

      // reset the description
      desc = "";
    } else {
      // Build the license from the submitted form.
      license = CLicenseInfo.readEditableCreate(licenseProps.toReadOnly());

      // Read the non-editable fields from the form
      license.readAllData(licenseProps.toReadOnly());

      // Copy the license into the hash table for display.
      license.writeEditable(licenseWriteProps);
      license.writeAllData(licenseWriteProps);
      SimpleProperties.saveBoolean(licenseWriteProps, PROP_NAME_ALLOW_OWNER, license.allowOwner());
    }

    // Clearing discards any form values copied just above; the license object keeps what was read
    // from the form.
    if (TRIGGER_NEW_LICENSE.equals(trigger) || null == trigger) {
      licenseHash.clear();
      heading = "Create a New License";
      desc = "";

      // Defaults: address type at index 1 of getAddressTypes, and 15 accounts with 5 projects,
      // which getProductId maps to teampage15.
      SimpleProperties.saveString(licenseWriteProps, "addrtype",
          LicenseHelper.getAddressTypes()[1]);
      SimpleProperties.saveInt(licenseWriteProps, "accounts", 15);
      SimpleProperties.saveInt(licenseWriteProps, "projects", 5);
      SimpleProperties.saveBoolean(licenseWriteProps, "allowoutlook", true);
      SimpleProperties.saveBoolean(licenseWriteProps, "allowpalm", true);
      SimpleProperties.saveInt(licenseWriteProps, "allowsecure", 3);
      SimpleProperties.saveBoolean(licenseWriteProps, "allowvisitor", true);

      // generated values
      SimpleProperties.saveString(licenseWriteProps, KEY_ID, guidgen.generateLicenseId());

      // A fresh license id, master key and owner password are generated on every New License or
      // first-visit request.
      String ownerKey = guidgen.generateOwnerKey();
      SimpleProperties.saveString(licenseWriteProps, "masterkey", ownerKey);
      SimpleProperties.saveString(licenseWriteProps, "ownerpassword", guidgen.generateOwnerPassword());

      SimpleProperties.saveInt(licenseWriteProps, "type", 0);

      // Dates are written in the URL date format using the thread's time zone.
      DateFormat df = DateFormats.getUrlDateFormat(ThreadLocalData.getTimeZone());
      Date d = new Date();
      Calendar c = DateFormats.getGregorianCalendar();
      c.setTime(d);

      // fill in default create date
      SimpleProperties.saveString(licenseWriteProps, "created", df.format(c.getTime()));

      // fill in default expiration date
      c.add(Calendar.MONTH, 1);
      // Expiry is one month and one day ahead; e.g. created 31 January in a non-leap year gives 28
      // February, then 1 March.
      c.add(Calendar.DAY_OF_MONTH, 1);
      SimpleProperties.saveString(licenseWriteProps, "expires", df.format(c.getTime()));

      // fill in default maintenance date
      c.setTime(d);
      c.add(Calendar.YEAR, 1);
      SimpleProperties.saveString(licenseWriteProps, "maintenance", df.format(c.getTime()));
    }

    if (TRIGGER_SAVE_LICENSE.equals(trigger)) {
      context.getSecurityManager().checkBrowserIdX(context);

      // The password comes from the URL; the request is cast to the type UserAdmin expects.
      boolean passwdMatches = UserAdmin.checkPassword(context.getUser().getName(),
          password, (TsiServletRequest) (Object) context.getRequest());

      // On success saveLicense redirects and does not return normally.
      if (passwdMatches) {
        try {
          saveLicense();
        } catch (SubmitAuthenticationException e) {
          // An authentication failure during submit shows a login prompt from its cause; other
          // submit failures appear as an error on the redisplayed form.
          TractionSecurityException.sendLoginPrompt(e.getCause(), context);
        } catch (SubmitException e) {
          context.getTractionView().addErrorMessage(e.getMessage());
        }
      } else {
        // The form keeps its values in licenseHash so the user can retry.
        context.getTractionView().addErrorMessage("Password incorrect.");
      }
    }
  }

  /**
   * Convenience to return the read-only request data back to the outer
   * class.
   */
  private final GetProperty requestData()
  {
    // Looked up from the context on every call; both licenseProps and specialLicenseFormProperties
    // read through here.
    return context.getRequest().getRequestData();
  }
}

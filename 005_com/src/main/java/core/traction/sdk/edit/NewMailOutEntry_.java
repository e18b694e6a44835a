package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewMailOutEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import tsi.util.RsExpressionUtil;

/**
 * Create a sentmailout record.
 **/
public class NewMailOutEntry_ extends NewMailEntry_ implements NewMailOutEntry
{
  /**
   * Create a new mailed out entry.
   * 
   * @param context
   * @param proj
   *          the project
   * @param logContent
   *          whether to include the current body of the entry, and title, in the entry.
   * @throws AuthenticationException
   * @throws MailConfigurationException
   **/
  public static final NewMailOutEntry_ createNewMailOutEntry(Context context, Project proj,
      boolean logContent) throws AuthenticationException, MailConfigurationException
  {
    // The record type chooses whether content is logged: 150 logs the title and body, 5 does not.
    // getLogMessage reads this value back.
    int recordType = logContent ? 150 : 5;
    return new NewMailOutEntry_(context, context.getUser(), proj, recordType);
  }

  /**
   * The IDs of the main entries.
   **/
  protected ArrayList<TractionId> mainEntries = new ArrayList<TractionId>();

  /**
   * The IDs of the entries in the threads.
   **/
  protected HashMap<String, ArrayList<TractionId>> mainEntry2threadEntries = new HashMap<String, ArrayList<TractionId>>();

  /**
   * Whether to log the content (title, and body) of new entry.
   **/
  protected boolean logContent;

  /**
   * The modified content of this mail - ie: html body stripped of unsupported content.
   **/
  private String modifiedContent;

  protected NewMailOutEntry_(Context context, User user, Project proj, int recordType)
      throws AuthenticationException, MailConfigurationException
  {
    super(context, user, proj, recordType);
  }

  /**
   * @see com.bralatix.sdk.edit.NewMailOutEntry#sendEntry(com.bralatix.sdk.TractionId)
   */
  @Override
  public void sendEntry(TractionId target)
  {
    mainEntries.add(target);
  }

  /**
   * @see com.bralatix.sdk.edit.NewMailOutEntry#sendThread(com.bralatix.sdk.TractionId)
   */
  @Override
  public void sendThread(TractionId threadRoot)
  {
    // A thread root is recorded exactly like a single entry. Comments are only added through
    // mainEntry2threadEntries.
    mainEntries.add(threadRoot);
  }

  /**
   * @see com.bralatix.sdk.edit.NewMailOutEntry#getSentEntries()
   */
  @Override
  public TractionId[] getSentEntries()
  {
    return mainEntries.toArray(new TractionId[mainEntries.size()]);
  }

  /**
   * @see com.bralatix.sdk.edit.NewMailOutEntry#getSentComments(com.bralatix.sdk.TractionId)
   */
  @Override
  public TractionId[] getSentComments(TractionId mainEntry)
  {
    ArrayList<TractionId> thread = mainEntry2threadEntries.get(mainEntry.toString());
    // Lookup uses the id's string form. An entry with no recorded thread gives null rather than an
    // empty array.
    return thread == null ? null : thread.toArray(new TractionId[thread.size()]);
  }

  /**
   * @see com.bralatix.sdk.edit.NewMailOutEntry#getLogMessage()
   */
  @Override
  public boolean getLogMessage()
  {
    return recordType == 150;
  }

  /**
   * Set the modified content of the entry.
   * 
   * @param modifiedContent
   *          the full html content for the body of this mail.
   **/
  @Override
  public void setModifiedContent(String modifiedContent)
  {
    this.modifiedContent = modifiedContent;
  }

  /**
   * Add the attachment.
   **/
  @Override
  protected void setupOperations() throws SubmitException
  {
    super.setupOperations();
    // The attachment is added even when setModifiedContent was never called, in which case its
    // content is null.
    this.addAttachmentInternal("emailed-entry.html", modifiedContent, "text/html");
  }

  /**
   * The emails relationship to the main and comments.
   **/
  @Override
  protected void addCustomRelationships(Writer writer) throws IOException
  {
    for (TractionId mainEntry : mainEntries)
    {
      String mainIdStr = mainEntry.toString();
      Debug.edit.println("Using emails target=", mainIdStr);
      // One emails relationship is written for each main entry, followed by one for each of its
      // thread entries, if any.
      RsExpressionUtil.writeInternalRsBlock("this +:response:emails " + mainIdStr, writer);
      ArrayList<TractionId> threadEntries = mainEntry2threadEntries.get(mainIdStr);
      if (threadEntries == null) continue;
      for (TractionId threadEntry : threadEntries)
      {
        String threadIdStr = threadEntry.toString();
        Debug.edit.println("Using emails (comment) target=", threadIdStr);
        RsExpressionUtil.writeInternalRsBlock("this +:response:emails " + threadIdStr, writer);
      }
    }
  }

  /**
   * Use a specific checkEmailOutX permission.
   **/
  @Override
  protected void checkPermissions() throws AuthenticationException, LicenseException,
      ConfigurationException, MessageException, NamingCollisionException
  {
    // The email-out permission is checked before the inherited checks, so that failure is reported
    // first.
    getSecurityManager().checkEmailOutX();
    super.checkPermissions();
  }

  @Override
  protected Stats.Counter getStatsCounter()
  {
    return Stats.email_sent;
  }

  /**
   * Set a default title for the case when no subject line has been set.
   **/
  @Override
  public boolean setDefaultTitle()
  {
    // A title made only of whitespace counts as missing.
    boolean hasTitle = getTitle() != null && getTitle().trim().length() > 0;
    // pull the title from the main target if there is only one
    if (!hasTitle && mainEntries != null && mainEntries.size() == 1)
    {
      hasTitle = setDefaultTitleFromTarget(mainEntries.get(0));
    }
    if (!hasTitle)
    {
      // After this point a title always exists, so the method always returns true.
      modifyTitle(i18n.core("mailhandler_mulitple_entries_message_title"));
      hasTitle = true;
    }
    return hasTitle;
  }

  @Override
  protected void setupEmail()
  {

  }
}

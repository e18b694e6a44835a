package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.NewMailEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * Base tag for setting up new email entries.
 *
 * @param <N>
 *          the type of {@link NewMailEntry} this tag deals with
 */
public abstract class NewMailEntryTag<N extends NewMailEntry> extends NewEntryTag<N> {
    protected NewMailEntryTag(Configuration config) {
        super(config);
    }


  /**
   * The addresses in "from" in the addressfield.
   */
  public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_FROM = "edit.email.addressfield.from";

  /*
   * The addresses in "to" in the addressfield.
   */
  public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_TO = "edit.email.addressfield.to";

  /*
   * The addresses in "cc" in the addressfield.
   */
  public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_CC = "edit.email.addressfield.cc";

  /*
   * The addresses in "bcc" in the addressfield.
   */
  public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_BCC = "edit.email.addressfield.bcc";

  /*
   * The addresses in "reply-to" in the addressfield.
   */
  public static final String VAR_EDIT_EMAIL_ADDRESSFIELD_REPLYTO = "edit.email.addressfield.replyto";

  /**
   * The format of the email
   */
  public static final String VAR_EDIT_EMAIL_FORMAT = "edit.email.format";

  /**
   * whether the format of the email is locked
   */
  public static final String VAR_EDIT_EMAIL_FORMAT_LOCKED = "edit.email.format.locked";

  /**
   * whether the email includes links back from email to traction
   */
  public static final String VAR_EDIT_EMAIL_INCLUDE_LINKS = "edit.email.include.links";

  /**
   * whether to display the setting of whether the email includes links back from email to traction
   */
  public static final String VAR_EDIT_EMAIL_INCLUDE_LINKS_DISPLAY = "edit.email.include.links.display";

  /**
   * whether the email includes links back from email to traction is locked
   */
  public static final String VAR_EDIT_EMAIL_INCLUDE_LINKS_LOCKED = "edit.email.include.links.locked";

  /**
   * whether the email configuration is in error
   */
  public static final String VAR_EDIT_EMAIL_CONFIGURATION_ERROR = "edit.email.configurationerror";

  /**
   * An operation applying the addresses in the {@link String} argument to a
   * {@link NewMailEntry}, such as {@link NewMailEntry#setFrom(String)} or a
   * {@link Message.SupportedRecipientType}-specific multiple-address set method.
   */
  @FunctionalInterface
  protected interface AddressesOperation {

    /**
     * Apply addressesField to the {@link NewMailEntry}.
     */
    public void apply(NewMailEntry mailEntry, String addressesField) throws AddressException;

  }

  /**
   * Apply the {@link AddressesOperation} to the {@link NewMailEntry} with the given
   * addressesField if it is not blank; invalid addresses are logged.
   */

  protected final static void
      setAddress(final NewMailEntry mailEntry, final AddressesOperation adder, final String addressesField) {
    // Blank or null fields are skipped, so an empty form field never clears addresses that are
    // already set.
    if (StringUtils.isNotBlank(addressesField)) {
      try {
        adder.apply(mailEntry, addressesField);
      } catch (final AddressException e) {
        Debug.logWarning(Debug.sdltag, e, "Failed to set addresses " + addressesField);
      }
    }
  }

  /**
   * Apply the addresses, format and link settings to the {@link NewMailEntry}, then
   * {@link #modifyNewMailEntry(Scope, EditFormData, NewMailEntry)}.
   *
   * @param scope
   *          the op scope
   * @param formData
   *          the {@link EditFormData} populated from the form request
   * @param newMailEntry
   *          the {@link NewMailEntry} loaded, ready for any special modifications to be
   *          loaded
   */
  @Override
  protected final void modifyNewEntryCustom(
    final Scope scope, final EditFormData formData, final N newMailEntry
  ) {
    // Each field goes through setAddress, so one bad field does not stop the others; from and
    // reply-to take a single value, while to, cc and bcc use the recipient type's multiple-address
    // method.
    setAddress(newMailEntry, NewMailEntry::setFrom, getFromAddress(scope, formData, newMailEntry));
    setAddress(newMailEntry, Message.SupportedRecipientType.TO::applyMultiple, getToAddresses(scope, formData, newMailEntry));
    setAddress(newMailEntry, Message.SupportedRecipientType.CC::applyMultiple, getCcAddresses(scope, formData, newMailEntry));
    setAddress(newMailEntry, Message.SupportedRecipientType.BCC::applyMultiple, getBccAddresses(scope, formData, newMailEntry));
    setAddress(newMailEntry, NewMailEntry::setReplyTo, getReplyToAddress(scope, formData, newMailEntry));
    // Format and link settings change only when the form sends them; null keeps whatever the entry
    // already has.
    if (formData.emailFormat != null) {
      newMailEntry.setMessageFormat(formData.emailFormat);
    }
    if (formData.emailIncludeTractionLinks != null) {
      newMailEntry.setIncludeTractionLinks(formData.emailIncludeTractionLinks);
    }
    // Type-specific changes run last so they can override the address, format and link settings.
    modifyNewMailEntry(scope, formData, newMailEntry);
  }

  /**
   * Modify the scope with the information from the created {@link NewMailEntry}
   * (when {@link #tryToSetUpNewEntry(Scope, EditFormData)} is successful).
   * <p>
   * <DL>
   * <DT>{@link #VAR_EDIT_EMAIL_ADDRESSFIELD_FROM}, {@link #VAR_EDIT_EMAIL_ADDRESSFIELD_TO},
   * {@link #VAR_EDIT_EMAIL_ADDRESSFIELD_CC}, {@link #VAR_EDIT_EMAIL_ADDRESSFIELD_BCC}
   * and {@link #VAR_EDIT_EMAIL_ADDRESSFIELD_REPLYTO}.
   * <DD>The values of the relevant addresses of this email.
   * <DT>{@link #VAR_EDIT_EMAIL_INCLUDE_LINKS}
   * <DD>whether the email includes links.
   * <DT>{@link #VAR_EDIT_EMAIL_FORMAT}
   * <DD>The lower-case name of the format of the email
   * </DL>
   */
  @Override
  protected final void modifyScopeForSuccessCustom(
    final Scope scope, final EditFormData formData, final N newMailEntry
  ) {
    scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_FROM, newMailEntry.getFrom());
    scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_TO, newMailEntry.getRecipients(Message.SupportedRecipientType.TO));
    scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_CC, newMailEntry.getRecipients(Message.SupportedRecipientType.CC));
    scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_BCC, newMailEntry.getRecipients(Message.SupportedRecipientType.BCC));
    scope.setVariable(VAR_EDIT_EMAIL_ADDRESSFIELD_REPLYTO, newMailEntry.getReplyTo());
    // The format name is lower-cased for templates, for example a format named HTML becomes
    // "html".
    scope.setVariable(VAR_EDIT_EMAIL_FORMAT, newMailEntry.getMessageFormat().name().toLowerCase());
    scope.putBooleanProperty(VAR_EDIT_EMAIL_FORMAT_LOCKED, newMailEntry.isMessageFormatLocked());
    scope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LINKS, newMailEntry.getIncludeTractionLinks());
    scope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LINKS_LOCKED, newMailEntry.isIncludeTractionLinksLocked());
    // Whether the include-links option is shown is decided by the subclass; the base class always
    // shows it.
    scope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LINKS_DISPLAY, includeLinksDislpay(scope, formData, newMailEntry));
    // Runs after the shared mail values are set so the subclass can read or replace them.
    modifyScopeForSuccessfulNewMailEntry(scope, formData, newMailEntry);
  }

  /**
   * Modify the scope with the information from the created {@link NewMailEntry}
   * (when {@link #tryToSetUpNewEntry(Scope, EditFormData)} is successful) in a
   * simple type-specific manner.
   *
   * @param scope
   *          operative scope
   * @param formData
   *          form data; may omit address information
   * @param newMailEntry
   *          the email object being created
   */
  protected abstract void
      modifyScopeForSuccessfulNewMailEntry(Scope scope, final EditFormData formData, final N newMailEntry);

  /**
   * Apply additional type-specific modifications to an {@link NewMailEntry} to be loaded preparatory
   * to opening the form to the user.
   *
   * @param scope
   *          the op scope
   * @param formData
   *          the {@link EditFormData} populated from the form request
   * @param newMailEntry
   *          the {@link NewMailEntry} loaded, ready for any special modifications to be
   *          loaded
   */
  protected abstract void modifyNewMailEntry(Scope scope, final EditFormData formData, final N newMailEntry);

  /**
   * Get whether to display the option allowing the user to choose whether to allow traction links from the email. Default implementation returns <TT>true</TT>.
   */
  protected boolean includeLinksDislpay(final Scope scope, final EditFormData formData, final N newMail) {
    return true;
  }

  /**
   * Get the default addresses for the addresses in the "to" field of the email
   * before any further processing. The default implementation returns
   * <TT>null</TT>. Extending classes may override it to provide a default "to"
   * field.
   */
  protected String getDefaultToAddresses(final Scope scope, final EditFormData formData, final N newMailEntry) {
    return null;
  }

  /**
   * Get the value for the addresses in "from" in the addressfield. Unless overridden The
   * default implementation returns {@link EditFormData#emailFrom}.
   */
  protected String getFromAddress(final Scope scope, final EditFormData formData, final N newMailEntry) {
    return formData.emailFrom;
  }

  /**
   * Get the value for the addresses in "to" in the addressfield. Unless overridden The
   * default behavior is to return the value for the "to" from {@link EditFormData}
   * if it is set, and otherwise {@link #getDefaultToAddresses(Scope, EditFormData, NewMailEntry)}.
   */
  protected String getToAddresses(final Scope scope, final EditFormData formData, final N newMailEntry) {
    // An empty string from the form counts as set and suppresses the default; only null falls back
    // to getDefaultToAddresses.
    if (formData.emailTo != null) {
      return formData.emailTo;
    } else {
      return getDefaultToAddresses(scope, formData, newMailEntry);
    }
  }

  /**
   * Get the value for the addresses in "cc" in the addressfield. Unless overridden The
   * default implementation returns {@link EditFormData#emailCc}.
   */
  protected String getCcAddresses(final Scope scope, final EditFormData formData, final N newMailEntry) {
    return formData.emailCc;
  }

  /**
   * Get the value for the addresses in "bcc" in the addressfield. Unless overridden The
   * default behavior is to return the value for the "bcc" from {@link EditFormData}, if it is set,
   * and otherwise, if the form is not yet processed and the user prefers to be bcc'd, the
   * preferred email address of the current user with a friendly name.
   */
  protected String getBccAddresses(final Scope scope, final EditFormData formData, final N newMailEntry) {
    // The bcc-me preference is only applied on the first, unprocessed request; once the form has
    // been processed, a null bcc stays empty, so a user who removed their own address does not get
    // it back.
    if (formData.emailBcc != null) {
      return formData.emailBcc;
    } else if (!formData.processed) {
      final Context context = scope.getContext();
      // The emailbccme preference defaults to false when it is missing.
      if (SimpleProperties.loadBoolean(context.getPersonal().getPreferences().getProperties(), "emailbccme", false)) {
        return MailUtil.getPreferredEmailAddressWithFriendlyName(context, context.getUser());
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Get the value for the addresses in "reply-to" in the addressfield. Unless overridden The
   * default behavior is to return the value for the "reply-to" from {@link EditFormData}, if it is set,
   * and otherwise, if the form is not yet processed, the preferred email address of the current
   * user with a friendly name.
   */
  protected String getReplyToAddress(final Scope scope, final EditFormData formData, final N newMailEntry) {
    // As with bcc, reply-to is only filled with the user's own address before the form is
    // processed; unlike bcc it needs no preference.
    if (formData.emailReplyTo != null) {
      return formData.emailReplyTo;
    } else if (!formData.processed) {
      final Context context = scope.getContext();
      return MailUtil.getPreferredEmailAddressWithFriendlyName(context, context.getUser());
    } else {
      return null;
    }
  }

}

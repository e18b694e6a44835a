package tsi.sdk.data.entry;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewMailEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.httpclient.HttpCredentials;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.ValuesSink;

/**
 * a class that can take the propList references and apply them to the NewEntry,
 * with appropriate type safety. It is intended to be able to do this in one
 * pass through the values. It supports retaining handles on 'prior distilled
 * values'.
 */
public abstract class NewEntryValuesSink extends AbstractNewEntryHolder implements ValuesSink
{
    protected boolean didSetTitle;
    protected boolean didSetContent;

    public NewEntryValuesSink(NewContentEntry entry)
    {
        super(entry);
    }

    /**
     * AddressException from the mail fields is rethrown unchecked so the ValuesSink signature
     * stays free of checked exceptions.
     */
    @Override
    public void accept(String fieldName, GetProperty values)
    {
        try
        {
            applyStandard(fieldName, values);
        } catch (AddressException f)
        {
            // TODO: shouldn't most of these throw AuthenticationExceptions?
            throw new TractionRuntimeException(f);
        }
    }

    /**
     * Returns true for every field this class consumes, including ones it ignores or warns about;
     * false comes only from applyToOtherField. A null field name becomes "" and reaches the
     * default branch, where it fails the prefix test.
     */
    protected final boolean applyStandard(String fieldName, GetProperty values) throws AddressException
    {
        switch (StringUtils.defaultString(fieldName))
        {
            case "project":
                // the user has already chosen a project. Ignore
                return true;

            case "content":
                // A missing content value leaves the entry's content untouched and didSetContent
                // false, so an absent field differs from an empty one.
                String content = getContent(values);
                if (content != null)
                {
                    entry.setContent(content);
                    didSetContent = true;
                }
                return true;
            case "title":
                // Blank titles are skipped as well as null ones, so a submitted empty title never
                // clears an existing title.
                String title = getTitle(values);
                // does trap null as a result of forget delegate
                if (StringUtils.isNotBlank(title))
                {
                    if (entry instanceof NewMailEntry)
                    {
                        // apparently things sent to the polled mail inbox
                        // don't get decoded and need it. Just encoding
                        // everything won't work -- test involves and HTML
                        // character like '&'

                        entry.setTitle(HtmlUtil.getLiteralText(title));
                    } else
                    {
                        entry.setTitle(title);
                    }
                    didSetTitle = true;
                }
                return true;

            case "attachments":
                loadAttachmentsData(values.getNamespace("attachments"));
                return true;

            case "children":
                loadChildrenData(values.getNamespace("children"));
                return true;

            case "sections":
                loadSectionsData(values.getNamespace("sections"));
                return true;

            case "names":
                loadNamesData(values.getNamespace("names"));
                return true;

            case "publish":
                loadPublishData(values.getNamespace("publish"));
                return true;

            case "attach_urls":
                if (entry.attachmentsAllowed())
                {
                    entry.setAutomaticAttachmentCaptureOptions(
                            getAutomaticAttachmentCaptureOptions(
                                    values.getNamespace("attach_urls")));
                }
                return true;

            case "email_from":
                // Each email field needs a mail entry; without one the field is only warned about
                // and still counts as handled.
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    String from = getFrom(values);
                    if (from != null)
                        mail.setFrom(from);
                }
                return true;

            case "email_to":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    String to = getTo(values);
                    if (to != null)
                        mail.addRecipients(to, Message.SupportedRecipientType.TO);
                }
                return true;

            case "email_cc":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    String cc = getCc(values);
                    if (cc != null)
                        mail.addRecipients(cc, Message.SupportedRecipientType.CC);
                }
                return true;

            case "email_bcc":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    String bcc = getBcc(values);
                    if (bcc != null)
                        mail.addRecipients(bcc, Message.SupportedRecipientType.BCC);
                }
                return true;

            case "email_replyto":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    String replyTo = getReplyTo(values);
                    if (replyTo != null)
                        mail.setReplyTo(replyTo);
                }
                return true;

            case "email_include_links":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    // Unlike the address fields, these two always set a value, taking the server
                    // default when the form gives none.
                    mail.setIncludeTractionLinks(getIncludeLinks(values));
                }
                return true;

            case "email_format":
                if (mail == null)
                {
                    warnInapplicableField(fieldName, "no mail entry");
                } else
                {
                    mail.setMessageFormat(getMessageFormat(values));
                }
                return true;

            default:
                // Fields prefixed "property_" go to the entry properties with the prefix removed;
                // see applyToEntryPropertyField.
                if (StringUtils.startsWith(fieldName, "property_"))
                {
                    applyToEntryPropertyField(fieldName, values);
                    return true;
                } else
                {
                    return applyToOtherField(fieldName, values);
                }
        }
    }

    /////////////////
    // convenience
    /////////////////

    protected final Context getContext()
    {
        return entry.getContext();
    }

    /////////////////
    // extensible operations
    /////////////////

    protected void loadAttachmentsData(GetProperty attachmentValues)
    {
        // When attachments aren't allowed, any submitted attachment data is dropped without
        // notice.
        if (!entry.attachmentsAllowed())
            return;

        // return an empty list, which should be distinct from null
        List<FileData> attachments = getAttachments(attachmentValues);
        if (attachments != null)
        {
            entry.setAttachments(attachments);
        }
    }

    public void loadChildrenData(GetProperty childrenValues)
    {
        // Templates keep their children; form values for them are ignored.
        if (entry.isTemplate())
            return;

        // update, even if empty
        String childrenEncoded = SimpleProperties.loadString(childrenValues, "encoded", null);

        if (childrenEncoded != null)
        {
            entry.setChildrenEncoded(childrenEncoded);
        }
    }

    protected void loadSectionsData(GetProperty sectionValues)
    {
        String sectionsEncoded = SimpleProperties.loadString(sectionValues, "encoded", null);

        if (sectionsEncoded != null)
        {
            entry.setSectionsEncoded(sectionsEncoded);
        }
    }

    /**
     * load 'name data' from a form PropertyList
     */
    protected void loadNamesData(GetProperty nameValues)
    {
        // Templates keep their name-link state; form values for names are ignored.
        if (entry.isTemplate())
            return;

        // if there's no modified flag, assume that the form is used
        // exclusively for 'other changes' and intending to leave the
        // name state unchanged
        Boolean isUserModified = getBoolean(nameValues, "modified", false);
        Boolean linkByNames = getBoolean(nameValues, "active", false);

        // Both flags must be present; if either is missing the form is taken not to carry name
        // data and nothing changes.
        if (isUserModified == null || linkByNames == null)
        {
            // didn't set any values
            return;
        }

        // only save if on submit or was modified (does the second
        // of these ever happen?)
        if (forSubmit() || isUserModified)
        {
            List<PageNameState> nameStates = getPageNameStates(nameValues);
            // On submit the name state is always written, even if the user did not modify it.
            entry.setNameLinkData(linkByNames.booleanValue(), nameStates);
        }
    }

    public void loadPublishData(GetProperty publishValues)
    {
        // if there's no modified flag, assume that the form is used
        // exclusively for 'other changes' and intending to leave the
        // publish state unchanged
        Boolean isUserModified = getBoolean(publishValues, "modified", false);
        // A null property name reads the namespace's own value, which carries the publish flag
        // itself.
        Boolean publishOnSubmit = getBoolean(publishValues, null, false);

        if (isUserModified == null || publishOnSubmit == null)
        {
            // didn't set any values
            return;
        }

        // Unlike names, publish state is applied only when the user changed it, whether or not
        // this is a submit.
        if (!isUserModified)
            return;

        entry.setPublishOnSubmit(publishOnSubmit);
    }

    /**
     * apply a field with the appropriate prefix to the
     * entry properties
     */
    protected void applyToEntryPropertyField(String fieldName, GetProperty values)
    {
        String propertyValue = SimpleProperties.loadString(values, fieldName);

        if (propertyValue != null)
        {
            // 9 is the length of "property_", so "property_color" stores under "color".
            String propertyName = fieldName.substring(9);

            // handle the NULL case -- careful about this as ww work out what the protocol should be
            // TODO: figure out the "standard" protocol to pass things around
            if ("%NULL!".equals(propertyValue))
                propertyValue = null;

            // Storing null here stands for clearing the property rather than leaving it alone.
            entryProperties.putProperty(propertyName, propertyValue);
        }
    }

    /**
     * apply a field that this class can't understand.
     * 
     * @return false if the field was rejected. Often this is ignored, but
     *         sometimes not.
     */
    protected boolean applyToOtherField(String fieldName, GetProperty values)
    {
        return false;
    }

    /**
     * this distinguishes loading from a UI round trip than for submit
     */
    protected abstract boolean forSubmit();

    /**
     * finish processing the ValuesSource by handling the remaining field names.
     * Applies any remaining 'other' value defaults that didn't get handled for
     * whatever reason.
     */
    @Override
    public void finish(Set<String> keys, GetProperty values)
    {
        defaultHandleOther(keys, values);
    }

    /**
     * handle anything that didn't apply. Currently this does nothing.
     */
    protected final void defaultHandleOther(Collection<String> keys, GetProperty values)
    {
        // do nothing
    }

    /////////////////
    // extensible helpers
    /////////////////

    protected String getContent(GetProperty values)
    {
        return SimpleProperties.loadString(values, "content", null);
    }

    protected String getTitle(GetProperty values)
    {
        return SimpleProperties.loadString(values, "title", null);
    }

    /**
     * Load FileData objects from a serialization
     */
    protected List<FileData> getAttachments(
            GetProperty attachmentValues)
    {
        return EditFormParser.getPreparedAttachmentsFileData(getContext(),
                EditFormParser.getExistingNewContentEntryProvider(entry), true,
                SimpleProperties.loadString(attachmentValues, null, null),
                null, null);
    }

    /**
     * the names state. Note that the list might end up empty
     */
    protected List<PageNameState> getPageNameStates(GetProperty nameValues)
    {
        return ComplexPropertyList
                .getListFromSerialization(
                        SimpleProperties.loadString(nameValues, "encoded", ""),
                        PageNameState.class);
    }

    /**
     * max of 3 URLs
     */
    protected NewContentEntry.AutomaticAttachmentCaptureOptions getAutomaticAttachmentCaptureOptions(GetProperty attachmentUrlValues)
    {
        List<String> urls = new ArrayList<String>();
        // At most 3 URLs are read; an empty result gives null, so no capture options replace the
        // current ones.
        SimpleProperties.loadList(attachmentUrlValues, null, urls, 3);
        if (CollectionsUtil.isNullOrEmpty(urls))
        {
            return null;
        } else
        {
            return new SimpleUrlListAutomaticAttachmentCaptureOptions(urls);
        }
    }

    private static record SimpleUrlListAutomaticAttachmentCaptureOptions(List<String> uriSpecs) implements
            NewContentEntry.AutomaticAttachmentCaptureOptions
    {
        @Override
        public Set<URI> getURIs()
        {
            // A set is built, so duplicate URLs collapse into one URI.
            return uriSpecs.stream().map(u -> UrlUtil.toURISafe(null, u)).collect(Collectors.toSet());
        }

        // for now, assume we don't need any credential
        @Override
        public final HttpCredentials getCredentials(URI uri)
        {
            return null;
        }
    }

    /**
     * convenience
     */
    protected final Boolean getBoolean(GetProperty values, String propName, boolean defaultValue)
    {
        // Returns null when the property is absent, so callers can tell "not given" from false;
        // defaultValue applies only when a present string can't be converted.
        String boolStr = SimpleProperties.loadString(values, propName, null);
        return (boolStr == null) ? null
                : NativeTypeConversion.stringToBoolean(boolStr, defaultValue);
    }

    protected NewContentEntry.ContentFormat getContentFormat(GetProperty values)
    {
        // "edit_format".substring(5) is "format", so the key read is "format".
        String format = SimpleProperties.loadString(values,
                "edit_format".substring(5));
        return NewContentEntry.ContentFormat.fromString(format, getDefaultContentFormat());
    }

    protected NewContentEntry.ContentFormat getDefaultContentFormat()
    {
        return NewContentEntry.ContentFormat.UNSPECIFIED;
    }

    protected Boolean getAutoCaptureImages(GetProperty values)
    {
        return SimpleProperties.loadBoolean(values,
                "capture_images",
                true);
    }

    protected String getFrom(GetProperty values)
    {
        return SimpleProperties.loadString(values,
                "email_from", null);
    }

    protected String getTo(GetProperty values)
    {
        return SimpleProperties.loadString(values,
                "email_to", null);
    }

    protected String getCc(GetProperty values)
    {
        return SimpleProperties.loadString(values,
                "email_cc", null);
    }

    protected String getBcc(GetProperty values)
    {
        return SimpleProperties.loadString(values,
                "email_bcc", null);
    }

    protected String getReplyTo(GetProperty values)
    {
        return SimpleProperties.loadString(values,
                "email_replyto", null);
    }

    protected boolean getIncludeLinks(GetProperty values)
    {
        // The key read is "email_include_links"; the server default applies when it is absent.
        return SimpleProperties.loadBoolean(values,
                "edit_email_include_links".substring(5),
                getContext().getServer().getSettings().getDefaultEmailMessageIncludeLinks());
    }

    protected EmailMessageFormat getMessageFormat(GetProperty values)
    {
        // The key read is "email_format"; a missing or unrecognized value falls back to the
        // server's default format.
        EmailMessageFormat format = ObjectsUtil.enumFromString(EmailMessageFormat.class,
                SimpleProperties.loadString(values,
                        "edit_email_format".substring(5)),
                null);

        if (format == null)
        {
            return getContext().getServer().getSettings().getDefaultEmailMessageFormat();
        } else
        {
            return format;
        }
    }

}

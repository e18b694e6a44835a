package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag renders one of a number of configurable, human-readable status messages depending on what the current entry's
 * status is.
 * 
 * <pre>
 * &lt;forte:entryStatusMessage [force="true|false"]/>
 * </pre>
 * 
 * A message is rendered when the current entry is a draft or hidden. Setting <code>force</code> to true will also
 * render a "published" message for other entries.
 * 
 * If no message is supplied by one of the <code>message_<i>message_name</i></code> configuration properties, i18n values are
 * used.
 * 
 */

public class EntryStatusMessage extends Tag
{
    public EntryStatusMessage(Configuration config)
    {
        super(config);
    }

    /**
     * Read only for entries that are neither drafts nor hidden.
     */
    public static final String ATTR_NAME_FORCE_STATUS_MESSAGE = "force";

    /**
     * Each property overrides one i18n default; unset properties fall back to the i18n message.
     */
    public static final String PROP_NAME_MESSAGE_PENDING_COMMENT = "message_pending_comment";
    public static final String PROP_NAME_MESSAGE_PENDING_ARTICLE = "message_pending_article";
    public static final String PROP_NAME_MESSAGE_REJECTED_COMMENT = "message_rejected_comment";
    public static final String PROP_NAME_MESSAGE_REJECTED_ARTICLE = "message_rejected_article";
    public static final String PROP_NAME_MESSAGE_PUBLISHED_COMMENT = "message_published_comment";
    public static final String PROP_NAME_MESSAGE_PUBLISHED_ARTICLE = "message_published_article";

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        // Nothing is written when there is no current entry.
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
        {
            return;
        }

        // A null message writes nothing; a message is printed as is, without escaping.
        String msg = getStatusMessage(scope, entry);
        if (msg != null)
        {
            out.print(msg);
        }
    }

    /**
     * Overridable message selection logic.
     * 
     * @param scope the current scope
     * @param entry the current entry
     * 
     * @return the message to be rendered or <code>null</code> if no message should be rendered.
     */
    protected String getStatusMessage(Scope scope, Entry entry)
    {
        // Draft is checked before hidden, so a hidden draft gets the pending message and not the
        // rejected one.
        if (entry.isDraft())
        {
            // Comments and articles each have their own message.
            return ((entry.isComment() ? getPendingCommentMessage() : getPendingArticleMessage()));
        }
        else if (entry.isHidden())
        {
            return ((entry.isComment() ? getRejectedCommentMessage() : getRejectedArticleMessage()));
        }
        else
        {
            // Force matters only for published entries. An absent or unparseable value counts as
            // false.
            boolean forceMsg = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_NAME_FORCE_STATUS_MESSAGE, scope, null), false);
            if (forceMsg)
            {
                return ((entry.isComment() ? getPublishedCommentMessage() : getPublishedArticleMessage()));
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Gets a message by name, looking for a configurable property first and then using a provided i18n:core key as the fallback during
     * rendering.
     * 
     * @param propName the "message" property name
     * @param defaultI18nResourceName an i18n:core key that will be used if the configuration value can't be found
     * 
     * @return the message, whatever it is
     */
    private final String getMessage(String propName, String defaultI18nResourceName)
    {
        // A configured value is used even when empty. Only an unset property falls back to i18n.
        String fromConfig = SimpleProperties.loadString(getConfiguration(), propName, null);
        if (fromConfig != null)
        {
            return fromConfig;
        }
        else
        {
            // The key is resolved in the core i18n bundle.
            return i18n.core(defaultI18nResourceName);
        }
    }

    private final String getPendingCommentMessage()
    {
        return getMessage(PROP_NAME_MESSAGE_PENDING_COMMENT, "entrycontrols_status_comment_pending_approval");
    }

    private final String getPendingArticleMessage()
    {
        return getMessage(PROP_NAME_MESSAGE_PENDING_ARTICLE, "entrycontrols_status_article_pending_approval");
    }

    private final String getRejectedCommentMessage()
    {

        return getMessage(PROP_NAME_MESSAGE_REJECTED_COMMENT, "entrycontrols_status_comment_rejected");
    }

    private final String getRejectedArticleMessage()
    {
        return getMessage(PROP_NAME_MESSAGE_REJECTED_ARTICLE, "entrycontrols_status_article_rejected");
    }

    private final String getPublishedCommentMessage()
    {
        return getMessage(PROP_NAME_MESSAGE_PUBLISHED_COMMENT, "entrycontrols_status_comment_published");
    }

    private final String getPublishedArticleMessage()
    {
        return getMessage(PROP_NAME_MESSAGE_PUBLISHED_ARTICLE, "entrycontrols_status_article_published");
    }
}

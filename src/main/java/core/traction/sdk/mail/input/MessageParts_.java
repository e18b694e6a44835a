/*
 * Collects the body alternatives of a mail message keyed by MIME type and picks the first safe one
 * (plain text, HTML or enriched text) as the main body. addBody stores each body under several
 * spellings of its type so getBody can find it by any of them. The chosen body's type drives
 * hasHtmlBody and hasTextOnlyBody, and getIncomingMessage wraps these parts for a new received
 * entry.
 */
package core.traction.sdk.mail.input;

import com.google.common.net.MediaType;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MessageParts;
import com.bralatix.sdk.util.MimeTypeUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.HashMap;
import java.util.Map;

import tsi.config.MimeTypeManager;

public final class MessageParts_
implements MessageParts
{
    /**
     * Only plain text, HTML and enriched text can become the main body.
     */
    public static final boolean isSafeBodyType(String mimetype)
    {
        if (MimeTypeUtil.isTextPlainContentType(mimetype)
            || MimeTypeUtil.isTextHtmlContentType(mimetype)
            || MimeTypeUtil.matchesMainAndSubTypes(mimetype, MimeTypeManager.ENRICHED_TEXT))
            {
                return true;
            }

        return false;
    }

	private final Map<String, String> bodyparts = new HashMap<String, String>();

	private String body;

	private String subject;

	private String mimetype;

	public final String getBody(String mimetype)
	{
		return bodyparts.get(mimetype);
	}

	/**
	 * Stores the body under the raw type, Guava's normalized form and the parameter-free form; for
	 * "Text/HTML; charset=UTF-8" the keys are that string, "text/html; charset=utf-8" and
	 * "text/html". A later body with the same key overwrites the earlier one. Returns true only
	 * for the body chosen as the main one.
	 */
	public final boolean addBody(String mimetype, String body)
	{
	    bodyparts.put(mimetype, body);

		try
		{
			MediaType parsed = MediaType.parse(mimetype);

			bodyparts.put(parsed.toString(), body);

			MediaType noParams = parsed.withoutParameters();

			if (!noParams.equals(parsed))
				bodyparts.put(noParams.toString(), body);
		}
		catch (IllegalArgumentException e)
		{
			// An unparsable type is still stored under its raw string, and the safe-type check
			// below still runs.
			Debug.logWarning(Debug.mail, e, "Failed to parse mime type " + mimetype);
		}

		// Only the first safe body is chosen; setBody can later replace the text without changing
		// mimetype.
		if (this.body == null && isSafeBodyType(mimetype))
		{
			this.body = body;
			this.mimetype = mimetype;
			return true;
		}

		return false;
	}

    @Override
    public final IncomingMessage getIncomingMessage(NewReceivedMailEntry newEntry)
    {
        return new IncomingMessage_(newEntry, this);
    }

    @Override
    public final String getMimetype()
    {
        return mimetype;
    }

    @Override
    public final boolean hasHtmlBody()
    {
        return MimeTypeUtil.isTextHtmlContentType(getMimetype());
    }

    @Override
    public final boolean hasTextOnlyBody()
    {
        return MimeTypeUtil.isTextPlainContentType(getMimetype());
    }

    // Accessors
	void setBody(String body)
	{
		this.body = body;
	}

	String getBody()
	{
		return body;
	}

	void setSubject(String subject)
	{
		this.subject = subject;
	}

	String getSubject()
	{
		return subject;
	}
}

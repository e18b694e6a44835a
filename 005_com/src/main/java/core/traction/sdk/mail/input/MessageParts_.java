package core.traction.sdk.mail.input;

import com.google.common.base.Optional;
import com.google.common.net.MediaType;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MessageParts;
import com.bralatix.sdk.util.MimeTypeUtil;
import com.bralatix.sdk.util.log.Debug;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import tsi.config.MimeTypeManager;

/**
 * Holds the body parts of a received message by mime type, together with the
 * chosen body, its mime type and the subject.
 */
public final class MessageParts_ implements MessageParts {

  /**
   * Whether the mime type is plain text, HTML or enriched text.
   */
  public final static boolean isSafeBodyType(String mimetype) {
    // Plain text, HTML and enriched text are the only types that can become the message body in
    // addBody.
    return MimeTypeUtil.isTextPlainContentType(mimetype)
        || MimeTypeUtil.isTextHtmlContentType(mimetype) || MimeTypeUtil.matchesMainAndSubTypes(
            mimetype, MimeTypeManager.ENRICHED_TEXT);
  }

  /**
   * Keyed by the exact mime type string, so lookups in getBody(String) must match the stored key,
   * parameters included unless a charset variant was also stored.
   */
  private final Map<String, String> bodyparts = new HashMap<String, String>();

  private String body;
  private String subject;
  private String mimetype;

  public final String getBody(String mimetype) {
    return bodyparts.get(mimetype);
  }

  /**
   * Store a body part under its mime type. If the mime type has a charset, the
   * part is also stored under the mime type without parameters. The first part
   * with a safe body type becomes the message body.
   * <p>
   * This is the builder counterpart to {@link #getBody(String)}.
   *
   * @return whether this part became the message body
   */
  public final boolean addBody(String mimetype, String body) {
    // the full mimetype
    bodyparts.put(mimetype, body);

    // also store it under the mime type without parameters when a charset
    // is given
    try {
      // A mime type that MediaType cannot parse is logged and skipped for the parameterless key,
      // but the part is still stored under its full string above.
      MediaType mt = MediaType.parse(mimetype);
      Optional<Charset> charset = mt.charset();
      if (charset.isPresent()) {
        // For example "text/plain; charset=utf-8" is also stored as "text/plain"; a later part
        // with the same bare type overwrites the earlier entry.
        bodyparts.put(mt.withoutParameters().toString(), body);
      }
    } catch (IllegalArgumentException e) {
      Debug.logWarning(Debug.mail, e, "Failed to parse mime type " + mimetype);
    }

    // this is what we use as our body
    if (this.body == null && MessageParts_.isSafeBodyType(mimetype)) {
      this.body = body;
      this.mimetype = mimetype;
      return true;
    }

    return false;
  }

  public final IncomingMessage getIncomingMessage(NewReceivedMailEntry newEntry) {
    return new IncomingMessage_(newEntry, this);
  }

  public final String getMimetype() {
    return mimetype;
  }

  /**
   * False when no safe body was added, since mimetype is then still null.
   */
  public final boolean hasHtmlBody() {
    return MimeTypeUtil.isTextHtmlContentType(getMimetype());
  }

  public final boolean hasTextOnlyBody() {
    return MimeTypeUtil.isTextPlainContentType(getMimetype());
  }

  /**
   * Replaces the body without touching mimetype, so the pair can disagree after this call.
   */
  void setBody(String body) {
    this.body = body;
  }

  String getBody() {
    return body;
  }

  void setSubject(String subject) {
    this.subject = subject;
  }

  String getSubject() {
    return subject;
  }
}

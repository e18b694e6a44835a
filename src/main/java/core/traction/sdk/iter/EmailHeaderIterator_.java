/*
 * Walks a collection of javax.mail headers, turning each into an EmailHeader of name and value,
 * and can decode RFC 2047 encoded words in the values through MimeUtility. The collection is kept
 * so that reset and copy start a fresh iterator over it, while size counts the whole collection
 * rather than the headers left.
 */
package core.traction.sdk.iter;

import com.bralatix.sdk.EmailHeader;
import com.bralatix.sdk.iter.EmailHeaderIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.util.log.Debug;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.Header;
import javax.mail.internet.MimeUtility;

public class EmailHeaderIterator_ extends GenericTractionIterator<EmailHeader>
                                  implements EmailHeaderIterator {

  private final Collection<Header> coll;
  private final boolean decodeValues;
  /**
   * The only state that advances; a copy shares the collection but starts again from its first
   * header.
   */
  private Iterator<Header> iter;

  public EmailHeaderIterator_(Collection<Header> coll,
                              boolean decodeValues) {
    this.coll = coll;
    this.iter = coll.iterator();
    this.decodeValues = decodeValues;
  }

  public EmailHeaderIterator_(Collection<Header> coll) {
    this(coll, false /* decodeValues */);
  }

  @Override
  public void reset() {
    this.iter = coll.iterator();
  }

  @Override
  public boolean hasNext() {
    return iter.hasNext();
  }

  @Override
  public EmailHeader next() {
    return nextEmailHeader();
  }

  @Override
  public int size() {
    return coll.size();
  }

  @Override
  public EmailHeaderIterator_ copy() {
    return new EmailHeaderIterator_(coll, decodeValues);
  }

  @Override
  public EmailHeader nextEmailHeader() {
    Header h = iter.next();
    return(new EmailHeader(h.getName(), getValue(h)));
  }

  private final String getValue(Header h) {
    String rawValue = h.getValue();
    if (!decodeValues) {
      return rawValue;
    }
    if (rawValue == null) {
      return null;
    }
    try {
      return MimeUtility.decodeText(rawValue);
    } catch (UnsupportedEncodingException uee) {
      // An unknown charset falls back to the raw value, so one bad header does not end the
      // iteration.
      if (Debug.sdk.enabled()) { uee.printStackTrace(Debug.sdk); }
      return rawValue;
    }
  }

}

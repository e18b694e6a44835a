/*
 * Client value for an email address with an optional display name and the text the user typed. It
 * also holds parsers that turn free text into such values. resolveAddresses splits a list with a
 * private tokenizer into quoted strings, bracketed addresses and plain words, which are separated
 * by whitespace, commas or semicolons. It then feeds each token to a builder that collects name
 * words until an address arrives and pairs them with it. The single-string factories split "Name
 * <addr>" with indexOf. Equality and hashing use only the address.
 */
package com.bralatix.gwt.traction.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class EmailAddress
 implements ViewContent
{
  public static final char EMAIL_ADDRESS_AT_CHAR = '@';

  public static final List<EmailAddress>
  resolveAddresses (final String emailAddressesSpec)
  {
    if (emailAddressesSpec == null)
      return new ArrayList<> ();

    String                     emlAddSpec  = emailAddressesSpec.trim ();
    final List<EmailAddress>  emlAddList  = new ArrayList<> ();
    String                    token       = null;

    if (emlAddSpec.isEmpty ())
      return emlAddList;

    final EmailAddressListBuilder addrListBuilder = new EmailAddressListBuilder ();

    for ( String nextToken : getEmailAddressTokens (emlAddSpec))
    {
      token = nextToken.trim ();

      if (token.isEmpty ())
      {
        continue;
      }
      else if (token.startsWith ("<"))
      {
        if (token.endsWith (">"))
        {
          addrListBuilder.onAddress (token.substring (1, token.length () - 1));
        }
        else
        {
          addrListBuilder.onAddress (token.substring (1));
        }
      }
      else
      {
        final String extractedQuotation = EmailAddressListBuilder.getQuotedPart (token);
        if (extractedQuotation != null)
          addrListBuilder.onFriendlyNamePart (extractedQuotation);
        else if (token.indexOf (EMAIL_ADDRESS_AT_CHAR)!=-1)
          addrListBuilder.onAddress (token);
        else
          addrListBuilder.onFriendlyNamePart (token);
      }
    }

    return addrListBuilder.build ();
  }

  /**
   * Only the address is trimmed; the name is stored as given, and a null address throws.
   */
  public static final EmailAddress
  fromAddressAndFriendlyName (String address, String friendlyNameWithoutQuotes)
  {
    if (address == null)
      throw new NullPointerException ("Email address");

    address = address.trim ();

    return new EmailAddress (address, friendlyNameWithoutQuotes);
  }

  /**
   * Like the parsing factory, but it keeps the raw typed text as userInput.
   */
  public static final EmailAddress
  forSyntheticSuggestion (final String typedText)
  {
    return new EmailAddress (getAddressFromLongDisplay (typedText),
                             getFriendlyFromLongDisplay (typedText),
                             typedText);
  }

  public static final EmailAddress
  parseFromAddressWithOptionalFriendlyName (String addressMaybeWithFriendlyName)
  {
    return new EmailAddress (getAddressFromLongDisplay (addressMaybeWithFriendlyName),
                             getFriendlyFromLongDisplay (addressMaybeWithFriendlyName));
  }

  /**
   * Returns the trimmed text between the first "<" and the next ">". Without a complete pair, the
   * whole string is returned untrimmed. Blank input gives "".
   */
  private static
  String getAddressFromLongDisplay (final String longDisplay)
  {
    if (longDisplay == null || longDisplay.trim ().equals (""))
      return "";

    int startaddr = longDisplay.indexOf ("<");
    if (startaddr != -1)
    {
      int endaddr = longDisplay.indexOf (">", startaddr);
      if (endaddr != -1)
      {
        return longDisplay.substring (startaddr+1, endaddr).trim ();
      }
    }

    return longDisplay; // there's no < > bracket, assume just an address
  }

  private static
  String getFriendlyFromLongDisplay (final String longDisplay)
  {
    if (longDisplay == null || longDisplay.trim ().equals (""))
      return null;  // No friendly name

    int startDelimiter = longDisplay.indexOf ("<");
    if (startDelimiter != -1)
    {
      // The text before "<" with all double quotes removed and then trimmed, so "\"Jane\" <j@x>"
      // gives "Jane". Empty text becomes null.
      String friendly = longDisplay.substring (0, startDelimiter).replaceAll ("\"", "").trim ();
      return friendly.isEmpty () ? null : friendly;
    }

    return null;      // no <, should just have address, no friendly name
  }

  /**
   * Each call to iterator starts a fresh tokenizer, so the spec can be iterated more than once.
   */
  private static final Iterable<String>
  getEmailAddressTokens (final String emailAddressesSpec)
  {
    return new Iterable<String> ()
    {
      @Override
      public final Iterator<String>
      iterator ()
      {
        return new EmailAddressesSpecTokenizer (emailAddressesSpec);
      }
    };
  }

  /**
   * A one-token lookahead scanner. ensureReady fills nextToken lazily, and next hands it out and
   * clears it. scan classifies each character from the current sequence type: quotes and angle
   * brackets open sequences in which separators are kept as part of the token.
   */
  private static final class EmailAddressesSpecTokenizer
   implements Iterator<String>
  {
    private enum SequenceType {NONE, NORMAL, LITERAL, ADDRESS}
    private enum ScanResult   {IGNORE, TOKEN, TOKEN_SEPARATOR, TOKEN_LITERAL_START, TOKEN_LITERAL, TOKEN_LITERAL_END, TOKEN_ADDRESS_START, TOKEN_ADDRESS, TOKEN_ADDRESS_END}

    /**
     * The sentinel that currentChar returns once the index reaches the length.
     */
    private static final char DONE = (char) 0xFFFF;

    private static final boolean
    isTokenSeparator (final char c)
    {
      return Character.isWhitespace (c) || (c == ',') || (c == ';');
    }

    private final String  emailAddressesSpec;
    private final int     len;

    private int           currentIndex  = 0;

    private String        nextToken;
    private boolean       inputExhausted;

    private EmailAddressesSpecTokenizer (String emailAddressesSpec)
    {
      this.emailAddressesSpec = emailAddressesSpec;
      len                     = emailAddressesSpec.length ();
      inputExhausted          = false;
    }

    @Override
    public final boolean
    hasNext ()
    {
      ensureReady ();

      if (nextToken == null)
        return false;
      else
        return true;
    }

    @Override
    public final String
    next ()
    {
      ensureReady ();

      if (nextToken == null)
        throw new NoSuchElementException ();
      else
      {
        final String ret =  nextToken;
        nextToken = null;
        return ret;
      }
    }

    /**
     * Returns at once if a token is pending or the input has ended, so repeated hasNext calls do
     * not consume characters.
     */
    private final void
    ensureReady ()
    {
      if ((nextToken != null) || (inputExhausted))
        return;

      char c = currentChar ();
      if (c == DONE)
      {
        inputExhausted = true;
        return;
      }

      final StringBuilder token = new StringBuilder ();

      SequenceType seqType = SequenceType.NONE;
      ScanResult  scanResult;

      boolean     append;
      boolean     finished;

      // Each character is classified, possibly appended, and the scan advances. The loop stops
      // after a separator or a closing quote or bracket, or at the end of input. A separator is
      // consumed but not appended.
      do
      {
        scanResult = scan (seqType, c);

        switch (scanResult)
        {
          case IGNORE:
            append   = false;
            finished = false;
            seqType  = SequenceType.NONE;
            break;

          case TOKEN_SEPARATOR:
            append   = false;
            finished = true;
            seqType  = SequenceType.NONE;
            break;

          case TOKEN:
            append   = true;
            finished = false;
            seqType  = SequenceType.NORMAL;
            break;

          case TOKEN_LITERAL_START:
          case TOKEN_LITERAL:
            append   = true;
            finished = false;
            seqType  = SequenceType.LITERAL;
            break;

          case TOKEN_LITERAL_END:
            append   = true;
            finished = true;
            seqType  = SequenceType.NONE;
            break;

          case TOKEN_ADDRESS_START:
          case TOKEN_ADDRESS:
            append   = true;
            finished = false;
            seqType  = SequenceType.ADDRESS;
            break;

          case TOKEN_ADDRESS_END:
            append   = true;
            finished = true;
            seqType  = SequenceType.NONE;
            break;

          default:
            throw new UnsupportedOperationException ("Unknown scan result " + scanResult);
        }

        if (append)
          token.append (c);

        c = nextChar ();
      }
      while ((! finished) && (c != DONE));

      // Reached when the scan in this call ran into the end of the input.
      if (c == DONE)
      {
        // Only separators were read since the last token, so no token is produced. nextToken stays
        // null, hasNext reports false, and a later call marks the input exhausted.
        if (scanResult == ScanResult.IGNORE)
          return;

        // An unterminated quote or bracket is closed here, so "\"Jane" becomes "\"Jane\"".
        if (scanResult == ScanResult.TOKEN_LITERAL)
          token.append ('"');
        else if (scanResult == ScanResult.TOKEN_ADDRESS)
          token.append ('>');
      }

      nextToken = token.toString ();
      return;
    }

    /**
     * Inside a quote every character stays literal. Inside brackets every character, including a
     * quote, stays part of the address. A ">" outside brackets is an ordinary character.
     */
    private final ScanResult
    scan (SequenceType seqType, char c)
    {
      switch (c)
      {
        case '"':
          switch (seqType)
          {
            case NONE:
            case NORMAL:
            default:
              return ScanResult.TOKEN_LITERAL_START;

            case LITERAL:
              return ScanResult.TOKEN_LITERAL_END;

            case ADDRESS:
              return ScanResult.TOKEN_ADDRESS;
          }

        case '<':
          switch (seqType)
          {
            case NONE:
            case NORMAL:
            default:
              return ScanResult.TOKEN_ADDRESS_START;

            case LITERAL:
              return ScanResult.TOKEN_LITERAL;

            case ADDRESS:
              return ScanResult.TOKEN_ADDRESS;
          }

        case '>':
          switch (seqType)
          {
            case NONE:
            case NORMAL:
            default:
              return ScanResult.TOKEN;

            case LITERAL:
              return ScanResult.TOKEN_LITERAL;

            case ADDRESS:
              return ScanResult.TOKEN_ADDRESS_END;
          }

        default:
          switch (seqType)
          {
            case NONE:
              if (isTokenSeparator (c))
                return ScanResult.IGNORE;
            else
                return ScanResult.TOKEN;

            // NORMAL reaches this branch; the order of cases does not affect matching.
            default:
              if (isTokenSeparator (c))
                return ScanResult.TOKEN_SEPARATOR;
              else
                return ScanResult.TOKEN;

            case LITERAL:
              return ScanResult.TOKEN_LITERAL;

            case ADDRESS:
              return ScanResult.TOKEN_ADDRESS;
          }
      }
    }

    private final char
    currentChar ()
    {
      if (currentIndex < len )
        return emailAddressesSpec.charAt (currentIndex);
      else
        return DONE;
    }

    /**
     * Once the index reaches len, currentChar keeps returning DONE.
     */
    private final char
    nextChar ()
    {
      if (currentIndex == len - 1)
        currentIndex = len;
      else
        ++currentIndex;

      return currentChar ();
    }

  } // end EmailAddressesSpecTokenizer

  /**
   * Collects name parts until an address arrives. Each address takes all pending parts, joined by
   * single spaces, as its name and then clears them.
   */
  private static final class EmailAddressListBuilder
  {
    /**
     * Returns the trimmed text inside surrounding double quotes, or null when the string is not
     * quoted.
     */
    static
    String getQuotedPart (String str)
    {
        if (isDoubleQuoted (str))
          return extractQuotation (str).trim ();
        else
          return null;
    }

    // true if the string, ignoring surrounding whitespace, starts and ends with a double quote
    private static final boolean
    isDoubleQuoted (String str)
    {
      if (str == null)
        return false;

      final int len = str.length ();
      if (len == 0)
        return false;

      int startIndex = 0;
      while ((startIndex < len) && Character.isWhitespace (str.charAt (startIndex)))
        ++startIndex;

      final int lastIndex = len - 1;
      // A single non-space character cannot be both an opening and a closing quote, so "\"" is not
      // quoted; "\"\"" is quoted and yields "".
      if (startIndex == lastIndex)
        return false;

      int endIndex = lastIndex;
      while ((endIndex > startIndex) && Character.isWhitespace (str.charAt (endIndex)))
        --endIndex;

      if (endIndex == startIndex)
        return false;

      final char firstChar = str.charAt (startIndex);
      final char lastChar  = str.charAt (endIndex);

      if (firstChar != lastChar)
        return false;

      return (firstChar == '"');
    }

    // returns the text between the surrounding double quotes, or the string unchanged if not quoted
    private static final String
    extractQuotation (String str)
    {
      if (str == null)
        return null;

      final int len = str.length ();
      if (len == 0)
        return str;

      int startIndex = 0;
      while ((startIndex < len) && Character.isWhitespace (str.charAt (startIndex)))
        ++startIndex;

      final int lastIndex = len - 1;
      if (startIndex == lastIndex)
        return str;

      int endIndex = lastIndex;
      while ((endIndex > startIndex) && Character.isWhitespace (str.charAt (endIndex)))
        --endIndex;

      if (endIndex == startIndex)
        return str;

      final char firstChar = str.charAt (startIndex);
      final char lastChar  = str.charAt (endIndex);

      if (firstChar != lastChar)
        return str;

      if (firstChar == '"')
        return str.substring (startIndex + 1, endIndex);

      return str;
    }

    private final ArrayList<EmailAddress> list        = new ArrayList<> ();
    private final List<String>            friendlyNameParts   = new ArrayList<> ();

    public void
    onFriendlyNamePart (String str)
    {
      // Empty parts, such as the inside of "\"\"", are dropped so they add no extra spaces.
      if (str.isEmpty ())
        return;
      else
        friendlyNameParts.add (str);
    }

    public void
    onAddress (final String address)
    {
      // An empty address discards the pending name so it cannot attach to the next address.
      if (address.isEmpty ())
      {
        if (! friendlyNameParts.isEmpty ())
          friendlyNameParts.clear ();

        return;
      }

      final String friendlyName = useFriendlyName ();

      list.add (new EmailAddress (address, friendlyName));
    }

    private final String
    useFriendlyName ()
    {
      if (friendlyNameParts.isEmpty ())
        return null;

      final StringBuilder friendlyName = new StringBuilder ();

      for (String part: friendlyNameParts)
      {
        if (friendlyName.length () > 0)
          friendlyName.append (' ');

        friendlyName.append (part);
      }

      // Clearing here ensures a name is used by only one address.
      friendlyNameParts.clear ();

      return friendlyName.toString ();
    }

    public final List<EmailAddress>
    build ()
    {
      // Returns the builder's own list, not a copy.
      return list;
    }

  } // end EmailAddressListBuilder

  public String address;
  public String displayName;
  public String userInput;

  public EmailAddress ()
  {

  }

  private  EmailAddress (String address, String displayName)
  {
    this (address, displayName, null);
  }

  private
  EmailAddress (String address, String displayName, String userInput)
  {
    this.address      = address;
    this.displayName  = displayName;
    this.userInput    = userInput;
  }

  /**
   * Two values with equal addresses are equal whatever their names or typed text; the comparison
   * is case-sensitive, and two null addresses are equal.
   */
  @Override
  public boolean
  equals (Object other)
  {
    if (! (other instanceof EmailAddress))
      return false;

    final String otherAddress = ((EmailAddress) other).address;

    if ((address == null) ? (otherAddress == null) : address.equals (otherAddress))
      return true;
    else
      return false;
  }

  @Override
  public int
  hashCode ()
  {
    // Consistent with equals: a null address hashes to 1, and otherwise the value depends only on
    // the address.
    return (address == null) ? 1 : (31 * address.hashCode ());
  }

  @Override
  public String
  toString ()
  {
    return getLongDisplay ();
  }

  public String
  getAddress ()
  {
    return address;
  }

  public String
  getDisplayName ()
  {
    // Falls back to the address, so a caller always gets text when an address is set.
    return (displayName != null) ? displayName : address;
  }

  public String
  getLongDisplay ()
  {
    // A null or empty name is replaced by the address, for example "\"a@b\" <a@b>".
    if ((displayName == null) || (displayName.length () == 0))
      return "\"" + address + "\" <" + address + ">";
    else
      return "\"" + displayName + "\" <" + address + ">";
  }

}

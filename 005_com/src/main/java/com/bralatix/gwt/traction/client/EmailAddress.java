/*
 * Holds one email recipient (an address with an optional friendly name) and turns free-form
 * recipient text into a list of them. resolveAddresses runs the text through
 * EmailAddressesSpecTokenizer, which splits on whitespace, commas and semicolons but keeps a
 * quoted name or an angle-bracketed address whole. Each token is sorted into an address or a name
 * fragment and fed to EmailAddressListBuilder, which attaches the fragments seen since the
 * previous address to the next one. The long-display helpers parse a single "Name" <address>
 * string, the form getLongDisplay produces. Equality and hashing use the address alone.
 */
package com.bralatix.gwt.traction.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class EmailAddress implements ViewContent
{
    // Fields ------------------------------------------------------------------------------------------------------------------------------------------
    public String address;
    public String displayName;
    /**
     * Among the factories, only forSyntheticSuggestion sets this, to the raw text the other two
     * fields were parsed from; otherwise it is null.
     */
    public String userInput;

    // Construction ------------------------------------------------------------------------------------------------------------------------------------
    public EmailAddress()
    {
        // Really only used by GWT RPC.
    }

    /**
     * Leaves userInput null.
     */
    private EmailAddress(String email, String displayName)
    {
        this(email, displayName, null);
    }

    private EmailAddress(String email, String displayName, String userInput)
    {
        this.address = email;
        this.displayName = displayName;
        this.userInput = userInput;
    }

    // JavaBean stuff ----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof EmailAddress))
        {
            return false;
        }
        if (address.equals(((EmailAddress)other).address))
        {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes only the address, to match equals; a null address hashes to 1.
        if (address == null)
        {
            return 1;
        }
        return 31 * address.hashCode();
    }

    @Override
    public String toString()
    {
        return getLongDisplay();
    }

    // Code --------------------------------------------------------------------------------------------------------------------------------------------
    public String getAddress()
    {
        return address;
    }

    public String getDisplayName()
    {
        // Falls back to the address only when the name is null; an empty name is returned as it
        // is, whereas getLongDisplay treats an empty name as missing.
        return displayName != null ? displayName : address;
    }

    // Note that a quote may appear inside the friendly name; it is not escaped here.
    public String getLongDisplay()
    {
        if ((displayName != null) && (displayName.length() > 0))
        {
            // A friendly name - wrap it in quote marks (so a comma separated list can be formed, even if names contain commas)
            return "\"" + displayName + "\" <" + address + ">";
        }
        // Without a friendly name, still wrap in quotes but put the address there again.
        return "\"" + address + "\" <" + address + ">";
    }

    public static final List<EmailAddress> resolveAddresses(String emailAddressesSpec)
    {
        if (emailAddressesSpec == null)
        {
            return new ArrayList<EmailAddress>();
        }
        emailAddressesSpec = emailAddressesSpec.trim();
        if (emailAddressesSpec.isEmpty())
        {
            return new ArrayList<EmailAddress>();
        }
        EmailAddressListBuilder builder = new EmailAddressListBuilder();
        // A tokenizer is created when iteration starts and scans only one token ahead, so tokens
        // are produced as the loop asks for them.
        for (String token : getEmailAddressTokens(emailAddressesSpec))
        {
            // Trimmed so that the prefix and quote checks below see the token's first and last
            // real characters; empty tokens are skipped.
            token = token.trim();
            if (token.isEmpty())
            {
                continue;
            }
            // An angle-bracketed token is an address whether or not it has an '@'; the closing
            // bracket is dropped only when it is present.
            if (token.startsWith("<"))
            {
                // If an email address is wrapped in angle brackets, we just take it even if it doesn't have an '@'.
                if (token.endsWith(">"))
                {
                    // (E.g. "<a@b.com>")
                    builder.onAddress(token.substring(1, token.length() - 1));
                }
                else
                {
                    // (E.g. "<a")
                    builder.onAddress(token.substring(1));
                }
            }
            else
            {
                String extractedQuotation = EmailAddressListBuilder.getQuotedPart(token);
                if (extractedQuotation != null)
                {
                    builder.onFriendlyNamePart(extractedQuotation);
                }
                else if (token.indexOf('@') != -1)
                {
                    // A bare token with an '@' becomes an address and takes any pending name.
                    builder.onAddress(token);
                }
                else
                {
                    // Any other bare word is one more name fragment; fragments wait in the builder
                    // until an address arrives.
                    builder.onFriendlyNamePart(token);
                }
            }
        }
        return builder.build();
    }

    /**
     * A null address throws NullPointerException. Only the address is trimmed; the friendly name
     * is stored as passed, including null.
     */
    public static final EmailAddress fromAddressAndFriendlyName(String anAddress, String aFriendlyName)
    {
        if (anAddress == null)
        {
            throw new NullPointerException("Email address");
        }
        anAddress = anAddress.trim();
        return new EmailAddress(anAddress, aFriendlyName);
    }

    /**
     * Parses like parseFromAddressWithOptionalFriendlyName and also keeps the unparsed string in
     * userInput.
     */
    public static final EmailAddress forSyntheticSuggestion(String longDisplay)
    {
        return new EmailAddress(getAddressFromLongDisplay(longDisplay), getFriendlyFromLongDisplay(longDisplay), longDisplay);
    }

    public static final EmailAddress parseFromAddressWithOptionalFriendlyName(String addressMaybeWithFriendlyName)
    {
        return new EmailAddress(getAddressFromLongDisplay(addressMaybeWithFriendlyName), getFriendlyFromLongDisplay(addressMaybeWithFriendlyName));
    }

    private static String getAddressFromLongDisplay(String longDisplay)
    {
        // Null or blank input gives an empty address rather than null.
        if ((longDisplay == null) || longDisplay.trim().equals(""))
        {
            return "";
        }
        else
        {
            int startaddr = longDisplay.indexOf("<");
            if (startaddr != -1)
            {
                // The closing bracket is searched for from the opening one, so only the first
                // bracketed span counts: x <a@b> <c@d> gives a@b.
                int endaddr = longDisplay.indexOf(">", startaddr);
                if (endaddr != -1)
                {
                    return longDisplay.substring(startaddr + 1, endaddr).trim();
                }
            }
            // With no complete bracket pair the whole string is returned untrimmed, so Ann <a@b
            // yields Ann <a@b itself.
            return longDisplay;
        }
    }

    private static String getFriendlyFromLongDisplay(String longDisplay)
    {
        if ((longDisplay == null) || longDisplay.trim().equals(""))
        {
            return null;
        }
        else
        {
            int startDelimiter = longDisplay.indexOf("<");
            if (startDelimiter != -1)
            {
                // The name is everything before the first '<', with all double quotes removed and
                // then trimmed. A no-name long display such as "a@b" <a@b> therefore reads back
                // with the name a@b, not null.
                String friendly = longDisplay.substring(0, startDelimiter).replaceAll("\"", "").trim();
                return friendly.isEmpty() ? null : friendly;
            }
            // Without a '<' there is no name, even if the text has quotes.
            return null;
        }
    }

    /**
     * Wraps the tokenizer so a for-each loop can walk the tokens; each call to iterator() starts a
     * new scan from the beginning.
     */
    private final static Iterable<String> getEmailAddressTokens(final String emailAddressesSpec)
    {
        return new Iterable<String>()
        {
            @Override
            public final Iterator<String> iterator()
            {
                return new EmailAddressesSpecTokenizer(emailAddressesSpec);
            }
        };
    }

    /**
     * Splits recipient text into tokens in one left-to-right pass. A token is a bare word, a
     * quoted span with its quotes, or an angle-bracketed span with its brackets; whitespace,
     * commas and semicolons separate bare words but are kept inside quotes and brackets.
     */
    private static final class EmailAddressesSpecTokenizer implements Iterator<String>
    {
        /**
         * Sentinel that currentChar returns once the index passes the end; an input character
         * U+FFFF would also be read as the end.
         */
        private static final char DONE = (char)0xFFFF;

        private final String emailAddressesSpec;
        private final int len;

        /**
         * Where the scan stands within the current token: not started, in a bare word, inside
         * quotes, or inside angle brackets.
         */
        private enum SequenceType
        {
            NONE, NORMAL, LITERAL, ADDRESS
        };

        /**
         * How scan classifies one character given the current SequenceType; ensureReady maps each
         * result to whether the character is kept, whether the token ends, and the next
         * SequenceType.
         */
        private enum ScanResult
        {
            IGNORE, TOKEN, TOKEN_SEPARATOR, TOKEN_LITERAL_START, TOKEN_LITERAL, TOKEN_LITERAL_END, TOKEN_ADDRESS_START, TOKEN_ADDRESS, TOKEN_ADDRESS_END
        };

        private final static boolean isTokenSeparator(char c)
        {
            if (Character.isWhitespace(c) || (c == ',') || (c == ';'))
            {
                return true;
            }
            return false;
        }
        
        /**
         * Index of the character the next scan reads; it only moves forward.
         */
        private int currentIndex = 0;
        /**
         * Token scanned ahead and not yet handed out by next; null when none is pending.
         */
        private String nextToken;
        /**
         * Set once ensureReady finds the end before any new character, after which no more
         * scanning is done.
         */
        private boolean inputExhausted;
        
        private EmailAddressesSpecTokenizer(String emailAddressesSpec)
        {
            this.emailAddressesSpec = emailAddressesSpec;
            this.len = emailAddressesSpec.length();
            
            inputExhausted = false;
        }

        /**
         * Scans a token only if none is pending, so calling this repeatedly skips nothing.
         */
        public final boolean hasNext()
        {
            ensureReady();
            if (nextToken == null)
            {
                return false;
            }
            return true;
        }

        /**
         * Hands out the pending token and clears it, so the next call scans further; throws
         * NoSuchElementException at the end.
         */
        public final String next()
        {
            ensureReady();
            if (nextToken == null)
            {
                throw new NoSuchElementException();
            }
            String ret = nextToken;
            nextToken = null;
            return ret;
        }
        
        /**
         * Scans exactly one token into nextToken, unless one is already pending or the input is
         * used up.
         */
        private final void ensureReady()
        {
            if ((nextToken != null) || inputExhausted)
            {
                return;
            }
            char c = currentChar();
            if (c == DONE)
            {
                inputExhausted = true;
                return;
            }
            final StringBuilder token = new StringBuilder();
            ScanResult scanResult;
            boolean append, finished;
            SequenceType seqType = SequenceType.NONE;
            // Each pass classifies the current character, updates the sequence state, keeps the
            // character if needed and advances; the loop stops at the end of a token or of the
            // input.
            do
            {
                scanResult = scan(seqType, c);
                switch (scanResult)
                {
                    case IGNORE:
                        append = false;
                        finished = false;
                        // Separators before a token are skipped without starting one.
                        seqType = SequenceType.NONE; // in case we started outside a sequence
                        break;
                    // The separator is not kept, and the advance below consumes it, so the next
                    // scan starts after it.
                    case TOKEN_SEPARATOR:
                        append = false;
                        finished = true;
                        seqType = SequenceType.NONE; // in case we started outside a sequence
                        break;
                    case TOKEN_LITERAL_START:
                    case TOKEN_LITERAL:
                        append = true;
                        finished = false;
                        seqType = SequenceType.LITERAL;
                        break;
                    // The closing quote or bracket is kept in the token before it ends.
                    case TOKEN_LITERAL_END:
                    case TOKEN_ADDRESS_END:
                        append = true;
                        finished = true;
                        seqType = SequenceType.NONE;
                        break;
                    case TOKEN_ADDRESS_START:
                    case TOKEN_ADDRESS:
                        append = true;
                        finished = false;
                        seqType = SequenceType.ADDRESS;
                        break;
                    // Bare characters switch to NORMAL, so a later separator ends the word instead
                    // of being skipped.
                    default:
                        // Treat as normal
                        append = true;
                        finished = false;
                        seqType = SequenceType.NORMAL;
                        break;
                }
                if (append)
                {
                    token.append(c);
                }
                // Advancing even after the final character of a token leaves the index on the
                // character that follows, which the next ensureReady reads with currentChar.
                c = nextChar();
            }
            while (!finished && (c != DONE));
            // Reached when the scan in this call ran into the end of the input.
            if (c == DONE)
            {
                // Only separators were left, so no token is produced; the next call sees DONE at
                // once and marks the input exhausted.
                if (scanResult == ScanResult.IGNORE)
                {
                    return;
                }
                // Don't screw up trailing quotes/angle brackets
                if (scanResult == ScanResult.TOKEN_LITERAL)
                {
                    // An unterminated quote is closed, so "Doe becomes "Doe" and is still
                    // recognised as quoted.
                    token.append('"');
                }
                else
                {
                    if (scanResult == ScanResult.TOKEN_ADDRESS)
                    {
                        // Likewise <a@b becomes <a@b>, so its brackets are stripped as usual.
                        token.append('>');
                    }
                }
            }
            nextToken = token.toString();
        }

        // Assumed you're always at the next character on a call to nextChar,
        // e.g. when you scan once you can call currentChar() safely without 
        // calling nextChar.
        private final char currentChar()
        {
            if (currentIndex < len)
            {
                return emailAddressesSpec.charAt(currentIndex);
            }
            else
            {
                return DONE;
            }
        }

        /**
         * Advances one position; once past the last character, currentChar returns DONE.
         */
        private final char nextChar()
        {
            if (currentIndex == (len - 1))
            {
                currentIndex = len;
            }
            else
            {
                currentIndex++;
            }
            return currentChar();
        }

        /**
         * Only classifies the character; all state changes happen in ensureReady.
         */
        private final ScanResult scan(SequenceType seqType, char c)
        {
            switch (c)
            {
                case '"':
                {
                    switch (seqType)
                    {
                        case LITERAL:
                        {
                            return ScanResult.TOKEN_LITERAL_END;
                        }
                        case ADDRESS:
                        {
                            return ScanResult.TOKEN_ADDRESS;
                        }
                        // Outside quotes and brackets, a quote starts a quoted span, even in the
                        // middle of a bare word, so ab"c d" is one token.
                        default:
                        {
                            // Treat as normal
                            return ScanResult.TOKEN_LITERAL_START;
                        }
                    }
                }
                case '<':
                {
                    switch (seqType)
                    {
                        case LITERAL:
                        case ADDRESS:
                        {
                            return ScanResult.TOKEN_ADDRESS;
                        }
                        // Outside quotes and brackets, a '<' starts an angle-bracketed span, also
                        // in the middle of a word.
                        default:
                        {
                            // Treat as normal
                            return ScanResult.TOKEN_ADDRESS_START;
                        }
                    }
                }
                case '>':
                {
                    switch (seqType)
                    {
                        case ADDRESS:
                        {
                            return ScanResult.TOKEN_ADDRESS_END;
                        }
                        case LITERAL:
                        {
                            return ScanResult.TOKEN_LITERAL;
                        }
                        // Outside a bracketed span, a '>' is an ordinary character.
                        default:
                        {
                            // Just include it.
                            return ScanResult.TOKEN;
                        }
                    }
                }
                default:
                {
                    switch (seqType)
                    {
                        case NONE:
                        {
                            if (isTokenSeparator(c))
                            {
                                // Skip leading separator/whitespace
                                return ScanResult.IGNORE;
                            }
                            return ScanResult.TOKEN;
                        }
                        // Inside quotes or brackets separators are kept, so "Doe, Jane" stays one
                        // token.
                        case LITERAL:
                        {
                            return ScanResult.TOKEN_LITERAL;
                        }
                        case ADDRESS:
                        {
                            return ScanResult.TOKEN_ADDRESS;
                        }
                        // In a bare word, a separator ends the token.
                        default:
                        {
                            if (isTokenSeparator(c))
                            {
                                return ScanResult.TOKEN_SEPARATOR;
                            }
                            return ScanResult.TOKEN;
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects addresses in order while buffering name fragments; each onAddress call uses up the
     * fragments buffered since the previous one.
     */
    private static final class EmailAddressListBuilder
    {
        private final ArrayList<EmailAddress> list = new ArrayList<EmailAddress>();
        private final List<String> friendlyNameParts = new ArrayList<String>();

        /**
         * Returns the trimmed text between the surrounding double quotes, or null when the token
         * is not quoted.
         */
        static String getQuotedPart(String token)
        {
            if (isDoubleQuoted(token))
            {
                return extractQuotation(token).trim();
            }
            return null;
        }
        
        /**
         * True when the first and last non-whitespace characters are both double quotes at
         * different positions; "" counts as quoted, a lone " does not.
         */
        private final static boolean isDoubleQuoted(String str)
        {
            if (str == null)
            {
                return false;
            }
            int len = str.length();
            if (len == 0)
            {
                return false;
            }
            int startIndex = 0;
            for (; (startIndex < len) && Character.isWhitespace(str.charAt(startIndex)); startIndex++)
            {
                // Skip leading whitespace.
            };
            int lastIndex = len - 1;
            if (startIndex == lastIndex)
            {
                // Only one character after the leading whitespace.
                return false;
            }
            int endIndex = lastIndex;
            for (; (endIndex > startIndex) && Character.isWhitespace(str.charAt(endIndex)); endIndex--)
            {
                // Skip trailing whitespace.
            };
            if (endIndex == startIndex)
            {
                // Not enough total (i.e. single character str)
                return false;
            }
            final char firstChar = str.charAt(startIndex);
            final char lastChar = str.charAt(endIndex);
            if (firstChar != lastChar)
            {
                // Surrounding chars don't match
                return false;
            }
            if (firstChar == '"')
            {
                return true;
            }
            return false;
        }
        
        // Return everything between double quotes, or the string unchanged if it isn't quoted.
        private final static String extractQuotation(String str)
        {
            // Mirrors isDoubleQuoted step by step, returning the input unchanged at each point
            // where that method returns false.
            if (str == null)
            {
                return null;
            }
            int len = str.length();
            if (len == 0)
            {
                return str;
            }
            int startIndex = 0;
            for (; (startIndex < len) && Character.isWhitespace(str.charAt(startIndex)); startIndex++)
            {
                // Skip leading whitespace.
            };
            int lastIndex = len - 1;
            if (startIndex == lastIndex)
            {
                // Only one character after the leading whitespace, return the string as is
                return str;
            }
            int endIndex = lastIndex;
            for (; (endIndex > startIndex) && Character.isWhitespace(str.charAt(endIndex)); endIndex--)
            {
                // Skip trailing whitespace.
            };
            if (endIndex == startIndex)
            {
                // Not enough total (i.e. single character str)
                return str;
            }
            final char firstChar = str.charAt(startIndex);
            final char lastChar = str.charAt(endIndex);
            if (firstChar != lastChar)
            {
                // Surrounding chars don't match
                return str;
            }
            if (firstChar == '"')
            {
                // Extract between quotes
                return str.substring(startIndex + 1, endIndex);
            }

            return str;
        }

        public void onFriendlyNamePart(String friendlyNamePart)
        {
            // Empty fragments, such as the inside of "", are not buffered.
            if (!friendlyNamePart.isEmpty())
            {
                friendlyNameParts.add(friendlyNamePart);
            }
        }

        public void onAddress(String address)
        {
            // An empty address, as from <>, is not added and discards the buffered name fragments
            // so they don't attach to the next address.
            if (address.isEmpty())
            {
                if (!friendlyNameParts.isEmpty())
                {
                    // Drop the name parts collected for the empty address.
                    friendlyNameParts.clear();
                }
                // Don't include empty addresses
                return;
            }
            String friendlyName = useFriendlyName();
            list.add(new EmailAddress(address, friendlyName));
        }
        
        /**
         * Joins the buffered fragments with single spaces and clears the buffer, so John and Smith
         * give John Smith; returns null when nothing is buffered.
         */
        private final String useFriendlyName()
        {
            if (friendlyNameParts.isEmpty())
            {
                return null;
            }
            StringBuilder friendlyName = new StringBuilder();
            for (String part : friendlyNameParts)
            {
                if (friendlyName.length() > 0)
                {
                    friendlyName.append(' ');
                }
                friendlyName.append(part);
            }
            friendlyNameParts.clear();
            return friendlyName.toString();
        }
        
        public final List<EmailAddress> build()
        {
            // Returns the builder's own list, not a copy.
            return list;
        }
    }
}

package tsi.sdk.sdl.compile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A contiguous grouping of characters that is the atom of parsing for the SDL
 * language.  There are two primary types of SDL tokens.  Fixed text tokens are
 * any blocks of text that are rendered to the output template.  Tag tokens are
 * all other SDL language tokens including comments, variables, and tags.  Tokens
 * track the original raw text so the information is available for debugging.
 */
public class Token {
    public static final String FIXED_NAME = "fixed";

    private final Set<TokenOption> options =  EnumSet.noneOf(TokenOption.class);
    public ArrayList<TokenAttribute> attributes = null;
    public String name = null;
    public String value = null;
    public String fname = null;
    public int lineNumber = -1;
    /**
     * The raw text buffer for all tokens.  Note, multiple tokens will be backed
     * by the same buffer.  The raw buffer is used for debugging purposes as well as 
     * error reporting of invalid SDL. 
     */
    public char[] c = null;

    public int s = -1;
    public int e = -1;

    public Tokenizer.SourcePosition getFilePosition() {
        Tokenizer.SourcePosition ret = new Tokenizer.SourcePosition();
        ret.fileName = fname;
        ret.lineNumber = lineNumber;
        return ret;
    }
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder(75);
        // Produces fname::line: followed by either {value} for fixed text, or the tag name, its
        // option flags and its attributes.
        ret.append(fname).append(':').append(':').append(lineNumber).append(": ");
        if (isFixedText()) {
            ret.append('{').append(value).append('}');
        } else {
            ret.append(name).append(' ');
            if (isFixedText()) {
                ret.append("(fixed)");
            }
            if (isCommented()) {
                ret.append("(comment)");
            }
            if (isCloseTag()) {
                ret.append("(close)");
            }
            if (isUnderscoreStyleTag()) {
                ret.append("(underscores)");
            }
            if (isEmptyStyleTag()) {
                ret.append("(trailing/)");
            }
            if (isStrictStyleTag()) {
                ret.append("(dollar)");
            }
            ret.append(' ').append(attributes);
        }
        return ret.toString();
    }

    public void setText(char[] chars, int start, int end) {
        this.c = chars;
        this.s = start;
        this.e = end;
    }

    /**
     * The position is taken at the end of the text, so the line number is moved back by the number
     * of '\n' characters to point at the first line. For example, text with 2 line breaks recorded
     * at line 10 starts at line 8.
     */
    public static final Token newFixed(CharSequence fixed, boolean isTextMode, Tokenizer.SourcePosition position) {
        return newFixed(fixed.toString(), isTextMode, position);
    }
    public static final Token newFixed(String fixed, boolean isTextMode, Tokenizer.SourcePosition position) {
        Token ret = new Token();
        ret.name = FIXED_NAME;
        ret.value = fixed;
        ret.addOption(TokenOption.FIXED_TEXT);
        if (isTextMode) {
            ret.addOption(TokenOption.TEXT_MODE);
        }
        position.record(ret);
        ret.lineNumber -= StringUtils.countMatches(fixed, '\n');
        return ret;
    }

    public void addAttribute(TokenAttribute attr) {
        if (attributes == null) {
            attributes = new ArrayList<>();
        }
        attributes.add(attr);
    }
    public void addOption(TokenOption option) {
        options.add(option);
    }
    public boolean hasAnyOption(TokenOption... options) {
        for (TokenOption option : options) {
            if (hasOption(option)) {
                return true;
            }
        }
        return false;
    }
    public boolean hasOption(TokenOption option) {
        return options.contains(option);
    }
    public boolean isTextMode() {
        return hasOption(TokenOption.TEXT_MODE);
    }
    public boolean isFixedText() {
        return hasOption(TokenOption.FIXED_TEXT);
    }
    public boolean isFixedEmptyText() {
        if (isFixedText() && StringUtils.isEmpty(value)) {
            return true;
        }
        return false;
    }
    public boolean isFixedBlankText() {
        if (isFixedText() && StringUtils.isBlank(value)) {
            return true;
        }
        return false;
    }
    public boolean isCommented() {
        return hasOption(TokenOption.COMMENT);
    }
    public boolean isCloseTag() {
        return hasOption(TokenOption.CLOSE_TAG);
    }
    public boolean isUnderscoreStyleTag() {
        return hasOption(TokenOption.UNDERSCORE_STYLE_TAG);
    }
    public boolean isEmptyStyleTag() {
        return hasOption(TokenOption.EMPTY_TAG_STYLE);
    }
    public boolean isStrictStyleTag() {
        return hasOption(TokenOption.STRICT_STYLE_TAG);
    }
    /**
     * An end of -1 means the token marks a single point, so a pointer is printed instead of a
     * range.
     */
    public void printRange(Appendable out) throws IOException {
        if (e != -1) {
            TokenizerUtil.printRange(out, c, s, e);
        } else {
            TokenizerUtil.printPointer(out, c, s);
        }
    }
}

/*
 * Builds a tree of Template objects from a flat list of lexed SDL tokens and hangs it under the
 * callback's root Tag. parse first drops empty fixed text and trims multi-line fixed text, then
 * addTokensInRange walks a token range. It pairs each opening tag with its closing token through
 * findEndToken and recurses into the tokens between them. createTag picks the Tag class from the
 * token name and converts each attribute through addAttribute, which can recurse back into
 * addTokensInRange for mixed values. Named blocks, imports and warnings are reported to the
 * Callback, whose root must exist before parse runs and may afterwards be replaced by a
 * PluginScopeTag that wraps it.
 */
package tsi.sdk.sdl;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.TemplateAttribute;
import com.bralatix.sdk.sdl.Text;
import com.bralatix.sdk.sdl.TextAttribute;
import com.bralatix.sdk.sdl.tag.lang.BlockTag;
import com.bralatix.sdk.sdl.tag.lang.DynamicIncludeTag;
import com.bralatix.sdk.sdl.tag.lang.FunctionTag;
import com.bralatix.sdk.sdl.tag.lang.ImportTag;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.sdl.tag.lang.SdlDefinedTag;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.apache.commons.lang3.StringUtils;

import tsi.config.SdlReference_;

/**
 * Holds no parse state of its own beyond the factory and callback, so one instance parses into
 * whatever root the callback currently returns.
 */
public final class SdlParser {
    //
    // Token names for tags supported natively by this parser
    //

    public static final String TAG_NAME_FUNCTION = "sdl.function";
    public static final String TAG_NAME_BLOCK = "sdl.block";
    public static final String TAG_NAME_INCLUDE = "sdl.include";
    public static final String TAG_NAME_DEFINED = "sdl.defined";
    public static final String TAG_NAME_COMMENT = "sdl.comment";
    public static final String TAG_NAME_IMPORT = "sdl.import";

    //
    // Attribute constants token names for tags supported natively by this parser
    //

    public static final String ATTR_NAME_NAME = "name";

    //
    // Static methods
    //

    public static final String getTrimmedLines(String value) {
        // The try-with-resources closes the reader; on an IOException the input is logged and
        // returned unchanged instead of failing the parse.
        try (BufferedReader in = IOUtil.getBufferedReader(new StringReader(value))) {
            return getTrimmedLinesImpl(in);
        }
        catch (IOException t) {
            Debug.logError(t, "Unexpected error attempting to buffer the SDL token value '" + SnippetUtil.truncate(value, 50));
            return value;
        }
    }

    /**
     * Characters up to and including ' ' are trimmed from the start of every line but the first
     * and from the end of every line but the last; lines left empty are dropped and the rest are
     * joined with '\n'. Example: "  a  \n   \n  b " gives "  a", then an empty line that is
     * dropped, then "b ", so the result is "  a\nb ".
     */
    private static final String getTrimmedLinesImpl(BufferedReader in) throws IOException {
        StringWriter result = new StringWriter();
        PrintWriter buf = SingleThreadPrintWriter.createInstance(result);
        boolean isFirst = true;
        boolean isLast = false;

        String line = in.readLine();
        String next;

        for (; line != null; isFirst = false, line = next) {
            next = in.readLine();
            // One line of input has both ends as outer edges, so it is returned untouched.
            if ( (isLast = (next == null)) && isFirst) {
                return line;
            }

            int start = 0;
            int end = line.length();

            if (!isFirst) {
                // Will trim the start of this line..
                while ( (start < line.length()) && (line.charAt(start) <= ' ')) {
                    ++start;
                }
            }

            if (!isLast) {
                // Will trim the end of this line..
                while (end > start && line.charAt(end-1) <= ' ') {
                    --end;
                }
            }

            String str = line.substring(start, end);

            if (!str.isEmpty()) {
                buf.print(str);
                buf.print('\n');
            }
        }

        buf.flush();

        if (isFirst && isLast) {
            return line;
        }

        String ret = result.toString();

        // Empty input, or input whose lines all trimmed to nothing, leaves ret empty, so there is
        // no trailing break to cut.
        if (!ret.isEmpty()) {
            // Trim the last line break..
            ret = ret.substring(0, ret.length() - 1);
        }

        return ret;
    }

    /**
     * Determines if the specified tag name is a supported block tag or not.
     */
    static final boolean isBlockTag(String name) {
        return TAG_NAME_BLOCK.equals(name);
    }

    /**
     * Determines if the specified tag name is a supported comment tag or not.
     */
    static final boolean isCommentTag(String name) {
        return TAG_NAME_COMMENT.equals(name);
    }

    /**
     * Determines if the specified tag name is an explicit or implied include tag or not.
     */
    static final boolean isIncludeTag(String name) {
        return TAG_NAME_INCLUDE.equals(name) || isImpliedIncludeTag(name);
    }

    /**
     * Determines if the specified tag name is a defined tag or not.
     */
    static final boolean isDefinedTag(String name) {
        return TAG_NAME_DEFINED.equals(name);
    }

    static final boolean isImportTag(String name) {
        return TAG_NAME_IMPORT.equals(name);
    }

    /**
     * Determines if the specified tag name is a implied include tag or not.
     */
    static final boolean isImpliedIncludeTag(String name) {
        // A name counts as an implied include when it holds '#' anywhere or starts with '*'; a
        // null name is neither.
        return (name != null && name.indexOf('#') != -1) || isVariableIncludeTag(name);
    }

    /**
     * Determines if the specified tag name is a variable include tag or not.
     */
    static final boolean isVariableIncludeTag(String name) {
        return name != null && name.startsWith("*");
    }

    /**
     * Determines if the specified tag name is a function tag or not.
     */
    static final boolean isFunctionTag(String name) {
        if (TAG_NAME_FUNCTION.equals(name)) {
            return true;
        }

        return false;
    }

    /**
     * Determines if the specified tag name is a supported builtin tag or not.
     */
    static final boolean isBuiltinTag(String name) {
        return isBlockTag(name) || isIncludeTag(name) || isFunctionTag(name) || isCommentTag(name) || isDefinedTag(name) || isImportTag(name);
    }

    /**
     * Finds the ending token id for a given starting token ...
     */
    private static final int findEndToken(int beginTag, Token[] tokens, int i, int iUbound) {
        // Self-closing tags and fixed text never own children, so they report no end token.
        if (tokens[beginTag].hasAnyOption(TokenOption.EMPTY_TAG_STYLE, TokenOption.FIXED_TEXT)) {
            return -1;
        }

        int depth = 0;
        String match = tokens[beginTag].name;

        while (i < iUbound) {
            Token token = tokens[i];

            // Only tokens with the same name count; empty-style tokens of that name neither open
            // nor close a level.
            if (match.equals(token.name) && !token.isEmptyStyleTag()) {
                if (token.isCloseTag()) {
                    if (depth == 0) {
                        return i;
                    }

                    --depth;
                }
                else {
                    ++depth;
                }
            }

            ++i;
        }

        return -1;
    }

    /**
     * This changes the value field of the passed tokens in place, so callers see the trimmed text
     * on the original objects. Text-mode fixed text is kept verbatim; other fixed text is trimmed
     * only when it spans lines and is dropped if that leaves it empty.
     */
    public static Token[] removeEmptyFixedTextTokens(List<? extends Token> input) {
        List<Token> keep = new ArrayList<>();

        for (final Token cur : input) {
            if (cur.isFixedEmptyText()) {
                continue;
            }
            else if (cur.isFixedText() && !cur.isTextMode()) {
                if (cur.value.indexOf('\n') != -1) {
                    cur.value = getTrimmedLines(cur.value);
                }

                if (StringUtils.isNotEmpty(cur.value)) {
                    keep.add(cur);
                }
            }
            else {
                keep.add(cur);
            }

        }

        return keep.toArray(new Token[keep.size()]);
    }

    /**
     * Determines if a left trim is appropriate at the given token position
     */
    public static final boolean trimLeadingWhitespace(int i, List<? extends Token> keep) {
        if (i == 0) {
            // Nothing to the left to trim ...
            return true;
        }

        Token before = keep.get(i-1);

        if (before.name == null
                || (!before.name.startsWith("var.")
                    && !before.name.startsWith("variable.")
                    && !before.name.startsWith("i18n."))) {
            return true;
        }

        return false;
    }

    /**
     * Determines if a right trim is appropriate at the given token position
     */
    public static final boolean trimTrailingLineBreaks(int i, List<? extends Token> keep) {
        return true;
    }

    /*
     * Determines whether the given Tag has a Template that is not an ImportTag.
     */
    private static boolean hasRootTemplate(Tag root) {
        if (!root.hasChildren()) {
            return false;
        }
        Template[] tchildren = root.getChildren();
        for (Template tchild : tchildren) {
            if (!(tchild instanceof ImportTag)) {
                return true;
            }
        }
        return false;
    }

    private final SdlFactory sdl;
    private final Callback callback;

    /**
     * Receives everything the parser produces besides the tree itself; getTemplate may return
     * null, which createTag checks before recording references.
     */
    public interface Callback {
        public void addWarning(SDLException se);
        public CompiledTemplate_ getTemplate();
        public Plugin getContainingPlugin();
        public Tag getRoot();
        public void addImport(String name, String template);
        public void addBlock(String name, Tag root);
        public void updateRoot(Tag newRoot);
    }

    public SdlParser(SdlFactory sdl, Callback callback) {
        this.sdl = sdl;
        this.callback = callback;
    }

    /**
     * The steps run in a fixed order: filter tokens, build under the current root, register that
     * root as block "" if it has non-import content, then wrap it for a plugin. Registration
     * happens before the wrap, so the block keeps the unwrapped root.
     */
    public final void parse(List<? extends Token> tokens) {
        Token[] t = removeEmptyFixedTextTokens(tokens);
        addTokensInRange(null, callback.getRoot(), t, 0, t.length);

        Tag root = callback.getRoot();

        if (hasRootTemplate(root)) {
            callback.addBlock("", root);
        }

        Plugin plugin = callback.getContainingPlugin();

        if(plugin != null) {
            PluginScopeTag pst = new PluginScopeTag(callback.getContainingPlugin());
            pst.addChild(root);
            callback.updateRoot(pst);
        }
    }

    /**
     * Handles tokens in [start, ubound), ubound exclusive. Children are found by pairing with
     * findEndToken and recursing, and the loop index then jumps past the end token, so each token
     * is consumed once.
     */
    private final void addTokensInRange(FunctionTag functionParent, Tag parent, Token[] tokens, int start, int ubound) {
        int i = start;

        while (i < ubound) {
            // The index has already moved on, so i - 1 is this token's position in the calls to
            // findEndToken below.
            Token token = tokens[i++];
            Tag cur = null;

            if (token.isFixedText()) {
                parent.addChild(new Text(token.value));
                continue;
            }
            else if (isInvalidTagName(token.name)) {
                parent.addChild(createTextTemplateInsteadOfTag(token));
                continue;
            }

            if (isCommentTag(token.name)) {
                // A comment with an end token discards everything through that token; a comment
                // without one discards only itself.
                int e = findEndToken(i - 1, tokens, i, ubound);

                if (e != -1) {
                    // Skip this block tag entirely, including its end token ...
                    i = e + 1;
                }

                continue;
            }

            boolean isBlock = isBlockTag(token.name);
            boolean isFunction = isFunctionTag(token.name);
            boolean isInclude = isIncludeTag(token.name);

            // Function tags are never added to parent; they reach the output only through
            // addBlock, and only when they have an end token.
            FunctionTag childFunctionParent = functionParent;
            if (!isFunction) {
                cur = createTag(functionParent, token, isFunction, isBlock, isInclude);
                parent.addChild(cur);
            }
            else {
                // A function is always treated as a block, so createTag builds a FunctionTag, and
                // descendants get it as their function parent.
                isBlock = true;
                cur = createTag(functionParent, token, isFunction, isBlock, isInclude);
                if (cur instanceof FunctionTag) {
                    childFunctionParent = (FunctionTag) cur;
                }
            }

            // Without an end token the tag keeps no children and no block is registered for it.
            int e = findEndToken(i - 1, tokens, i, ubound);

            if (e != -1) {
                if (isBlock) {
                    addTemplateBlock(token, cur);
                }

                addTokensInRange(childFunctionParent, cur, tokens, i, e);
                // Skip the children and the end token ...
                i = e + 1;
            }
        }
    }

    /**
     * Used for single-token attribute values, applying the same text, invalid-name and tag cases
     * that addTokensInRange applies inline.
     */
    private Template createTemplate(FunctionTag functionParent, Token token, boolean isFunction, boolean isBlock, boolean isInclude) {
        if (token.isFixedText()) {
            return new Text(token.value);
        }
        else if (isInvalidTagName(token.name)) {
            return createTextTemplateInsteadOfTag(token);
        }

        return createTag(functionParent, token, isFunction, isBlock, isInclude);
    }

    /**
     * Rebuilds the tag in the syntax it was written in, so it shows up as literal text: an
     * angle-style empty name gives "<>", and an underscore-style name "___" gives seven
     * underscores.
     */
    private static final Template createTextTemplateInsteadOfTag(Token token) {
        final String text;

        if (token.isUnderscoreStyleTag()) {
            text = "__" + token.name + "__";
        }
        else {
            text = "<" + token.name + ">";
        }

        Debug.logInfo(Debug.sdl, "Treating invalid tag '" + token.name + "' as text -> " + text + " @ " + token.getFilePosition());
        return new Text(text);
    }

    /**
     * A tag name is invalid when it is empty or consists only of underscores.
     */
    private static final boolean isInvalidTagName(String name) {
        return name.isEmpty() || name.chars().allMatch(UNDERSCORE_MATCHER);
    }

    /**
     * A block nested inside a function becomes a FunctionTag carrying the enclosing function's
     * name, not its own. Names matching no built-in kind are passed to the factory.
     */
    private Tag createTag(FunctionTag functionParent, Token token, boolean isFunction, boolean isBlock, boolean isInclude) {
        Tag ret = null;

        if (isBlock) {
            if (isFunction) {
                ret = new FunctionTag(getFunctionName(token));
            }
            else if (functionParent != null) {
                ret = new FunctionTag(functionParent.getFunctionName());
            }
            else {
                ret = new BlockTag(getFunctionName(token));
            }
        }
        else if (isInclude) {
            String template;
            boolean isImpliedInclude = isImpliedIncludeTag(token.name);

            if (isImpliedInclude) {
                template = token.name;
            }
            else {
                template = getFixedAttribute(token, "template");
            }

            // The include target is recorded as a possible reference only when it is a fixed
            // string and a template is available to attach it to.
            if (template != null && callback.getTemplate() != null) {
                SdlTrace_.addPossibleReference(callback.getTemplate(), new SdlReference_(template));
            }

            ret = new DynamicIncludeTag(callback.getTemplate(), functionParent != null ? functionParent.getFunctionName() : null);

            // An implied include has no template attribute, so one is built from the tag name; a
            // tag named "*x" gets template="*x" ahead of its own attributes.
            if (isImpliedInclude && template != null) {
                // The implied include's tag name becomes its template attribute ...
                addAttribute(functionParent, ret, TokenAttribute.newFixed("template", template, token.getFilePosition()));
            }
        }
        else if (isDefinedTag(token.name)) {
            ret = new SdlDefinedTag(callback.getTemplate());
        }
        else if (isImportTag(token.name)) {
            handleImportTag(token);
            // The import is recorded on the callback; the tag itself is only a placeholder.
            ret = new ImportTag();
        }
        else {
            ret = sdl.createTag(callback.getTemplate(), token.name);

            // The factory still returns a tag for an unknown name, marked by this property; the
            // tag is kept and only a warning is logged.
            if (ret.getConfiguration().hasProperty("__no_such_tag")) {
                Debug.logWarning("No such SDL tag "
                                    + (token.isUnderscoreStyleTag() ? "__" + token.name + "__" : "<" + token.name + ">")
                                    + " used @ " + token.getFilePosition());
            }
        }

        if (token.attributes != null) {
            for (TokenAttribute attr : token.attributes) {
                addAttribute(functionParent, ret, attr);
            }
        }

        // The file name and line number are copied from the token for later diagnostics.
        ret.setFilename(token.fname);
        ret.setLineNumber(token.lineNumber);
        return ret;
    }

    private static final IntPredicate UNDERSCORE_MATCHER = (c) -> { return c == '_'; };

    /**
     * Without a fixed template attribute only a warning is added. Otherwise the import name is the
     * text after the last '.', so "a.b.Foo" gives "Foo", while "Foo." keeps the whole string
     * because nothing follows the dot.
     */
    private void handleImportTag(Token token) {
        String templateName = getFixedAttribute(token, "template");
        String importName = getFixedAttribute(token, ATTR_NAME_NAME);

        if (templateName == null) {
            callback.addWarning(new GeneratorException("sdl.import ignored.  Required template attribute is missing.", token));
        } else {
            if (importName == null) {
                // import name defaults to the template name but without the package prefix if any.
                int i = templateName.lastIndexOf('.');
                if (i != -1 && i + 1 < templateName.length()) {
                    importName = templateName.substring(i + 1);
                } else {
                    importName = templateName;
                }
            }
            callback.addImport(importName, templateName);
        }
    }

    /**
     * A bare attribute gets a null text value. One fixed-text token becomes a TextAttribute, and
     * one tag token becomes a TemplateAttribute. Any other count, including zero tokens left after
     * filtering, becomes a PassThroughTag root built by addTokensInRange.
     */
    private void addAttribute(FunctionTag functionParent, Tag tag, TokenAttribute attr) {
        if (attr.valueBlocks == null) {
            tag.addAttribute(new TextAttribute(attr.name, null));
            return;
        }

        Token[] tokens = removeEmptyFixedTextTokens(attr.valueBlocks);

        if (tokens.length == 1) {
            if (tokens[0].isFixedText()) {
                tag.addAttribute(new TextAttribute(attr.name, tokens[0].value));
            }
            else {
                Template template = createTemplate(functionParent, tokens[0], false, false, isIncludeTag(tokens[0].name));
                tag.addAttribute(new TemplateAttribute(attr.name, template));
            }
        }
        else {
            Tag attrRoot = new PassThroughTag();
            addTokensInRange(functionParent, attrRoot, tokens, 0, tokens.length);

            tag.addAttribute(new TemplateAttribute(attr.name, attrRoot));
        }
    }

    /**
     * Only the first attribute with the given name is examined. It yields a string only when its
     * value reduces to exactly one fixed-text token; missing, bare or dynamic values all give
     * null.
     */
    private final String getFixedAttribute(Token token, String attr) {
        if (token.attributes == null) {
            return null;
        }

        for (TokenAttribute cur : token.attributes) {
            if (attr.equals(cur.name)) {
                if (cur.valueBlocks == null) {
                    return null;
                }
                Token tokens[] = removeEmptyFixedTextTokens(cur.valueBlocks);
                if (tokens.length == 1 && tokens[0].isFixedText()) {
                    return tokens[0].value;
                }

                return null;
            }
        }

        return null;
    }

    private String getFunctionName(Token token) {
        return getFixedAttribute(token, "name");
    }

    /**
     * A missing or non-fixed name only adds a warning; a non-function tag still stays in the tree,
     * though no block is registered for it.
     */
    private void addTemplateBlock(Token token, Tag root) {
        String blockname = getFunctionName(token);

        if (blockname == null) {
            callback.addWarning(new GeneratorException("Block ignored.  Required name attribute is missing.", token));
        }
        else {
            callback.addBlock(blockname, root);
        }
    }

}

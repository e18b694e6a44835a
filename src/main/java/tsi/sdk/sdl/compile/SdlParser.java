/*
 * Builds a tag tree from a flat token list. parse first filters and trims the fixed text, then
 * addTokensInRange walks the array, pairs each open tag with its matching close through
 * findEndToken, and recurses into the tokens between them as children. createTag picks a block,
 * function, include, defined, import or factory tag by name, and turns each token attribute into a
 * text or template attribute. Named blocks, imports and warnings are reported through the
 * Callback, which also owns the root tag. After parsing, a root that holds anything besides
 * imports is registered as the block named by an empty string, and a plugin-defined template has
 * its root replaced by a plugin-scope wrapper.
 */
package tsi.sdk.sdl.compile;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.SDLException;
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

import tsi.config.TemplateReference_;
import tsi.sdk.sdl.AbstractCompiledTemplate;
import tsi.sdk.sdl.PluginScopeTag;
import tsi.sdk.sdl.SdlFactory_;
import tsi.sdk.sdl.SdlTrace_;

/**
 * SDL parser. Converts a list of SDL tokens (fixed text, SDL variables, and SDL tags) into a tree
 * of tags. This class handles the basic syntax of every SDL tag and variable.
 */
public final class SdlParser {
    /**
     * Built-in tag names matched by the is...Tag checks; sdl.defined has no constant here and is
     * matched by a literal in isDefinedTag.
     */
    public static final String TAG_NAME_FUNCTION = "sdl.function";
    public static final String TAG_NAME_BLOCK = "sdl.block";
    public static final String TAG_NAME_INCLUDE = "sdl.include";
    public static final String TAG_NAME_COMMENT = "sdl.comment";
    public static final String TAG_NAME_IMPORT = "sdl.import";
    // Attribute Names
    public static final String ATTR_NAME_NAME = "name";

    /**
     * Returns the value with whitespace trimmed at the line edges by getTrimmedLinesImpl; if
     * reading fails, the error is logged and the value is returned unchanged.
     */
    public static final String getTrimmedLines(String value) {
        try (BufferedReader input = IOUtil.getBufferedReader(new StringReader(value)); ){
            return getTrimmedLinesImpl(input);
        }
        catch (IOException e) {
            Debug.logError(e, "Unexpected error attempting to buffer the SDL token value '" + SnippetUtil.truncate(value, 50));
        }
        //Fallback
        return value;
    }
    /**
     * Joins the lines with single line breaks. It trims the leading whitespace of every line but
     * the first and the trailing whitespace of every line but the last, then drops lines that end
     * up empty. A single-line value is returned exactly as read. Example: "text\n   " gives "text"
     * and a blank last line, which is dropped, so the result is "text"; "a  \n  b" gives "a\nb".
     */
    private static final String getTrimmedLinesImpl(BufferedReader input) throws IOException {
        StringWriter result = new StringWriter();
        PrintWriter pw = SingleThreadPrintWriter.createInstance(result);
        boolean isFirst = true;
        boolean isLast = false;
        String line = input.readLine();
        if (line != null) {
            while (true) {
                // Reading one line ahead tells whether the current line is the last, which decides
                // whether its trailing whitespace is kept.
                String next = input.readLine();
                isLast = next == null;
                // Only one line: the loop is left at once, so the line is returned untouched
                // below.
                if (isFirst && isLast) {
                    break;
                }
                int start = 0;
                int end = line.length();
                if (isFirst == false) {
                    // Any character at or below a space, control characters included, counts as
                    // whitespace here.
                    while ((start < line.length()) && (line.charAt(start) <= ' ')) {
                        ++start;
                    }
                }
                if (isLast == false) {
                    while ((end > start) && (line.charAt(end - 1) <= ' ')) {
                        --end;
                    }
                }
                String str = line.substring(start, end);
                if (str.isEmpty() == false) {
                    pw.print(str);
                    pw.print('\n');
                }
                isFirst = false;
                line = next;
                if (line == null) {
                    break;
                }
            }
        }
        pw.flush();
        // If the flags are still both first and last, the input held exactly one line; an empty
        // input never enters the loop and falls through to the empty result.
        if (isFirst && isLast) {
            return line;
        }
        String end = result.toString();
        // Each kept line was printed with a trailing line break, so the final one is cut off; an
        // empty result has none to remove.
        if (end.isEmpty() == false) {
            end = end.substring(0, end.length() - 1);
        }
        return end;
    }
    static final boolean isBlockTag(String name) {
        return TAG_NAME_BLOCK.equals(name);
    }
    static final boolean isCommentTag(String name) {
        return TAG_NAME_COMMENT.equals(name);
    }
    static final boolean isIncludeTag(String name) {
        // Both explicit sdl.include tags and names in the implied include forms count, so
        // createTag checks the implied form again to decide where the template name comes from.
        return TAG_NAME_INCLUDE.equals(name) || isImpliedIncludeTag(name);
    }
    static final boolean isDefinedTag(String name) {
        return "sdl.defined".equals(name);
    }
    static final boolean isImportTag(String name) {
        return TAG_NAME_IMPORT.equals(name);
    }
    static final boolean isImpliedIncludeTag(String name) {
        // If the tag contains a # then treat it as an include tag. The tag will be considered variable style
        // (dynamic include) if the name starts with an asterisk
        return ((name != null) && (name.indexOf('#') != -1)) || isVariableIncludeTag(name);
    }
    static final boolean isVariableIncludeTag(String name) {
        return (name != null)
                && (name.indexOf('*') == 0);
    }
    static final boolean isFunctionTag(String name) {
        if (TAG_NAME_FUNCTION.equals(name)) {
            return true;
        }
        return false;
    }
    /**
     * True for every name the parser resolves itself rather than through the SDL factory, implied
     * include names included.
     */
    static final boolean isBuiltinTag(String name) {
        return isBlockTag(name) ||
                 isIncludeTag(name) ||
                 isFunctionTag(name) ||
                 isCommentTag(name) ||
                 isDefinedTag(name) ||
                 isImportTag(name);
    }

    /**
     * Returns the index of the close token that matches tokens[currentIndex], searching from start
     * up to stop (exclusive), or -1 if the token is fixed text, self-closing or unmatched.
     * Same-name open tokens raise the depth and closes lower it. Example: for an open a at 0 and
     * [open a, close a, close a] at 1..3, the open at 1 takes the close at 2, so 3 is returned.
     */
    private static final int findEndToken(int currentIndex, Token[] tokens, int start, int stop) {
        if (tokens[currentIndex].hasAnyOption(TokenOption.EMPTY_TAG_STYLE, TokenOption.FIXED_TEXT)) {
            return -1;
        } else {
            int depth = 0;
            String match = tokens[currentIndex].name;
            for (int i = start; i < stop; ++i) {
                Token token = tokens[i];
                // Self-closing tokens of the same name have no close partner, so they are left out
                // of the depth count.
                if (match.equals(token.name) && (token.isEmptyStyleTag() == false)) {
                    if (token.isCloseTag()) {
                        if (depth == 0) {
                            return i;
                        }
                        --depth;
                    } else {
                        ++depth;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Convert the list of SDLTokens into an array with any empty fixed text tokens removed.
     */
    public static Token[] removeEmptyFixedTextTokens(List<? extends Token> tokens) {
        // All non-fixed tokens and text-mode fixed tokens are kept as they are. Other fixed tokens
        // that span lines have their value overwritten in place with the trimmed lines, so the
        // caller's tokens change too, and they are dropped if nothing remains. A fixed token
        // without a line break is kept even when it is only spaces.
        List<Token> keep = new ArrayList<>();
        for (Token cur : tokens) {
            if (cur.isFixedEmptyText()) {
                // Drop empty fixed text
                continue;
            }
            else if (cur.isFixedText() == false || cur.isTextMode()) {
                keep.add(cur);
            } else {
                // Trim out leading/trailing whitespace from the value.  This can be used to keep
                // tags and statements off of a separate line from rendering.
                if (cur.value.indexOf('\n') != -1) {
                    cur.value = getTrimmedLines(cur.value);
                }
                if (StringUtils.isNotEmpty(cur.value)) {
                    keep.add(cur);
                }
            }
        }
        return keep.toArray(new Token[keep.size()]);
    }
    /**
     * True when whitespace may be trimmed before token i: at the start of the list, or when the
     * preceding token's name is null or lacks the var., variable. and i18n. prefixes, so text
     * after such references keeps its leading whitespace.
     */
    public static final boolean trimLeadingWhitespace(int i, List<? extends Token> tokens) {
        if (i==0) {
            return true;
        }
        Token before = tokens.get(i - 1);
        return (before.name == null) || ((before.name.startsWith("var.") == false) &&
                                         (before.name.startsWith("variable.") == false) &&
                                         (before.name.startsWith("i18n.") == false));
    }
    /**
     * Returns true for any index and list.
     */
    public static final boolean trimTrailingLineBreaks(int i, List<? extends Token> tokens) {
        return true;
    }

    /**
     * A root holding nothing, or only import tags, has no renderable content, so it is not
     * registered as a block.
     */
    private static boolean hasRootTemplate(Tag root) {
        if (root.hasChildren() == false) {
            return false;
        }
        for (Template child : root.getChildren()) {
            if ((child instanceof ImportTag) == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the parser's results and supplies its context; the tag returned by getRoot is where
     * top-level tokens are added.
     */
    public static interface Callback {
        /**
         * Defaults to the factory of the template being compiled, so getTemplate has to return a
         * template when this is used.
         */
        public default SdlFactory_ getSdlFactory() {
            return getTemplate().getSdlFactory();
        }
        public void addWarning(SDLException warning);

        public AbstractCompiledTemplate getTemplate();

        public Plugin getContainingPlugin();

        public Tag getRoot();
        public void addImport(String name, String template);
        public String resolveImport(String name);
        public void addBlock(String name, Tag block);
        public void updateRoot(Tag root);
    }

    private final SdlFactory_ sdl;
    private final Callback callback;

    public SdlParser(SdlFactory_ sdl, Callback callback) {
        this.sdl = sdl;
        this.callback = callback;
    }

    /**
     * Order matters here. Tokens are attached to the root before it is checked for content and
     * registered as the unnamed block, and the plugin wrapper is applied last, so the registered
     * block is the unwrapped root.
     */
    public final void parse(List<? extends Token> tokens) {
        Token[] t = removeEmptyFixedTextTokens(tokens);
        // The null function parent marks top-level tokens as lying outside any sdl.function.
        addTokensInRange(null, callback.getRoot(), t, 0, t.length);
        Tag root = callback.getRoot();
        if (hasRootTemplate(root)) {
            callback.addBlock("", root);
        }
        Plugin plugin = callback.getContainingPlugin();
        if (plugin != null) {
            // If this SDL is defined by a plugin then wrap it into a plugin scope result set.
            callback.updateRoot(PluginScopeTag.createWrapper(plugin, root));
        }
    }
    /**
     * Adds tokens[start..stop) as children of parent; functionParent is the innermost enclosing
     * function tag, or null. When a tag has a matching close token, the tokens in between are
     * added recursively to the new tag and the loop resumes after the close. A tag with no match
     * gets no children, and the tokens after it stay its siblings.
     */
    private final void addTokensInRange(FunctionTag functionParent, Tag parent, Token[] tokens, int start, int stop) {
        for (int i = start;i < stop;++i) {
            Token token = tokens[i];
            if (token.isFixedText()) {
                parent.addChild(new Text(token.value));
            } else if (isInvalidTagName(token.name)) {
                // Empty or all-underscore tag names are rendered as plain text.
                parent.addChild(createTextTemplateInsteadOfTag(token));
            } else if (isCommentTag(token.name)) {
                // An unclosed comment hides only its own token; a closed one hides everything up
                // to and including its close.
                int e = findEndToken(i, tokens, i + 1, stop);
                if (e != -1) {
                    i = e;
                }
            } else {
                boolean isBlock = isBlockTag(token.name);
                boolean isFunction = isFunctionTag(token.name);
                boolean isInclude = isIncludeTag(token.name);
                // A function is treated as a block
                Tag cur;
                FunctionTag childFunctionParent = functionParent;
                // Function tags are not added to parent; they are reached only through the block
                // that addTemplateBlock registers once a close token is found.
                if (isFunction) {
                    isBlock = true;
                    cur = createTag(functionParent, token, isFunction, isBlock, isInclude);
                    // Set function parent to be the current tag if this is
                    // a function tag.
                    if (cur instanceof FunctionTag) {
                        // createTag builds a FunctionTag whenever isFunction is true; the check
                        // narrows the type for the children's parent.
                        childFunctionParent = (FunctionTag)cur;
                    }
                } else {
                    cur = createTag(functionParent, token, isFunction, isBlock, isInclude);
                    parent.addChild(cur);
                }
                // The search stops at stop, so a close token outside the current parent's range
                // never matches.
                int e = findEndToken(i, tokens, i+ 1, stop);
                if (e != -1) {
                    if (isBlock) {
                        // Blocks and functions are registered under their name attribute, and the
                        // same tag object is then filled with the enclosed tokens.
                        addTemplateBlock(token, cur);
                    }
                    addTokensInRange(childFunctionParent, cur, tokens, i + 1, e);
                    // Continue with the first token after the matching end token
                    i = e;
                }
            }
        }
    }
    /**
     * Builds the template for a single attribute-value token, treating fixed text and invalid
     * names as addTokensInRange does before delegating to createTag.
     */
    private Template createTemplate(FunctionTag functionParent, Token token, boolean isFunction, boolean isBlock, boolean isInclude) {
        if (token.isFixedText()) {
            return new Text(token.value);
        } else if (isInvalidTagName(token.name)) {
            return createTextTemplateInsteadOfTag(token);
        }
        return createTag(functionParent, token, isFunction, isBlock, isInclude);
    }

    /**
     * Renders the token back in its source style: an empty name in underscore style becomes "____"
     * and in angle style becomes "<>".
     */
    private static final Template createTextTemplateInsteadOfTag(Token token) {
        String text;
        if (token.isUnderscoreStyleTag()) {
            text = "__" + token.name + "__";
        } else {
            text = "<" + token.name + ">";
        }
        Debug.logInfo(Debug.sdl, "Treating invalid tag '" + token.name + "' as text -> " + text + " @ " + token.getFilePosition());
        return new Text(text);
    }

    /**
     * Empty names and names made only of underscores, such as "__", are not valid tag names.
     */
    private static final boolean isInvalidTagName(String name) {
        return name.isEmpty() || name.chars().allMatch(UNDERSCORE_MATCHER);
    }

    /**
     * Chooses the tag kind from the flags and the name, then adds every token attribute and the
     * source position. Inside a function, a block becomes a FunctionTag that carries the enclosing
     * function's name rather than its own; outside one, it is a BlockTag named by its name
     * attribute, which may be null.
     */
    private final Tag createTag(FunctionTag functionParent, Token token, boolean isFunction, boolean isBlock, boolean isInclude) {
        final Tag ret;
        if (isBlock) {
            if (isFunction) {
                ret = new FunctionTag(getFunctionName(token));
            } else if (functionParent != null) {
                ret = new FunctionTag(functionParent.getFunctionName());
            } else {
                ret = new BlockTag(getFunctionName(token));
            }
        } else if (isInclude) {
            // For an implied include, the tag name itself, such as "page#header" or "*header", is
            // the template. Otherwise the template comes from a fixed "template" attribute and is
            // null when that attribute is missing or is not plain text.
            boolean isImpliedInclude = isImpliedIncludeTag(token.name);
            String template;
            if (isImpliedInclude) {
                template = token.name;
            } else {
                template = getFixedAttribute(token, "template");
            }
            // A reference is traced only when both the template name and the template being
            // compiled are known.
            if (template != null && callback.getTemplate() != null) {
                SdlTrace_.addPossibleReference(callback, TemplateReference_.createInstance(template));
            }
            ret = new DynamicIncludeTag(callback.getTemplate(),
                                        functionParent != null ?
                                            functionParent.getFunctionName() :
                                            null);
            // The implied template is stored as a text-mode fixed attribute, so its value is not
            // trimmed; attributes written on the token are added after it by the loop below.
            if (isImpliedInclude && template != null) {
                addAttribute(functionParent,
                             ret,
                             TokenAttribute.newFixed("template",
                                                     template,
                                                     token.getFilePosition()));
            }
        } else if (isDefinedTag(token.name)) {
            ret = new SdlDefinedTag(callback.getTemplate());
        } else if (isImportTag(token.name)) {
            handleImportTag(token);
            // Always just turn an import tag into a no-op: the callback will track that for us
            ret = new ImportTag();
        } else {
            ret = sdl.createTag(callback.getTemplate(), token.name);
            // An unknown tag is still returned and placed in the tree; only a warning is logged.
            if (ret.getConfiguration().hasProperty("__no_such_tag")) {
                Debug.logWarning("No such SDL tag " +
                                 (token.isUnderscoreStyleTag() ? "__" + token.name + "__" : "<" + token.name + ">") +
                                 " used @ " + token.getFilePosition());
            }
        }
        // Attribute values may hold nested tokens, which are built with the same function parent
        // as this tag.
        if (token.attributes != null) {
            for (TokenAttribute attr : token.attributes) {
                addAttribute(functionParent, ret, attr);
            }
        }
        ret.setFilename(token.fname);
        ret.setLineNumber(token.lineNumber);
        return ret;
    }

    /**
     * Used by isInvalidTagName; as a static final field it is set when the class initialises,
     * before any parsing call.
     */
    private static final IntPredicate UNDERSCORE_MATCHER = c-> c=='_';

    /**
     * Registers an import under its name attribute, which defaults to the text after the
     * template's last dot: "lib.util.format" is imported as "format", while "lib.util." (dot at
     * the end) or "format" (no dot) keeps the whole template name. Without a fixed template
     * attribute, only a warning is added.
     */
    private void handleImportTag(Token token) {
        String templateName = getFixedAttribute(token, "template");
        String importName = getFixedAttribute(token, ATTR_NAME_NAME);
        if (templateName == null) {
            callback.addWarning(new GeneratorException("sdl.import ignored.  Required template attribute is missing.", token));
        } else {
            if (importName == null) {
                int dot = templateName.lastIndexOf('.');
                if (dot != -1 && dot + 1 < templateName.length()) {
                    // Use the last portion of the name as the default.
                    importName = templateName.substring(dot + 1);
                } else {
                    importName = templateName;
                }
            }
            callback.addImport(importName, templateName);
        }
    }
    private void addAttribute(FunctionTag functionParent, Tag tag, TokenAttribute attr) {
        // An attribute written without a value becomes a text attribute whose value is null.
        if (attr.valueBlocks == null) {
            tag.addAttribute(new TextAttribute(attr.name, null));
            return;
        }
        // Each attr is a template
        Token[] tokens = removeEmptyFixedTextTokens(attr.valueBlocks);
        // With exactly one remaining token, fixed text becomes a plain text value, and a single
        // tag becomes that template directly, never treated as a block or function. An empty value
        // filters down to zero tokens, takes the other branch and yields an empty pass-through
        // tag.
        if (tokens.length == 1) {
            if (tokens[0].isFixedText()) {
                tag.addAttribute(new TextAttribute(attr.name, tokens[0].value));
                return;
            }
            Template template = createTemplate(functionParent,
                                               tokens[0],
                                               /* isFunction */ false,
                                               /* isBlock */ false,
                                               isIncludeTag(tokens[0].name));
            tag.addAttribute(new TemplateAttribute(attr.name,
                                                   template));
        } else {
            // Several tokens are combined under a pass-through tag
            Tag attrRoot = new PassThroughTag();
            addTokensInRange(functionParent, attrRoot, tokens, 0, tokens.length);
            tag.addAttribute(new TemplateAttribute(attr.name, attrRoot));
        }
    }
    /**
     * Returns the value of the first attribute with this name, but only when it filters down to
     * exactly one fixed-text token. A missing attribute, one without a value, an empty value or
     * one containing tags gives null. The filtering may rewrite the attribute's token values in
     * place.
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
                Token[] tokens = removeEmptyFixedTextTokens(cur.valueBlocks);
                if (tokens.length == 1 && tokens[0].isFixedText()) {
                    return tokens[0].value;
                } else {
                    return null;
                }
            }
        }
        return null;
    }
    /**
     * The name attribute names both functions and blocks.
     */
    private String getFunctionName(Token token) {
        return getFixedAttribute(token, ATTR_NAME_NAME);
    }
    /**
     * A block or function without a fixed name attribute is only reported as a warning; a plain
     * block still stays in the tree, because it was already added to its parent.
     */
    private void addTemplateBlock(Token token, Tag root) {
        String blockname = getFunctionName(token);
        if (blockname == null) {
            callback.addWarning(new GeneratorException("Block ignored.  Required name attribute is missing.", token));
        } else {
            callback.addBlock(blockname, root);
        }
    }
}

/*
 * Turns a journal entry's text into a list of TokenizedItem objects, each holding the tokens found
 * in one item. The static tokenize method builds a fresh Tokenizer and a URLspec from the caller's
 * context, then runs the configured parser with the Tokenizer as its callback target. The parser
 * calls the notify methods in order, and those methods build up the shared curItem, items and
 * usedItemIds state. Each item opens at notifyStartItem, collects tokens, and joins the result
 * list at notifyEndItem. Rapid selector expressions and category tags go through
 * RsProcessor.lookup, and the entry type of the result picks which token builder runs.
 */
package core.traction.journal.content.token;

import com.google.common.collect.ImmutableList;
import com.jaxo.traction.CategoryTag;
import com.jaxo.traction.EntryReference;
import com.jaxo.traction.Item;
import com.jaxo.traction.Mention;
import com.jaxo.traction.Notifiable;
import com.jaxo.traction.QuotedExpression;
import com.jaxo.traction.RapidSelector;
import com.jaxo.traction.URL;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import tsi.config.ParserConfiguration;
import tsi.rs.RsContext;
import tsi.rs.RsException;
import tsi.rs.RsMediaData;
import tsi.rs.RsProcessor;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.rs.RsStringMapper;
import tsi.sdk.Context_;
import tsi.view.URLspec;

public class Tokenizer implements Notifiable
{
    public static ArrayList<TokenizedItem> tokenize(String text, TokenizerContext tokenizerContext)
    {
        // Each call gets its own instance, so item state and used ids never carry over between
        // texts.
        Tokenizer tractionTokenizer = new Tokenizer();
        tractionTokenizer.tokenizerContext = tokenizerContext;
        URLspec urlspec = new URLspec();
        Context context = tokenizerContext.getContext();
        if (context != null) {
            // The cast requires any non-null context to be a Context_. The user context lets
            // selector lookups resolve user-relative names.
            urlspec.setUserContext(((Context_)context).getUserContext());
        }
        Project forProject = tokenizerContext.getProject();
        if (forProject != null) {
            urlspec.setProj(forProject.getName());
        }
        Date atTime = tokenizerContext.getTime();
        SimpleDateFormat inpformat = DateFormats.getUrlDateFormat();
        // The date is formatted with the URL date format, so selector lookups resolve against the
        // time given by the tokenizer context.
        urlspec.setSdate(inpformat.format(atTime));

        tractionTokenizer.urlspec = urlspec;
        tractionTokenizer.usedItemIds = new HashSet<>();

        JaxoParserAdapter.ParseResult result;
        // Parsing runs synchronously and fires every notify callback before parse returns. The
        // try-with-resources block closes the target afterwards.
        try (JaxoParserAdapter.ParseTarget target = JaxoParserAdapter.createSimpleTarget(text, tractionTokenizer)) {
            result = ParserConfiguration.getInstance().getParser().parse(target);
        }
        catch (java.io.IOException e) {
            // Closing the in-memory target does not fail.
            throw new java.io.UncheckedIOException(e);
        }
        result.printDebug();

        // Only items whose notifyEndItem has fired are in this list.
        return tractionTokenizer.items;
    }


    /**
     * True only for a vector with exactly one element that is an RsProjectEntryID. An empty vector
     * gives false.
     */
    public static final boolean targetsOneEntry(Vector<?> misc) {
        // e.g., [<@1649|1648.02541072|TEST tic-tac-toe[2].03>]
        return misc.size() == 1 && (misc.elementAt(0) instanceof RsProjectEntryID);
    }

    public static final boolean targetsMultipleEntries(Vector<?> misc)
    {
        // A single element is left to targetsOneEntry, so the two checks never both succeed.
        if (misc.size() <= 1) {
            return false;
        }
        // Every element must be an entry id. One element of any other type makes the whole vector
        // count as not multiple.
        for (Object o : misc) {
            if (!(o instanceof RsProjectEntryID)) {
                return false;
            }
        }
        return true;
    }


    public static final boolean targetsOneUser(Vector<?> misc) {
        return misc.size() == 1
                && (misc.elementAt(0) instanceof User_);
    }

    public static final RsProjectEntryID getOneEntry(Vector<?> misc) {
        // Throws on an empty vector, so callers check targetsOneEntry first.
        return (RsProjectEntryID)misc.getFirst();
    }

    public static final String getProjectNameForPageName(RsProjectTypeValue value)
    {
        // A missing value stays null, while a value with no project name maps to "*". For example,
        // a value whose projectName is "docs" yields "docs".
        if (value == null) {
            return null;
        } else if (value.projectName == null) {
            return "*";
        } else {
            return value.projectName;
        }
    }




    // Members
    private TokenizerContext tokenizerContext = null;
    /**
     * Ids already given to items in this run, so no two items share an id.
     */
    private HashSet<Integer> usedItemIds;
    private URLspec urlspec = null;
    private final ArrayList<TokenizedItem> items = new ArrayList<>();
    /**
     * The item that tokens are appended to. It stays set after notifyEndItem, so later callbacks
     * append to the last item already in the list.
     */
    private TokenizedItem curItem = null;



    //
    // Rapid Selector SDK: REFERENCE TOKENS --------------------------------------------------------
    //

    private final void parseRapidSelector(String rstext, String original_rstext, TokenizerContext tokenizerContext)
    {
        // The parameter tokenizerContext shadows the field but refers to the same object passed to
        // tokenize. rstext is what gets looked up, and original_rstext is kept only for error
        // reports.
        try {
            RsResponse res = RsProcessor.lookup(rstext, new RsContext(urlspec), 6);
            // An ambiguous or empty lookup adds an ErrorToken to the current item instead of a
            // content token.
            if (res.isAmbiguous()) {
                addError(false, "Ambiguous", null, original_rstext);
                return;
            }
            RsResponseEntry e = res.getResult();
            if (e == null) {
                addError(false, "Something's wrong.  No result", null, original_rstext);
                return;
            }
            // The numeric entry type selects the token builder. Types that are only logged, or
            // that fall into case 31, add nothing to the item.
            switch (e.getType()) {
                case 2:
                case 5:
                case 6:
                    // [<@1649|3217.08006733|Art of Clear Thinking>]
                    // [<1373>]
                    // [<type: bug>]
                    curItem.addToken(new IntermediateLabel(e.value));
                    break;
                case 3:
                    // [<_relation_: entry title>]
                    curItem.addToken(createRelationshipToken(tokenizerContext, res, e));
                    break;
                case 4:
                    // [<this is a label!|this is a comment>]
                    // [<~US-Fremont>]
                    // [<Frankenhack>] // NOT SUPPORTED
                    // [<_quote: "Quote text!">]
                    // [<_quote: A quote, but with bigger text coming from the Entry label>] // NOT SUPPORTED
                    // [<~OtherUser>]
                    // [<@projname>]
                    // [<_dl_: url1|label1,...>]
                    // [<item title>]
                    curItem.addToken(createTractionLinkToken(tokenizerContext, res, e));
                    break;
                case 8:
                    // [<<class: vocab> :: <description given=0-N>>]
                    // [<<: vocab> :: <ref>>]
                    curItem.addToken(createReclassificationToken(e));
                    break;
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    // [<_retire:<first|all|attach #n>>]
                    // [<_retire:<first|all|attach #n>>:ref]
                    // [<_parenthesize_: #n>]
                    // [<_parenthesize_: #n, #m>] // NOT SUPPORTED
                    // [<_parenthesize_::ref>]
                    // [<_flag_: #n>]
                    // [<_flag_: #n, #m>] // NOT SUPPORTED
                    // [<_flag_::ref>]
                    // (Undo+Restore: e.g., [<_undo: #n, #m, #o>], [<_undo: #n>])
                    curItem.addStatusChangeTokens(createStatusChangeTokens(e));
                    break;
                case 31:
                    // [<#all|#a, #b, #c -> <quoted expr>, <quoted expr>>]
                    // [<#all|#a, #b, #c, type1, type2, type3>]
                    System.err.println("REMAP not currently implemented");
                    // TODO: Probably want something like a "RemapToken"
                    break;
                case 9:
                    // [<my image token>]
                    curItem.addToken(createImageToken(e, null));
                    break;
                case 10:
                    // Ignored
                    break;
                case 11:
                    // [<_summarize_: #project.item>] // NOT SUPPORTED
                    Debug.logInfo("Ignoring deprecated RsResponseEntry type SUMMARIZES");
                    break;
                case 12:
                    Debug.logInfo("Ignoring RsResponseEntry type SEARCH");
                    break;
                case 14:
                    // [<http://www.google.com>]
                    curItem.addToken(createLinkToken(tokenizerContext, res, e));
                    break;
                case 15:
                    Debug.logInfo("Ignoring deprecated RsResponseEntry type INFLATOR_KEY");
                    break;
                case 16:
                    // [</* A comment */>]
                    // [<// A comment>]
                    Debug.logInfo("Ignoring RsResponseEntry type COMMENT");
                    break;
                case 19:
                    // A configured token takes its name from the entry value and keeps the entry's
                    // properties as attributes.
                    curItem.addToken(createConfiguredToken(tokenizerContext, res, e));
                    break;

                // AUX PAGES --------------------------------------------------------------------------

                case 21:
                    curItem.addToken(createWikiLinkToken(e));
                    break;
                case 22:
                case 23:
                case 24:
                    curItem.addToken(createPageNameOperationToken(e));
                    break;

                // CONTENT BLOCKS -----------------------------------------------------------------
                case 32:
                    curItem.addToken(createMediaToken(tokenizerContext, res, e));
                    break;
                default:
                    // An unknown type is logged as a configuration error and adds no token, so
                    // tokenizing continues.
                    Debug.logError(new ConfigurationException("Unhandled RsResponseEntry type " + e.getType()), "");

            }
        }
        catch (RsException e) {
            Debug.logWarning(Debug.journal, e, "Failed to parse RS expression '" + original_rstext + "'");
            // A lookup failure is reported inside the item as an ErrorToken carrying the bad token
            // and the original expression, rather than stopping the parse.
            addError(e.isLocaleResource(), e.getMessage(), e.getBadToken(), original_rstext);
        }
    }

    private Token createTractionLinkToken(TokenizerContext tokenizerContext, RsResponse res, RsResponseEntry e)
    {
        // Checks run in this order: a non-view object gives a ReferenceToken, otherwise misc
        // decides, otherwise a plain ViewToken is built. An object that is a view therefore falls
        // through to the misc checks.
        if (e.object != null && !res.objectIsView()) {
            ReferenceToken refToken = new ReferenceToken();
            refToken.setTarget(Id.fromPEI(e.object));
            refToken.setRawFormat(res.getGenericRsText(tokenizerContext.getStringMapper()));
            refToken.setLabel(e.label);
            refToken.setAttributes(e.properties);
            return refToken;
        } else if (e.misc != null) {
            //  [<@1649|1648.02541072|TEST tic-tac-toe[2].03>]
            //  [<@2056|FunctionList|Function List>]
            //  [<@2056|2067.074|Red Balloon>]
            //  [<@2056|>]
            //  [<@WatchList>]
            //  [<@local>]
            if (targetsOneEntry(e.misc)) {
                ReferenceViewToken viewToken = new ReferenceViewToken();
                viewToken.setTarget(Id.fromPEI(getOneEntry(e.misc)));
                viewToken.setRawFormat(res.getGenericRsText(tokenizerContext.getStringMapper()));
                viewToken.setLabel(e.label);
                viewToken.setAttributes(e.properties);
                return viewToken;
            } else if (targetsMultipleEntries(e.misc)) {
                ReferencesViewToken viewToken = new ReferencesViewToken();
                for (Object pei : e.misc) {
                    // The cast holds because targetsMultipleEntries has confirmed every element is
                    // an RsProjectEntryID.
                    viewToken.addTarget(Id.fromPEI((RsProjectEntryID)pei));
                }
                viewToken.setRawFormat(res.getGenericRsText(tokenizerContext.getStringMapper()));
                viewToken.setLabel(e.label);
                viewToken.setAttributes(e.properties);
                return viewToken;
            } else if (targetsOneUser(e.misc)) {
                // TODO: NotQuiteImplementedException (nqi)
                throw new NotQuiteImplementedException();
            } else {
                // A misc vector that is not one entry, several entries or one user yields no
                // token.
                return null;
            }
        } else {
            //  [<Frankenhack>]
            //  [<_quote: A quote, but with bigger text coming from the Entry label>]
            //  [<~OtherUser>]
            ViewToken viewToken = new ViewToken();
            viewToken.setRawFormat(res.getGenericRsText(tokenizerContext.getStringMapper()));
            viewToken.setLabel(e.label);
            viewToken.setAttributes(e.properties);
            return viewToken;
        }
    }

    private Token createConfiguredToken(TokenizerContext tokenizerContext, RsResponse res, RsResponseEntry e)
    {
        ConfiguredToken token = new ConfiguredToken();
        token.setName(e.getValue());
        token.setAttributes(e.properties);
        token.setRawFormat(res.getGenericRsText(tokenizerContext.getStringMapper()));

        return token;
    }

    private Token createMediaToken(TokenizerContext tokenizerContext, RsResponse res, RsResponseEntry e)
    {
        MediaToken token = new MediaToken();
        // The first misc element must be an RsMediaData.
        RsMediaData data = (RsMediaData)e.misc.getFirst();
        // An attachment takes precedence over src for the main media.
        if (data.attach != null) {
            token.setAttachment(data.attach);
        } else {
            token.setExternalSource(tokenizerContext.getStringMapper().getGenericUrl(data.src));
        }
        // An attachment also takes precedence for the preview. If both the preview attachment and
        // the preview source are null, no preview is set.
        if (data.previewAttach != null) {
            token.setPreviewAttachment(data.previewAttach);
        } else if (data.previewSrc != null) {
            token.setPreviewExternalSource(tokenizerContext.getStringMapper().getGenericUrl(data.previewSrc));
        }

        token.setWidth(data.width);
        token.setHeight(data.height);

        token.setRawFormat(res.getGenericRsText(tokenizerContext.getStringMapper()));
        return token;
    }

    private Token createRelationshipToken(TokenizerContext tokenizerContext, RsResponse res, RsResponseEntry e)
    {
        // A subject is only logged. The token is still built as a two-part relationship from the
        // verb and the object.
        if (e.subject != null) {
            Debug.err.println("Ternary relationships not supported: " + e);
        }
        IntermediateLabel type =
            new IntermediateLabel(e.verb);
        IntermediateTractionId target =
            new IntermediateTractionId(e.object);

        return new IntermediateRelationship(type, target);
    }

    /**
     * link is null for a standalone image and is the LinkToken when createLinkToken wraps one.
     * This method uses the tokenizerContext field because it has no context parameter.
     */
    private final Token createImageToken(RsResponseEntry e, LinkableToken link)
    {
        ImageToken token = new ImageToken();
        // A null attachment means the image comes from an external source, which is mapped to a
        // generic URL.
        if (e.image.attach == null) {
            token.setExternalSource(tokenizerContext.getStringMapper().getGenericUrl(e.image.src));
        } else {
            token.setAttachment(e.image.attach);
        }

        token.setAttributes(e.properties);
        token.setAlt(e.image.alt);
        token.setWidth(e.image.width);
        token.setHeight(e.image.height);
        token.setBorder(e.image.border);
        token.setLink(link);

        return token;
    }

    private final Token createLinkToken(TokenizerContext tokenizerContext, RsResponse res, RsResponseEntry e)
    {
        LinkToken linkToken = new LinkToken();
        linkToken.setRawFormat(res.getGenericRsText(tokenizerContext.getStringMapper()));

        linkToken.setExplicitUrl(tokenizerContext.getStringMapper().getGenericUrl(e.url));
        linkToken.setLabel(e.label);
        linkToken.setAttributes(e.properties);

        // An entry with an image returns the image token with this LinkToken inside, not the link
        // itself.
        if (e.image == null) {
            return linkToken;
        }

        // A link with an image becomes an image token wrapping the link
        return createImageToken(e, linkToken);
    }

    private final Token createPageNameOperationToken(RsResponseEntry e)
    {
        String projectName = getProjectNameForPageName(e.value);
        String name = e.label;
        PageNameOperation.PageNameAction action;
        String newname = null;
        // Of the types the dispatch sends here, 22 reaches the default branch and becomes ADD.
        // Only RENAME sets newname, which is taken from e.url.
        switch(e.getType()) {
            case 23: // [<$rename_auxpage: My Aux Page||New Page Name>]
                action = PageNameOperation.PageNameAction.RENAME;
                newname = e.url;
                break;
            case 24: // [<$remove_auxpage: My Aux Page>]
                action = PageNameOperation.PageNameAction.REMOVE;
                break;

            default: // [<$add_auxpage: My Aux Page>]
                action = PageNameOperation.PageNameAction.ADD;
                break;
        }
        return new IntermediatePageNameOperation(projectName, name, newname, action);
    }

    private final Token createWikiLinkToken(RsResponseEntry e)
    {
        String projectName = getProjectNameForPageName(e.value);
        String name = e.label;

        return new IntermediateWikiLink(projectName, name, e.properties);
    }

    private final Token createReclassificationToken(RsResponseEntry e)
    {
        List<IntermediateLabel> adds = new ArrayList<>();
        // Each addition and each subtraction becomes its own label. reclassifyAll is passed
        // through unchanged.
        for (RsProjectTypeValue add: e.additions) {
            adds.add(new IntermediateLabel(add));
        }

        List<IntermediateLabel> rems = new ArrayList<>();
        for (RsProjectTypeValue rem: e.subtractions) {
            rems.add(new IntermediateLabel(rem));
        }

        IntermediateTractionId target =
            new IntermediateTractionId(e.object);

        return new IntermediateReclassification(target, adds, rems, e.reclassifyAll);
    }

    private final List<? extends Token> createStatusChangeTokens(RsResponseEntry e)
    {
        // With no misc list, a single status change is made with a null target. Otherwise there is
        // one change per listed entry, all with the same type.
        if (e.misc == null) {
            return ImmutableList.of(new IntermediateStatusChange(e.getType(), null));
        } else {
            ImmutableList.Builder<Token> multiple = ImmutableList.builder();
            for (Object o: e.misc) {
                // Every misc element must be an RsProjectEntryID, or the cast throws.
                RsProjectEntryID pei = (RsProjectEntryID)o;
                IntermediateTractionId target =
                    new IntermediateTractionId(pei);

                multiple.add(new IntermediateStatusChange(e.getType(), target));
            }
            return multiple.build();
        }
    }

    //
    // Tag Callbacks -------------------------------------------------------------------------------
    //

    private final void addError(boolean isLocalized, String message, String badToken, String original) {
        Debug.logError(new TractionRuntimeException(message),
                       "Failed to handle bad token " + badToken + " (original: " + original + ")");
        ErrorToken err = new ErrorToken();
        err.setLocalized(isLocalized);
        err.setErrorType(message);
        err.setBadToken(badToken);
        err.setOriginalExpression(original);
        // Requires an open item, because the error token is appended to curItem.
        curItem.getTokens().add(err);
    }

    public final void notifyStartEntry() {
        Debug.parser.println("*** Start Entry");
    }

    public final void notifyEndEntry() {
        Debug.parser.println("*** End Entry");
    }

    public final void notifyStartItem(Item sitm) {
        curItem = new TokenizedItem();
        // The list of finished items is checked, so the first item always gets id 0 whatever id
        // the parser gave it. For example, a later item whose own id is 0 counts as a duplicate,
        // because 0 is already taken.
        if (items.isEmpty()) {
            curItem.setItemId(0);
            usedItemIds.add(0);
            Debug.parser.println("Setting title item to ID 0.");
        } else {
            int itemId = sitm.getId();
            if (!usedItemIds.contains(itemId)) {
                usedItemIds.add(itemId);
                curItem.setItemId(itemId);
                Debug.parser.println("Using specified item ID ", itemId, ".");
            } else {
                // A duplicate id is not reused, and the item's id is left unset here.
                Debug.parser.println("Skipping duplicated item ID ", itemId, "; (will use -1 -> next available).");
            }
        }
        Debug.parser.println("*** StartItem: ", sitm);
    }

    public final void notifyEndItem(Item eitm) {
        // The item object is added and not copied, so tokens appended through curItem afterwards
        // still show up in it.
        items.add(curItem);
        Debug.parser.println("*** EndItem:   ", eitm);
    }

    public final void notifyText(String text)
    {
        // "<b>" becomes a Tag, "   " becomes Spaces, and "abc" becomes Text. An empty string
        // counts as blank and becomes Spaces.
        if (text.startsWith("<") && text.endsWith(">")) {
            curItem.getTokens().add(new Tag(text));
        } else if (StringUtils.isBlank(text)) {
            curItem.getTokens().add(new Spaces(text));
        } else {
            curItem.getTokens().add(new Text(text));
        }
        Debug.parser.println("*** Text:      |", text, '|');
    }

    public final void notifyStartImage(com.jaxo.jasp.element.Tag img)
    {
        // TODO: GET THIS IMPLEMENTED
        Debug.parser.println("*** ImageStart (keep as is):      |", img.toStringAsIs(), '|');
    }

    public final void notifyWhiteSpaces(String text)
    {
        // curItem is null only before the first item starts, so only leading whitespace is
        // dropped.
        if (curItem == null) {
            Debug.parser.println("*** Spaces outside of an item (discarding):    |", text, '|');
        } else {
            curItem.getTokens().add(new Spaces(text));
            Debug.parser.println("*** Spaces:    |", text, '|');
        }
    }


    public final int getUserId(String userName) {
        return JaxoParserAdapter.getUserId(tokenizerContext.getContext(), userName);
    }

    public final void notifyEntryReference(EntryReference ref)
    {
        int projectIndex = ref.getProjectIndex();
        int projectId;
        int entryId;
        long fqid;

        StringBuilder sb = new StringBuilder();
        // A project index of -1 gives an fqid of -1 and no project or entry part in the raw
        // format.
        if (projectIndex == -1) {
            fqid = -1;
        } else {
            Project_ project = tokenizerContext.getProject(projectIndex);
            projectId = project.getId();
            entryId = ref.getEntryID();
            fqid = Engine.atoms.fqid(projectId, entryId);

            // The project id goes through the string mapper as a PROJECT token and is followed by
            // the entry id.
            sb.append(tokenizerContext.getStringMapper().getGenericToken(String.valueOf(projectId),
                                                                         RsStringMapper.TokenType.PROJECT));
            sb.append(entryId);
        }

        int id;
        int type = 0;
        // An item id takes precedence over an attachment number. For example, item 5 appends ".05"
        // with type 3, attachment 2 appends "@2" with type 2, and with neither, id is left at -1
        // from getAttachNum and type stays 0.
        if ((id = ref.getItemID()) != -1) {
            sb.append(".0");
            sb.append(id);
            type = 3;
        } else if ((id = ref.getAttachNum()) != -1) {
            sb.append("@");
            sb.append(id);
            type = 2;
        }
        ReferenceToken refToken = new ReferenceToken();
        refToken.setRawFormat(sb.toString());
        refToken.setTarget(Engine.atoms.getId(fqid, id, type));
        curItem.getTokens().add(refToken);
        Debug.parser.println("*** EntryRef:  ", ref);
    }

    public final void notifyQuotedExpression(QuotedExpression qexp)
    {
        // The quoted expression is kept as plain text.
        curItem.getTokens().add(new Text(qexp.toString()));
        Debug.parser.println("*** QuotedExp: ", qexp);

    }

    public final void notifyRsExpression(RapidSelector sel)
    {
        String text = sel.toString();
        // Drops the two delimiter characters at each end. For example, "[<1373>]" becomes "1373".
        text = text.substring(2, text.length() - 2);

        // Text from rich text may carry HTML entities, so they are unescaped before lookup. For
        // example, "&amp;" becomes "&".
        if (tokenizerContext.getWasRichText()) {
            text = StringEscapeUtils.unescapeHtml4(text);
        }

        // The selector's full text, delimiters included, is kept for error reports.
        parseRapidSelector(text, sel.toString(), tokenizerContext);
        Debug.parser.println("*** Rapid Sel: ", sel);
    }

    public final void notifyURL(URL url)
    {
        UrlToken urlToken = new UrlToken();
        urlToken.setRawFormat(url.toString());
        // The implied flag comes straight from the parser's URL object.
        urlToken.setHttpImplied(url.isImplied());
        curItem.getTokens().add(urlToken);
        Debug.parser.println("*** URL:       ", url);

    }

    public final void notifyCategory(CategoryTag tag)
    {
        // A '-' modifier is logged and ignored, so no token is added.
        if (tag.getModifier() == '-') {
            Debug.logWarning(Debug.parser,
                             new ConfigurationException("Category removals are not supported "),
                             "Ignoring unsupported operation " + tag);
        } else {
            Debug.parser.println("*** Category:  ", tag);
            String text;
            // For example, category "urgent" with a '+' modifier is looked up as "+urgent", and
            // without a modifier as "urgent". The same string serves as the original in error
            // reports.
            if (tag.getModifier() == '+') {
                text = "+" + tag.getCategory();
            } else {
                text = tag.getCategory();
            }
            parseRapidSelector(text,
                               text,
                               tokenizerContext);
        }
    }

    public final void notifyMention(Mention mention)
    {
        // Any mention reaching the tokenizer throws, ending the tokenize call.
        throw new NotQuiteImplementedException();
    }
}

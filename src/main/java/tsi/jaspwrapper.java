/*
 * Turns the callbacks of a content parser into encoded output on a servio stream and rebuilds the
 * entry's item list at the same time. The constructor keeps the entry's first item and then clears
 * the item list, so the item start and end callbacks can refill it one item at a time. Text,
 * whitespace and quoted expressions are written directly through tsiDb.outtxt. Images, entry
 * references, rapid selectors, wiki links and mentions are turned into selector text and handed to
 * parseRs, which passes the shared entry, current item and line count to tsiDb.parseRs. Categories
 * are looked up, checked for permission and added to the current item, or reported as errors.
 */
package tsi;

import com.jaxo.jasp.element.Tag;
import com.jaxo.traction.CategoryTag;
import com.jaxo.traction.EntryReference;
import com.jaxo.traction.Item;
import com.jaxo.traction.Mention;
import com.jaxo.traction.Notifiable;
import com.jaxo.traction.QuotedExpression;
import com.jaxo.traction.RapidSelector;
import com.jaxo.traction.URL;
import com.jaxo.traction.WikiLink;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.content.token.JaxoParserAdapter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

import tsi.journal.servio;
import tsi.rs.RsException;
import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.rs.WikiLinkProcessor;
import tsi.sdk.JournalRequest_;
import tsi.text.ImgXForm;
import tsi.view.URLspec;

/**
 * Holds the state of one parse: the entry being rebuilt, the item that is open, and the count of
 * items already closed; callbacks are expected to arrive in document order.
 */
class jaspwrapper
    implements Notifiable
{
    /**
     * Output target; most callbacks check it for null and skip only the writing, still updating
     * the entry and the debug log.
     */
    servio ob;            /* servio output object */
    /**
     * Count of items closed so far; while it is zero the first item is still open, and
     * notifyStartItem and notifyCategory then write no item id and no category output.
     */
    int linecnt;
    entry msg;
    /**
     * Item that collects categories for the part being parsed; replaced at every item start,
     * appended at item end, and passed to tsiDb.parseRs.
     */
    item thisItem;
    URLspec ur;
    final List<FileData> attach;
    ImgXForm imgxform;
    /**
     * Flag bits passed through to tsiDb; the bit with value 8 makes wasRichText true, which turns
     * on HTML unescaping of selector and URL text.
     */
    int postflags;
    /**
     * Makes sure each parser item id is written and set as the item query at most once per
     * wrapper.
     */
    HashSet<Integer> usedItemIds;   // previously used item ids
    final JournalRequest_ jreq;     // this is needed for security checks

    public jaspwrapper(servio sb,
                       int pflag,
                       entry mess,
                       URLspec u,
                       List<FileData> attachments,
                       JournalRequest_ jreq)
    {
        this.ob = sb;
        this.linecnt = 0;
        this.msg = mess;
        this.ur = u;
        this.attach = attachments;
        this.postflags = pflag;
        // The first item is read before emptyItems clears the list, so thisItem holds it until the
        // first notifyStartItem replaces it.
        this.thisItem = this.msg.getItemAt(0);
        this.msg.emptyItems();
        // The item query starts at 0; notifyStartItem moves it to later item ids.
        this.msg.setItemQ(0);
        this.imgxform = ImgXForm.getInstance(attachments);
        this.usedItemIds = new HashSet<>();
        this.jreq = jreq;
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * an entry element's start tag
     */
    @Override
    public final void notifyStartEntry()
    {
        if (Debug.parser.enabled())
            Debug.parser.println("*** Start Entry");
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * an entry element's end tag
     */
    @Override
    public final void notifyEndEntry()
    {
        if (this.ob != null) {
            // An entry ends with the lead byte -1 followed by a newline.
            this.ob.writebyte((byte) -1);   /* entry lead byte */
            this.ob.writestringUTF8("\n");
        }

        if (Debug.parser.enabled())
            Debug.parser.println("*** End Entry");
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * an item start tag
     */
    @Override
    public final void notifyStartItem(Item sitm)
    {
        /* new private item */
        this.thisItem = new item();

        // Only items after the first, with a positive id not seen before, get an id marker. For
        // example, ids 5, 2, 5 write markers for 5 and 2, skip the repeated 5, and leave the item
        // max at 5.
        if (this.linecnt != 0 &&
            sitm.getId() > 0 &&
            !this.usedItemIds.contains(sitm.getId()))
        {
            // The marker is "0" followed by the id, so id 7 is written as "07" with code 2.
            if (this.ob != null)
                tsiDb.outtxt(this.ob, "0" + Integer.toString(sitm.getId()), 2);

            if (sitm.getId() > this.msg.getItemMax())
                this.msg.setItemMax(sitm.getId());
            this.msg.setItemQ(sitm.getId());
            this.usedItemIds.add(sitm.getId());
        }

        // Code 8 is written at every item start and is paired with code 9 in notifyEndItem.
        if (this.ob != null)
            tsiDb.outtxt(this.ob, "", 8);

        if (Debug.parser.enabled())
            Debug.parser.println("*** StartItem: " + sitm);
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * an item end tag
     */
    @Override
    public final void notifyEndItem(Item eitm)
    {
        if (this.ob != null)
            tsiDb.outtxt(this.ob, "", 9);

        // The append comes before the count goes up, so the next notifyStartItem already sees a
        // nonzero linecnt.
        this.msg.appendItem(this.thisItem);
        linecnt++;

        if (Debug.parser.enabled())
            Debug.parser.println("*** EndItem:   " + eitm);
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * item text
     */
    @Override
    public final void notifyText(String text)
    {
        if (this.ob != null) {
            // Text wholly enclosed in angle brackets, such as "<b>", is written with code 4, the
            // same code used for an image tag kept as is.
            if (text.startsWith("<") && text.endsWith(">"))
                tsiDb.outtxt(this.ob, text, 4);
            else
                tsiDb.outtxt(this.ob, text, 0);
        }

        if (Debug.parser.enabled())
            Debug.parser.println("*** Text:      |" + text + '|');
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * an image tag
     */
    @Override
    public final void notifyStartImage(Tag img)
    {
        // A null result means the tag has no replacement and is written unchanged.
        String text = this.imgxform.getImageTokenRapidSelectorFormatForAttachment(img);

        if (text == null) {
            tsiDb.outtxt(this.ob, img.toStringAsIs(), 4);

            if (Debug.parser.enabled())
                Debug.parser.println("*** ImageStart (keep as is):      |" + img.toStringAsIs() + '|');
        }
        else {
            try {
                // The whole replacement string is parsed, unlike rapid selector text, which has
                // its brackets cut off.
                parseRs(text, 0, text.length(), /*original_rsstr*/ text);

                if (Debug.parser.enabled())
                    Debug.parser.println("*** ImageStart (replaced):      |" + img.toStringAsIs() + " -> " + text + '|');
            }
            catch (IOException e) {
                // The error is only logged; nothing is written for this image.
                Debug.logError(e, "Unexpected error processing image token '" + text + "'");
            }
        }
    }

    private final void parseRs(String text, int spos, int epos, String original_rsstr)
            throws IOException
    {
        // Passes the current linecnt and thisItem, so the result depends on which item is open
        // when the call is made.
        tsiDb.parseRs(this.ob, this.postflags, this.msg, this.thisItem, this.ur, this.linecnt, text, spos, epos, original_rsstr, this.attach, this.jreq);
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * a string of whitespaces
     */
    @Override
    public final void notifyWhiteSpaces(String text)
    {
        if (this.ob != null)
            tsiDb.outtxt(this.ob, text, 5);

        if (Debug.parser.enabled())
            Debug.parser.println("*** Spaces:    |" + text + '|');
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * an entry reference link expression
     */
    @Override
    public final void notifyEntryReference(EntryReference ref)
    {
        if (this.ob != null) {
            StringBuilder sb = new StringBuilder();
            int pid;

            // The text is "link ", then the project symbol from tsiDb.Meta.findSymbol, then the
            // entry id, then either ".0" and the item id or "@" and the attachment number. The
            // item id wins when both are set, so entry 12 with item 3 ends in "12.03".
            sb.append("link ");
            pid = ref.getProjectIndex();

            // -1 means the reference gave no project, and likewise no entry below; both fall back
            // to the current entry.
            if (pid == -1)
                pid = this.msg.getProjectId();
            int eid = ref.getEntryID();

            if (eid == -1)
                eid = this.msg.getMessageId();
            sb.append(tsiDb.Meta.findSymbol(0, 0, pid)).append(eid);
            int itemid;
            int attach;

            if ((itemid = ref.getItemID()) != -1)
                sb.append(".0").append(itemid);
            else
            if ((attach = ref.getAttachNum()) != -1)
                sb.append('@').append(attach);
            String text = sb.toString();

            try {
                // The original argument is the reference's own text rather than the built "link"
                // string.
                parseRs(text, 0, text.length(), /*original_rsstr*/ ref.toString());
            }
            catch (IOException e) {
                Debug.logError(e, "Unexpected error processing entry reference token '" + text + "'");
            }
        }

        if (Debug.parser.enabled())
            Debug.parser.println("*** EntryRef:  " + ref);
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * a quoted expression
     */
    @Override
    public final void notifyQuotedExpression(QuotedExpression qexp)
    {
        if (this.ob != null)
            tsiDb.outtxt(this.ob, qexp.toString(), 0);

        if (Debug.parser.enabled())
            Debug.parser.println("*** QuotedExp: " + qexp);
    }

    private final String getUseRapidSelectorExpressionText(String rsTextFromParser)
    {
        String s;
        // Unescaping is done only when the post is rich text and the text does not match the
        // reconstitute pattern.
        if (rsExpressionTextNeedsUnescaping(rsTextFromParser))
            s = StringEscapeUtils.unescapeHtml4(rsTextFromParser);
        else
            s = rsTextFromParser;
        return s;
    }

    private final boolean wasRichText()
    {
        if ((this.postflags & 8) == 0)
            return false;
        return true;
    }

    /**
     *
     * @param text - from the parser
     * @return true if the passed text needs unescaping
     *
     */
    private final boolean rsExpressionTextNeedsUnescaping(String text)
    {
        if (!wasRichText())
            return false;
        if (text != null &&
            RsProcessor.PATTERN_RECONSTITUTE_RS_EXPRESSION_TEXT.matcher(text).find())
        {
            // text matching the reconstitute pattern is left as it is
            return false;
        }
        return true;
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * a rapid selector expression
     */
    @Override
    public final void notifyRsExpression(RapidSelector sel)
    {
        // orig keeps the text after unescaping but before any wiki-link rewriting.
        String text = getUseRapidSelectorExpressionText(sel.toString()),
               orig = text;

        // Wiki-Links need further processing
        if (sel instanceof WikiLink) {
            // This branch returns before parseRs, so the link adds nothing to any item.
            if (this.msg.getNumItems() == 0) {   // wiki links in the title are output as plain text
                tsiDb.outtxt(this.ob, text, 0);

                if (Debug.parser.enabled())
                    Debug.parser.println("*** Wiki Link: (ignored in title) ", text);
                return;
            }

            // The wiki link is rewritten into selector text; orig still holds the wiki form for
            // error reporting.
            com.bralatix.sdk.token.WikiLink link = WikiLinkProcessor.process(text);
            text = link.getRsText();
        }

        // Pass the (interim) RS text down to RS expression processing.
        try {
            // The range 2 to length-2 assumes two-character delimiters at both ends; for
            // "[[abc]]", which has length 7, it covers positions 2 to 5, i.e. "abc".
            parseRs(text, 2, text.length()-2, /*original_rsstr*/ orig);   // strip off '[[' and "]]"
        }
        catch (IOException e) {
            Debug.logError(e, "Unexpected error processing RS token '" + text + "'");
        }

        if (sel instanceof WikiLink) {
            if (Debug.parser.enabled())
                Debug.parser.println("*** Wiki Link: ", text);
        }
        else {
            if (Debug.parser.enabled())
                Debug.parser.println("*** Rapid Sel: ", text);
        }
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * a URL
     */
    @Override
    public final void notifyURL(URL url)
    {
        if (this.ob != null) {
            String urlstr = url.toString();

            // An implied URL is written with type 39 and an explicit one with 33; rich-text URLs
            // are unescaped first.
            if (wasRichText())
                urlstr = StringEscapeUtils.unescapeHtml4(urlstr);

            if (url.isImplied())
                tsiDb.dumptype(this.ob,
                    39, null,
                    null, null, urlstr);
            else
                tsiDb.dumptype(this.ob,
                    33, null,
                    null, null, urlstr);
        }

        if (Debug.parser.enabled())
            Debug.parser.println("*** URL:       " + url);
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * a category expression
     */
    @Override
    public final void notifyCategory(CategoryTag tag)
    {
        // ignore category expression if it is preceded by '-'
        if (tag.getModifier() != '-') {
            String catname;

            if (tag.getModifier() == '+')
                catname = "+" + tag.getCategory();
            else
                catname = tag.getCategory();

            try {
                RsResponse resp = RsProcessor.lookup(catname, this.ur, 1);

                // An ambiguous lookup, a missing result and a result type other than 2 or 5 each
                // go to onRsParseError with a new IllegalArgumentException.
                if (!resp.isAmbiguous()) {
                    RsResponseEntry e = resp.getResult();
                    int catid = -1;

                    if (e != null) {
                        // security check
                        this.jreq.getContext()
                            .getSecurityManager()
                            .checkReclassifyX(tsiDb.atoms().getLabelName(this.msg.getProject(), e.value));

                        switch (e.getType()) {
                            case 2:
                            case 5:
                                catid = tsiDb.makecat(this.postflags,
                                                      e.value,
                                                         this.msg,
                                                         (e.value.action == 101)
                                                      , /*entityResolver*/ null);
                                // The category is written only after the first item, but it is
                                // added to thisItem in every case.
                                if (this.linecnt != 0)
                                    tsiDb.outcat(this.ob, catid, 32);
                                this.thisItem.addCat(catid);
                                break;

                            default:
                                tsiDb.onRsParseError(this.ob, this.msg, this.thisItem, new IllegalArgumentException(), "Invalid category name.", catname, catname);
                                break;
                        }   // switch
                    }   // if
                    else
                        tsiDb.onRsParseError(this.ob, this.msg, this.thisItem,
                                             new IllegalArgumentException(),
                                             "No result from the rapid selector", catname, catname);
                }   // if
                else
                    tsiDb.onRsParseError(this.ob, this.msg, this.thisItem,
                                         new IllegalArgumentException(),
                                         "Multiple results for ambiguous rapid selector expression", catname, catname);
            }   // try
            catch (RsException e) {
                // Selector errors and permission errors go to separate reporters; an IOException
                // is logged and also added as an error token carrying its message.
                tsiDb.onRsParseError(this.ob, this.msg, this.thisItem, e,
                                     "category token", catname);
            }
            catch (AuthenticationException e) {
                tsiDb.onPermissionError(this.ob, this.msg, this.thisItem, e,
                                     "category token", catname);
            }
            catch (IOException e) {
                Debug.logError(e, "Unexpected error processing tag token '" + catname + "'");
                tsiDb.addErrorToken(this.ob, this.msg, false, e.getMessage(), null, catname);
            }
        }   // if

        if (Debug.parser.enabled())
            Debug.parser.println("*** Category:  " + tag);
    }

    /**
     * Notifies the content handler
     * that the parser has encountered
     * a mention link expression
     */
    @Override
    public final void notifyMention(Mention mention)
    {
        // Builds "[[ /link userid <id>", then the mention attribute, then " ]]"; user 42 gives a
        // string starting "[[ /link userid 42".
        StringBuilder expr = new StringBuilder();
        expr.append("[[ /");
        expr.append("link");
        expr.append(" ");
        expr.append("userid");
        expr.append(" ");
        expr.append(mention.getUserId());

        // mark the token as a mention
        TokenRenderer.printTokenAttributesForRapidSelectorFormat(expr, Collections.singletonMap("mention", "true"));

        expr.append(" ]]");
        final String useExpr = expr.toString();

        // Pass the (same as) RS text down to RS processing
        try {
            // Cutting two characters from each end leaves the inner spaces in the range passed to
            // parseRs.
            parseRs(useExpr, 2, useExpr.length()-2, /*original_rsstr*/ useExpr);    // strip off '[[' and "]]"
        }
        catch (IOException e) {
            Debug.logError(e, "Unexpected error processing mention token '" + expr + "'");
        }
    }

    @Override
    public final int getUserId(String userName)
    {
        // Resolves a user name through the request context for the parser; the conversion is done
        // entirely by JaxoParserAdapter.
        return JaxoParserAdapter.getUserId(this.jreq.getContext(), userName);
    }
}   // class jaspwrapper

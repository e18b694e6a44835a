/*
 * Receives a parser's callbacks for one journal entry and turns each event into output on a servio
 * stream through tsiDb helpers, while rebuilding the entry's item list. The constructor takes the
 * entry's first item as the current one, clears the entry's items and resets its item queue to 0.
 * notifyStartItem then creates a fresh item, and notifyEndItem appends it to the entry and bumps
 * linecnt, so linecnt 0 marks the first (title) item. Rapid selectors, wiki links, entry
 * references, replaced images and mentions all end in tsiDb.handleRS with the same shared state,
 * and most writes are skipped when output is null.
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
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.content.token.JaxoParserAdapter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

import tsi.journal.servio;
import tsi.rs.RsException;
import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.rs.WikiLinkProcessor;
import tsi.sdk.JournalRequest_;
import tsi.text.ImgXForm;
import tsi.view.URLspec;

class jaspwrapper implements Notifiable {

    servio output;
    /**
     * Count of items already appended; 0 while the first (title) item is being parsed, which turns
     * off item ids and category output.
     */
    int linecnt;
    entry msg;
    item thisItem;
    URLspec ur;
    Vector<? extends FileData> attach = null;
    ImgXForm imgxform;
    int postflags;
    /**
     * Item ids already written for this entry, so a repeated id is written only once.
     */
    HashSet<Integer> usedItemIds;
    final JournalRequest_ jreq;
    
    public jaspwrapper(servio writer, int flags, entry entryMsg, URLspec urlspec, Vector<? extends FileData> attachments, JournalRequest_ jreq) {
        output = writer;
        linecnt = 0;
        msg = entryMsg;
        ur = urlspec;
        attach = attachments;
        postflags = flags;
        // The first item is taken before emptyItems clears the list, so it stays current until
        // notifyStartItem replaces it.
        thisItem = msg.getItemAt(0);
        msg.emptyItems();
        msg.setItemQ(0);
        imgxform = ImgXForm.getInstance(attach);
        usedItemIds = new HashSet<Integer>();
        this.jreq = jreq;
    }

    public final void notifyStartEntry() {
        if (Debug.parser.enabled())
            Debug.parser.println("*** Start Entry");
    }

    public final void notifyEndEntry() {
        if (output != null) {
            output.writebyte((byte) -1);
            output.writestringUTF8("\n");
        }
        if (Debug.parser.enabled())
            Debug.parser.println("*** End Entry");
    }

    public final void notifyStartItem(Item startItem) {
        thisItem = new item(msg);
        // Explicit ids are honoured only after the title item and only when positive; for example
        // id 7 is written as "07", raises the item max if above it, and a second item with id 7
        // writes nothing.
        if (linecnt != 0
            && startItem.getId() > 0) {
            // ensure itemIds are unique
            if (usedItemIds.contains(startItem.getId())) {
                // ignore duplicates
            } else {
                if (output != null)
                    tsiDb.outtxt(output, "0" + Integer.toString(startItem.getId()),
                            2);
                if (startItem.getId() > msg.getItemMax())
                    msg.setItemMax(startItem.getId());
                msg.setItemQ(startItem.getId());
                usedItemIds.add(startItem.getId());
            }
        }
        // This marker is written for every item, whether or not an id was written.
        if (output != null)
            tsiDb.outtxt(output, "", 8);
        if (Debug.parser.enabled())
            Debug.parser.println("*** StartItem: " + startItem);
    }

    public final void notifyEndItem(Item endItem) {
        if (output != null)
            tsiDb.outtxt(output, "", 9);
        // The item is appended before linecnt grows, so handleRS calls made during the next item
        // see the new count.
        msg.appendItem(thisItem);
        linecnt++;

        if (Debug.parser.enabled())
            Debug.parser.println("*** EndItem:   " + endItem);
    }

    public final void notifyText(String text) {
        if (output != null) {
            // Text both starting with "<" and ending with ">" (e.g. "<b>") uses mode 4, the same
            // mode used for an image tag kept unchanged; all other text uses mode 0.
            if (text.startsWith("<") && text.endsWith(">")) {
                tsiDb.outtxt(output, text, 4);
            } else {
                tsiDb.outtxt(output, text, 0);
            }
        }
        if (Debug.parser.enabled())
            Debug.parser.println("*** Text:      |" + text + '|');
    }

    public final void notifyStartImage(Tag img) {
        // A null result means the image is not replaced and the original tag text is written;
        // otherwise the resolved text is handled as a selector over its full length.
        String text = imgxform.resolveImage(img);
        if (text == null) {
            tsiDb.outtxt(output, img.toStringAsIs(), 4);
            if (Debug.parser.enabled())
                Debug.parser.println("*** ImageStart (keep as is):      |" + img.toStringAsIs()
                        + '|');
        } else {
            try {
                tsiDbHandleRs(text, 0, text.length(), text);
                if (Debug.parser.enabled())
                    Debug.parser.println("*** ImageStart (replaced):      |" + img.toStringAsIs()
                            + " -> " + text + '|');
            } catch (IOException io) {
                // TODO - maybe never thrown from RS... default it to broken
                // image, or something?
                io.printStackTrace(Debug.err);
            }
        }
    }

    /**
     * Passes this wrapper's shared state to handleRS; spos and epos mark the part of text to
     * parse, and original_rsstr keeps the text before any rewriting.
     */
    private final void tsiDbHandleRs(String text, int spos, int epos, String original_rsstr) throws IOException {
        tsiDb.handleRS(output, postflags, msg, thisItem, ur, linecnt, text, spos, epos, original_rsstr, attach, jreq);
    }

    public final void notifyWhiteSpaces(String text) {
        if (output != null)
            tsiDb.outtxt(output, text, 5);

        if (Debug.parser.enabled())
            Debug.parser.println("*** Spaces:    |" + text + '|');
    }

    public final void notifyEntryReference(EntryReference ref) {
        if (output != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("link ");
            int pid = ref.getProjectIndex();
            // A -1 project or entry in the reference falls back to the entry being parsed.
            if (pid == -1) {
                pid = msg.getProjectId();
            }
            int eid = ref.getEntryID();
            if (eid == -1) {
                eid = msg.getMessageId();
            }

            sb.append(tsiDb.Meta.findSymbol(0, 0, pid));
            sb.append(Integer.toString(eid));
            int itemid;
            // An item id takes priority over an attachment number; e.g. entry 42 item 3 gives
            // "link <symbol>42.03", and entry 42 attachment 2 gives "link <symbol>42@2".
            if ((itemid = ref.getItemID()) != -1) {
                sb.append(".0");
                sb.append(Integer.toString(itemid));
            } else {
                int attach;
                if ((attach = ref.getAttachNum()) != -1) {
                    sb.append("@");
                    sb.append(Integer.toString(attach));
                }
            }
            String text = sb.toString();
            try {
                // The built string has no surrounding brackets, so it is handled from 0 to its
                // full length.
                tsiDbHandleRs(text, 0, text.length(), text);
            } catch (IOException e) {
                e.printStackTrace(Debug.err);
            }
        }
        if (Debug.parser.enabled())
            Debug.parser.println("*** EntryRef:  " + ref);
    }

    public final void notifyQuotedExpression(QuotedExpression qexp) {
        if (output != null)
            tsiDb.outtxt(output, qexp.toString(), 0);
        if (Debug.parser.enabled())
            Debug.parser.println("*** QuotedExp: " + qexp);
    }

    /**
     * Matches text that starts, after optional spaces, with "[[", optional spaces, "/", optional
     * spaces and the quoted literal.
     */
    private final static Pattern RECONSTITUTE_RS_EXPRESSION_TEXT = Pattern.compile(
        "^\\s*\\[\\["
            + "\\s*"
            + "/"
            + "\\s*"
            + Pattern.quote("Rec1z1Rec"));
    
    /**
     * Unescaping happens only when bit 8 of postflags is set and the text does not match the
     * pattern above; null text with the bit set also returns true.
     */
    private final boolean rsExpressionTextNeedsUnescaping(String text) {
        if ((postflags & 8) == 0) {
            return false;
        } else if (text != null && RECONSTITUTE_RS_EXPRESSION_TEXT.matcher(text).find()) {
            // Reconstituted expressions are left as they are.
            return false;
        } else {
            return true;
        }
    }
    
    public final void notifyRsExpression(RapidSelector sel) {
        String text = sel.toString();
        if (rsExpressionTextNeedsUnescaping(text))
            // html -> native conversion
            text = StringEscapeUtils.unescapeHtml4(text);
        // orig keeps the unescaped text before any wiki link rewrite, so handleRS still gets the
        // text as it appeared.
        String orig = text;
        // If it's a link, we need to convert it from their syntax to
        // to ours.
        if ((Object) sel instanceof WikiLink) {
            // The item count stays 0 until the title item is appended in notifyEndItem, so this
            // branch covers wiki links in the title.
            if (msg.getNumItems() == 0) {
                // In the title, wiki links are kept as plain text.
                tsiDb.outtxt(output, text, 0);
                if (Debug.parser.enabled())
                    Debug.parser.println("*** Wiki Link: (ignored in title) ", text);
                return;
            }
            com.bralatix.sdk.token.WikiLink link = WikiLinkProcessor.process(text);
            text = link.getRsText();
        }
        try {
            // Two characters are skipped at each end, which leaves out the brackets around the
            // expression, as in the mention string built below.
            tsiDbHandleRs(text, 2, text.length() - 2, orig);
        } catch (IOException e) {
            e.printStackTrace(Debug.err);
        }

        if ((Object) sel instanceof WikiLink) {
            if (Debug.parser.enabled())
                Debug.parser.println("*** Wiki Link: ", text);
        } else {
            if (Debug.parser.enabled())
                Debug.parser.println("*** Rapid Sel: ", text);
        }
    }

    public final void notifyURL(URL url) {
        if (output != null) {
            String urlstr = url.toString();

            // Implied and explicit URLs are written with different type codes, 39 and 33.
            if (url.isImplied()) {
                tsiDb.dumptype(output, 39, null, null, null, urlstr);
            } else {
                tsiDb.dumptype(output, 33, null, null, null, urlstr);
            }
        }
        if (Debug.parser.enabled())
            Debug.parser.println("*** URL:       " + url);
    }

    public final void notifyCategory(CategoryTag tag) {
        // A '-' modifier skips the lookup and error output entirely; '+' is kept as a prefix on
        // the name passed to the lookup.
        if (tag.getModifier() != '-') {
            String catname;
            if (tag.getModifier() == '+') {
                catname = "+" + tag.getCategory();
            } else {
                catname = tag.getCategory();
            }

            try {
                RsResponse resp = RsProcessor.lookup(catname, ur, 1);
                // Only an unambiguous lookup with a result of type 2 or 5 adds a category; every
                // other outcome writes an error naming catname.
                if (resp.isAmbiguous() == false) {
                    int catid = -1;
                    RsResponseEntry e = resp.getResult();
                    if (e != null) {
                        switch (e.getType()) {
                        case 2:
                        case 5: {
                            // add the category to the journal and then add it to the item
                            catid = tsiDb.makecat(postflags, e.value,
                                    msg, e.value.action == 101, null);
                            // The category is written to output only after the title item, but it
                            // is added to the current item in both cases.
                            if (linecnt != 0) {
                                tsiDb.outcat(output, catid, 32);
                            }
                            tsiDb.addcat(msg, thisItem, catid);
                        }
                            break;
                        default:
                            tsiDb.dumperr(output, msg, thisItem, false, "Invalid category name.", null, catname);
                            break;
                        }
                    } else {
                        tsiDb.dumperr(output, msg, thisItem, false, "Something's wrong.  No result", null, catname);
                    }
                } else {
                    tsiDb.dumperr(output, msg, thisItem, false, "Ambiguous", null, catname);
                }
            } catch (RsException e) {
                e.printStackTrace(Debug.journal);
                // The error keeps the exception's locale-resource flag and bad token, while IO
                // failures below pass false and no token.
                tsiDb.dumperr(output, msg, thisItem, e.isLocaleResource(), e.getMessage(), e.getBadToken(), catname);
            } catch (IOException err) {
                err.printStackTrace(Debug.err);
                tsiDb.dumperr(output, msg, thisItem, false, err.getMessage(), null, catname);
            }
        }
        if (Debug.parser.enabled())
            Debug.parser.println("*** Category:  " + tag);
    }

    public final void notifyMention(Mention mention)
    {
        // insert a link token for the mentioned user:
        // [[ /link userid <userId> mention=true ]]
        StringBuilder expr = new StringBuilder();
        expr.append("[[ /");
        expr.append("link");
        expr.append(" ");
        expr.append("userid");
        expr.append(" ");
        expr.append(mention.getUserId());
        // Appends the mention=true attribute in selector form before the closing brackets, giving
        // e.g. "[[ /link userid 12 mention=true ]]" (exact attribute text is set by
        // TokenRenderer).
        TokenRenderer.dumpTokenAttributesForRapidSelectorFormat(
            Collections.singletonMap("mention", "true"), expr);
        expr.append(" ]]");
        final String useExpr = expr.toString();

        try {
            // As with other selectors, only the text between the outer two characters is parsed,
            // while the full string is passed as the original.
            tsiDbHandleRs(useExpr, 2, useExpr.length() - 2, useExpr);
        } catch (IOException e) {
            e.printStackTrace(Debug.err);
        }
    }
    
    public final int getUserId(String userName) {
        // Resolves the user name through the adapter using this request's context.
        return JaxoParserAdapter.getUserId(jreq.getContext(), userName);
    }
}

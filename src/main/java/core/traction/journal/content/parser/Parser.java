package core.traction.journal.content.parser;

import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.content.token.ImageToken;
import core.traction.journal.content.token.IntermediateLabel;
import core.traction.journal.content.token.IntermediatePageNameOperation;
import core.traction.journal.content.token.IntermediateReclassification;
import core.traction.journal.content.token.IntermediateRelationship;
import core.traction.journal.content.token.IntermediateStatusChange;
import core.traction.journal.content.token.IntermediateWikiLink;
import core.traction.journal.content.token.LabelToken;
import core.traction.journal.content.token.Marker;
import core.traction.journal.content.token.MediaToken;
import core.traction.journal.content.token.PageNameOperationToken;
import core.traction.journal.content.token.ReclassificationToken;
import core.traction.journal.content.token.ReferenceToken;
import core.traction.journal.content.token.ReferenceViewToken;
import core.traction.journal.content.token.ReferencesViewToken;
import core.traction.journal.content.token.RelationshipToken;
import core.traction.journal.content.token.Spaces;
import core.traction.journal.content.token.StatusChangeToken;
import core.traction.journal.content.token.Token;
import core.traction.journal.content.token.TokenList;
import core.traction.journal.content.token.TokenizedItem;
import core.traction.journal.content.token.UserReferenceToken;
import core.traction.journal.content.token.WikiLinkToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles processing a tokenized entry into one or more raw items in a journal. A Parser takes in a list of tokenized items and, for each item in the
 * provided list, it creates a RawItem object and processes each token.
 * <p>
 * Parser is abstract, because it allows the processing of the token content to be customized to the situation.
 * </p>
 *
 * @param <E>
 *            Class used to represent an entry on the server.
 * @param <I>
 *            Class used to represent an item on the server.
 */
public abstract class Parser<E extends RawEntry, I extends RawItem> {
    /**
     * Called at the start of every parse, before any item is created.
     */
    protected abstract void init ();

    /**
     * Creates a new RawItem object for the specified RawEntry.
     */
    protected abstract I newRawItem (E entry, int itemId);

    /**
     * Adds an item to the entry at the given index.
     */
    protected abstract void addItem (E entry, I rawItem, int index);

    /**
     * Parses the provided token list and adds them to the specified entry.
     *
     * @param itemList
     *            The tokenized items. Each item has its own list of tokens that are applied to the item.
     * @param rawEntry
     *            Represents the current state of the entry in terms of its item and tokens.
     */
    public final void parse (List<TokenizedItem> itemList, E rawEntry)
    {
        // init runs on every parse call, before any token is applied.
        init();

        int i = 0;
        int itemId = rawEntry.getNextItemId();
        for (TokenizedItem tokenizedItem : itemList) {
            int id = tokenizedItem.getItemId();
            // The raw item is created before a negative id is replaced, so it receives the
            // original id and not the assigned one.
            I rawItem = newRawItem(rawEntry, id);

            // Ids from the input keep the next free id above every id seen. For example, ids 3 and
            // 7 against a starting next id of 5 leave it at 8.
            if (id >= itemId) {
                itemId = id + 1;
            } else if (id < 0) {
                // a new item: assign the next free id.
                id = itemId++;
            }

            ArrayList<Token> tokens = new ArrayList();

            // The marker token is applied first, so it stays ahead of the item's own tokens.
            Marker marker = new Marker(id);
            Token token = marker.apply(this, rawEntry, rawItem);
            if (token != null) {
                tokens.add(token);
            }

            for (Token currentToken : tokenizedItem.getTokenList().getTokens()) {
                try {
                    token = currentToken.apply(this, rawEntry, rawItem);
                    if (token != null) {
                        tokens.add(token);
                    }
                } catch (Exception e) {
                    Debug.logSevere(e, "An error occured during token processing for entry=" + rawEntry + " id=" + rawItem.getItemId() + " token=" + currentToken.getClass().getName() + ". The token was removed from the content.");
                }
            }
            // drop a trailing whitespace token
            if (!tokens.isEmpty() && tokens.get(tokens.size() - 1) instanceof Spaces) {
                tokens.remove(tokens.size() - 1);
            }

            rawItem.saveTokens(new TokenList(tokens));
            // Items are added at consecutive indexes in input order, whatever their ids are.
            addItem(rawEntry, rawItem, i++);
        }

        // The next id is written back only after every item is processed, so an exception part way
        // through leaves it unchanged.
        rawEntry.setNextItemId(itemId);
    }

    /**
     * Applies operation tokens with no current item, so each apply receives null as the item.
     * Failures are logged per token and do not stop the loop.
     */
    public void processOperations (ArrayList<Token> tokens, E rawEntry)
    {
        for (Token currentToken : tokens) {
            try {
                // returned tokens are ignored
                currentToken.apply(this, rawEntry, null);
            } catch (Exception e) {
                Debug.logSevere(e, "An error occured during operation token processing for entry=" + rawEntry + " token=" + currentToken.getClass().getName() + ". The token was removed from the content.");
            }
        }
    }

    public abstract Token processToken (Token token, E e, I i);
    public abstract Token processImageToken (ImageToken token, E e, I i);
    public abstract Token processIntermediateLabel (IntermediateLabel token, E e, I i);
    public abstract Token processIntermediatePageNameOperation (IntermediatePageNameOperation token, E e, I i);
    public abstract Token processIntermediateReclassification (IntermediateReclassification token, E e, I i);
    public abstract Token processIntermediateRelationship (IntermediateRelationship token, E e, I i);
    public abstract Token processIntermediateStatusChange (IntermediateStatusChange token, E e, I i);
    public abstract Token processIntermediateWikiLink (IntermediateWikiLink token, E e, I i);
    public abstract Token processLabelToken (LabelToken token, E e, I i);
    public abstract Token processMarker (Marker token, E e, I i);
    public abstract Token processMediaToken (MediaToken token, E e, I i);
    public abstract Token processPageNameOperationToken (PageNameOperationToken token, E e, I i);
    public abstract Token processReclassificationToken (ReclassificationToken token, E e, I i);
    public abstract Token processReferenceToken (ReferenceToken token, E e, I i);
    public abstract Token processReferenceViewToken (ReferenceViewToken token, E e, I i);
    public abstract Token processReferencesViewToken (ReferencesViewToken token, E e, I i);
    public abstract Token processRelationshipToken (RelationshipToken token, E e, I i);
    public abstract Token processStatusChangeToken (StatusChangeToken token, E e, I i);
    public abstract Token processUserReferenceToken (UserReferenceToken token, E e, I i);
    public abstract Token processWikiLinkToken (WikiLinkToken token, E e, I i);



}

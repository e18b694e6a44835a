// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// What the Traction content parser reports, in document order.
package com.jaxo.traction;

import com.jaxo.jasp.element.Tag;

public interface Notifiable {

    void notifyStartEntry();

    void notifyEndEntry();

    void notifyStartItem(Item item);

    void notifyEndItem(Item item);

    /** Text, or markup that is passed on as it stands (starting with '<' and ending with '>'). */
    void notifyText(String text);

    void notifyWhiteSpaces(String text);

    void notifyEntryReference(EntryReference ref);

    void notifyQuotedExpression(QuotedExpression qexp);

    /** A rapid selector "[[...]]", or a wiki link "[[[...]]]" ({@link WikiLink}). */
    void notifyRsExpression(RapidSelector sel);

    void notifyURL(URL url);

    void notifyMention(Mention mention);

    void notifyCategory(CategoryTag tag);

    void notifyStartImage(Tag img);

    /** The id of the user of the name, or a negative number when there is none. */
    int getUserId(String userName);
}

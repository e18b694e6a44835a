/*
 * Supplies a mail header item's text, built from its MsgData on the first getText call and reused
 * after that.
 */
package tsi;

import tsi.render.TsiDbItemRenderer;
import tsi.util.MsgData;

public class mailheaderitem extends item {

    private MsgData headers;
    private String cachedText;


    public mailheaderitem(MsgData Hdata) {
        super();
        headers = Hdata;
        itemId = 0;
    }


    @Override
    public final String getText(entry msg) {
        fillInText();
        return cachedText;
    }


    @Override
    public final String getText(entry msg, TsiDbItemRenderer r) {
        // The renderer is ignored, so both overloads return the same text.
        return getText(msg);
    }


    private final void fillInText() {

        // Null means not built yet, so a null result from createItem is retried on the next call.
        if (cachedText != null)
            return;

        cachedText = headers.createItem();
    }
}

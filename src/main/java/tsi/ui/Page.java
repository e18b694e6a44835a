package tsi.ui;

import java.io.IOException;

/** 
 * This is the old Page object control that we are moving away from 
 */
@Deprecated
public abstract class Page
{
    /** process an action */
    public abstract boolean process(HandlerAction action) throws IOException;

    /** display the page */
    public abstract void display() throws IOException;
}

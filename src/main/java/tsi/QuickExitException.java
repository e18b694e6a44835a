/*
 * Unchecked exception whose message is always the fixed text "quick exit".
 */
package tsi;

public class 
QuickExitException 
extends 
    RuntimeException 
{
    public 
    QuickExitException()
    {
        super("quick exit");
    }

}

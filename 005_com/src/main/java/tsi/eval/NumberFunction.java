/*
 * Represents an N(number) term in a search expression. The constructor parses the text argument as
 * an integer. eval maps that number to an item id through the operand entry's info and returns
 * either a single match or a no-match result. The print and token methods render the term in
 * prefix or infix form, adding an extra closing parenthesis whenever the context-change helper
 * returns true.
 */
package tsi.eval;

import java.util.Vector;

/**
 * Leaf class for the N (item number) function.
 */
public class NumberFunction extends Function
{
    private int number;

    public NumberFunction(String n, Context c)
    {
        super( c );

        number = -1;

        try
        {
            number = Integer.parseInt( n );
        }
        catch( NumberFormatException e )
        {
            // Non-integral text such as "3a" is reported as a syntax error instead of a
            // NumberFormatException.
            throw new EvalSyntaxException("The number function must have integral arguements");
        }
    }

    public NodeType getType()
    {
        return NodeType.NUMBER;
    }

    public Matches eval( Operand o )
    {
        Matches m;

        // A result of -1 means the entered number maps to no item.
        int itemNum = o.entry.getEntryInfo().getItemIdFromNumber(getNumber());

        if( itemNum != -1)
        {
            MatchItem mi = new MatchItem(itemNum);

            Vector<MatchItem> v = new Vector<MatchItem>();
            v.addElement(mi);

            m = new Matches(v);
        }
        else
        {
            // They entered an invalid item number
            // return no match
            m = new Matches( false );
        }

        return m;
    }

    public void printPreorder( StringBuffer result, Context prev )
    {
        boolean c = contextChange( result, prev );

        result.append("(N ");
        result.append(getNumber());
        result.append(")");

        // Closes the parenthesis the context change opened.
        if (c == true)
            result.append(")");
    }

    public void printInorder( StringBuffer result, Context prev )
    {
        boolean c = inorderContextChange( result, prev );

        result.append("N(");
        result.append( getNumber() );
        result.append(")");

        if (c == true)
            result.append(")");
    }

    public void printDisplayText( StringBuffer result, Context prev )
    {
        printInorder( result, prev );
    }

    public SearchExpressionList getSearchExpressions( SearchExpressionList ret, Context prev )
    {
        // The list is changed in place and the same object is returned.
        ret.addFunction(1024L);
        return ret;
    }

    public void getNonLeafTokens( NonLeafTokenSet set, Context prev )
    {
        boolean c = inOrderContextChange( set.curToken, prev );

        set.curToken.append("N(");
        // Only "N(" is flushed as a token, and the new builder starts with ")", so the number
        // never enters the token list.
        set.tokens.addElement(set.curToken.toString());
        set.curToken = new StringBuilder();
        set.curToken.append(")");

        if (c)
            set.curToken.append(")");
    }

    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }
}

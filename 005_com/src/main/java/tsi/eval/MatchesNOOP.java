/*
 * A Matches built with true that acts as an identity: And and Or return the given Matches
 * unchanged, and Not returns itself.
 */
package tsi.eval;

class MatchesNOOP extends Matches
{
        public MatchesNOOP()
               { super(true); }

        public Matches And(Matches m, Operand o,Context c)
                { return m; }

        public Matches Or(Matches m, Operand o, Context c)
                { return m; }

        public Matches Not( Operand o, Context c)
                { return this; }
}

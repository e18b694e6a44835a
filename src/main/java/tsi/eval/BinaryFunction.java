/*
 * Base for two-operand nodes. It holds the required operands and operator text, and defines
 * structural equality from the node type and both operands. It caches worst-case costs and whether
 * item matches can be produced. copy rebuilds the node through the subclass's
 * combineWithSameOperatorAndSimplify only when an operand copy differs.
 */
package tsi.eval;

import java.util.List;
import java.util.Objects;

import tsi.sdk.JournalRequest_;

public abstract class BinaryFunction
    extends EntryEvalFunction
{
    private final EntryEvalFunction lhs;

    private final EntryEvalFunction rhs;

    /**
     * -1 means not yet computed. The cache ignores which request is passed, so the first request
     * seen fixes each cost for this node afterwards.
     */
    private int lhsCost = -1;
    private int rhsCost = -1;

    private final String opText;

    // Computed lazily.
    private Boolean canProduceItemMatches = null;

    public BinaryFunction(
        String opText,
        EntryEvalFunction lhs,
        EntryEvalFunction rhs,
        EntryEvalContext evalContext)
    {
        super(evalContext);
        // Null operator text or operands fail here, with a message that names the concrete
        // subclass.
        Objects.requireNonNull(opText, "operator text");
        Objects.requireNonNull(lhs, "left-hand operator for " + this.getClass().getSimpleName());
        Objects.requireNonNull(rhs, "right-hand operator for " + this.getClass().getSimpleName());
        this.opText = opText;
        this.lhs = lhs;
        this.rhs = rhs;
    }

    @Override
    public final boolean equals(Object other)
    {
        // Operator text is not compared, so two nodes of the same type with equal operands but
        // different opText are equal.
        if (other instanceof BinaryFunction otherFunction) {
            if ((this.getType() == otherFunction.getType()) &&
                (Objects.equals(this.getLhs(), otherFunction.getLhs())) &&
                (Objects.equals(this.getRhs(), otherFunction.getRhs()))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(this.getType(), this.getLhs(), this.getRhs());
    }

    @Override
    public boolean hasNodeType(EntryEvalFunction.NodeType type)
    {
        // True if this node or any node in either subtree has the type.
        return super.hasNodeType(type)
            || lhs.hasNodeType(type)
            || rhs.hasNodeType(type)
            ;
    }

    @Override
    public void findNodes(EntryEvalFunction.NodeType type, List<EntryEvalFunction> nodes)
    {
        // The superclass handles this node first, then the left subtree and then the right subtree
        // are searched, giving pre-order results.
        super.findNodes(type, nodes);
        lhs.findNodes(type, nodes);
        rhs.findNodes(type, nodes);
    }

    public final EntryEvalFunction getLhs()
    {
        return lhs;
    }

    public final EntryEvalFunction getRhs()
    {
        return rhs;
    }

    public final String getOp()
    {
        return opText;
    }

    @Override
    protected final String toInfoString()
    {
        return getLhs().toInfoString() + " " + getRhs().toInfoString();
    }

    @Override
    public final int getWorstCaseCost(JournalRequest_ jreq) {
        // Sums both cached sides; two attribution leaves at cost 1 each give 2.
        return getLhsCost(jreq) + getRhsCost(jreq);
    }

    @Override
    public final EntryEvalFunction copy(Evaluator.Modifications mods)
    {
        EntryEvalFunction left = getLhs();
        EntryEvalFunction right = getRhs();
        EntryEvalFunction leftCopy = left.copy(mods);
        EntryEvalFunction rightCopy = right.copy(mods);
        // The identity check keeps an unchanged subtree as the same object, preserving its cached
        // costs and flags.
        if (left == leftCopy && right == rightCopy) {
            return this;
        }
        else {
            return combineWithSameOperatorAndSimplify(evalContext, leftCopy, rightCopy);
        }
    }

    @Override
    protected final boolean canProduceItemMatches()
    {
        // A null Boolean means not yet computed; the result is true if either operand can produce
        // item matches.
        if (canProduceItemMatches == null) {
            canProduceItemMatches = getLhs().canProduceItemMatches() || getRhs().canProduceItemMatches();
        }
        return canProduceItemMatches;
    }

    protected final int getLhsCost(JournalRequest_ jreq)
    {
        if (lhsCost == -1) {
            lhsCost = getLhs().getWorstCaseCost(jreq);
        }
        return lhsCost;
    }

    protected final int getRhsCost(JournalRequest_ jreq)
    {
        if (rhsCost == -1) {
            rhsCost = getRhs().getWorstCaseCost(jreq);
        }
        return rhsCost;
    }

    protected final int getLhsCost(Operand o)
    {
        // The Operand overloads fall back to the request-based overloads on first use, which fill
        // the shared cache.
        if (lhsCost == -1) {
            return getLhsCost(o.jreq());
        }
        return lhsCost;
    }

    protected final int getRhsCost(Operand o)
    {
        if (rhsCost == -1) {
            rhsCost = getRhsCost(o.jreq());
        }
        return rhsCost;
    }

    /**
     * Combine the left hand side and the right hand side in the same manner as the
     * parent binary operation.  If the resulting expression has an equivalent but simpler
     * alternative, such as "FALSE AND FALSE" -> "FALSE", simplify it.
     *
     * @param evalContext The evaluation context
     * @param lhs The left operand
     * @param rhs The right operand
     * @return A new instance of the same type but maybe with simplifications applied.
     */
    protected abstract EntryEvalFunction combineWithSameOperatorAndSimplify(EntryEvalContext evalContext, EntryEvalFunction lhs, EntryEvalFunction rhs);

}

package core.traction.journal.atom;

import java.util.Objects;

import tsi.sdk.ReferenceType_;

/**
 * Forwarding factory whose delegate is fixed at construction.
 */
public abstract
class
StaticForwardingAtomFactory<
        P extends Project_,
        U extends User_,
        T extends TractionId_,
        L extends LabelName_,
        Y extends ReferenceType_,
        N extends PageName_,
        A extends AbstractAtomFactory<P, U, T, L, Y, N>
        >
        extends ForwardingAtomFactory<P, U, T, L, Y, N, A>
{
    private final A wrapped;

    protected StaticForwardingAtomFactory(final A wrapped) {
        this.wrapped = Objects.requireNonNull(wrapped, "wrapped atom factory");
    }

    @Override
    protected final A delegate() {
        return wrapped;
    }
}

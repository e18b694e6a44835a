/*
 * Implements the CTractionUrl interface by forwarding: every interface method here calls
 * delegate() afresh and returns its result unchanged, so a subclass chooses the target simply by
 * overriding delegate(), and may even return a different target on each call. Subclasses can
 * override individual forwarding methods to change one answer while the rest pass through. The
 * static wrap method covers the common case of a fixed target: it builds a private nested subclass
 * that stores one CTractionUrl and reports through isStaticallySpecifiedDelegate that its delegate
 * never changes.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.props.ForwardingGetProperty;

import java.util.Collection;
import java.util.Iterator;

/**
 * A forwarding-pattern {@link CTractionUrl}, which delegates calls to its methods to the {@link CTractionUrl} provided
 * by {@link #delegate()}.
 *
 * Implemented types override {@link #delegate()} in order to provide their delegate
 * {@link CTractionUrl}.
 */
public abstract class ForwardingCTractionUrl extends ForwardingGetProperty implements CTractionUrl
{
    /**
     * Backs wrap(): the delegate is chosen once at construction and never replaced.
     */
    private static final class StaticForwardingCTractionUrl extends ForwardingCTractionUrl
    {
        /**
         * Holds the wrapped URL exactly as passed to wrap; a null here only surfaces when a
         * forwarded method dereferences delegate().
         */
        private final CTractionUrl url;

        /**
         * Private, so wrap() is the only way to obtain an instance.
         */
        private StaticForwardingCTractionUrl(CTractionUrl url) {
            this.url = url;
        }

        /**
         * Forwards toString as well, so a wrapped URL prints the same text as the URL it wraps.
         */
        @Override
        public final String toString() {
            return url.toString();
        }

        /**
         * Returns the same stored object on every call, which is what makes the true result of
         * isStaticallySpecifiedDelegate accurate.
         */
        @Override
        protected final CTractionUrl delegate() {
            return url;
        }

        /**
         * Indicates that the delegate of this forwarding {@link CTractionUrl} is fixed when it is created.
         * 
         * @return true, unconditionally
         */
        @Override
        protected final boolean isStaticallySpecifiedDelegate() {
            return true;
        }
    }

    /**
     * Each call creates a new wrapper, and wrapping a wrapper adds another forwarding layer; for
     * example, wrap(u).getBase() returns whatever u.getBase() returns.
     */
    public static final CTractionUrl wrap(CTractionUrl url) {
        return new StaticForwardingCTractionUrl(url);
    }

    /**
     * Kept abstract and typed as CTractionUrl so that every forwarding method below can call
     * CTractionUrl methods on the delegate without a cast.
     */
    @Override
    protected abstract CTractionUrl delegate();

    /** {@inheritDoc} */
    @Override
    public final Context getContext() {
        // Final, unlike the other forwarding methods, so no subclass can report a context
        // different from the delegate's.
        return delegate().getContext();
    }

    /** {@inheritDoc} */
    @Override
    public FormParser getFormParser() {
        // Subclasses that are not final may override this or any other non-final forwarding method
        // to change one answer while the rest still pass through.
        return delegate().getFormParser();
    }

    /** {@inheritDoc} */
    @Override
    public TractionUrl copy() {
        // Returns the delegate's own copy rather than a new forwarding wrapper, so any overrides
        // in a subclass do not carry over to the copy.
        return delegate().copy();
    }

    /** {@inheritDoc} */
    @Override
    public String getBase() {
        return delegate().getBase();
    }

    /** {@inheritDoc} */
    @Override
    public String getAppend() {
        return delegate().getAppend();
    }

    /** {@inheritDoc} */
    @Override
    public String getHandler() {
        return delegate().getHandler();
    }

    /** {@inheritDoc} */
    @Override
    public String getProj() {
        return delegate().getProj();
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return delegate().getType();
    }

    /** {@inheritDoc} */
    @Override
    public String getCat() {
        return delegate().getCat();
    }

    /** {@inheritDoc} */
    @Override
    public String getRec() {
        return delegate().getRec();
    }

    /** {@inheritDoc} */
    @Override
    public String getBrief() {
        return delegate().getBrief();
    }

    /** {@inheritDoc} */
    @Override
    public String getRsin() {
        return delegate().getRsin();
    }

    /** {@inheritDoc} */
    @Override
    public String getRs() {
        return delegate().getRs();
    }

    /** {@inheritDoc} */
    @Override
    public String getSdate() {
        return delegate().getSdate();
    }

    /** {@inheritDoc} */
    @Override
    public String getEdate() {
        return delegate().getEdate();
    }

    /** {@inheritDoc} */
    @Override
    public String getFqedate() {
        return delegate().getFqedate();
    }

    /** {@inheritDoc} */
    @Override
    public String getPage() {
        return delegate().getPage();
    }

    /** {@inheritDoc} */
    @Override
    public String getFind() {
        return delegate().getFind();
    }

    /** {@inheritDoc} */
    @Override
    public String getClient() {
        return delegate().getClient();
    }

    /** {@inheritDoc} */
    @Override
    public String getEntryTypeFilter() {
        return delegate().getEntryTypeFilter();
    }

    /** {@inheritDoc} */
    @Override
    public String getAuthorFilter() {
        return delegate().getAuthorFilter();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isProjStar() {
        return delegate().isProjStar();
    }

    /** {@inheritDoc} */
    @Override
    public boolean getFullyQualified() {
        return delegate().getFullyQualified();
    }

    /** {@inheritDoc} */
    @Override
    public int getFullyQualifyMode() {
        return delegate().getFullyQualifyMode();
    }

    /** {@inheritDoc} */
    @Override
    public String getForm() {
        return delegate().getForm();
    }

    /** {@inheritDoc} */
    @Override
    public TractionUrlGenerator getUrlGenerator() {
        return delegate().getUrlGenerator();
    }

    /** {@inheritDoc} */
    @Override
    public LabelName[] getLabelNames() {
        return delegate().getLabelNames();
    }

    /** {@inheritDoc} */
    @Override
    public LabelName[] getUnexpandedLabelNames() {
        return delegate().getUnexpandedLabelNames();
    }

    /** {@inheritDoc} */
    @Override
    public ReferenceType[] getReferenceTypes() {
        return delegate().getReferenceTypes();
    }

    /** {@inheritDoc} */
    @Override
    public TractionId getEntry() {
        return delegate().getEntry();
    }

    /** {@inheritDoc} */
    @Override
    public TractionId[] getEntries() {
        return delegate().getEntries();
    }

    /** {@inheritDoc} */
    @Override
    public TractionId[] getEntriesDisplayed() {
        return delegate().getEntriesDisplayed();
    }

    /** {@inheritDoc} */
    @Override
    public TractionId[] getEntriesSelected() {
        return delegate().getEntriesSelected();
    }

    /** {@inheritDoc} */
    @Override
    public TractionId getCurrentEntry() {
        return delegate().getCurrentEntry();
    }

    /** {@inheritDoc} */
    @Override
    public TractionId getCurrentItem() {
        return delegate().getCurrentItem();
    }

    /** {@inheritDoc} */
    @Override
    public TractionId getCurrentItemOrEntry() {
        return delegate().getCurrentItemOrEntry();
    }

    /** {@inheritDoc} */
    @Override
    public TractionId getTargetId() {
        return delegate().getTargetId();
    }

    /** {@inheritDoc} */
    @Override
    public TractionId[] getTargetIds() {
        return delegate().getTargetIds();
    }

    /** {@inheritDoc} */
    @Override
    public String getParameter(String name) {
        // The name is passed through unchanged; any decoding difference between this and
        // getRawParameter is decided by the delegate.
        return delegate().getParameter(name);
    }

    /** {@inheritDoc} */
    @Override
    public String getRawParameter(String name) {
        return delegate().getRawParameter(name);
    }

    /** {@inheritDoc} */
    @Override
    public Iterator<String> getParameterNames() {
        // The iterator comes straight from the delegate, so whether it supports removal depends on
        // the delegate's implementation.
        return delegate().getParameterNames();
    }

    /** {@inheritDoc} */
    @Override
    public String[] getParameterValues(String name) {
        return delegate().getParameterValues(name);
    }

    /** {@inheritDoc} */
    @Override
    public String toForm() {
        return delegate().toForm();
    }

    /** {@inheritDoc} */
    @Override
    public String toForm(Collection<String> omit) {
        // The omit collection is handed over as the same object, so the delegate sees any later
        // changes the caller makes to it.
        return delegate().toForm(omit);
    }

    /** {@inheritDoc} */
    @Override
    public String toFormSecure() {
        return delegate().toFormSecure();
    }

    /** {@inheritDoc} */
    @Override
    public String toFormSecure(Collection<String> omit) {
        // Same pass-through of omit as toForm(Collection), but uses the delegate's secure form
        // output.
        return delegate().toFormSecure(omit);
    }

    /** {@inheritDoc} */
    @Override
    public String getSecureHidden() {
        // Like every other method here, it adds nothing of its own and returns the delegate's
        // value as is.
        return delegate().getSecureHidden();
    }
}

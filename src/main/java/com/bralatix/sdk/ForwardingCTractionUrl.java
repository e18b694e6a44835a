/*
 * Forwards every CTractionUrl accessor to the url returned by delegate(), so a subclass only
 * supplies that delegate and overrides the methods whose answers should differ. Each forwarding
 * method calls delegate() anew rather than caching it, so a subclass whose delegate() returns
 * different urls over time is always answered from the current one. The static wrap factory builds
 * the simplest case: a private subclass bound to one fixed url, whose toString also forwards.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.props.ForwardingGetProperty;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SequencedSet;

/**
 * A base class for partial {@link CTractionUrl} implementations to minimize the code required.
 * This class translates each {@link CTractionUrl} method call into one on a provided {@link CTractionUrl} instance.
 */
public abstract class ForwardingCTractionUrl extends ForwardingGetProperty implements CTractionUrl
{
    /** Creates a {@link CTractionUrl} instance that forwards to the provided url. */
    public static final CTractionUrl wrap(CTractionUrl url)
    {
        // The url is stored as given; a null url is not rejected here, and the first forwarded
        // call then throws NullPointerException.
        return new StaticForwardingCTractionUrl(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected abstract CTractionUrl delegate();

    /**
     * Final, so no subclass can report a context other than the delegate's, while getFormParser
     * below stays overridable.
     */
    @Override
    public final Context  getContext()        { return delegate().getContext();         }


    @Override
    public FormParser getFormParser()
    {
        return delegate().getFormParser();
    }


    /**
     * Returns the delegate's own copy, not a new forwarding wrapper, so any overrides made in a
     * subclass of this class are not carried into the copy.
     */
    @Override public TractionUrl copy()       { return delegate().copy();               }
    @Override public String getBase()         { return delegate().getBase();            }
    @Override public String getAppend()       { return delegate().getAppend();          }
    @Override public String getHandler()      { return delegate().getHandler();         }
    @Override public String getProj()         { return delegate().getProj();            }
    @Override public String getType()         { return delegate().getType();            }
    @Override public String getCat()          { return delegate().getCat();             }
    @Override public String getRec()          { return delegate().getRec();             }
    @Override public String getBrief()        { return delegate().getBrief();           }
    @Override public String getRsin()         { return delegate().getRsin();            }
    @Override public String getRs()           { return delegate().getRs();              }
    @Override public String getSdate()        { return delegate().getSdate();           }
    @Override public String getEdate()        { return delegate().getEdate();           }
    @Override public String getFqedate()      { return delegate().getFqedate();         }
    @Override public String getPage()         { return delegate().getPage();            }
    @Override public String getFind()         { return delegate().getFind();            }
    @Override public String getClient()       { return delegate().getClient();          }
    /**
     * The entry type and author filters are passed on as the delegate's raw strings; parsing them
     * into types or users is left to callers such as FormParser.
     */
    @Override public String getEntryTypeFilter()   { return delegate().getEntryTypeFilter(); }
    @Override public String getAuthorFilter()      { return delegate().getAuthorFilter(); }
    @Override public boolean isProjStar()     { return delegate().isProjStar();         }

    @Override public boolean getFullyQualified() { return delegate().getFullyQualified(); }
    @Override public int getFullyQualifyMode() { return delegate().getFullyQualifyMode(); }
    @Override public String getForm()         { return delegate().getForm();            }

    @Override public TractionUrlGenerator getUrlGenerator() { return delegate().getUrlGenerator(); }

    /**
     * Expanded and unexpanded label names both come straight from the delegate, so whatever
     * expansion distinguishes them happens there.
     */
    @Override public SequencedSet<? extends LabelName> getLabelNames() { return delegate().getLabelNames(); }
    @Override public SequencedSet<? extends LabelName> getUnexpandedLabelNames() { return delegate().getUnexpandedLabelNames(); }
    @Override public SequencedSet<? extends ReferenceType> getReferenceTypes() { return delegate().getReferenceTypes(); }
    @Override public TractionId getEntry()          { return delegate().getEntry();       }
    @Override public SequencedSet<? extends TractionId> getEntries() { return delegate().getEntries(); }
    @Override public SequencedSet<? extends TractionId> getEntriesDisplayed() { return delegate().getEntriesDisplayed(); }
    @Override public SequencedSet<? extends TractionId> getEntriesSelected() { return delegate().getEntriesSelected(); }
    @Override public TractionId getCurrentEntry()   { return delegate().getCurrentEntry(); }
    @Override public TractionId getCurrentItem()    { return delegate().getCurrentItem();  }
    @Override public TractionId getCurrentItemOrEntry() { return delegate().getCurrentItemOrEntry(); }
    @Override public TractionId getTargetId()       { return delegate().getTargetId();  }

    @Override public SequencedSet<? extends TractionId> getTargetIds() { return delegate().getTargetIds(); }


    /**
     * getParameter and getRawParameter reach different delegate methods, so any decoding
     * difference between them is preserved, not flattened.
     */
    @Override public String getParameter(String name)                        { return delegate().getParameter(name);       }
    @Override public String getRawParameter(String name)                        { return delegate().getRawParameter(name);    }
    @Override public Iterator<String> getParameterNames()                  { return delegate().getParameterNames();      }

    @Override public List<String> getParameterValues(String name)          { return delegate().getParameterValues(name); }
    /**
     * All four form builders forward their omit collections untouched, so the secure and plain
     * variants keep the delegate's own rules for hidden fields.
     */
    @Override public String toForm()                                         { return delegate().toForm();                 }
    @Override public String toForm(Collection<String> omit)                  { return delegate().toForm(omit);             }
    @Override public String toFormSecure()                                   { return delegate().toFormSecure();           }
    @Override public String toFormSecure(Collection<String> omit)            { return delegate().toFormSecure(omit);       }
    @Override public String getSecureHidden()                                { return delegate().getSecureHidden();        }


    /** forwards to a fixed url and uses its toString. */
    private static final class StaticForwardingCTractionUrl extends ForwardingCTractionUrl
    {
        /**
         * Set once in the constructor and final, so the wrapper is bound to one url for its whole
         * life.
         */
        private final CTractionUrl url;
        private StaticForwardingCTractionUrl(CTractionUrl url)
        {
            this.url = url;
        }
        /**
         * Forwards to the wrapped url so the wrapper prints exactly as the url it wraps rather
         * than as an anonymous wrapper object.
         */
        @Override
        public final String toString() { return url.toString(); }

        /**
         * Returns the same fixed url on each call, so the repeated delegate() lookups in the
         * forwarding methods cost only a field read.
         */
        @Override protected final CTractionUrl delegate()
        {
            return url;
        }

        /**
         * Reports that delegate() is fixed, which holds here because url is final and is the only
         * value delegate() returns.
         */
        @Override
        protected final boolean isStaticallySpecifiedDelegate()
        {
            return true;
        }
    }










}

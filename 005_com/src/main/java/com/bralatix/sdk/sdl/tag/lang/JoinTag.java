package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.SingleThreadPrintWriter;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Non streaming join over a loop.
 *
 * This tag is *agnostic* to the underlying loop implementation, as it simply generates a separator between the loop iterations.
 *
 * <p/>
 *
 * While the loop can be an arbitrarily large number of individual entries, they need to *fit into memory* for this tag to work.
 *
 * <p/>
 *
 * Because the join will buffer the loop results into memory it might be possible to run into out of memory errors at some point.
 */
public class JoinTag extends Tag
{

  /**
   * Per-eval buffer of one join; it records where the last separator starts and ends so that a
   * trailing separator can be dropped.
   */
  private static final class JoinData
  {
    private final String separator;
    private final PrintWriter pw;
    private final CharArrayWriter cw = new CharArrayWriter();
    /**
     * Buffer size just after the last separator; more than this means new content.
     */
    private int lastSize;
    /**
     * Buffer offset where the last separator began; commit cuts the output here.
     */
    private int lastSeparator;

    /**
     * Factory-ish method.
     */
    static final JoinData createInstance(String s)
    {
      // A null separator becomes "", so joins with no separator attribute write empty separators.
      return new JoinData(StringUtils.defaultString(s));
    }

    private JoinData(/*nonnull*/String s)
    {
      pw = SingleThreadPrintWriter.createInstance(cw);
      separator = s;
      lastSize = 0;
    }

    /**
     * Returns the buffered <code>PrintWriter</code>.
     */
    public final PrintWriter getWriter()
    {
      return pw;
    }

    /**
     * @return true if data has been written to the buffer since the last separator.
     */
    public final boolean isDirty()
    {
      return cw.size() > lastSize;
    }

    /**
     * Writes the default separator to the buffered <code>PrintWriter</code>, or an optionally given <code>nonnull</code> separator.
     */
    public final void writeSeparator(final String sep)
    {
      // Flushes first so that cw.size() counts everything written through pw.
      pw.flush();
      lastSeparator = cw.size();
      pw.write(sep != null ? sep : separator);
      pw.flush();
      lastSize = cw.size();
    }

    /**
     * Commits the current state of the underlying buffer to the given output, dropping a trailing separator.
     */
    public final void commit(final PrintWriter out) throws IOException
    {
      pw.flush();
      // If nothing followed the last separator, it is trailing and gets cut. For example, "a,b,"
      // with lastSeparator 3 writes "a,b".
      if (isDirty())
        cw.writeTo(out);
      else
        out.write(cw.toCharArray(), 0, lastSeparator);
    }
  }

  /**
   * This method can <code>always</code> be used, what it does is very dependent on if there's a JoinData Object on the current scope.<br>
   * <ul>
   * <li>If the out PrintWriter is the currently buffered PrintWriter in JoinData and the underlying buffer is dirty, a separator is written to it.</li>
   * <li>If there is no JoinData, a missing object warning is logged.</li>
   * <li>OtherWise: Nothing is done</li>
   * </ul>
   */
  public static final void writeSeparatorIfRequired(final Tag caller, final Scope current, final /*nullable*/String separator, final PrintWriter out)
  {
    final JoinData data = current.getCurrent(JoinData.class);
    if (data != null)
    {
      // The identity check stops a separator from being written from inside a nested writer, such
      // as an inner join's buffer.
      if (data.pw == out && data.isDirty())
        data.writeSeparator(separator);
    }
    else
      caller.logMissingObjectWarning(current, JoinData.class);
  }

  /**
   * Trivial inner helper.
   */
  private final class JoinOperation implements AutoCloseable
  {
    private final PrintWriter out;
    private final JoinData data;
    private final Scope s;

    private JoinOperation(PrintWriter out, JoinData data, Scope s)
    {
      this.out = out;
      this.data = data;
      this.s = s;
    }

    public final void evalChildren() throws IOException
    {
      // Children write into the buffer, not to out, so separators can be placed and trimmed before
      // commit.
      JoinTag.this.evalChildren(s, data.getWriter());
    }

    @Override
    public final void close() throws IOException
    {
      // Commits even when the children throw, so whatever was buffered is still written out.
      data.commit(out);
    }
  }

  @Override
  public void eval(Scope current, PrintWriter out) throws IOException
  {
    try (JoinOperation operation = createOperation(current, out))
    {
      operation.evalChildren();
    }
  }

  private final JoinOperation createOperation(final Scope current, final PrintWriter out)
  {
    final JoinData data = JoinData.createInstance(getSeparator(current));
    // JoinData is set on a child scope, so a nested join hides the outer one from its own
    // children.
    Scope s = current.create(this);
    s.setCurrent(JoinData.class, data);
    return new JoinOperation(out, data, s);
  }

  /**
   * By making this method <code>protected</code>, more logic can be added to handle more complex use cases.
   *
   * @param current the current scope, allows to make the separator dynamic.
   * @return the separator; <code>null</code> is treated as the empty <code>String</code>, in which case no separator will be written.
   */
  protected String getSeparator(final Scope current)
  {
    return getAttributeValue("separator", current);
  }
}

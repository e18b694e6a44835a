/*
 * Implements Heading by passing each call unchanged to the instance that a subclass returns from
 * delegate(), so a subclass overrides only the methods whose behaviour it changes.
 */
package com.bralatix.sdk.view;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.TextFormat;

/**
 * A {@link Heading} that delegates all operations to another instance.
 *
 */
public abstract class ForwardingHeading extends ForwardingObject implements Heading
{
  /**
   * Constructor for use by subclasses.
   */
  protected ForwardingHeading()
  {
  }

  /**
   * This is called again on every forwarded method, so a subclass may return a different heading
   * over time. If it returns null, each forwarded call fails with a NullPointerException.
   */
  @Override
  protected abstract Heading delegate();

  @Override
  public int getLevel()
  {
    return delegate().getLevel();
  }

  @Override
  public TextFormat getTextFormat()
  {
    return delegate().getTextFormat();
  }

  @Override
  public String getText()
  {
    return delegate().getText();
  }

  @Override
  public String getTextOnly()
  {
    return delegate().getTextOnly();
  }

  @Override
  public String getHtml()
  {
    return delegate().getHtml();
  }

  @Override
  public String getHtmlText()
  {
    return delegate().getHtmlText();
  }

  @Override
  public boolean isEmpty()
  {
    return delegate().isEmpty();
  }

  @Override
  public String getUrl(TractionUrlGenerator urlgen)
  {
    return delegate().getUrl(urlgen);
  }
}

/*
 * Checked exception that carries only a message, with no cause.
 */
package com.bralatix.tools.codegen.java;

public class HtmlToJavaException extends Exception {

  private static final long serialVersionUID = -6694061573111588945L;

  public HtmlToJavaException(String msg) {
    super(msg);
  }
}

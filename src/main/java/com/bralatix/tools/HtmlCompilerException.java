package com.bralatix.tools;

 /**
  * This exception is used to throw the exceptions within the HtmlCompiler.
  */

public class
HtmlCompilerException extends Exception {

//---------------------------------------------------------------------------
    public HtmlCompilerException(String msg) {
        // Only a message is carried; HtmlCompiler prints it through toString.
        super(msg);
    }

}

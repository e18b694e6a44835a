/*
 * Command-line tool that loads the CRL file named by the first argument through CRLWrapper and
 * prints each entry under a numbered separator, or prints the wrapper's error message when it is
 * not valid.
 */
package tsi.util;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509CRLEntry;

import tsi.admin.security.CRLWrapper;

public class CRLTool {

    public static void main(String[] args) {
        try {
            go(new Args(args));
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
    }

    public static void go(Args a) throws IOException {
        CRLWrapper wrap = CRLWrapper.createInstance(new File(a.infile));
        if (wrap.isValid()) {
            X509CRLEntry[] entries = wrap.getEntries();
            for (int i = 0; i < entries.length; i++) {
                    System.out.println("---------- " + i + " ----------");
                    System.out.println(entries[i]);
            }
        } else {
            System.err.println("error: " + wrap.getErrorMsg());
        }
    }

}

package com.bralatix.soap.test;

import com.bralatix.soap.client.FaultException;
import com.bralatix.soap.client.Traction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.soap.Fault;
import org.apache.soap.SOAPException;

/**
 * Base class for the command-line SOAP clients. It merges options, checks the required ones,
 * builds the client and reports SOAP errors.
 */
abstract public class TractionSOAPRequest {

    abstract protected String[] getRequiredArgs();
    abstract protected String[] getBooleanArgs();
    abstract protected void printUsage();
    abstract protected void call(Args args, Traction soapClient) throws Exception;

    final protected void call(String[] stringArgs) throws Exception {

        // compute the name we'll use to look for a local option file
        String home = System.getProperty("user.home");
        // Options can be stored in a per-user file, which is skipped when the home directory is
        // unknown.
        String dotTractionPublish = home!=null?
                                    home + File.separator+".tractionpublish":
                                    null;

        // get the arguments in a data structure that's easier to work with
        Args args = new Args(stringArgs, dotTractionPublish, getBooleanArgs());
        
        // make sure that we have everything (required ones at least)
        if(!args.contains(getRequiredArgs())) {
            // Exits the JVM with a non-zero status, so scripts can tell a missing argument from success.
            printUsageAndExit();
        }

        // RPC service URL and user credentials
        URL url;
        url = new URL(args.get("url"));
        String userpw = args.get("auth");

        // get the soap client
        Traction soapClient = new Traction(url, userpw);

        // SOAP errors are printed and swallowed, so the process still ends normally. Other
        // exceptions propagate to main.
        try {
            call(args, soapClient);
        } 
        catch(SOAPException e) {
            System.err.println("Caught SOAPException (" + e.getFaultCode() + "): " + e.getMessage());
        }
        catch(FaultException e) {
            Fault fault = e.getFault();
            System.err.println("Generated fault: ");
            System.err.println("  Fault Code   = " + fault.getFaultCode());
            System.err.println("  Fault String = " + fault.getFaultString());
        }
    }
    
    final protected void printUsageAndExit() {
        printUsage();
        System.exit(1);
    }



    static protected class Args {
        private Properties props = new Properties();
        private String[] remainingArgs = null;

        /**
         * Options come from the file first, and command-line options then override them. A missing
         * or unreadable file is silently ignored.
         */
        public Args(String[] args, String file, String[] boolean_args) {
            List<String> booleans = Arrays.asList(boolean_args);

            try {
                if(file != null) {
                    FileInputStream f = new FileInputStream(file);
                    props.load(f);
                    f.close();
                }
            }
            catch(IOException e) {}

            int remainingBeginsAt = 0;     // Index of 1st argument not part of options
            for(int i = 0; i < args.length; i++) {
                // Any argument starting with "-" is taken as an option name, without its dash.
                String key = arg2key(args[i]);
                if(key != null) {
                    if(booleans.contains(key)) {
                        props.put(key, "");
                        // Everything after the last recognised option is treated as positional.
                        // Positional words placed between options are lost.
                        remainingBeginsAt = i+1;
                    }
                    else if(i+1 < args.length) {
                        props.put(key, arg2val(args[++i]));
                        remainingBeginsAt = i+1;
                    }
                }
            }

            // Create an array with the rest of the stuff that's not named arguments.
            remainingArgs = new String[args.length - remainingBeginsAt];
            System.arraycopy(args, remainingBeginsAt, remainingArgs, 0, args.length - remainingBeginsAt);
        }

        /**
         * Returns true only when every listed name has a value. Boolean options count, because
         * they are stored as "".
         */
        public boolean contains(String[] args) {
            for(int i = 0; i < args.length; i++) {
                if(props.getProperty(args[i]) == null) {
                    return false;
                }
            }
            return true;
        }

        private String arg2key(String arg) {
            if(arg != null && arg.startsWith("-")) {
                return arg.substring(1);
            }
            return null;
        }

        private String arg2val(String arg) {
            // right now, nothing interesting
            return arg;
        }

        public String get(String name) {
            return (String) props.get(name);
        }

        // gets a value.  if it doesn't find a value, it returns the default.
        public String get(String name, String def) {
            String ret = get(name);
            return ret != null ? ret : def;
        }

        // Lists the named arguments followed by the remaining ones.
        public String toString() {
            StringBuffer ret = new StringBuffer();
            ret.append(props.toString());
            ret.append(" remaining=[");
            for(int i = 0; i < remainingArgs.length; i++) {
                ret.append(remainingArgs[i]);
                if(i+1 < remainingArgs.length) {
                    ret.append(", ");
                }
            }
            ret.append("]");
            return ret.toString();
        }

        // Returns the arguments that weren't named arguments.
        public String[] getRemainingArgs() {
            return remainingArgs;
        }

    }
}

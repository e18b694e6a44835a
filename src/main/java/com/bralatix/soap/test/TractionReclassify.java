/*
 * Command-line client that changes the labels on one existing entry through the SOAP Reclassify
 * call. The inherited call(String[]) parses the options and the .tractionpublish file, requires
 * url, auth and target, and builds the client. It then calls call(Args, Traction) here, which
 * sends the target with the labels to remove and add in one request and prints the result's
 * display URL to standard error.
 */
package com.bralatix.soap.test;

import com.bralatix.soap.client.PublishResult;
import com.bralatix.soap.client.Traction;

public class TractionReclassify extends TractionSOAPRequest {

    /**
     * Of the request values only target is required; -remove and -add are optional.
     */
    private static final String[] REQUIRED_ARGS = new String[] { "url", 
            "auth", "target" };;
    /**
     * Empty, so every recognised option consumes the argument after it as its value; an option
     * with nothing after it is ignored.
     */
    private static final String[] BOOLEAN_ARGS = new String[] { };
    
    public static void main(String[] args) throws Exception {
        new TractionReclassify().call(args);
    }

    protected String[] getRequiredArgs() { return REQUIRED_ARGS; }
    protected String[] getBooleanArgs() { return BOOLEAN_ARGS; }
    
    protected void call(Args args, Traction soapClient) throws Exception {
        // actual call to the SOAP front-end
        String targetStr = args.get("target");
        String remStr = args.get("remove");
        String addStr = args.get("add");
        
        // remStr and addStr are null when their options are absent and are passed to Reclassify
        // unchanged. Each is one string, so several labels go in one quoted argument such as
        // ":done ::Sales:BigWin".
        PublishResult result = soapClient.Reclassify(targetStr, remStr, addStr);
                
        // dump the URL 
        System.err.println(result.getDisplayUrl());
    }

    /**
     * Shown by printUsageAndExit when url, auth or target is missing from both the command line
     * and the .tractionpublish file.
     */
    protected void printUsage() {
        System.err.println("usage: java com.bralatix.soap.test.TractionReclassify [options]");
        System.err.println("");
        System.err.println("This application can be used to change labels on existing articles ");
        System.err.println("in Traction, as a client to the SOAP Reclassify API.");
        System.err.println("");
        System.err.println(" -url     [rpcurl]   URL of RPC service.  This URL consists of your");
        System.err.println("                     Traction server's base URL plus a component that");
        System.err.println("                     identifies the SOAP router.");
        System.err.println("");
        System.err.println("\t\t     Note that if your server is not running on port");
        System.err.println("\t\t     80, you must specify the port in the base URL.");
        System.err.println("");
        System.err.println("\t\t     Examples:");
        System.err.println("");
        System.err.println("                     http://yourtractionserver/soap/servlet/rpcrouter");
        System.err.println("                     http://yourtractionserver/soap/rpcrouter");
        System.err.println("                     http://yourtractionserver:8080/rpc");
        System.err.println("");
        System.err.println(" -auth    [auth]     User authentication information in the form:");
        System.err.println("\t\t     username:password");
        System.err.println("");
        System.err.println(" -target [target]  The Traction ID of the entry or item whose labels are");
        System.err.println("                   to be changed.");
        System.err.println("");
        System.err.println(" -remove [labels]  The names of the labels to be removed.");
        System.err.println("");
        System.err.println(" -add [labels]  The names of the labels to be added.");
        System.err.println("");
        System.err.println("Any of the command line parameters listed above can also be stored in");
        System.err.println("a .tractionpublish file in your home directory.");
        System.err.println("");
        System.err.println("The format is as follows:");
        System.err.println("");
        System.err.println("url=http://tractionhost.example:8083/rpc");
        System.err.println("auth=admin:mypassword");
        System.err.println("");
        System.err.println("If those values are set in the config file, they do not need to appear");
        System.err.println("in the command line.");
        System.err.println("");
        System.err.println("Example:");
        System.err.println("");
        System.err.println("To remove ':todo' and add ':done' and '::Sales:Big Win' to the entry Info50 as");
        System.err.println("user admin with password nimda:");
        System.err.println("");
        System.err.println("com.bralatix.soap.client.TractionReclassify -url http://tractionhost.example:8083/rpc \\");
        System.err.println("        -target Info50 -remove \":todo\" -add \":done ::Sales:BigWin\" ");
        System.err.println("        -auth admin:nimda");
        System.err.println("");
        System.err.println("Note: this client requires a Traction server version 4.000051 or later.");

    }
}

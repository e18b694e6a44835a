/*
 * Command-line client that runs one of two SOAP queries, chosen by -method, and prints the result
 * object to standard output. The inherited call(String[]) checks for url, auth and method, then
 * call(Args, Traction) here dispatches on the exact method name.
 */
package com.bralatix.soap.test;

import com.bralatix.soap.client.CommentProjectInfoSet;
import com.bralatix.soap.client.PostProjectInfoSet;
import com.bralatix.soap.client.Traction;

public class TractionTest extends TractionSOAPRequest
{

    private static final String[] BOOLEAN_ARGS = new String[] { };
    private static final String[] REQUIRED_ARGS = new String[] { "url", 
            "auth", "method" };;
    
    public static final void main(String[] args) throws Exception {
        new TractionTest().call(args);
    }

    protected String[] getRequiredArgs() { return REQUIRED_ARGS; }
    protected String[] getBooleanArgs() { return BOOLEAN_ARGS; }
    
    protected void call(Args args, Traction soapClient) throws Exception {
        String method = args.get("method");
        // Matching is exact and case-sensitive, so "getpostprojects" falls through to the usage
        // branch.
        if("GetPostProjects".equals(method)) {
            callGetPostProjects(args, soapClient);
        }
        else if("GetCommentProjects".equals(method)) {
            callGetCommentProjects(args, soapClient);
        }
        else {
            // An unknown method name shows usage and exits with a non-zero status.
            printUsageAndExit();
        } 
    }

    private final void callGetPostProjects(Args args, 
            Traction soapClient) throws Exception {
        PostProjectInfoSet result = soapClient.GetPostProjects();
        System.out.println(result);
    }
    
    private final void callGetCommentProjects(Args args, 
            Traction soapClient) throws Exception {
        // -target is needed only by this method, so it is checked here rather than listed in
        // REQUIRED_ARGS; printUsageAndExit ends the JVM, so a null target never reaches the SOAP
        // call.
        String commentTargetIdSpec = args.get("target");
        if(commentTargetIdSpec == null) {
            printUsageAndExit();
        }
        CommentProjectInfoSet result 
                = soapClient.GetCommentProjects(commentTargetIdSpec);
        System.out.println(result);
    }
    
    protected void printUsage() {
        System.err.println("usage: java com.bralatix.soap.client.TractionTest [options]");
        System.err.println("");
        System.err.println("This program can be used to test various Traction SOAP methods.");
        System.err.println("");
        System.err.println("Note: this program requires TeamPage version 4.257 or later.");
    }
}

/*
 * Command-line client that publishes one new entry over SOAP. The inherited call(String[]) parses
 * options, checks that url, auth and project are present, builds the Traction client and then
 * calls call(Args, Traction) here. That method takes the body from -body or else all of STDIN,
 * uploads each trailing file argument as an attachment, and can append inline image references. It
 * gathers custom properties from an XML properties file or the -props string, plus a custom entry
 * type, and sends everything in one Publish3 request. The display URL of the result is printed to
 * standard error.
 */
package com.bralatix.soap.test;

import com.bralatix.soap.client.CustomData;
import com.bralatix.soap.client.FaultException;
import com.bralatix.soap.client.NewAttachment;
import com.bralatix.soap.client.PublishEntry3;
import com.bralatix.soap.client.PublishResult;
import com.bralatix.soap.client.Traction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.soap.SOAPException;

public class TractionPublish extends TractionSOAPRequest {

    /**
     * Flags that take no value; Args stores each one found as an empty string, so the code tests
     * them with != null rather than by value.
     */
    private static final String[] BOOLEAN_ARGS = new String[] { "text", "nocapture", "images" };
    /**
     * If any of these three is missing, the inherited argument check prints usage and exits before
     * any request is made.
     */
    private static final String[] REQUIRED_ARGS = new String[] { "url", "auth", "project" };;
    
    /**
     * Prints the stack trace itself and rethrows, so an uncaught failure still ends the JVM with a
     * non-zero status; SOAP and fault exceptions are already caught and printed by the inherited
     * call and never arrive here.
     */
    public static final void main(String[] args) throws Exception {
        try {
            new TractionPublish().call(args);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw e;
        }
    }

    protected String[] getRequiredArgs() { return REQUIRED_ARGS; }
    protected String[] getBooleanArgs() { return BOOLEAN_ARGS; }
    
    protected void call(Args args, Traction soapClient) throws Exception {
        /// actual call to the SOAP front-end
        String project = args.get("project");
        // Only the title gets a default (empty); body, props and propfile stay null when absent,
        // and the null checks below depend on that.
        String title = args.get("title", "");
        
        String body = args.get("body");
        String entryProps = args.get("props");
        String entryPropFile = args.get("propfile");
        
        // With no -body option the whole of STDIN is read until end of stream and decoded with the
        // platform default charset, so the command blocks until the piped input closes.
        if(body == null) {
            // read the body contents from STDIN
            body = new String (readContentBytes(System.in));
        }

        boolean textOnly = args.get("text") != null;         // text only
        // Capture is on unless -nocapture is given, the inverse of how the other two flags work.
        boolean autoCapture = args.get("nocapture") == null;  // automatically attach images referenced inline
        boolean images = args.get("images") != null;
        // Always false here; no option changes it.
        boolean simplifyHtml = false;
        String initialStatusArg = args.get("status");
        int initialStatus = -1;
        try {
            // Integer.parseInt also throws NumberFormatException for a null string, so both a
            // missing -status and a non-numeric one leave the -1 default.
            initialStatus = Integer.parseInt(initialStatusArg, 10);
        }
        catch (NumberFormatException e) {
            // no parameter passed; -1 is passed to indicate no initial status value specified
        }
        
        // Everything after the last named option counts as an attachment path; for example
        // "-project P a.png b.png" yields a.png and b.png.
        String[] attachmentFileNames = args.getRemainingArgs();
        NewAttachment[] attachments = uploadAttachments(attachmentFileNames, 
            soapClient);

        // uploadAttachments returns null when nothing was uploaded, so -images adds no references
        // then; otherwise the references count the file names given, not the uploads that
        // succeeded.
        if(images && attachments != null) {
            body += getInlineImageReferences(attachmentFileNames);
        }

        // set entry body properties and send it to soap
        ArrayList<String> valueList = new ArrayList<String>();
        ArrayList<String> nameList = new ArrayList<String>();

        // reading entry properties from external file or parse them from command line
        if (entryPropFile != null) {
            // A property file takes precedence: when -propfile is set, -props is ignored entirely.
            readEntryPropsFromXmlPropertiesFile(nameList,valueList,entryPropFile);
        }
        else if (entryProps != null) {
            readEntryPropertiesFromArg(nameList,valueList,entryProps);
        }

        // add customentryType
        String requestedCustomEntryType = args.get("customEntryType");
        // Appended after the file or -props pairs under the name __custom_entry_type, so the
        // server receives it as one more custom data pair.
        if (requestedCustomEntryType != null) {
            nameList.add("__custom_entry_type");
            valueList.add(requestedCustomEntryType);
        }

        // convert the property name and value lists to arrays
        String[] customDataNames = null;
        String[] customDataValues = null;
        // With no pairs at all, both arrays stay null and CustomData is built from nulls rather
        // than from empty arrays.
        if(!nameList.isEmpty())
        {
            customDataNames=nameList.toArray(new String[nameList.size()]);
            customDataValues=valueList.toArray(new String[valueList.size()]);
        }

        // construct and send entry body properties
        CustomData data = new CustomData(customDataNames, customDataValues);

        // Attachments may be null here, and initialStatus is -1 when no status was given.
        PublishEntry3 entry = new PublishEntry3(project, title, body, textOnly,
        	simplifyHtml, attachments, initialStatus, data);
        entry.setAutoCapture(autoCapture);
        
        // The entry carries only the attachment descriptors returned by the earlier uploads; the
        // file bytes were already sent, one request per file.
        PublishResult result = soapClient.Publish3(entry);
        
        // dump the URL 
        System.err.println(result.getDisplayUrl());
    }

    /**
     * Reads the stream in 10240-byte chunks until read returns -1 and returns all bytes collected;
     * a read of 0 bytes just repeats the loop. A null stream gives null. The stream is not closed
     * here, so the caller keeps ownership of it.
     */
    private static byte[] readContentBytes(InputStream in) 
          throws IOException {

        if(in == null) return null;
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        int bytesRead = 0;
        byte[] b = new byte[10240];
        do {
            bytesRead = in.read(b);
            if(bytesRead > 0) {
                ba.write(b, 0, bytesRead);
            }
        } while(bytesRead >= 0);
        b = null;   // We're done with it.

        return ba.toByteArray();
    }
    
    /**
     * Loads key/value pairs from a java.util.Properties XML file and appends each key and its
     * value at the same position in the two lists, keeping them parallel. The order follows
     * propertyNames() and is not sorted. An IOException from opening or parsing the file
     * propagates to the caller.
     */
    private static final void readEntryPropsFromXmlPropertiesFile (List<String> nameList, List<String> valueList, 
            String entryPropFilePath)
    throws IOException {
    	Properties prop = new Properties();
    	FileInputStream fis= new FileInputStream(entryPropFilePath);
    	prop.loadFromXML(fis);
    	Enumeration<?> e =prop.propertyNames();
    	while(e.hasMoreElements())
    	{
    		String key=(String) e.nextElement();
    		nameList.add(key);
    		valueList.add(prop.getProperty(key));
    	}
    	
    }
    
    /**
     * Parses a string such as foo='bar' foo2='baz' into parallel name and value lists. Each pass
     * takes the trimmed text before the first '=' as the name. If the next character is not a
     * space, it is skipped as the opening quote and the value runs to the next quote followed by a
     * space, or else to the last character but one. Traced: foo gets bar, leaving foo2='baz'; foo2
     * gets baz, leaving baz', which has no '=' so the loop ends.
     */
    private static final void readEntryPropertiesFromArg (List<String> nameList, List<String> valueList, String entryPropsSpec) {
        // parse entry properties from passed input
        
    	while(entryPropsSpec.indexOf("=") != -1)
    	{
    	    int index = entryPropsSpec.indexOf("=");
	    nameList.add(entryPropsSpec.substring(0, index ).trim());
	    entryPropsSpec=entryPropsSpec.substring(index+1);
    	    // A space right after '=' records an empty value and leaves the rest in place, so the
    	    // next pass's name is the trimmed text up to the following '='.
    	    if (entryPropsSpec.charAt(0) != ' ') {
    	    	int ValueEnd = entryPropsSpec.indexOf("\' ");
    	    	if (ValueEnd != -1) {
    	    		valueList.add((entryPropsSpec.substring(1, ValueEnd)).trim());
	    	    }
                else {
	            valueList.add((entryPropsSpec.substring(1, entryPropsSpec.length()-1)).trim());
                }
	            entryPropsSpec=entryPropsSpec.substring(ValueEnd+2);
    	    }
    	    else {
    	        valueList.add("");
    	    }
    	}
    }
    
    /**
     * Uploads each path in order as its own UploadAttachment request, naming the attachment after
     * the file's base name, and collects the descriptors the server returns. A file that cannot be
     * opened or read is reported on standard error and skipped, while SOAP or fault exceptions
     * abort the whole loop. Returns null rather than an empty array when no upload succeeded,
     * which the caller tests for.
     */
    private static final NewAttachment[] uploadAttachments(String[] filePaths, 
        Traction soapClient) throws SOAPException, FaultException {
        
        int sz = filePaths.length;
        ArrayList<NewAttachment> newattach = new ArrayList<NewAttachment>(sz);
        for(String filePath : filePaths) {

            // open the file
            FileInputStream fis = null;
            try {
                System.err.println("Trying to add " + filePath + " as an attachment.");
                File file = new File(filePath);
                fis = new FileInputStream(file);
                
                // read the bytes
                byte[] data = readContentBytes(fis);
                
                // describe the attachment by its file name
                NewAttachment attachment = new NewAttachment();
                attachment.setFilename(file.getName());
                
                // And associate the filename and data
                attachment = soapClient.UploadAttachment(data, attachment);

                // add the attachment references to a list so it's in order 
                // and it can also be converted to an array.
                newattach.add(attachment);

                System.err.println("Added " + filePath + " as an attachment.");
            }
            catch(IOException e) {
                System.err.println(e);                  
            }
            finally {
                // Closing in finally runs whether or not the read and upload succeeded; a failure
                // while closing is only reported.
                if(fis != null) {
                    try {
                        fis.close();
                    } 
                    catch(IOException e) {
                        System.err.println("While closing " + filePath + ": " + e);
                    }
                }
            }
        }
        if(newattach.isEmpty()) {
            return null;
        }
        return newattach.toArray(new NewAttachment[newattach.size()]);
    }

    private static final String getInlineImageReferences(String[] attachments)
    {
        StringBuilder sb=new StringBuilder("");
        for ( int i =0 ; i<attachments.length ;i++){
            sb.append("\n\n[[/image @"+(i+1)+"]]");
        }
        return sb.toString();
    }

    /**
     * Called through the inherited printUsageAndExit when a required option is missing; all output
     * goes to standard error.
     */
    protected void printUsage() {
        System.err.println("usage: java com.bralatix.soap.client.TractionPublish [options] [attachments]");
        System.err.println("");
        System.err.println("This application can be used to publish content to Traction.  Normally the");
        System.err.println("content to publish is taken from STDIN, but it can also be passed on");
        System.err.println("the command line.");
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
        System.err.println(" -project [project]  Traction project to which to publish.");
        System.err.println("");
        System.err.println(" -title   [title]    Title of the new entry.  If more than one word,");
        System.err.println("\t\t     should be enclosed in quotes.");
        System.err.println("");
        System.err.println(" -text               Treat the body as plain text (preserve linebreaks)");
        System.err.println("");
        System.err.println(" -nocapture          Don't automatically attach images referenced inline.");
        System.err.println("");
        System.err.println(" -images             Create one inlined image reference per attachment after body.");
        System.err.println("");
        System.err.println(" -body    [body]     Body of the new entry.  If not specified, STDIN is ");
        System.err.println("                     taken as the body.");
        System.err.println("");
        System.err.println(" -customEntryType    [typeName]");
        System.err.println("                     The custom entry type to use for the posted entry. If the ");
        System.err.println("                     entry represents an update to an existing entry, the server ");
        System.err.println("                     will ignore this unless the entry doesn't have a custom");
        System.err.println("                     entry type already.");

        System.err.println("");
        System.err.println(" -props  [properties]  Entry properties written as foo='bar' foo2='bar' ");
        System.err.println("Any of the command line parameters listed above can also be stored in");
        System.err.println("a .tractionpublish file in your home directory.");
        System.err.println("");
        System.err.println("The format is as follows:");
        System.err.println("");
        System.err.println("url=http://tractionhost.example:8083/rpc");
        System.err.println("auth=admin:");
        System.err.println("text=true");
        System.err.println("");
        System.err.println("If those values are set in the config file, they do not need to appear");
        System.err.println("in the command line.");
        System.err.println("");
        System.err.println("Example:");
        System.err.println("");
        System.err.println("To post the current directory listing to Traction, with the current");
        System.err.println("working directory as the title of the Traction entry (note, in the");
        System.err.println("example, the admin account has no password):");
        System.err.println("");
        System.err.println(" ls -1 | tractionpublish -url http://tractionhost.example:8083/rpc \\");
        System.err.println("        -title `pwd` -project Private -auth admin: -text");
        System.err.println("");
        System.err.println("Labels can be included in the contents of the data sent in by");
        System.err.println("including the appropriate rapid selector syntax label in the text, e.g.");
        System.err.println("");
        System.err.println(" echo \"the title :headline\\n\\nthe lead\\n\\nsecond paragraph +:newlabel\" \\");
        System.err.println("        | tractionpublish -project Private ");
        System.err.println("");
        System.err.println("The second example above requires that the .tractionpublish file be");
        System.err.println("present.");
        System.err.println("");
        System.err.println("Note: this script requires a Traction server version 2.8b or later.");
        System.err.println("      uploading of attachments requires version 2.9 or later.");
    }
}

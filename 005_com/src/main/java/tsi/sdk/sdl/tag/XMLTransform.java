/*
 * Deprecated tag that renders its children and, when a file attribute is given, passes that output
 * through the XML transformer for the file before printing. Without a file the children write
 * straight to the output.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Transformer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import tsi.config.ConfigurationManager;

@Deprecated()
public final class XMLTransform extends Tag 
{

	public XMLTransform(Configuration config) {
		super(config);
	}
	
	@Override
	public final void eval(Scope scope, PrintWriter out)
	throws IOException 
	{
		String file = getAttributeValue(ATTR_FILE, scope, null);
		if(file == null)
		{// Then we bypass as there is no XSLT transform
		    evalChildren(scope, out);
		}
		else
		{
		    // Children are buffered so the whole rendered body is transformed as one string; the
		    // flush before toString makes sure all of it is captured.
		    StringWriter sw = new StringWriter();
		    
		    PrintWriter pw = new PrintWriter(sw);
		    
		    evalChildren(scope, pw);
		    pw.flush();
		    
            String result = sw.toString();
            
            Transformer xform = ConfigurationManager.getTransformerFactory().getXMLTransformer(file);
            // autobody defaults to true and wraps the output in a body element, so text or several
            // sibling elements still form one XML root, e.g. "a<b/>" becomes "<body>a<b/></body>".
            if(NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_AUTO_BODY, scope, null), true)) {
            	result = xform.transform("<body>" + result + "</body>");
            }
            else {
            	result = xform.transform(result);
            }
            out.print(result);
		}
	}
	
	public static final String ATTR_FILE = "file";
	public static final String ATTR_AUTO_BODY = "autobody";

}

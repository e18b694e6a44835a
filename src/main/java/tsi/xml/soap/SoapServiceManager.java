/*
 * Wraps the Apache SOAP ServiceManager so that deploying, undeploying and listing services work
 * only through overloads that take the request's SOAPContext and the userpw string. Those
 * overloads check for server administrator rights before delegating to the base class. The
 * inherited one-argument deploy, undeploy and list are final and throw a runtime exception, while
 * query keeps an unauthenticated form alongside the checked one.
 */
package tsi.xml.soap;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;

import javax.servlet.ServletContext;

import org.apache.soap.SOAPException;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.server.ServiceManager;

import tsi.xml.XmlServiceUtil;

public class SoapServiceManager extends ServiceManager {

	public SoapServiceManager(ServletContext context) {
		super(context, null);
	}
	
	/**
	 * Turns both a bad login and a user who is not a server admin into a SOAPException with fault
	 * code auth, so callers see one failure type. It returns normally only for a server admin.
	 */
	private void requireServerAdmin(SOAPContext context, String userpw) throws SOAPException {
    	Context tsictx;
		try {
			tsictx = XmlServiceUtil.createContextForSoapRequest(context, userpw);
        	if (!tsictx.getSecurityManager().checkServerAdminQ()) 
        		throw new SOAPException("auth", "Must be server administrator to modify SOAP services.");
		} catch (AuthenticationException ae) {
			throw new SOAPException("auth", "username or password invalid.", ae);
		}
	}
	
	@Override
    public final void deploy(DeploymentDescriptor dd) throws SOAPException {
		throw new TractionRuntimeException("deploy without authentication not permitted");
	}

    public void deploy(SOAPContext context, String userpw, DeploymentDescriptor dd) throws SOAPException {
		requireServerAdmin(context, userpw);
    	super.deploy(dd);
	}

    @Override
	public final DeploymentDescriptor undeploy(String id) throws SOAPException {
		throw new TractionRuntimeException("undeploy without authentication not permitted");
	}

    public DeploymentDescriptor undeploy(SOAPContext context, String userpw, String id) throws SOAPException {
    	requireServerAdmin(context, userpw);
    	return super.undeploy(id);
	}

    @Override
	public final DeploymentDescriptor query(String id) throws SOAPException {
		// This one is final but unchecked, unlike the other one-argument operations.
		return super.query(id);
	}

    public DeploymentDescriptor query(SOAPContext context, String userpw, String id) throws SOAPException {
    	requireServerAdmin(context, userpw);
		return super.query(id);
	}

    @Override
	public final String[] list() throws SOAPException {
		throw new TractionRuntimeException("list without authentication not permitted");
	}

    public String[] list(SOAPContext context,String userpw) throws SOAPException {
		requireServerAdmin(context, userpw);
		return super.list();
	}
    
}

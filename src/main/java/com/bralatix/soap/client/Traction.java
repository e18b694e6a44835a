/*
 * Client-side proxy for the urn:Traction SOAP service. Each public method sends one RPC call to
 * the URL given at construction and returns the decoded reply, cast to its declared type. Every
 * method takes the same path: createCall builds a Call with the method name, SOAP encoding and
 * shared type registry, the method adds its named parameters to a Vector, and doCall (or
 * VerifyLogin's own copy of its steps) invokes the call and turns a SOAP fault into a
 * FaultException. The stored username/password goes out as the first parameter of every call
 * except GetVersion and VerifyLogin.
 */
package com.bralatix.soap.client;

import java.net.URL;

import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.encoding.soapenc.BeanSerializer;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.util.xml.QName;

/**
 * Each method creates its own Call, so no request data carries over from one call to the next; the
 * only instance state is url_ and userpw_.
 */
public class Traction {

  ////////////////////////////////////
  // constructors

  public Traction(URL url, String userpw) {
    // Both values are kept as given and reused for every call; there is no setter, so a different
    // server or account needs a new instance.
    url_ = url;
    userpw_ = userpw;
  }

  ////////////////////////////////////
  // SOAP methods

  public final int GetVersion(int expect) 
    throws SOAPException, FaultException {
    Call c = createCall("GetVersion");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    // The boxed expect value is the only parameter and no credentials are sent. The reply is cast
    // to Integer and unboxed, so a reply of another type throws ClassCastException and a null one
    // throws NullPointerException.
    v.add(new Parameter("expect", Integer.class, expect, null));
    return (Integer)doCall(c, v);
  }

  public final ProjectLabels[] GetLabels(String permission, String active) 
    throws SOAPException, FaultException {
    Call c = createCall("GetLabels");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    // Parameter names such as userpw are the element names the request carries, so they must match
    // what the service expects; parameters are sent in the order they are added.
    v.add(new Parameter("userpw", String.class, userpw_, null));
    v.add(new Parameter("permission", String.class, permission, null));
    v.add(new Parameter("active", String.class, active, null));
    // A reply that is not a ProjectLabels[] fails here with ClassCastException rather than
    // FaultException.
    return (ProjectLabels[])doCall(c, v);
  }

  public final LabelGroup[] GetLabelGroups(String project, String active) 
    throws SOAPException, FaultException {
    Call c = createCall("GetLabelGroups");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    v.add(new Parameter("userpw", String.class, userpw_, null));
    v.add(new Parameter("project", String.class, project, null));
    v.add(new Parameter("active", String.class, active, null));
    return (LabelGroup[])doCall(c, v);
  }

  public final LabelGroup GetLabelGroup(String project, String group, String active) 
    throws SOAPException, FaultException {
    Call c = createCall("GetLabelGroup");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    v.add(new Parameter("userpw", String.class, userpw_, null));
    v.add(new Parameter("project", String.class, project, null));
    v.add(new Parameter("group", String.class, group, null));
    v.add(new Parameter("active", String.class, active, null));
    return (LabelGroup)doCall(c, v);
  }

  public final void VerifyLogin(String userpw) 
    throws SOAPException, FaultException {
    Call c = createCall("VerifyLogin");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    // Sends the credentials passed in, not the stored userpw_, so another account can be checked
    // without a new instance.
    v.add(new Parameter("userpw", String.class, userpw, null));
    // Repeats doCall's steps but stops after the fault check: success is shown only by no
    // FaultException, and no return value is read.
    c.setParams(v);
    Response r = c.invoke(url_, "");
    throwFault(r);
    return;
  }

  public final String[] GetProjectNames(String permission) 
    throws SOAPException, FaultException {
    Call c = createCall("GetProjectNames");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    v.add(new Parameter("userpw", String.class, userpw_, null));
    v.add(new Parameter("permission", String.class, permission, null));
    return(String[])doCall(c, v);
  }

  public final String[] GetProjectNamesForComment(String target)
    throws SOAPException, FaultException {
    Call c = createCall("GetProjectNamesForComment");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    v.add(new Parameter("userpw", String.class, userpw_, null));
    v.add(new Parameter("target", String.class, target, null));
    return(String[])doCall(c, v);
  }

  public final PublishResult Publish(PublishEntry entry) 
    throws SOAPException, FaultException {
    Call c = createCall("Publish");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    v.add(new Parameter("userpw", String.class, userpw_, null));
    v.add(new Parameter("entry", PublishEntry.class, entry, null));
    return(PublishResult)doCall(c, v);
  }

  public final PublishResult Publish3(PublishEntry3 entry) 
    throws SOAPException, FaultException {
    Call c = createCall("Publish3");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    v.add(new Parameter("userpw", String.class, userpw_, null));
    v.add(new Parameter("entry", PublishEntry3.class, entry, null));
    Object result = doCall(c, v);
    return(PublishResult)result;
  }

  public final PublishResult Reclassify(String targetStr, String remStr, String addStr) 
    throws SOAPException, FaultException {
    Call c = createCall("Reclassify");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    v.add(new Parameter("userpw", String.class, userpw_, null));
    // The names sent differ from the Java argument names (targetStr goes out as targetIdStr, and
    // so on), so renaming the arguments leaves the request unchanged while editing these literals
    // changes it.
    v.add(new Parameter("targetIdStr", String.class, targetStr, null));
    v.add(new Parameter("removeLabelNamesStr", String.class, remStr, null));
    v.add(new Parameter("addLabelNamesStr", String.class, addStr, null));
    return(PublishResult)doCall(c, v);
  }

  public final String GetTitle(String project, int entry) 
    throws SOAPException, FaultException {
    Call c = createCall("GetTitle");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    v.add(new Parameter("userpw", String.class, userpw_, null));
    v.add(new Parameter("project", String.class, project, null));
    // The int entry is autoboxed to match the Integer.class type declared for it.
    v.add(new Parameter("entry", Integer.class, entry, null));
    return(String)doCall(c, v);
  }

  public final String GetTitle2(String tractionId) 
    throws SOAPException, FaultException {
    Call c = createCall("GetTitle2");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    v.add(new Parameter("userpw", String.class, userpw_, null));
    v.add(new Parameter("tractionId", String.class, tractionId, null));
    return(String)doCall(c, v);
  }

  public PublishEntry GetEntryForEdit(String tractionId, String format) 
    throws SOAPException, FaultException {
    Call c = createCall("GetEntryForEdit");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    v.add(new Parameter("userpw", String.class, userpw_, null));
    v.add(new Parameter("tractionId", String.class, tractionId, null));
    v.add(new Parameter("format", String.class, format, null));
    return(PublishEntry)doCall(c, v);
  }

  public NewAttachment UploadAttachment(byte[] content, NewAttachment file)
    throws SOAPException, FaultException {
    Call c = createCall("UploadAttachment");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    v.add(new Parameter("userpw", String.class, userpw_, null));
    // The raw bytes travel as a byte[] parameter next to the NewAttachment bean describing the
    // file; the reply is decoded into a NewAttachment.
    v.add(new Parameter("content", byte[].class, content, null));
    v.add(new Parameter("file", NewAttachment.class, file, null));
    return(NewAttachment)doCall(c, v);
  }

    /**
     * Unlike most methods here, this one, GetEntryForEdit and UploadAttachment are not final, so a
     * subclass can override them.
     */
    public String GetStoredData(String datakey) 
	throws SOAPException, FaultException {
	Call c = createCall("GetStoredData");
	java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
	v.add(new Parameter("userpw", String.class, userpw_, null));
	v.add(new Parameter("datakey", String.class, datakey, null));
	return(String)doCall(c, v);
    }

  public final PostProjectInfoSet GetPostProjects()
    throws SOAPException, FaultException {
    Call c = createCall("GetPostProjects");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    // Sends only the stored credentials; the whole reply is a single PostProjectInfoSet bean.
    v.add(new Parameter("userpw", String.class, userpw_, null));
    return(PostProjectInfoSet)doCall(c, v);
  }

  public final CommentProjectInfoSet GetCommentProjects(String commentTargetIdSpec)
    throws SOAPException, FaultException {
    Call c = createCall("GetCommentProjects");
    java.util.Vector<Parameter> v = new java.util.Vector<Parameter>();
    v.add(new Parameter("userpw", String.class, userpw_, null));
    v.add(new Parameter("commentTargetIdSpec", String.class, commentTargetIdSpec, null));
    return(CommentProjectInfoSet)doCall(c, v);
  }

  ////////////////////////////////////
  // private

  private final Call createCall(String method) {
    Call c = new Call();
    // Every call targets the urn:Traction object, the same namespace the registry uses for its
    // type names, and uses standard SOAP encoding so those mappings apply.
    c.setTargetObjectURI("urn:Traction");
    c.setMethodName(method);
    c.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
    c.setSOAPMappingRegistry(getRegistry());
    return c;
  }

  private final Object doCall(Call c, java.util.Vector<Parameter> v) 
    throws SOAPException, FaultException {
    // Must come before invoke, since the Call sends whatever parameters are set at that moment.
    c.setParams(v);
    // Posts to url_ with an empty SOAPAction value; transport problems surface as SOAPException
    // from invoke, while a fault sent back by the service is handled next.
    Response r = c.invoke(url_, "");
    throwFault(r);
    // Returns the unwrapped return parameter; callers cast it, so a type mismatch shows up as
    // ClassCastException in the calling method.
    return r.getReturnValue().getValue();
  }

  private final void throwFault(Response r) throws FaultException {
    // A fault reply carries no usable return value, so the fault is wrapped in FaultException
    // before any caller tries to read one.
    if (r.generatedFault()) {
      throw new FaultException(r.getFault());
    }
  }

  private URL url_;
  private String userpw_;

  ////////////////////////////////////
  // SOAPMappingRegistry

  private static SOAPMappingRegistry reg_ = null;
  /**
   * Synchronized so concurrent first calls build only one registry; once reg_ is set, every later
   * call returns that same instance, shared by all Traction objects.
   */
  public static synchronized SOAPMappingRegistry getRegistry() {
    if(reg_ != null) {
      return reg_;
    }
    SOAPMappingRegistry reg = new SOAPMappingRegistry();
    // One BeanSerializer serves as both serializer and deserializer for every mapped type,
    // converting each bean's properties to and from XML elements.
    BeanSerializer bean = new BeanSerializer();
    // Each line ties an element type named in the urn:Traction namespace to the Java bean class of
    // the same name; any bean type sent or received needs its own line here.
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "PublishEntry"), PublishEntry.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "PublishEntry2"), PublishEntry2.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "PublishEntry3"), PublishEntry3.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "PublishResult"), PublishResult.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "NewAttachment"), NewAttachment.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "LabelGroup"), LabelGroup.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "ProjectLabels"), ProjectLabels.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "ProjectName"), ProjectName.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "ModerationInfo"), ModerationInfo.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "NamingInfo"), NamingInfo.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "PostProjectInfo"), PostProjectInfo.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "PostProjectInfoSet"), PostProjectInfoSet.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "CommentProjectInfoSet"), CommentProjectInfoSet.class, bean, bean);
    reg.mapTypes("http://schemas.xmlsoap.org/soap/encoding/", new QName("urn:Traction", "CustomData"), CustomData.class, bean, bean);
    // Assigned only after all mappings are added, so a registry returned from here is always
    // complete.
    reg_ = reg;
    return reg_;
  }

}

package com.bralatix.soap.service;

import com.bralatix.sdk.file.IFileData;
import com.bralatix.soap.client.NewAttachment;

import java.io.IOException;
import java.io.Writer;

import org.apache.soap.encoding.soapenc.BeanSerializer;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;

/**
 * Writes an attachment of an entry (the FileData items of PublishEntry.attachments, as GetEntryForEdit answers
 * them) as the SOAP client's NewAttachment: its file name, local file name, description, content type and
 * content id, location and base. The services' descriptors map FileData to the type NewAttachment with this
 * serializer.
 */
public final class FileDataSerializer implements Serializer {

  @Override
  public void marshall(String inScopeEncStyle, Class javaType, Object src, Object context, Writer sink,
      NSStack nsStack, XMLJavaMappingRegistry xjmr, SOAPContext ctx) throws IllegalArgumentException, IOException {
    final IFileData fileData = (IFileData) src;
    final NewAttachment attachment = new NewAttachment();
    attachment.setFilename(fileData.getFilename());
    attachment.setMimetype(fileData.getContentType());
    attachment.setDescription(fileData.getDescription());
    attachment.setLocalFilename(fileData.getFileResourcePath());
    attachment.setContentId(fileData.getContentId());
    attachment.setContentLocation(fileData.getContentLocation());
    attachment.setContentBase(fileData.getContentBase());
    new BeanSerializer().marshall(inScopeEncStyle, NewAttachment.class, attachment, context, sink, nsStack, xjmr, ctx);
  }
}

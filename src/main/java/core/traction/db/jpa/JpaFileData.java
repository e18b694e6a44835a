/*
 * Stores a file's bytes together with its temp name, file name, description and content type as a
 * persisted Traction object. Both newFileData factories feed the same constructor, one from file
 * metadata and one from a temp file record. byteSize is set to the content length whenever content
 * passes through the constructor or setContent, and null content gives zero. getFileData returns
 * the metadata without the bytes, and getCopy builds a new instance from that metadata, the same
 * content array and the record time.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.IOUtil;

import core.traction.journal.record.TempFileRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 *    A JPA Entity representing the binary content of a file.
 *
 * 
 */

@Entity
@Table(name = "TSI_FILE_DATA")
@DiscriminatorValue("FILE")
public class JpaFileData extends JpaTractionObject implements Serializable
{
   @Column(name = "temp_name", nullable = false, updatable = false)
   protected String tempName;

   @Column(name = "file_name", nullable = false, updatable = false)
   protected String name;

   @Column(name = "byte_size")
   protected long byteSize;

   @Column(name = "description", nullable = true, updatable = false)
   protected String desc;

   @Column(name = "content_type", nullable = true, updatable = false)
   protected String contentType;

   /**
    * Fetched lazily, so read byteSize rather than content.length when only the size is needed.
    */
   @Basic(fetch = FetchType.LAZY)
   @Lob
   @Column(name = "content")
   protected byte[] content;

   public JpaFileData() {
   }

   public JpaFileData(String tempName, String name, Date fileTime, String desc, String contentType, byte[] content) {
      // Each instance built here gets its base from JpaBase.newBase, stamped with the file time.
      super(JpaBase.newBase(fileTime), "FILE");
      this.tempName = tempName;
      // The file_name column is not nullable, so a null name falls back to the temp name; tempName
      // "t1" with name null stores "t1" in both.
      this.name = name == null ? tempName : name;
      setRecordTime(fileTime);
      // For example, 1024 bytes give 1024 and null content gives 0.
      byteSize = content == null ? 0 : content.length;
      this.desc = desc;
      this.contentType = contentType;
      this.content = content;
   }

   public static JpaFileData newFileData(byte[] content, IFileData metadata, Date fileTime) {
      return new JpaFileData(metadata.getFileResourcePath(), metadata.getFilename(), fileTime, metadata.getDescription(), metadata.getContentType(), content);
   }

   public static JpaFileData newFileData(TempFileRecord record) {
      // Maps the record's lastModified to the file time.
      return new JpaFileData(record.tempName, record.file.name, record.file.lastModified, record.file.desc, record.file.contentType, record.file.content);
   }

   public String getTempName() {
      return tempName;
   }

   public void setTempName(String name) {
      tempName = name;
   }

   public String getFileName() {
      return name;
   }

   public void setFileName(String name) {
      this.name = name;
   }

   public long getByteSize() {
      return byteSize;
   }

   public String getDescription() {
      return desc;
   }

   public void setDescription(String desc) {
      this.desc = desc;
   }

   public void setContentType(String contentType) {
      this.contentType = contentType;
   }

   public String getContentType() {
      return contentType;
   }

   public byte[] getContent() {
      return content;
   }

   public void setContent(byte[] content) {
      this.content = content;
      byteSize = content == null ? 0 : content.length;
   }

   /**
    * If the read throws an IOException, setContent is never reached, so content and byteSize keep
    * their old values.
    */
   public void setContentSource(InputStream input) throws IOException {
      // The size follows the content here as well.
      setContent(IOUtil.readContentBytes(input));
   }

   /**
    * Puts tempName in the resource path, which newFileData reads back as the temp name, so getCopy
    * keeps it.
    */
   public IFileData getFileData() {
      FileData fd = new FileData();
      fd.setFilename(name);
      fd.setDescription(desc);
      fd.setContentType(contentType);
      fd.setFileResourcePath(tempName);
      return fd;
   }

   public final JpaFileData getCopy() {
      return newFileData(content, getFileData(), getRecordTime());
   }
}

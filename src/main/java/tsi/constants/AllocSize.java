package tsi.constants;

public final class AllocSize
{
   
   // Default allocation size for buffers
   public static final int HTTP_HEADERS       = 512;
   /**
    * Sizes in bytes.
    */
   public static final int HTTP_INPUT_BUFFER  = 4096;
   public static final int HTTP_OUTPUT_BUFFER = 512;
   public static final int HTTP_GZIP_BUFFER   = 4096;
   
   // allocation size for streams.
   public static final int STREAM_BUFFER      = 10240;
}

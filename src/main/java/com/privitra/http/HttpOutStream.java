/*
 * Wraps an OutputStream so HTTP text can be written as UTF-8 bytes, with writeln adding the CRLF
 * pair that ends each header line; raw byte writes, flush and close pass straight to the wrapped
 * stream.
 */
package com.privitra.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HttpOutStream
{
   /**
    * CR LF, the HTTP line terminator used by both writeln overloads.
    */
   public final static byte[] EOL={0x0D, 0x0A};

   private OutputStream  bos;

   public HttpOutStream(OutputStream os)
   {
      bos=os;
   }

   public void write(String s) throws IOException
   {
      bos.write(s.getBytes(StandardCharsets.UTF_8));
   }

   public void writeln(String s) throws IOException
   {
      bos.write(s.getBytes(StandardCharsets.UTF_8));
      bos.write(EOL);
   }

   public void writeln() throws IOException
   {
      bos.write(EOL);
   }

   public void write(byte[] data) throws IOException
   {
      bos.write(data);
   }

   public void write(byte[] data,int offset,int length) throws IOException
   {
      bos.write(data, offset, length);
   }

   public OutputStream getOutput()
   {
      return bos;
   }

   public void flush() throws IOException
   {
      bos.flush();
   }

   public void close() throws IOException
   {
      bos.close();
   }
}

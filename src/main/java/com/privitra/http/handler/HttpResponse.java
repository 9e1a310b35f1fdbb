/*
 * Writes raw HTTP/1.1 replies onto an HttpOutStream: a status line, headers, a blank line and an
 * optional body. The static senders serve callers that hold only a stream, and the instance
 * methods pass in the wrapped stream. The text, JSON and error replies all go through the
 * five-argument sendText, which looks up the reason phrase and adds Response's CORS line and any
 * extra headers. Every sender except sendOptions prints an IOException and does not throw it.
 */
package com.privitra.http.handler;

import com.privitra.http.HttpOutStream;
import com.privitra.http.Response;
import com.privitra.protocol.HttpHeader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Every reply sends Connection: close and closes the stream, so one response object sends one
 * reply.
 */
public class HttpResponse
{
   private HttpOutStream output;
   /**
    * Set-Cookie values in the order they were added; nothing clears them.
    */
   private ArrayList<String> cookies=new ArrayList<String>();

   public HttpResponse(HttpOutStream output)
   {
      this.output=output;	
   }

   public HttpOutStream getOuputStream()
   {
      return output;
   }

   /**
    * Writes one Set-Cookie line per queued cookie.
    */
   private final static void writeCookie(HttpOutStream out,ArrayList<String> cookies) throws IOException
   {
      // Each queued value is written as given, with no further encoding.
      for (Iterator<String> iterator=cookies.iterator(); iterator.hasNext();)
      {
         String cookie=iterator.next();
         out.writeln("Set-Cookie: "+cookie);
      }
   }

   private final void writeCookie() throws IOException
   {
      writeCookie(output,cookies);
   }

   /**
    * Cookies queued through addCookie are written only by this method. sendText never reads that
    * list.
    */
   public void sendRedirect(String newLocation)
   {
      try 
      {
         // These headers come before writeCookie, so queued cookies are written after Connection:
         // close and before the blank line.
         output.writeln("HTTP/1.1 302 Found");
         output.writeln("Location: "+newLocation);
         output.writeln("Content-Type: text/plain");
         // This counts characters of the location, which matches the byte count only for
         // single-byte text such as ASCII.
         output.writeln("Content-Length: "+newLocation.length());
         output.writeln("Content-Type: text/plain; charset=ISO-8859-1");
         output.writeln("Connection: close");      
         writeCookie();
         output.writeln();
         output.write(newLocation);
         output.close();
      } 
      catch (IOException e) 
      {
         // The caller is not told about a write failure, and the reply may be only partly written.
         e.printStackTrace();
      }
   }

   public void addCookie(String name,String value,String domain,boolean secure,boolean httpOnly)
   {
      // Passes a null path and a maxAge of 0 on to createCookie.
      addCookie(name, value, null, domain, 0, secure, httpOnly);
   }
   public void addCookie(String name,String value,String path,String domain,long maxAge,boolean secure,boolean httpOnly)
   {
      // createCookie takes domain before path, which is the reverse of this method's parameter
      // order.
      String cookie=HttpHeader.createCookie(name, value, domain, path, maxAge, secure, httpOnly,null);
      cookies.add(cookie);
   }

   public static void writeError(HttpOutStream output,Throwable e)
   {
      // Always status 500; when the message is null, toString is used instead, so a bare
      // NullPointerException sends "java.lang.NullPointerException".
      sendText(output, e.getMessage() != null ? e.getMessage() : e.toString(),500);
   }

   public static void sendText(HttpOutStream output,String message)
   {
      sendText(output,message,0);
   }

   public static void sendText(HttpOutStream output,String message,int status)
   {
      sendText(output, message, status, "text/plain");
   }

   public static void sendText(HttpOutStream output,String message,int status, String contentType)
   {
      sendText(output, message, status, contentType, null);
   }

   public static void sendText(HttpOutStream output,String message,int status, String contentType, String cookie)
   {
      // A status missing from STATUS_TBL falls back to 200 OK. This includes the 0 used by the
      // two-argument overload, e.g. sendText(out, msg) replies 200.
      String httpStatus=Response.STATUS_TBL.get(status);
      if(httpStatus==null)
      {
         httpStatus="HTTP/1.1 200 OK";
      }
      else
      {
         // STATUS_TBL holds only the reason phrase, so status 404 mapped to phrase P gives
         // "HTTP/1.1 404 P".
         httpStatus="HTTP/1.1 "+status+" "+httpStatus;
      }
      try 
      {
         output.writeln(httpStatus);
         output.writeln("Content-Type: "+contentType);
         // The length is counted in UTF-8 bytes, not characters: a message "é" is one character
         // but gives Content-Length 2.
         output.writeln("Content-Length: "+message.getBytes(StandardCharsets.UTF_8).length);
         output.writeln("Connection: close");  
         // These are written with write, not writeln, so they must end with their own line breaks
         // or the next header would run into them.
         output.write(Response.ACCESS_ORIGINON_LN);
         if(Response.getExtraHeaders()!=null)
         {
            output.write(Response.getExtraHeaders());
         }
         // Only this single cookie is sent; the instance's queued list is not read here.
         if(cookie!=null)
         {
            output.writeln("Set-Cookie: "+cookie);
         }
         // The blank line ends the headers, and the message body follows.
         output.writeln();
         output.write(message);
         output.close();
      } 
      catch (IOException e) 
      {
         e.printStackTrace();
      }
   }

   public static void sendBaiscAuthReq(HttpOutStream output)
   {
      try 
      {
         // If STATUS_TBL has no entry for 401, the concatenation produces "HTTP/1.1 401 null".
         output.writeln("HTTP/1.1 401 "+Response.STATUS_TBL.get(HttpURLConnection.HTTP_UNAUTHORIZED));
         output.writeln("Content-Type: text/plain");
         output.writeln("Content-Length: 0");
         output.writeln("Content-Type: text/plain; charset=ISO-8859-1");
         output.writeln("Connection: close");  
         // This header makes browsers ask for credentials and retry with a Basic Authorization
         // header, which AbstractHttpAPIHandler.basicCredentials decodes.
         output.writeln("WWW-Authenticate: Basic realm=\"Remote Connection\"");    
         // Of the senders here, only this one writes CACHE_CONTROL_LN.
         output.write(Response.CACHE_CONTROL_LN);
         output.write(Response.ACCESS_ORIGINON_LN);
         if(Response.getExtraHeaders()!=null)
         {
            output.write(Response.getExtraHeaders());
         }
         output.writeln();
         output.close();
      } 
      catch (IOException e) 
      {
         e.printStackTrace();
      }
   }

   public void sendText(String message,int status)
   {
      sendText(output, message, status);
   }

   public void sendJson(String json, int status)
   {
      // Uses the same path as sendText with only the content type changed, so a status missing
      // from STATUS_TBL also becomes 200.
      sendText(output, json, status, "application/json");
   }

   /**
    * The error text is placed between quotes as given, so it must not contain quotes or
    * backslashes.
    */
   public static String errorJson(String error)
   {
      // For example, errorJson("bad id") gives {"error":"bad id"}.
      return "{\"error\":\""+error+"\"}";
   }

   /**
    * A CORS preflight reply allowing any origin. Unlike the other senders, it lets IOException
    * reach the caller.
    */
   public static void sendOptions(HttpOutStream output) throws IOException
   {
      // Always 200 with Content-Length 0, so the client does not wait for a body.
      output.writeln("HTTP/1.1 200 OK");
      output.writeln("Allow: GET, POST, OPTIONS, HEAD");
      output.writeln("Access-Control-Allow-Origin: *");
      output.writeln("Access-Control-Allow-Methods: GET, POST, OPTIONS, HEAD");
      output.writeln("Content-Type: text/plain");
      output.writeln("Content-Length: 0");
      output.writeln("Content-Type: text/plain; charset=ISO-8859-1");
      output.writeln("Connection: close");  
      output.write(Response.ACCESS_ORIGINON_LN);
      if(Response.getExtraHeaders()!=null)
      {
         output.write(Response.getExtraHeaders());
      }
      output.writeln();
      output.close();
   }


}

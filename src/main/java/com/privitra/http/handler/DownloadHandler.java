/*
 * Serves a file from a session to the browser, either as an attachment or inline for viewing.
 * doGet checks the session, the view setting and an optional cookie match. It then either streams
 * a file path through Response.toStream or calls fromStream, which applies the size limit and
 * file-type filter before writing its own HTTP headers and piping the session's stream. Each
 * refusal answers through Response.toStream with a null path.
 */
package com.privitra.http.handler;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.tool.FileFilter;
import com.privitra.http.HttpOutStream;
import com.privitra.http.Response;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadHandler extends AbstractGetHandler
{
   private static Logger    logger=Logger.getLogger(DownloadHandler.class.getName());
   private static Boolean   useCookie=null;
   private static Boolean   viewable=null;
   
   @Override
   protected void doGet(HttpRequest httpRequest, HttpResponse response) throws HttpHandlerException
   {
      // Both flags are loaded on the first request and cached in static fields, so a config change
      // made afterwards is not seen by this handler.
      if(useCookie==null)
      {
         useCookie=Config.getInstance().useHttpCookie();
      }
      if(viewable==null)
      {
         viewable=Config.getInstance().isFileViewable();
      }
      
      Map<String,String> parameters=httpRequest.getParameters();

      String action=parameters.get("action");
      // Downloads default to attachment; only action=view asks for inline display, which is
      // refused below unless files are configured as viewable.
      boolean attachment=true;
      if(action!=null)
      {
         if(action.equals("view"))
         {
            attachment=false;
         }
      }
      
      String sessionId=parameters.get("s");
      
      String fileName=parameters.get("f");
      logger.info("Downloading "+fileName+" from session "+sessionId);
      
      HandlerInterface handler=ClientManager.getInstance().getHandler(sessionId);
      boolean validSession=handler!=null && handler instanceof AbstractSessionHandler;
      if(validSession==true)
      {
         if(!attachment&&!viewable)
         {
            //no preview
            validSession=false;            
         }
      }
      AbstractSessionHandler sessionHandler=null;
      if(validSession==true)
      {
         sessionHandler=(AbstractSessionHandler) handler;
         // When cookies are required, the session's user random value must appear somewhere in the
         // request's Cookie header. This is a plain substring match, so the cookie name and
         // position do not matter. On a mismatch the user is told through the session and the
         // request is treated as invalid.
         if(useCookie==true)
         {
            String userRandom=sessionHandler.getUserRandom();
            if(userRandom!=null)
            {
               String cookie=header.getCookie();
               if(cookie!=null&&cookie.indexOf(userRandom)!=-1)
               {
                  //pass
               }
               else
               {                  
                  validSession=false;
                  try
                  {
                     sessionHandler.showMessage("Please enable Cookies for file downloading.");
                  } catch (IOException ee) {}
                  
                  logger.warning("Cookies needed for file downloading, session:"+sessionHandler.getSessionId());
               }
            }
         }
      }      

      HttpOutStream ouputStream=response.getOuputStream();     
      
      // Treats the connection as HTTPS when the listener itself is SSL or a proxy reports https in
      // X-Forwarded-Proto; the flag is passed to every Response.toStream call.
      boolean secure=isSSL||"https".equalsIgnoreCase(header.getHeader("X-Forwarded-Proto"));
      
      if(validSession==true)
      {
         String src=parameters.get("src");
         Path filePath=((AbstractSessionHandler)handler).getFile(fileName);
         // A request with no src parameter, for a file the session resolves to a path, is sent
         // from that path; any other case is streamed from the session through fromStream.
         if(src==null&&filePath!=null)
         {
            try
            {  
               if(sessionHandler.getConfig().isDownloadable())
               {
                  Response.toStream(filePath, ouputStream, false,header,attachment,false,secure);
                  logger.info("Success, download "+fileName +" for "+sessionId+" from "+src);
                  sessionHandler.recordFileDownload(fileName);
               }
               else
               {
                  logger.warning("Downloading is not allowed for session "+sessionId);
                  showMessage(sessionHandler,new Message(2,Information.ERROR_FILE_TYPE_BLOCKED," Downloading is not allowed "));                 
                  // Answers with a null path in place of the file, as the other refusal branches
                  // in this class do.
                  Response.toStream((Path)null, ouputStream, false,header,attachment,false,secure);
               }
            } 
            catch (IOException e)
            {
               logger.log(Level.SEVERE, "Download file " + fileName,e);
               throw new HttpHandlerException(e.getMessage());
            }
         }
         else
         {
            fromStream(response, attachment, fileName, sessionHandler,ouputStream,secure);
            logger.info("Success, download "+fileName +" for "+sessionId);
         }
      }
      else
      {
         try
         {
            logger.warning("Invalid file access "+fileName +" for "+sessionId);
            Response.toStream((Path)null, response.getOuputStream(), false,header,attachment,false,secure);
         }
         catch (IOException e) 
         {
         }
      }      
   }
   
   private void showMessage(AbstractSessionHandler sessionHandler, Message message)
   {
      try 
      {
         sessionHandler.showMessage(message);
      } 
      catch (IOException e1) 
      {
         logger.log(Level.SEVERE,"FromStream",e1.getMessage());         
      }
   }

   private void fromStream(HttpResponse response, boolean attachment, String fileName,AbstractSessionHandler sessionHandler, HttpOutStream ouputStream, boolean secure) throws HttpHandlerException
   {
      // A null stream type leaves contentLength at -1, which falls through to the null-path reply
      // below without a message to the user.
      StreamType streamType=sessionHandler.getFileStreamType(fileName);
      long contentLength=-1;
      String[] innerFiles=null;
      if(streamType!=null)
      {
         boolean allowed=true;
         if(streamType.isRestricted())
         {
            allowed=false;
            //file download handler restricted
            showMessage(sessionHandler,new Message(2,Information.ERROR_FILE_TYPE_BLOCKED," Downloading is not allowed "));
            logger.warning("Downloading is not allowed: "+fileName);
         }
         else
         {
            fileName=streamType.getFileName();
            long dataLength=streamType.getLength();
            long totalLength=streamType.getTotalLength();
            contentLength=dataLength;
            // The limit is checked against the larger of data length and total length. E.g. with a
            // limit of 1000, a length of 400 and a total of 1500, maxLength is 1500 and the
            // download is blocked. A limit of zero or less turns the check off.
            long maxLength=Math.max(dataLength, totalLength);

            long limit=Config.getInstance().getFileMaxSizeDownload();
            if(limit>0&&maxLength>limit)
            {
               allowed=false;
               logger.warning("File downloading is blocked: "+fileName+" size: "+maxLength+" limit: "+limit);
               showMessage(sessionHandler,new Message(2,Information.ERROR_FILE_TYPE_BLOCKED," overlimit: "+limit+","+fileName));
            }
            if(allowed==true)
            {
               innerFiles=streamType.getInnerFileNames();
               FileFilter fileFilter=Config.getInstance().getFileFilterDownload();
               // When the stream reports inner names, as for an archive, the filter is given those
               // names; otherwise only the stream's own file name is checked.
               if(innerFiles!=null)
               {
                  allowed=fileFilter.isAllowed(innerFiles);
               }
               else
               {
                  allowed=fileFilter.isAllowed(fileName);
               }
               if(allowed==false)
               {
                  //inner file or archive file
                  logger.warning("File downloading is blocked: "+Arrays.toString(innerFiles));
                  showMessage(sessionHandler,new Message(2,Information.ERROR_FILE_TYPE_BLOCKED," Invalid file type, "+fileName));
               }
            }
         }         
         if(!allowed)
         {
            try 
            {
               Response.toStream((Path)null, response.getOuputStream(), false,header,attachment,false,secure);
            }
            catch (IOException e1) 
            {
               logger.log(Level.SEVERE,"FromStream",e1);  
            }
            return;
         }
      }
      if(contentLength<0)
      {
         try 
         {
            Response.toStream((Path)null, response.getOuputStream(), false,header,attachment,false,secure);
         }
         catch (IOException e1) {}
         return;
      }
      
      try
      {
         // Only the last path segment is offered to the browser; e.g. docs/report.pdf becomes
         // report.pdf, and that name also picks the Content-Type.
         int pos=fileName.lastIndexOf("/");
         String downFileName=fileName;
         if(pos!=-1)
         {
            downFileName=fileName.substring(pos+1);
         }
         
         ouputStream.write(Response.HTTP1_1);      
         ouputStream.write(Response.HTTP_OK_LN);    
         ouputStream.write(Response.ACCEPT_RANGE_LN);
         // A length of zero leaves out Content-Length, so the end of the body is marked by the
         // connection close written below.
         if(contentLength>0)
         {
            ouputStream.write(Response.CONTENT_LENGTH);
            ouputStream.write(contentLength+"\r\n");    
         }
         ouputStream.write(Response.CONTENT_TYPE);
         ouputStream.write(Response.getContentType(downFileName));
         ouputStream.write(Response.CHARSET_UTF8_LN);
         if(attachment)
         {
            String ua=header.getHeader("User-Agent");
            boolean innerBrowser=false;
            if(ua!=null)
            {
               // User agents containing Trident or Edge get the name URL-encoded as UTF-8, so a
               // space becomes + and non-ASCII characters become %XX sequences; other browsers get
               // the raw name inside the quotes.
               innerBrowser=ua.indexOf("Trident")>0||ua.indexOf("Edge")>0;
            }
            if(innerBrowser)
            {
               downFileName=URLEncoder.encode(downFileName, "UTF-8");
            }
            ouputStream.write(Response.CONTENT_DISPOS);
            ouputStream.write(quotedHeaderValue(downFileName));
            ouputStream.write(Response.QUOTE_LN);
         }
         
         ouputStream.write(Response.ACCESS_ORIGINON_LN);  
         ouputStream.write(Response.CONNECTION_COLSE_LN);

         // The request's Cookie header is echoed back with CR and LF removed, so it stays on one
         // header line.
         String cookie=header.getCookie();
         if(cookie!=null)
         {
            ouputStream.write(Response.COOKIE);
            ouputStream.writeln(headerValue(cookie));
         }
         if(Response.getExtraHeaders()!=null)
         {
            ouputStream.write(Response.getExtraHeaders());
         }
         
         // The empty line ends the headers. The session then writes the body straight to the
         // underlying stream, not through the UTF-8 wrapper.
         ouputStream.writeln();  
         
         sessionHandler.getFileStream(ouputStream.getOutput(),fileName);
         
         // For archives each inner name is recorded instead of the outer file name.
         if(innerFiles==null)
         {
            sessionHandler.recordFileDownload(fileName);
         }
         else
         {
            for(String file:innerFiles)
            {
               sessionHandler.recordFileDownload(file);
            }
         }
         
      } 
      catch (IOException e2)
      {
         // An error at this stage is only logged, because the status line may already have been
         // written.
         logger.log(Level.SEVERE, e2.getMessage(),e2);
      }
   }

   /**
    * Drops every CR and LF so a value placed in a header cannot split it into extra lines; other
    * characters are kept in order.
    */
   private static String headerValue(String value)
   {
      StringBuilder builder=new StringBuilder(value.length());
      for(int i=0;i<value.length();i++)
      {
         char c=value.charAt(i);
         if(c!='\r'&&c!='\n')
         {
            builder.append(c);
         }
      }
      return builder.toString();
   }

   /**
    * Strips CR and LF, then puts a backslash before each double quote and backslash for use inside
    * a quoted header parameter; e.g. a"b.txt becomes a\"b.txt.
    */
   private static String quotedHeaderValue(String value)
   {
      String line=headerValue(value);
      StringBuilder builder=new StringBuilder(line.length());
      for(int i=0;i<line.length();i++)
      {
         char c=line.charAt(i);
         if(c=='"'||c=='\\')
         {
            builder.append('\\');
         }
         builder.append(c);
      }
      return builder.toString();
   }

}

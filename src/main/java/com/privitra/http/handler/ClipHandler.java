/*
 * Answers a clipboard request for a session. It asks the session handler for a copy request, then
 * polls that request under its lock until content arrives or the wait gives up, and writes the
 * resulting text as the response body. An unknown session, or a handler that is not an
 * AbstractSessionHandler, gets a response with no data.
 */
package com.privitra.http.handler;

import com.privitra.CopyTextRequest;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.http.HttpOutStream;
import com.privitra.http.Response;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.IOException;

public class ClipHandler extends AbstractGetHandler
{

   private static final String PARAM_SESSION="s";   
   private static final String PARAM_TYPE="type";    
   
   @Override
   protected void doGet(HttpRequest httpRequest, HttpResponse response)
   {
      String sessionId=httpRequest.getParameter(PARAM_SESSION);
      String type=httpRequest.getParameter(PARAM_TYPE);
      if (type==null)
      {
         type="copy";//default
      }
      
      HandlerInterface handler=ClientManager.getInstance().getHandler(sessionId);
      boolean validSession=handler!=null&&handler instanceof AbstractSessionHandler;
      
      HttpOutStream ouputStream=response.getOuputStream();
      try 
      {
         String result="";         
         int timeout=Config.getInstance().getCopyTimeout();
         // The configured copy timeout is capped here; e.g. a setting of 5000 becomes 3000, so
         // once the request is no longer pending the loop stops after about 3050 ms.
         int maxTimeout=3000; // 3 seconds max
         if(timeout>maxTimeout)
            timeout=maxTimeout;
         if(validSession==true)
         {
            
            CopyTextRequest copyRequest=((AbstractSessionHandler)handler).getCopyToText(type,((AbstractSessionHandler)handler).getNumericId());
            if (copyRequest!=null)
            {
               int wait=0;
               synchronized(copyRequest.lock)
               {
                  // absolute upper bound of the wait, in milliseconds
                  while(wait<9000)
                  {
                     if(copyRequest.content!=null&&copyRequest.content.type!=null&&copyRequest.content.text!=null&&copyRequest.content.type.length()>0)
                     {
                        result=copyRequest.content.getText();
                        break;
                     }
                     
                     if(copyRequest.pending==false&&wait>timeout)//not waiting for browser any more, stop further wait
                     {
                        //no result or empty, return an empty text
                        result="text/plain;\u200c";
                        break;
                     }
                     else
                     {
                        // wait(50) releases the lock for up to 50 ms so another thread can fill
                        // content. The counter adds 50 per step, so the loop runs at most 180
                        // times (9000 ms) even while pending stays true.
                        try { wait+=50;copyRequest.lock.wait(50);} catch (InterruptedException e) {}
                     }
                  }
               }
               // Cleared on every exit from the loop, including the give-up case, so the request
               // no longer counts as waiting.
               copyRequest.pending=false;
            }
         }
         byte[] data=null;
         if(validSession==true&&result!=null)
         {
            data=result.getBytes("UTF-8");
         }
         Response.toStream(data, ouputStream, false,header,false);
      } 
      catch (IOException e) 
      {
         HttpResponse.writeError(ouputStream,e);
      }
   }

}

/*
 * Exposes gateway control calls over the HTTP API: reporting build information, clearing a user's
 * two-factor setup, getting a VMware console ticket, and showing or replacing the license.
 * processAPI routes on the target parameter, and requests without a target fall through to the
 * license code. Credentials are checked by explicit auth calls in this class, and only the gateway
 * target is answered without that check.
 */
package com.privitra.http.handler;

import com.privitra.GatewayRuntime;
import com.privitra.LicenseLoader;
import com.privitra.LicenseManager;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.TwoFactorAuth;
import com.privitra.license.License;
import com.privitra.resource.vmware.Session;
import com.privitra.tools.JSON;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GatewayControlHandler extends AbstractHttpAPIHandler
{
   public static final String TARGET="target";
   private static final String TARGET_GATEWAY="gateway";
   private static final String TARGET_TWO_FACTOR="twofa";
   private static final String TARGET_VMWARE="vmware";
   
   private static final Logger logger=Logger.getLogger(GatewayControlHandler.class.getName()); 
   
   /**
    * Authentication here is done by the explicit auth calls in processAPI and the target methods.
    */
   @Override
   protected boolean needAuth()
   {
      return false;
   }

   @Override
   protected void processAPI(HttpRequest request, HttpResponse response) throws HttpHandlerException
   {
      Map<String,String> parameters=request.getParameters();
      String target=parameters.get(TARGET);
      if(target!=null)
      {
         // The gateway info target skips auth. Every other target, even an unknown one, must pass
         // auth before processTarget sends its reply.
         if(!TARGET_GATEWAY.equals(target))
         {
             if(!auth(response, parameters))
             {
                return;
             }
         }
         
         processTarget(request,response,target);
         return;
      }
      
      if(!auth(response, parameters))
      {
         return;
      }
            
      
      Config instance=Config.getInstance();
      String licenseFile=parameters.get("licenseFile");
      // A missing licenseFile or "." returns the current license as JSON instead of loading a new
      // one.
      if(licenseFile==null||".".equals(licenseFile))
      {
         //display current
         try 
         {
            response.sendJson(LicenseManager.getCurrent().toJson(null), 200);
         } 
         catch (Exception e) 
         {
            response.sendText("Error:"+e.getMessage(), 500);
         }
         return;
      }
      try 
      {
         //new license
         License license=LicenseLoader.load(licenseFile);
         // Expired or shorter-lived licenses are only logged; the new license is still stored in
         // the config and applied.
         if(license.isExpired())
         {
            logger.warning("License expired"+license.toJson(null));
         }
         if(LicenseManager.getCurrent().daysleft()>license.daysleft())
         {
            logger.warning("License expires sooner than existing license"+license.toJson(null));
         }
         // The license path is saved to the config file before the applied flag is set, so a
         // failure while saving leaves the flag unchanged and returns the 500 reply.
         instance.put("licenseFile",licenseFile);         
         instance.saveToFile();
         LicenseManager.setLicenseApplied(true);
         response.sendJson(license.toJson(null), 200);
         logger.info("New license applied:"+license.toJson(null));
      } 
      catch (Exception e) 
      {
         logger.log(Level.SEVERE,"Error license",e);
         response.sendText("Error license", 500);
         return;
      }      
   }

   private void processTarget(HttpRequest request, HttpResponse response, String target)
   {
      if(TARGET_GATEWAY.equals(target))
      {
         processGateway(request,response);
      }
      else if(TARGET_TWO_FACTOR.equals(target))
      {
         processTwoFactorAuth(request,response);
      }
      else if(TARGET_VMWARE.equals(target))
      {
         processVmware(request,response);
      }
      else
      {
         response.sendText("Invalid target: "+target, 500);
      }
   }

   private void processVmware(HttpRequest request, HttpResponse response)
   {
      Map<String,String> parameters=request.getParameters();
      // auth runs here a second time for this target, after the check in processAPI.
      if(!auth(response, parameters))
      {
         return;
      }
      String server=request.getParameter("server");
      String user=request.getParameter("user");
      String pwd=request.getParameter("pwd");
      String domain=request.getParameter("domain");
      String name=request.getParameter("vmname");
      // A non-empty domain is appended as user@domain unless the user already starts with domain
      // and a backslash; e.g. bob with domain corp becomes bob@corp, while corp\bob stays as it
      // is.
      if(domain!=null&&domain.length()>0)
      {
         if(user!=null&&!user.startsWith(domain+'\\'))
         {            
            user+='@'+domain;
         }
      }
      logger.info("Control vmware, server:"+server+" user:"+user+" vm:"+name);
      String url="https://"+server;
      Session session=new Session(url);   
      try
      {
         session.open(user, pwd);
         String ticket=session.acquireTicket(name);
         String sessStr=session.getSesssionStr();
         
         StringBuilder builder=new StringBuilder();
         builder.append("{");
         builder.append("\"ticket\":\"").append(JSON.escape(ticket)).append("\"");
         builder.append(",\"session\":\"").append(JSON.escape(sessStr)).append("\"");
         builder.append("}");
         response.sendJson(builder.toString(), 200);
         session.close();
      } 
      catch(Exception e) 
      {
         logger.log(Level.SEVERE,"Error Control VMWARE",e);
         response.sendText("Error Control VMWARE", 500);
         return;
      }      
   }

   private void processTwoFactorAuth(HttpRequest request, HttpResponse response)
   {
      Map<String,String> parameters=request.getParameters();
      if(!auth(response, parameters))
      {
         return;
      }
      String user=request.getParameter("user");
      if(user==null)
      {
         response.sendText("User is not specified", 500);
         return;
      }
      try
      {
         // STATUS_NONE is rejected. Any other status gets the reply that 2FA was disabled, but
         // only STATUS_ENABLED actually calls delete.
         int status=TwoFactorAuth.getStaus(user);
         if(status==TwoFactorAuth.STATUS_NONE)
         {
            response.sendText("Invalid user or 2FA was not enabled", 500);
            return;
         }
         else
         {
            if(status==TwoFactorAuth.STATUS_ENABLED)
            {
               TwoFactorAuth.delete(user, false);
            }
            String message="Disabled two-factor auth for "+user;
            response.sendText(message, 200);
            logger.info(message);
         }
      }
      catch(Exception e) 
      {
         logger.log(Level.SEVERE,"TwoFactorReset",e);
         response.sendText("Error TwoFactorReset", 500);
         return;
      }      
   }
      

   /**
    * Builds the reply by hand: startTime is written without quotes, and the other fields are
    * quoted strings without JSON escaping.
    */
   private void processGateway(HttpRequest request, HttpResponse response)
   {
      Config instance=Config.getInstance();
      StringBuilder builder=new StringBuilder();
      builder.append("{");
      builder.append("\"version\":\"").append("7.5.0").append("\"");
      builder.append(",\"buildNumber\":\"").append(instance.getBuildNumber()).append("\"");
      builder.append(",\"buildTime\":\"").append(instance.getBuildTime()).append("\"");
      builder.append(",\"startTime\":").append(GatewayRuntime.startTime).append("");
      builder.append(",\"appId\":\"").append(instance.getAppId()).append("\"");
      builder.append("}");
      response.sendJson(builder.toString(), 200);
   }

}

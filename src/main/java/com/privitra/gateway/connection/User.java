/*
 * Models a gateway user: credentials, session state, the servers they may reach, a login lock
 * driven by failed attempts, and an optional calendar of allowed dates and weekday hours. At
 * login, validateAccess checks the lock first and then the calendar. onloginFailed and
 * onloginSuccess move the lock, and startSession issues the session ID that verifyUser later
 * matches on each request. Server access is resolved in layers: the user's own list, their user
 * groups, the user list's default servers, and finally every server. toJson builds the client
 * payload, with connection addresses and credentials blanked out.
 */
package com.privitra.gateway.connection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.WriterException;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.TwoFactorAuth;
import com.privitra.gateway.connection.json.PathTypeAdapter;
import com.privitra.tools.Base64;
import com.privitra.tools.Hex;
import com.privitra.tools.JSON;
import com.privitra.websocket.handler.AbstractSessionHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class User implements Cloneable {
	public static final String USER="user";
	public static final String PASSWORD="password";
	public static final String PWD="pwd";
	public static final String TOKEN="token";

	private static transient Logger logger=Logger.getLogger(Connection.class.getName());

	public String name;
	public String password;
	public String token;
	public String servers[]; // servers the user is enabled to access
	public String session;
	/**
	 * Transient fields are skipped by Gson and Java serialization, so session timing and client
	 * details are not persisted.
	 */
	public transient long startTime;
	public transient String agent;
	public transient String ip;
	public transient String cookie;
	public transient String lastUpdated;
	public transient long idleStartTime;
	public transient List<String> connectedSessions=new ArrayList<String>();
	public boolean isDomainUser;
	public String domainServer;
	public String secProtocol="";
	public long passwordExpires;
	public String clientHost;
	public String[] authServers;

	public String keyfile;
	public String keyfilePwd;
	/**
	 * Boxed so it can stay unset; isTransferCredential reads null as false.
	 */
	protected Boolean transferCredential;

	// Access by calendar day and time
	public boolean enableCalendar;
	/**
	 * Parsed with LocalDate.parse (ISO form). validTo is inclusive, because the check runs up to
	 * the start of the following day.
	 */
	public String validFrom;	// date yyyy-MM-dd
	public String validTo;
	public String timezone;
	/**
	 * Each hour and minute is a string parsed with Integer.parseInt. With the defaults, a day's
	 * window is 00:00 to 00:00, so once the calendar is enabled that day admits only the instant
	 * of midnight.
	 */
	public String mondayFromHour="00";
	public String mondayFromMinute="00";
	public String mondayToHour="00";
	public String mondayToMinute="00";
	public String tuesdayFromHour="00";
	public String tuesdayFromMinute="00";
	public String tuesdayToHour="00";
	public String tuesdayToMinute="00";
	public String wednesdayFromHour="00";
	public String wednesdayFromMinute="00";
	public String wednesdayToHour="00";
	public String wednesdayToMinute="00";
	public String thursdayFromHour="00";
	public String thursdayFromMinute="00";
	public String thursdayToHour="00";
	public String thursdayToMinute="00";
	public String fridayFromHour="00";
	public String fridayFromMinute="00";
	public String fridayToHour="00";
	public String fridayToMinute="00";
	public String saturdayFromHour="00";
	public String saturdayFromMinute="00";
	public String saturdayToHour="00";
	public String saturdayToMinute="00";
	public String sundayFromHour="00";
	public String sundayFromMinute="00";
	public String sundayToHour="00";
	public String sundayToMinute="00";

	/**
	 * log in failed counting and lock mechanism. 
	 */
	public boolean accessAllowedOnceOnly=false; // no re-enter if true
	protected boolean accessLocked=false;
	protected long accessLockStartTime=0; // timestamp when locked.
	protected int accessLockDuration=0;	// in minute. lock for ever if == 0, no lock if =-1
	/**
	 * Count of failures since the last success; onloginSuccess resets it to 0.
	 */
	public int accessFailes=0;

	/**
	 * return the permission to remember or transfer the user password to server
	 */
	public boolean isTransferCredential()
	{
		if(transferCredential!=null&&transferCredential)
			return true;
		else
			return false;
	}
	/**
	 * set whether user password to be remembered in Connection  or transfered to remote server
	 */
	public void setTransferCredential(boolean transfer)
	{
		this.transferCredential=transfer;
	}

	/**
	 * start a new session for the user
	 */
	public void startSession()
	{
		// Each new session gets a random UUID as its ID.
		startSession(UUID.randomUUID().toString());
	}

	public void startSession(String session)
	{
		this.session=session;
		startTime=System.currentTimeMillis();
		// The idle timer starts together with the session.
		idleStartTime=startTime;
	}

	public void updateSession()
	{
		// Only refills startTime after terminateSession zeroed it; idleStartTime is not touched.
		if(startTime == 0)
			startTime=System.currentTimeMillis();
	}

	public void terminateSession()
	{
		// Clearing the session makes every later verifyUser call fail until a new session starts.
		session=null;
		startTime=0;
	}

	/**
	 * generate the hash of the seesion, include name, session and start time (id)
	 */
	public String getSessionHash()
	{
		// Plain concatenation: name "ann", session "s1" and startTime 5 give "anns15". A restarted
		// session therefore yields a different hash.
		String hashInput=this.name+this.session+startTime;

		String hashStr=null;
		try
		{
			byte[] hash=AbstractSessionHandler.getHash(hashInput);
			hashStr=Hex.toHex(hash);
		}
		catch(NoSuchAlgorithmException e)
		{
			logger.log(Level.WARNING, "User hash", e);
			// If the hash algorithm is unavailable, the raw session ID stands in for the hash.
			hashStr=this.session;
		}
		return hashStr;
	}

	public String get2FAQRPng(int width, int height) throws NoSuchAlgorithmException, WriterException, IOException
	{
		Config cfg=Config.getInstance();
		// A global twoFA setting of 0 means no QR code is produced.
		if(cfg.getTwoFA()==0)
			return null;
		
		String organizationName=cfg.getOrganization();
		
		return Base64.encode(TwoFactorAuth.get2FAQRPng(this.name, width, height, organizationName));
	}

	public boolean setTwoFA(boolean enable, String code) throws NoSuchAlgorithmException,  IOException
	{
		return TwoFactorAuth.setTwoFA(this.name, enable, code);
	}
	
	public String toJson()
	{
		Config cfg=Config.getInstance();

		int twoFA=cfg.getTwoFA();

		// The JSON is assembled by hand; name and clientHost go through JSON.escape.
		StringBuilder sb=new StringBuilder();
		sb.append("{\"session\":\""+this.session);
		sb.append("\",\"name\":\""+JSON.escape(this.name));
		sb.append("\",\"clientHost\":\""+JSON.escape(this.clientHost));
		sb.append("\",\"hash\":\""+this.getSessionHash());
		sb.append("\",\"accessNotInList\":"+cfg.isAccessNotInList());
		sb.append(",\"isDomainUser\":"+this.isDomainUser);
		sb.append(",\"passkey\":"+cfg.isPasskeyEnabled());
		sb.append(",\"twoFA\":").append(twoFA);
		// QR data is sent only to users not yet enrolled. Any failure is logged and the JSON
		// continues, and it stays well formed because each fragment is appended whole.
		if(twoFA != 0)
		{
			try
			{
				int twoFAUserStatus=TwoFactorAuth.getStaus(this.name);
				sb.append(",\"twoFAEnabled\":").append(twoFAUserStatus==TwoFactorAuth.STATUS_ENABLED);
				// no TOTP key or not enabled?
				if(twoFAUserStatus!=TwoFactorAuth.STATUS_ENABLED)
				{
					String png=get2FAQRPng(200, 200);
					if(png!=null)
					{
						sb.append(",\"twoFAQR\":\"").append(png).append("\"");
					}
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "GetQRCode", e);
			}
		}

		// output JSON
		sb.append(",\"servers\":[");
		// Uses the resolved list from getServers, not just the servers field.
		String[] servers=this.getServers();
		int count=(servers==null?0:servers.length);
		if(count>0)
		{
			ServerListInterface servertList=UserDataManager.getServerList();
			boolean first=true;
			// PathTypeAdapter handles Path fields; with HTML escaping off, characters such as <
			// stay literal in the output.
			Gson gs=new GsonBuilder().registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter())
					.disableHtmlEscaping()
					.create();
			for(int i=0;i<count;i++)
			{
				Connection conn=servertList.getConnectionById(servers[i]);
				// Unknown or disabled IDs are skipped; the first flag keeps the commas correct
				// across skipped entries.
				if(conn==null||conn.disabled) continue;
				conn=(Connection)conn.clone();
				if(!first) sb.append(',');
				// The server address becomes the id when none is set, before the address itself is
				// cleared.
				if(conn.id == null) conn.id = conn.server;
				conn.server=null;
				if(conn.rdp != null)
				{
					// RDP, VNC and SSH credentials are blanked before serialization so they are
					// not sent to the client.
					conn.rdp.username=null;
					conn.rdp.password=null;
					conn.rdp.domain=null;
				}
				if(conn.vnc != null)
				{
					conn.vnc.password=null;
					conn.vnc.username=null;
				}
				if(conn.ssh != null)
				{
					conn.ssh.username=null;
					conn.ssh.password=null;
				}

				sb.append(gs.toJson(conn, Connection.class));
				first=false;
			}
		}
		sb.append("]}");
		return sb.toString();
	}

	public boolean hasServer(String serverId)
	{
		// With accessNotInList on, every server is allowed without any lookup.
		if(Config.getInstance().isAccessNotInList())
			return true;

		boolean found=false;
		if(this.servers!=null)
		{
			// Checked in order: direct list, then user groups, then default servers; each later
			// check runs only if the earlier ones failed.
			for(String name:this.servers)
			{
				if(name.equals(serverId))
				{
					found=true;
					break;
				}
			}
		}
		if(!found)
		{
			// check user group for the server
			UserGroupList ugl=UserDataManager.getUserGroupList();
			if(ugl!=null)
			{
				found=ugl.hasServer(this.name, serverId);
			}
		}
		if(!found)
		{
			UserListInterface ul=UserDataManager.getUserList();
			if(ul instanceof AbstractUserList)
			{
				AbstractUserList aul=(AbstractUserList)ul;
				found=aul.hasDefaultServer(serverId);
			}
		}
		return found;
	}

	/**
	 * verify the session of the request and the user's access to the server
	 * @param session
	 * @param serverId
	 * @param ip
	 * @return
	 */
	public boolean verifyUser(String session, String serverId, String ip)
	{
		// Both a session and a recorded ip are required; only the session is compared with the
		// arguments.
		if(this.session==null||this.ip==null)
		{
			logger.warning("verify user, session:"+this.session+" ip:"+this.ip);
			return false;
		}

		if(!this.session.equals(session))
		{
			logger.warning("verify user, session or ip doesn't match");
			return false;
		}
		boolean verified=this.hasServer(serverId);

		verified=verified||Config.getInstance().isAccessNotInList();
		if(verified)
		{
			// A successful check refills startTime if it was cleared.
			this.updateSession();
		}
		else
		{
			logger.warning("verify user, doesn't have server:"+serverId);
		}

		return verified;
	}

	@Override
	public int hashCode()
	{
		// Hash and equality both rest on name, which must be non-null.
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj==null)
			return false;
		return ((User)obj).name.equals(this.name);
	}

	public static final String parseUser(String name)
	{
		int pos=-1;
		// "CORP\\ann" gives "ann"; a leading backslash (pos 0) leaves the name unchanged.
		if((pos=name.indexOf("\\"))>0)
			name=name.substring(pos+1);
		return name;
	}

	public static final String parseDomain(String name)
	{
		int pos=-1;
		// "CORP\\ann" gives "CORP"; a name without a domain part gives "".
		if((pos=name.indexOf("\\"))>0)
			return name.substring(0, pos);
		return "";
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{		
		// Shallow copy: the servers array and the connectedSessions list are shared with the
		// original.
		return super.clone();
	}

	private transient String domainPassword;

	/**
	 * get the password, domain password has high priority
	 */
	public String getPassword()
	{
		// An empty domain password falls back to the stored password.
		if(domainPassword!=null&&domainPassword.length()>0)
			return domainPassword;
		return this.password;
	}

	/**
	 * domain password has high priority when doing authorization.
	 * @param password
	 */
	public void setDomainPassword(String password)
	{
		this.domainPassword=password;
	}

	public void resetIdleTimer()
	{
		this.idleStartTime=System.currentTimeMillis();
	}

	public void sessionConnected(String id)
	{
		this.connectedSessions.add(id);
	}

	public void sessionDisconnected(String id)
	{
		this.connectedSessions.remove(id);
	}

	public boolean isSessionTimeout()
	{
		// Any open connected session prevents a timeout.
		if(this.connectedSessions.size()>0)
			return false;
		long timeout=Config.getInstance().getIdleUserSession();
		// A configured timeout below 1 disables idle expiry.
		if(timeout<1)
			return false;

		long span=System.currentTimeMillis()-this.idleStartTime;
		// Milliseconds: a 600000 timeout expires after 660000 ms idle.
		if(span>timeout)
			return true;
		else
			return false;
	}

	public boolean passwordExpired()
	{
		// passwordExpires is epoch milliseconds; 0 or below means it never expires.
		if(this.passwordExpires>0)
		{
			if(this.passwordExpires<System.currentTimeMillis())
				return true;
			else
				return false;
		}
		else
		{
			return false;
		}
	}

	public int passowordExpirationDays()
	{
		if(this.passwordExpires>0)
		{
			long time=this.passwordExpires-System.currentTimeMillis();
			if(logger.isLoggable(Level.FINEST))
			{
				logger.finest("Password for User "+this.name+" is about to expire in "+time+" ms");
			}
			// Integer division truncates toward zero: 36 hours left gives 1, and 30 hours overdue
			// gives -1.
			return (int)(time/(1000*60*60*24));
		}
		else
		{
			// No expiry is reported as Integer.MAX_VALUE days.
			return Integer.MAX_VALUE;
		}
	}

	public String[] getServers()
	{
		List<String> serverlist=new ArrayList<String>();
		// user can be assigned to user group
		UserGroupList ugl=UserDataManager.getUserGroupList();
		if(ugl!=null)
		{
			// Group servers come first; direct servers are then appended, skipping duplicates.
			serverlist.addAll(ugl.getServersForUser(this.name));
		}
		// user can be assigned servers directly
		if(this.servers!=null&&this.servers.length>0)
		{
			for(String serverid:servers)
			{
				if(!serverlist.contains(serverid))
				{
					serverlist.add(serverid);
				}
			}
		}
		// user has no servers in any group, use the default servers
		if(serverlist.size()==0)
		{
			UserListInterface ul=UserDataManager.getUserList();
			if(ul instanceof AbstractUserList)
			{
				AbstractUserList aul=(AbstractUserList)ul;
				if(aul.defaultServers!=null)
				{
					for(String serverid:aul.defaultServers)
					{
						if(!serverlist.contains(serverid))
						{
							serverlist.add(serverid);
						}
					}
				}
			}
		}

		// if no limit to servers for a user, return all servers in the server list.
		if(serverlist.size()==0)
		{
			ServerListEnhInterface enhServerList=(ServerListEnhInterface)UserDataManager.getServerList();
			// An empty result from every layer means the user may see all servers.
			return enhServerList.getAllServers(null);
		}
		return serverlist.toArray(new String[serverlist.size()]);
	}

	public void setServers(String servers[])
	{
		this.servers=servers;
	}

	/**
	 * verify the user log in request against the log-in lock and the access calendar
	 *
	 * @return whether validation is successful
	 */
	public boolean validateAccess()
	{
		// validate log in times
		int duration=lockDuration();
		// 0 means locked forever and above 0 means minutes left; only -1 lets the login through.
		if(duration>=0)
		{
			String str="Access denied."
					+" User's log-in is locked for"+(duration>0
							? (" "+duration+" minutes")
							: "ever");
			logger.log(Level.WARNING, str);
			return false;
		}

		// validate session calendar
		if(this.enableCalendar)
		{
			// must lookup time zone first
			ZoneId timeZoneId=null;
			try {
				if (timezone!=null) 
					timeZoneId=ZoneId.of(timezone.replaceAll("[()]", ""));
			} catch (Exception e) {}
			if (timeZoneId==null) timeZoneId=ZoneId.systemDefault();

			
			ZonedDateTime timeNow=ZonedDateTime.now(timeZoneId);

			if(this.validFrom!=null&&this.validTo!=null)
			{
				// The date range is checked only when both ends are set. A malformed date throws
				// out of this method.
				ZonedDateTime from=LocalDate.parse(this.validFrom).atStartOfDay(timeZoneId);
				ZonedDateTime to=LocalDate.parse(this.validTo).plusDays(1).atStartOfDay(timeZoneId);
				if(timeNow.isBefore(from)||!timeNow.isBefore(to))
				{
					logger.log(Level.WARNING, "Access denied. User's log-in time falls outside the permitted access dates");
					return false;
				}
			}

			// by weekday time zone
			DayOfWeek weekday=timeNow.getDayOfWeek();
			LocalTime from=null;
			LocalTime to=null;
			switch(weekday)
			{
				case MONDAY:
					from=LocalTime.of(Integer.parseInt(this.mondayFromHour), Integer.parseInt(this.mondayFromMinute));
					to=LocalTime.of(Integer.parseInt(this.mondayToHour), Integer.parseInt(this.mondayToMinute));
					break;
				case TUESDAY:
					from=LocalTime.of(Integer.parseInt(this.tuesdayFromHour), Integer.parseInt(this.tuesdayFromMinute));
					to=LocalTime.of(Integer.parseInt(this.tuesdayToHour), Integer.parseInt(this.tuesdayToMinute));
					break;
				case WEDNESDAY:
					from=LocalTime.of(Integer.parseInt(this.wednesdayFromHour), Integer.parseInt(this.wednesdayFromMinute));
					to=LocalTime.of(Integer.parseInt(this.wednesdayToHour), Integer.parseInt(this.wednesdayToMinute));
					break;
				case THURSDAY:
					from=LocalTime.of(Integer.parseInt(this.thursdayFromHour), Integer.parseInt(this.thursdayFromMinute));
					to=LocalTime.of(Integer.parseInt(this.thursdayToHour), Integer.parseInt(this.thursdayToMinute));
					break;
				case FRIDAY:
					from=LocalTime.of(Integer.parseInt(this.fridayFromHour), Integer.parseInt(this.fridayFromMinute));
					to=LocalTime.of(Integer.parseInt(this.fridayToHour), Integer.parseInt(this.fridayToMinute));
					break;
				case SATURDAY:
					from=LocalTime.of(Integer.parseInt(this.saturdayFromHour), Integer.parseInt(this.saturdayFromMinute));
					to=LocalTime.of(Integer.parseInt(this.saturdayToHour), Integer.parseInt(this.saturdayToMinute));
					break;
				case SUNDAY:
					from=LocalTime.of(Integer.parseInt(this.sundayFromHour), Integer.parseInt(this.sundayFromMinute));
					to=LocalTime.of(Integer.parseInt(this.sundayToHour), Integer.parseInt(this.sundayToMinute));
					break;
			}

			LocalTime timeNowLocalTime=timeNow.toLocalTime();
			// Both bounds are inclusive. A window that crosses midnight, such as 22:00 to 06:00,
			// admits nothing: 23:00 is after 06:00 and 03:00 is before 22:00.
			if(timeNowLocalTime.isBefore(from)||timeNowLocalTime.isAfter(to))
			{
				logger.log(Level.WARNING, "Access denied. User's log-in time falls outside the permitted time of "+weekday);
				return false;
			}
		}

		return true;
	}

	/**
	 * lock user with duration
	 * 
	 * @param duration
	 *            duration to lock the user in minutes. <br>
	 *            acceptable: <br>
	 *            0 , for ever <br>
	 *            >0, minutes of lock duration
	 */
	public void lock(int duration)
	{
		accessLocked=true;
		// The lock start time is what lockDuration counts from.
		accessLockStartTime=System.currentTimeMillis();
		this.accessLockDuration=duration;
		if(logger.isLoggable(Level.FINE))
		{
			logger.fine("User "+name+" locked duration: "+accessLockDuration);
		}
	}

	public void unlock()
	{
		if(accessLocked)
		{
			accessLocked=false;
			// -1 is the no-lock value that lockDuration reports once the lock is cleared.
			accessLockDuration=-1;
			if(logger.isLoggable(Level.FINE))
			{
				logger.fine("User "+name+" unlocked duration: "+accessLockDuration);
			}
		}
	}

	public void lock()
	{
		lock(0);
	}

	/**
	 * get the remain lock time in minutes
	 * @return <br>-1, no lock<br>0 locked for ever<br>remain minutes in >0
	 */
	public int lockDuration()
	{
		if(accessLocked)
		{
			if(accessLockDuration>0)
			{
				// Remaining milliseconds. A lock expires on its own here and unlocks, so no
				// separate timer is needed.
				long remain=accessLockStartTime+accessLockDuration*60*1000-System.currentTimeMillis();
				if(remain<=0)
				{
					unlock();
					return -1;
				}
				remain=remain/(1000*60);
				if(remain==0)
					remain=1;
				return (int)remain;
			}
			else
			{
				return 0;
			}
		}
		else
		{
			return -1;
		}
	}

	public void onloginFailed()
	{
		accessFailes++;
		if(logger.isLoggable(Level.FINE))
		{
			logger.fine("onloginFailed, "+accessFailes+" user: "+name);
		}
		// Every failure locks: the first two lock for 1 minute, the third for 180 and the fourth
		// for 240.
		if(accessFailes>=3)
		{
			lock(60*accessFailes);
		}
		else
		{
			lock(1);
		}
	}

	public void onloginSuccess()
	{
		accessFailes=0;
		// A success clears both the counter and any lock.
		unlock();
	}

}

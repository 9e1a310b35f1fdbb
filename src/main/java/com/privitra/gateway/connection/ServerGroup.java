/*
 * Keeps a named group of server IDs and picks one of them for a user through a pluggable
 * assignment handler. getServerIDsFromGroup looks up the Connection for each ID, turns each one
 * into a ServerUsageInfo holding its connection count, server ID and user usages, and hands that
 * list with the user's email to the handler. The handler is resolved by name through
 * HandlerManager. If none is set when a pick is made, the name comes from Config on that first
 * pick.
 */
package com.privitra.gateway.connection;

import com.privitra.gateway.Config;
import com.privitra.ServerAssignmentHandler;
import com.privitra.ServerGroupAssignable;
import com.privitra.usage.ServerUsageInfo;
import com.privitra.websocket.handler.HandlerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerGroup implements GroupInterface, ServerGroupAssignable, Cloneable
{
	protected static transient Logger logger=Logger.getLogger(ServerGroup.class.getName());
	private String name;
	private List<String> servers=new ArrayList<String>();
	/**
	 * Handler name; once non-null it is never replaced by the String setter.
	 */
	private String loadBalancing;
	/**
	 * Resolved handler, filled by either setServerAssignmentHandler overload or lazily on the
	 * first pick; transient, so it is rebuilt rather than serialized.
	 */
	private transient ServerAssignmentHandler assignmentHandlerImpl=null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name=name;
	}

	public String getServerAssignmentHandler()
	{
		return loadBalancing;
	}

	/**
	 * load assignment handler using defined load balancing
	 */
	@Override
	public void setServerAssignmentHandler(String loadBalancing)
	{
		// A name already held wins over the argument, so later calls only re-resolve the first
		// name.
		if(this.loadBalancing==null)
			this.loadBalancing=loadBalancing;
		// instantiate the server assignment handler.
		try
		{
			assignmentHandlerImpl=HandlerManager.getHandlerByName(this.loadBalancing);
			if(assignmentHandlerImpl==null)
			{
				// An unknown name falls back to the handler registered as SERVERASSIGNMENT_RANDOM.
				assignmentHandlerImpl=HandlerManager.getHandlerByName("SERVERASSIGNMENT_RANDOM");
			}
		}
		catch(Exception e)
		{
			// If the lookup throws, the error is only logged and the handler keeps its earlier
			// value, which may be null.
			logger.log(Level.SEVERE, "Could not Instantiate a server assignment handler with name \""+this.loadBalancing+"\".", e);
		}
	}

	public List<String> getServers()
	{
		return servers;
	}

	public void setServers(List<String> servers)
	{
		this.servers=servers;
	}

	public boolean hasServer(String serverID)
	{
		// A null list or null ID means not a member, without touching contains.
		if(servers==null||serverID==null)
			return false;

		return servers.contains(serverID);
	}

	public ServerAssignmentHandler getAssignmentHandlerImpl()
	{
		return assignmentHandlerImpl;
	}

	/**
	 * Injects a handler directly; loadBalancing is left as it was.
	 */
	public void setServerAssignmentHandler(ServerAssignmentHandler impl)
	{
		this.assignmentHandlerImpl=impl;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone is shallow, so the clone shares the same servers list with this group.
		return super.clone();
	}

	/**
	 * pick a server ID from this group for the given user
	 *
	 */
	@Override
	public String getServerIDsFromGroup(String userEmail)
	{
		if(logger.isLoggable(Level.FINER))
		{
			logger.finer("AbstractServerList getServerFromGroup(): groupName="+name+", userEmail="+userEmail);
		}
		List<Connection> connections=UserDataManager.getServerList().getConnectionsByIds(servers);
		String serverId=null;
		if(assignmentHandlerImpl==null)
		{
			// Lazy resolution from the global configured handler name.
			setServerAssignmentHandler(Config.getInstance().getServerAssignmentHandler());
		}
		if(assignmentHandlerImpl!=null)
		{
			List<ServerUsageInfo> serverUsageInfos=getServerUsageInfos(connections);
			// When no handler could be resolved, the method returns null.
			serverId=assignmentHandlerImpl.assign(serverUsageInfos, userEmail);
		}
		else
		{
			if(logger.isLoggable(Level.FINER))
			{
				logger.finer("AbstractServerList getServerFromGroup(): no serverAssignmentHandler.");
			}
		}
		return serverId;
	}

	private List<ServerUsageInfo> getServerUsageInfos(List<Connection> connections)
	{
		List<ServerUsageInfo> serverUseInfos=new ArrayList<ServerUsageInfo>();
		for(Connection connection:connections)
		{
			serverUseInfos.add(buildServerUsageInfo(connection));
		}
		return serverUseInfos;
	}

	private ServerUsageInfo buildServerUsageInfo(Connection connection)
	{
		ServerUsageInfo usage=new ServerUsageInfo();
		usage.setCurrentConnectionNumber(connection.getCurrentConnectionNumber());
		usage.setServerID(connection.getServerID());
		usage.setUserUsages(connection.getUserUsages());
		return usage;
	}

	@Override
	public String getId()
	{
		// The group's ID is its name, the same field equals compares.
		return name;
	}

	@Override
	public boolean equals(Object obj)
	{
		return name.equals(((ServerGroup)obj).name);
	}

}

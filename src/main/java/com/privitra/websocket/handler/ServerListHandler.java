/*
 * Answers a single request for the server list and closes: it decides whether the list changed for
 * this caller, sends either the full JSON or "{}", waits briefly and exits. It takes no client
 * messages.
 */
package com.privitra.websocket.handler;

import com.privitra.gateway.connection.ServerListEnhInterface;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;

import java.util.Map;

public class ServerListHandler extends AbstractHandler {

	@Override
	public void processHandShake(String method, Map<String, String> properties) throws Exception {
		UserListInterface list = UserDataManager.getUserList();
		ServerListInterface sl = UserDataManager.getServerList();
		
		String timeStamp = properties.get("since");
		String noConnected = properties.get("noConnected");  
		
		boolean allList = "true".equals(noConnected) || "on".equals(noConnected);
		// The list is sent only when display is on and no user list exists. A numeric "since"
		// timestamp then narrows this to modified-since; an unparsable one keeps the broader
		// answer.
		boolean changed = sl.isDisplay() && !list.hasUsers();
		if(!allList && changed && timeStamp != null) {
			try {
				changed =sl.modifiedSince(Long.parseLong(timeStamp));
			}catch(NumberFormatException ne) {
				
			}
		}
		
		if(changed) {
			if(sl instanceof ServerListEnhInterface) {
				// Protocol-aware lists default to "rdp" when the client names none.
				String protocol = properties.get("protocol");
				if(protocol==null) {
					protocol = "rdp";
				}
				if(allList) {
					this.out.send(((ServerListEnhInterface)sl).toJsonNotConnected(protocol));
				}else {
					this.out.send(((ServerListEnhInterface)sl).toJson(protocol));
				}
			}else {
				if(allList) {
					this.out.send(sl.toJsonNotConnected());
				}else {
					this.out.send(sl.toJson());
				}
			}
		}else {
			this.out.send("{}");
		}
		
		try {
			// The 300 ms pause before exit lets the sent reply go out before the handler closes.
			Thread.sleep(300);
		}catch(InterruptedException ee) {}
		this.exit();
	}

	@Override
	public void onText(String data) {
	}

	@Override
	public void onBinaryReceived(byte[] data) {
	}

}

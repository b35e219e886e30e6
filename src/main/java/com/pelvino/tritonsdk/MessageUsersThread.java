/*
 * Lists distinct peer ids on a background thread and posts them to MocaImpl.handler in a
 * MessageUsersCallback; a chat type equal to group asks the stores for group ids.
 */
package com.pelvino.tritonsdk;

import java.util.ArrayList;
import java.util.List;

class MessageUsersThread extends Thread
{
	final MocaImpl impl;
	final String chatType;
	final String username;
	
	MessageUsersThread(MocaImpl impl, String chatType, String username)
	{
		super();
		
		this.impl = impl;
		this.chatType = chatType;
		this.username = username;
	}
	
	@Override
	public void run()
	{
		List<String> users = null;
		
		if (this.impl.autoPaginationEnabled)
		{
			users = MessageStore2.getInstance().listDistinctIds(this.chatType.equals("group"));
		}
		
		// MessageStore is used when auto pagination is off or when MessageStore2 returned null or
		// an empty list.
		if (users == null || users.size() == 0)
		{
			users = MessageStore.getInstance().getDistinctPeers(this.chatType.equals("group")); 
		}
		
		// A new list is built before it is handed to the handler thread.
		users = new ArrayList<String>(users);
		
		MocaImpl.handler.post(new MessageUsersCallback(this, users));
	}
}

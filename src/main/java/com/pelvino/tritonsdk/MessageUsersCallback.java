/*
 * Passes the peer ids gathered by a MessageUsersThread to the listener's onMessageUsers on the
 * handler thread, together with its user and chat type.
 */
package com.pelvino.tritonsdk;

import java.util.List;

class MessageUsersCallback implements Runnable
{
	final MessageUsersThread thread;
	final List users;
	
	MessageUsersCallback(MessageUsersThread thread, List users)
	{
		this.thread = thread;
		this.users = users;
	}
	
	@Override
	public void run()
	{
		this.thread.impl.listener.onMessageUsers(this.thread.username, this.thread.chatType, this.users);
	}
}

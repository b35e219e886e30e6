/*
 * Delivers a MessageCountThread's count to the listener's onMessageCount on the handler thread,
 * with its user, chat type and peer.
 */
package com.pelvino.tritonsdk;

class MessageCountCallback implements Runnable
{
	final MessageCountThread thread;
	final int count;
	
	MessageCountCallback(MessageCountThread thread, int count)
	{
		this.thread = thread;
		this.count = count;
	}
	
	@Override
	public void run()
	{
		this.thread.impl.listener.onMessageCount(this.thread.username, this.thread.chatType, this.thread.peerId, this.count);
	}
}

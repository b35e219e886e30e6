/*
 * Counts the stored messages for one user, chat type and peer on a background thread, then posts
 * the count to MocaImpl.handler in a MessageCountCallback, so the listener receives it on that
 * thread.
 */
package com.pelvino.tritonsdk;

class MessageCountThread extends Thread
{
	final MocaImpl impl;
	final String username;
	final String chatType;
	final String peerId;
	
	MessageCountThread(MocaImpl impl, String username, String chatType, String peerId)
	{
		super();
		
		this.impl = impl;
		this.username = username;
		this.chatType = chatType;
		this.peerId = peerId;
	}
	
	@Override
	public void run()
	{
		final int count = MessageStore.getInstance().countMessages(this.username, this.chatType, this.peerId);
		
		MocaImpl.handler.post(new MessageCountCallback(this, count));
	}
}

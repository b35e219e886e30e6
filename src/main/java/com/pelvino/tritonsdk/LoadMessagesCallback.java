/*
 * Hands a loaded page to the listener's onPaginationData on the handler thread, passing the
 * category and peerId from its LoadMessagesThread.
 */
package com.pelvino.tritonsdk;

import java.util.List;

class LoadMessagesCallback implements Runnable
{
	final LoadMessagesThread thread;
	final List messages;
	
	LoadMessagesCallback(LoadMessagesThread thread, List messages)
	{
		this.thread = thread;
		this.messages = messages;
	}
	
	@Override
	public void run()
	{
		this.thread.impl.listener.onPaginationData(this.thread.username, this.thread.page, this.thread.pageSize, this.thread.category, this.thread.peerId, this.messages);
	}
}

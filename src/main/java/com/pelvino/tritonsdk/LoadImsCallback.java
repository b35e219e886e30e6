/*
 * Delivers a loaded page of messages to the listener's onPaginationData on the handler thread,
 * with the request values from its LoadImsThread, then sets lastActivityTime to -1.
 */
package com.pelvino.tritonsdk;

import java.util.List;

class LoadImsCallback implements Runnable
{
	final LoadImsThread thread;
	final List messages;
	
	LoadImsCallback(LoadImsThread thread, List messages)
	{
		this.thread = thread;
		this.messages = messages;
	}
	
	@Override
	public void run()
	{
		this.thread.impl.listener.onPaginationData(this.thread.username, this.thread.page, this.thread.pageSize, this.thread.type, this.thread.filter, this.messages);
		
		this.thread.impl.lastActivityTime = -1;
	}
}

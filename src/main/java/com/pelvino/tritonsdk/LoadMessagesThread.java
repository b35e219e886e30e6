/*
 * Loads one page of messages on a background thread and posts them to MocaImpl.handler in a
 * LoadMessagesCallback. The category string is matched by substring: contact or group reads a
 * conversation page, all reads recent messages, and starmsg in either case reads starred messages
 * instead. Each record not marked for deletion becomes a MOCA_IM with its file info attached.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

class LoadMessagesThread extends Thread
{
	final MocaImpl impl;
	final String category;
	final String username;
	final int pageSize;
	final String peerId;
	final String filter;
	final int page;
	
	LoadMessagesThread(MocaImpl impl, String category, String username, int pageSize, String peerId, String filter, int page)
	{
		super();
		
		this.impl = impl;
		this.category = category;
		this.username = username;
		this.pageSize = pageSize;
		this.peerId = peerId;
		this.filter = filter;
		this.page = page;
	}
	
	@Override
	public void run()
	{
		List<MOCA_IM> messages = new ArrayList<MOCA_IM>();
		
		List<DB_Common.ImRecord> records = null;
		
		// Because these are contains checks, one category string can name several parts; a
		// category holding none of contact, group or all leaves records null, and an empty list is
		// posted.
		if (this.category.contains("contact") || this.category.contains("group"))
		{
			if (this.category.contains("starmsg"))
			{
				records = MessageStore.getInstance().getStarredMessages(this.username, this.pageSize, this.category, this.peerId, this.filter);
			}
			else
			{
				records = MessageStore.getInstance().getMessagesPage(this.username, this.page, this.pageSize, this.category, this.peerId, this.filter);
			}
		}
		else if (this.category.contains("all"))
		{
			if (this.category.contains("starmsg"))
			{
				records = MessageStore.getInstance().getStarredMessages(this.username, this.pageSize, this.category, this.peerId, this.filter);
			}
			else
			{
				records = MessageStore.getInstance().getRecentMessages(this.username, this.pageSize, this.filter);
			}
		}
		
		if (records != null && records.size() != 0)
		{
			MOCA_IM message;
			MOCA_DIRECTION_STATUS status;
			ContentValues values;
			
			for (DB_Common.ImRecord record : records)
			{
				if (record.mark4Delete)
				{
					continue;
				}
				
				boolean animate = false;
				
				message = new MOCA_IM(record, true);
				
				// The same 15000 ms rule as the IMS loader marks stale Sending messages UiFailed
				// in memory and in the store, but here autoDeleteRun is only read and never
				// cleared, and there is no paginationState check.
				if (message.status == MOCA_DIRECTION_STATUS.Sending && (this.impl.autoDeleteRun || System.currentTimeMillis() - message.time > 15000))
				{
					status = MOCA_DIRECTION_STATUS.UiFailed;
					
					message.status = status;
					
					values = new ContentValues();
					values.put(MessageStore.MessageColumn.Status.name(), status.ordinal());
					
					MessageStore.getInstance().update(values, message.imId);
					
					animate = true;
				}
				
				message.fileInfo = MOCA_FILE_INFO.get(message.imId, message.type, animate);
				
				messages.add(message);
			}
		}
		
		MocaImpl.handler.post(new LoadMessagesCallback(this, messages));
	}
}

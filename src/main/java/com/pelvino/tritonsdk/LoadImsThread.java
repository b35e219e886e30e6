/*
 * Loads one page of messages for a user on a background thread and posts the list to
 * MocaImpl.handler in a LoadImsCallback. The type picks the source: contact and group read a page
 * from MessageStore, and recent reads MessageStore2 when auto pagination is on and the
 * syncrecentims preference is true, falling back to MessageStore if that comes back empty. The
 * first recent load with auto pagination on copies its messages into MessageStore2 and sets
 * syncrecentims, which moves later recent loads over to MessageStore2.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

class LoadImsThread extends Thread
{
	final MocaImpl impl;
	final String username;
	final String type;
	final int page;
	final int pageSize;
	final String filter;
	
	LoadImsThread(MocaImpl impl, String username, String type, int page, int pageSize, String filter)
	{
		super();
		
		this.impl = impl;
		this.username = username;
		this.type = type;
		this.page = page;
		this.pageSize = pageSize;
		this.filter = filter;
	}
	
	@Override
	public void run()
	{
		List<MOCA_IM> messages = new ArrayList<MOCA_IM>();
		
		List<DB_Common.ImRecord> records = null;
		
		// Any other type leaves records null, and an empty list is still posted.
		switch (this.type)
		{
		case "contact":
		case "group":
		{
			records = MessageStore.getInstance().getMessagesPage(this.username, this.page, this.pageSize, this.type, this.filter, null);
			
			break;
		}
		case "recent":
		{
			if (this.impl.autoPaginationEnabled && StringUtils.parseBoolean(PrefsStore.getString("syncrecentims", "false"), false))
			{
				records = MessageStore2.getInstance().queryLatestMessages(this.username, this.pageSize, null);
				
				if (records.size() == 0)
				{
					records = MessageStore.getInstance().getRecentMessages(this.username, this.pageSize, null);
				}
			}
			else
			{
				records = MessageStore.getInstance().getRecentMessages(this.username, this.pageSize, null);
			}
			
			break;
		}
		default: break;
		}
		
		// Both stop flags for this user are cleared after the query for every type, before any
		// record is converted.
		MessageStore.getInstance().setCancelled(this.username, false);
		MessageStore2.getInstance().setInterrupted(this.username, false);
		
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
			
				// paginationState is shared with MocaImpl; once done is set, the remaining records
				// are dropped and only the messages built so far are posted.
				if (this.impl.paginationState.done)
				{
					break;
				}

				message = new MOCA_IM(record, true);
				
				boolean animate = false;
				
				// A message still Sending counts as failed when autoDeleteRun is set or it is over
				// 15000 ms old; one sent 20000 ms ago gives 20000 > 15000, so it becomes UiFailed
				// in memory and in the store, and its file info is fetched with animate true.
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
			
			if (this.impl.autoPaginationEnabled && this.type.equals("recent") && !StringUtils.parseBoolean(PrefsStore.getString("syncrecentims", "false"), false))
			{
				MessageStore2.getInstance().syncRecentMessages("sync", messages);
				
				PrefsStore.putString("syncrecentims", "true");
			}
			
			// Cleared only after a load that returned records, so the forced failure marking
			// applies to the first such load.
			this.impl.autoDeleteRun = false;
		}
		
		MocaImpl.handler.post(new LoadImsCallback(this, messages));
	}
}

/*
 * Reacts to finished REST requests according to their RequestType. It parses the XML response,
 * updates the contact store or account state, queues follow-up requests, and forwards results to
 * the session's listener or, through StatusDispatcher, to the MocaImplCB callback. Contact and IMS
 * syncs run as a chain: each response removes the next pending pair from account.attributes and
 * enqueues a request for it. When the list is empty, the chain ends with an initcompleted UI
 * notification. Because onCallStatus only posts, the responses are handled one at a time in
 * posting order.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Handles finished REST requests. Every response is processed on the MocaImpl.handler thread, and
 * any exception raised while handling it is logged.
 */
class ResponseHandler implements CallListener
{
	private static final String TAG = "an";
	
	private final MocaImpl session;
	private final MocaImplCB callback;

	private final long maxCacheSize = 1024 * 1024;
	
	protected ResponseHandler(MocaImpl session, MocaImplCB callback)
	{
		this.session = session;
		this.callback = callback;
	}
	
	/**
	 * Builds the parameter map carried by each PendingRequest: status is always success, httptype
	 * holds the given type, and action is added only when it is not empty. For example,
	 * buildParams("initcompleted", null) yields just status and httptype.
	 */
	private HashMap<String, String> buildParams(String httpType, String action)
	{
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("status", "success");
		params.put("httptype", httpType);
		
		if (!TextUtils.isEmpty(action))
		{
			params.put("action", action);
		}
		
		return params;
	}
	
	/**
	 * success covers only codes 200 to 299, so a 304 counts as failure and skips every parsing
	 * branch; the chain step for contact syncs still runs whatever the status.
	 */
	private void handleResponse(final RequestTask task, boolean isResponseCached, final int statusCode, final String reason, final String responseData)
	{
		final boolean success = statusCode >= 200 && statusCode < 300;
		
		boolean handled = false;
		
		switch (task.owner)
		{
		case GET_ALL_CONTACTS:
		case SYNC_ALL_CONTACTS:
		{
			// fullsync for GET_ALL_CONTACTS and deltasync for SYNC_ALL_CONTACTS; it picks the
			// follow-up request type and is sent as the action parameter.
			final String requestType = task.owner == RequestType.GET_ALL_CONTACTS ? "fullsync" : "deltasync";
			
			// Removing index 0 on each response walks account.attributes in order, one request per
			// response. If the removed pair's second value is empty, nothing is enqueued and
			// handled stays false, so this response neither advances nor ends the chain.
			if (MocaImpl.account.attributes.size() != 0)
			{
				final Pair<String, String> pair = MocaImpl.account.attributes.remove(0);
				
				if (!TextUtils.isEmpty(pair.second))
				{
					if (requestType.equals("fullsync"))
					{
						final RequestTask request = RequestBuilder.buildRequest(RequestType.GET_ALL_CONTACTS, pair.second, pair.first);
						// The subtype is carried in extras so that the response to this request
						// can be routed by MocaInitUrlType below.
						request.extras.put("subtype", pair.first);
						
						final RequestQueue queue = RequestQueue.getInstance();
						queue.enqueue(request);
					}
					else
					{
						final RequestTask request = RequestBuilder.buildRequest(RequestType.SYNC_ALL_CONTACTS, pair.second, pair.first);
						request.extras.put("subtype", pair.first);
						
						final RequestQueue queue = RequestQueue.getInstance();
						queue.enqueue(request);
					}
				}
			}
			else
			{
				// handled is set only when no pairs remain, and this triggers the initcompleted
				// notification after the switch.
				handled = true;
			}

			if (success && !TextUtils.isEmpty(responseData))
			{
				final String urlType = task.extras.get("subtype");
				final MocaSettings.MocaInitUrlType xmlType = MocaSettings.MocaInitUrlType.get(urlType);
				
				// GroupIms, P2pIms and AllContacts pass the raw XML to the callback through
				// StatusDispatcher, each under its own negative request id;
				// AllGroupsAndGroupContact is parsed and merged here.
				switch (xmlType)
				{
				case GroupIms:
				{
					MocaCommon.PendingRequest groupImsRequest = new MocaCommon.PendingRequest(
							-11005, MocaCommon.ServerCommand.MULTIPLE_GROUP_IMS, true, responseData, buildParams(urlType, requestType));
					
					StatusDispatcher.enqueue(callback, groupImsRequest);
					
					break;
				}
				case P2pIms:
				{
					MocaCommon.PendingRequest imsRequest = new MocaCommon.PendingRequest(
							-11004, MocaCommon.ServerCommand.GET_IMS, true, responseData, buildParams(urlType, requestType));
					
					StatusDispatcher.enqueue(callback, imsRequest);
					
					break;
				}
				case AllContacts:
				{
					// Marks the account busy and reports the REST status before the contact
					// payload is queued.
					MocaImpl.account.busy = true;
					
					session.onRestStatusChanged(true, "success");
					
					MocaCommon.PendingRequest contactRequest = new MocaCommon.PendingRequest(
							-11001, MocaCommon.ServerCommand.GET_CONTACTS, true, responseData, buildParams(urlType, requestType));
					
					StatusDispatcher.enqueue(callback, contactRequest);
					
					break;
				}
				case AllGroupsAndGroupContact:
				{
					final List<MOCA_GROUP_CONTACT> groups = TritonXmlParser.parseGroupContacts("groups", responseData);
					final List<MOCA_GROUP_CONTACT> groupContacts = TritonXmlParser.parseGroupContacts("groupcontacts", responseData);

					MOCA_GROUP_CONTACT groupContact, group;
					
					// Copies each group contact's name and role from the group with the same id. A
					// matched group is removed from the list, so a later group contact with the
					// same group id finds no match and keeps the name and role it was parsed with.
					for (int i = 0; i < groupContacts.size(); i++)
					{
						groupContact = groupContacts.get(i);
						
						for (int j = groups.size() - 1; j >= 0; j--)
						{
							group = groups.get(j);
							
							if (group.groupId.equals(groupContact.groupId))
							{
								groupContact.groupName = group.groupName;
								// The role is owner when the mobile number is the current user's,
								// moderator when groupTag contains the account's user id, and
								// participant otherwise.
								groupContact.role = MocaImpl.isCurrentUser(groupContact.mobileNo) ? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER : groupContact.groupTag.contains(MocaImpl.account.getUserId()) ? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR : MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
								
								groups.remove(j);
								
								break;
							}
						}
					}
					
					this.callback.applyGroupContacts("addgroupaddparty", groupContacts, -1L);
					
					break;
				}
				default: break;
				}
			}
			
			break;
		}
		case GET_CONTACTS_PRESENCE_REST:
		{
			if (success && !TextUtils.isEmpty(responseData))
			{
				// For each parsed contact that already exists in ContactDatabase, only the
				// presence fields that differ are written; contacts not in the database are
				// skipped, and the contacts are refreshed once after every update.
				final List<MOCA_CONTACT> contacts = TritonXmlParser.parseContactsPresence(MocaCommon.ServerCommand.GET_PRESENCE_CONTACTS, responseData);
				
				MOCA_CONTACT contact;
				DB_Common.ContactRecord record;
				ContentValues values;
				
				for (int i = 0; i < contacts.size(); i++)
				{
					contact = contacts.get(i);
					
					record = ContactDatabase.getInstance().getContact(contact.mobileNo);
					
					if (record != null)
					{
						values = record.appendPresenceDiff(new ContentValues(), contact);
						
						if (values.size() != 0)
						{
							ContactDatabase.getInstance().updateContact(values, contact.mobileNo);
						}
					}
				}
				
				session.refreshContacts(false, true);
			}
			
			break;
		}
		case GET_CONTACTS_LOCATION_REST:
		{
			if (success && !TextUtils.isEmpty(responseData))
			{
				// The response is wrapped in a root element, as the call logs and dial plans are,
				// so that several top-level elements parse as one XML document.
				final String data = "<root>" + responseData + "</root>";
				
				final List<MocaSettings.MOCA_LOCATION> locations = TritonXmlParser.parseLocations(MocaCommon.ServerCommand.GET_CONTACTS_LOCATION, data);

				session.listener.onLocations(locations);
			}
			
			break;
		}
		case GET_ALL_RECORDINGS:
		{
			if (success && !TextUtils.isEmpty(responseData))
			{
				final List<MocaSettings.MOCA_RECORDING> recordings = TritonXmlParser.parseRecordings(MocaCommon.ServerCommand.GET_ALL_RECORDINGS, responseData);
				
				session.listener.onRecordings(recordings);
			}
			
			break;
		}
		case CALL_LOGS:
		{
			if (success && !TextUtils.isEmpty(responseData))
			{
				final String data = "<root>" + responseData + "</root>";
				
				final List<MocaSettings.MOCA_CALL_LOG> callLogs = TritonXmlParser.parseCallLogs(MocaCommon.ServerCommand.HTTP_RESPONSE_PARSER, data);
				
				session.listener.onCallLogs(callLogs);
			}
			
			break;
		}
		case LIST_OF_SPECIAL_DIAL_PLANS:
		{
			if (success && !TextUtils.isEmpty(responseData))
			{
				// Check if the server reports a failure
				boolean failed = responseData.contains("<status>failure</status>");
				
				// Returning here also skips the guest and initcompleted check after the switch.
				if (failed == true) 
				{
					// Cancel any further processing
					return;
				}
			
				final String data = "<root>" + responseData + "</root>";
				
				final List<MocaSettings.SpecialDialPlan> dialPlans = TritonXmlParser.parseSpecialDialPlans(MocaCommon.ServerCommand.HTTP_RESPONSE_PARSER, data);
				
				// An empty list produces no onSpecialDialPlans callback at all.
				if (dialPlans.size() != 0)
				{
					session.listener.onSpecialDialPlans(true, dialPlans);
				}
			}
			
			break;
		}
		case FORGET_PASSWORD:
		{
			if (success && !TextUtils.isEmpty(responseData))
			{
				// true when the body contains the text success anywhere.
				session.listener.onForgetPassword(responseData.contains("success"));
			}
			
			break;
		}
		case GET_CUSTOM_PICTURE:
		case GET_GROUP_PICTURE:
		{
			if (success && !TextUtils.isEmpty(responseData))
			{
				// lastSync is updated before parsing, so it changes even when no picture entries
				// are found.
				MocaImpl.account.lastSync = System.currentTimeMillis();
				
				final LinkedHashMap<String, Object> tree = TritonXmlParser.parseTree(responseData);
				
				final boolean isGroup = task.owner == RequestType.GET_GROUP_PICTURE;
				
				final Set<String> keys = tree.keySet();
				
				final HashMap<String, String> customPictures = new HashMap<String, String>();
				
				LinkedHashMap<String, Object> map;
				Object value;
				
				// Each map-valued child of the tree is one picture entry. The key is g plus gid
				// for groups or c plus ctusername for contacts, so gid 42 gives key g42, and the
				// value is picdata converted to a string.
				for (String key : keys)
				{
					value = tree.get(key);
					
					if (value instanceof LinkedHashMap)
					{
						map = (LinkedHashMap<String, Object>)value;
						
						customPictures.put(isGroup ? "g" + map.get("gid") : "c" + map.get("ctusername"), map.get("picdata") + "");
					}
				}
				
				if (customPictures.size() != 0)
				{
					this.callback.queueCustomPictures(customPictures);
				}
			}
			
			break;
		}
		case NIRVANA_INVITE_PARTIES:
		{
			// Only a failure is reported; a 2xx response does nothing in this case.
			if (!success)
			{
				session.listener.onErrorOccurred("invite", -1, "InvitePartyFailed");
			}
		}
		default: break;
		}
		
		// Runs when the contact chain has finished, or when a guest session still awaits its self
		// picture; clearing requestSelfPic lets a guest trigger this only once. It records the
		// login with lastCheck and queues an initcompleted UI notification that carries this
		// response's success flag.
		if (handled || (MocaImpl.account.guest.isOn && MocaImpl.account.guest.requestSelfPic))
		{
			MocaImpl.account.guest.requestSelfPic = false;
			
			final long value = MocaImpl.account.lastCheck;
			
			MocaImpl.account.recordLogin(TAG + "->" + task.owner, value);
			
			final MocaCommon.PendingRequest request = new MocaCommon.PendingRequest(-11050, MocaCommon.ServerCommand.UI_NOTIFY, success, "<uinotify></uinotify>", buildParams("initcompleted", null));
			
			StatusDispatcher.enqueue(this.callback, request);
		}
	}
	
	@Override
	public void onCallStatus(final RequestTask task, final boolean isResponseCached, final int statusCode, final String reason, final String responseData)
	{
		// The parameters are final so the anonymous Runnable can capture them, and the response is
		// handled after onCallStatus has returned.
		MocaImpl.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					handleResponse(task, isResponseCached, statusCode, reason, responseData);
				}
				catch (Exception e)
				{
					Log.e(TAG, "Failed to handle response for " + task.owner, e);
				}
			}
		});
	}
}

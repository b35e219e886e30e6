/*
 * Presents a selectable contact list and, once the user confirms, applies one of many actions to
 * the chosen contacts: forwarding chat messages or files, sharing contact cards, building groups
 * or conferences, transferring or forwarding calls, filling meeting participants or saving status
 * privacy. setArguments derives the PickerType from the argument's runtime type or from a key map.
 * onStart then sets the title, the selection limit and the buttons for that type, and refresh
 * builds the rows through loadContacts into a ContactsPickerAdapter. A tap on OK or audio runs the
 * click animation, then onActionDone and performAction, which dispatches by type; finishAction
 * navigates away only when the chosen action reports success. The static fields instance,
 * maxSelection, lastEvent and discardDialog outlive any single picker and are shared across
 * instances.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.CallInfo;
import com.pelvino.triton.ChatHelper.Contact;
import com.pelvino.triton.ChatHelper.FileInfo;
import com.pelvino.triton.ChatHelper.FileItem;
import com.pelvino.triton.ChatHelper.GroupInfo;
import com.pelvino.triton.ChatHelper.ImMessage;
import com.pelvino.triton.ChatHelper.MediaItem;
import com.pelvino.triton.ChatHelper.MeetingInfo;
import com.pelvino.triton.ChatHelper.MessageStatus;
import com.pelvino.triton.ChatHelper.MessageKind;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.ChatHelper.ParticipantEntry;
import com.pelvino.triton.ChatHelper.ProfileAction;
import com.pelvino.triton.ChatHelper.ResizeRequest;
import com.pelvino.triton.ChatHelper.ScreenType;
import com.pelvino.triton.ChatHelper.SettingsKey;
import com.pelvino.triton.apputils.AnimatedClickListener;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.CallStateListener;
import com.pelvino.triton.apputils.ContactShare;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ForwardMessage;
import com.pelvino.triton.apputils.ImageLoader.ImageRequest;
import com.pelvino.triton.apputils.ImageResizer;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LinkMessage;
import com.pelvino.triton.apputils.LocationInfo;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ViewFeedback;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.emoji.Emojicon;
import com.pelvino.triton.media.VideoPlayer;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class ContactsPickerFragment extends BaseFragment implements View.OnClickListener, ViewFeedback.ClickCallback, AnimatedClickListener.AnimationCallback {

    /**
     * Picker modes. The mode decides how loadContacts builds the rows, what onStart puts in the
     * title and buttons, and which branch performAction runs on confirm.
     */
    public static enum PickerType {
        None,
        ChatForward,
        GalleryForward,
        AddContactToGroup,
        GroupCall,
        GroupAudioCall,
        GroupVideoCall,
        BlastMessage,
        FileShare,
        ShareContact,
        CreateMeeting,
        CallTransfer,
        FabAction,
        ShareFromContact,
        MyStatusPrivacyContact,
        CallForwardTo,
        CallForwardExclusion,
        SendRecordedUrl;

        /**
         * Looks up a constant by name, ignoring case, so "groupvideocall" gives GroupVideoCall.
         * Null, empty or unmatched names give None. setArguments also passes a forwarded message's
         * id through here to detect blast mode.
         */
        static PickerType fromName(String name) {
            if (!TextUtils.isEmpty(name)) {
                name = name.toLowerCase();
                for (PickerType pt : PickerType.values()) {
                    // String concatenation uses the enum's toString, which for these constants is
                    // the declared name.
                    String typeName = ("" + pt).toLowerCase();
                    if (typeName.equals(name)) {
                        return pt;
                    }
                }
            }
            return None;
        }
    }

    private static final String TAG = ContactsPickerFragment.class.getSimpleName();

    /**
     * Selection limit that onStart sets per type: 1 for call transfer, call forward target and
     * FabAction, 64 for group calls and forward exclusion, and 256 for groups and forwarding. It
     * starts at -1. Because it is static, a type that does not set it, such as ShareContact or
     * CreateMeeting, keeps the value left by the previous picker.
     */
    public static int maxSelection = -1;
    /**
     * Last lifecycle event, kept static so it survives a new fragment instance. onStart hands it
     * to refresh. After a pause the value stays "onPause", and refreshList then keeps the current
     * selection instead of reloading the contacts.
     */
    private static String lastEvent = "";
    /**
     * Held statically so that dismissDialog, called from onPause, can close a discard prompt that
     * is still open.
     */
    private static AlertDialog discardDialog = null;

	private PickerType pickerType = PickerType.None;
	private ArrayList<ChatMessage> forwardMessages;
	private MediaItem galleryItem;
	/**
	 * groupId starts empty and sessionId null. setArguments overwrites both from the map, and
	 * either can become null there when a key is absent.
	 */
	private String groupId = "", sessionId = null;
	/**
	 * forWhat and extra are normalized to "" by setArguments, because loadContacts, finishAction
	 * and the action helpers call equals and split on them directly.
	 */
	private String forWhat = "", extra = "", privacy = "", forwardTo = "";
	private MeetingInfo meetingInfo;
	private ContactsPickerAdapter contactList = null;
	private ContactsAdapter selectedAdapter = null;
	/**
	 * Rows handed to the adapter, including header rows made by Contact.createHeader. loadContacts
	 * and filterContacts may replace the list object with the result of getContacts instead of
	 * refilling it.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	private final List<String> selectedIds = new ArrayList<String>();
	private boolean searchFlag = false;
	private String searchText = "";
	private Contact shareContact;
	private String title, subtitle;
	private boolean myStatusMode = false;
	private RelativeLayout statusContainer;
	private boolean videoCall = false;
	/**
	 * 1 when sessionId names an existing call, 0 when it does not. Only the group-call setup in
	 * onStart changes it. updateSendButton hides OK on an empty selection only while this is
	 * nonzero.
	 */
	private int groupExists = 1;
	private ListView contactListView;
	private TextView noContactsText, contactTitle;
	private ImageButton audioButton, okButton;
	private RecyclerView selectedList;

	/**
	 * Set in onAttach. getInstance and isPickerShowing read it.
	 */
	private static ContactsPickerFragment instance = null;

	private ContactShare[] shareContacts;
	private ImageView selectionIcon;
	private PopupMenu2 selectionPopup = null;
	private List<PopupMenu2.MenuItem2> popupItems = new ArrayList<PopupMenu2.MenuItem2>();

	/**
	 * contentType marks the screen type. Its ordinal is also what several toasts here pass as
	 * their second argument.
	 */
	public ContactsPickerFragment() {
		contentType = ScreenType.ContactsPicker;
	}
	
	/**
	 * pickerType is reset to None before going back. If the back press reaches
	 * onBackPressedWithConfirm again, none of its type branches match and it returns false, so the
	 * discard dialog does not reopen.
	 */
	private void onDiscard(DialogInterface dialog, int id) {
		dialog.cancel();
		pickerType = PickerType.None;
		MainActivity.getInstance().onBackPressed();
	}

	/**
	 * For the three group-call types, refuses to open when the call found for sessionId is marked
	 * full and shows a toast instead. Otherwise it defers to openPicker with null forWhat and
	 * extra, which setArguments turns into "".
	 */
	public static void launchPicker(PickerType pickerType, String groupId, String sessionId) {
		if (pickerType == PickerType.GroupCall || pickerType == PickerType.GroupVideoCall || pickerType == PickerType.GroupAudioCall) {
			CallInfo gCall = AppController.getInstance().findCall(sessionId, sessionId);
			if (gCall != null && gCall.isFull) {
				ToastHelper.showToastWithDuration("Maximum participants size is 8", -1);
				return;
			}
		}
		openPicker(pickerType, groupId, sessionId, null, null);
	}

	/**
	 * Use to call contacts picker fragment
	 */
	public static void openPicker(PickerType pickerType, String groupId, String sessionId, String forWhat, String extra) {
		// These keys are the same ones setArguments reads. The type travels as the enum's name and
		// is turned back into a constant by PickerType.fromName.
		HashMap<String, String> values = new HashMap<>();
		values.put("type", "" + pickerType);
		values.put("gid", groupId);
		values.put("sessionid", sessionId);
		values.put("forwhat", forWhat);
		values.put("extra", extra);

		MainActivity.getInstance().showScreen(ScreenType.ContactsPicker, values);
	}

	/**
	 * Runs only after performAction's helper returned true, and navigates according to the type.
	 * Branch order matters: the sessionId check comes before SendRecordedUrl and the call-forward
	 * types, so those types go back through the sessionId branch whenever a session is set.
	 * AddContactToGroup navigates here only for "New Group".
	 */
	private void finishAction() {
		if (pickerType == PickerType.AddContactToGroup) {
			if (forWhat.equalsIgnoreCase("New Group")) {
				// Finds the new group's chat contact by its group key. If it is not stored yet, a
				// contact is created from the temporary id and bound to groupId so the chat screen
				// has something to open.
				Contact group = AppController.getInstance().findContact(AppController.toGroupKey(groupId));
				if (group == null) {
					group = AppController.getInstance().getOrCreateContact("", AppUtils.extractTempId(groupId), groupId);
					group.groupId = groupId;
				}
				MainActivity.getInstance().showScreen(ScreenType.ChatView, group);
			}
		} else if (pickerType == PickerType.CreateMeeting) {
			MainActivity.getInstance().showScreen(ScreenType.CreateMeeting, meetingInfo);
		} else if (pickerType == PickerType.GalleryForward || pickerType == PickerType.ChatForward) {
			// With a single recipient, forwardChat or forwardFiles has already opened that chat.
			// Only multi-recipient forwards therefore return to the previous screen here.
			if (contactList.getSelectedKeys().size() > 1) {
				LanguageManager.getLocalized("", "Sending messages");
				ToastHelper.showToastWithDuration("Sending messages", contentType.ordinal());
				MainActivity.getInstance().navigateBack(TAG + "=>GalleryForward");
			}
		} else if (pickerType == PickerType.ShareFromContact) {
			MainActivity.getInstance().navigateBack(TAG + "=>ShareFromContact");
		} else if (pickerType == PickerType.GroupCall || pickerType == PickerType.GroupAudioCall || pickerType == PickerType.GroupVideoCall) {
			MainActivity.getInstance().navigateBack(TAG + "=>GroupAv");
		}
		else if (!TextUtils.isEmpty(sessionId)) {
			MainActivity.getInstance().navigateBack(TAG + "=>sessionId");
		} else if (pickerType == PickerType.SendRecordedUrl) {
			MainActivity.getInstance().navigateBack(TAG + "=>SendRecordedUrl");
		} else if(pickerType == PickerType.CallForwardTo || pickerType == PickerType.CallForwardExclusion) {
			MainActivity.getInstance().navigateBack(TAG + "=>CallForward");
		}
	}

	/**
	 * Each case calls a helper whose boolean decides whether finishAction runs. FabAction, and the
	 * status-mode paths of GalleryForward, return directly and skip finishAction. BlastMessage
	 * opens the chat view with the selected contacts and leaves showScreen false.
	 */
	private void performAction() {
		boolean showScreen = false;
		List<Contact> items;
		SettingsKey key;
		switch (pickerType) {
			case GroupCall:
			case GroupAudioCall:
			case GroupVideoCall:
				showScreen = addConferenceParticipants();
				break;
			case AddContactToGroup:
				showScreen = addContactsToGroup();
				break;
			case ShareContact:
				showScreen = shareContact();
				break;
			case CreateMeeting:
				showScreen = fillMeetingParticipants();
				break;
			case CallTransfer:
				showScreen = transferCall();
				break;
			case CallForwardTo:
			case CallForwardExclusion:
				// Both call-forward modes store the selected keys through the same setter; only
				// the settings key differs.
				key = pickerType == PickerType.CallForwardTo ? SettingsKey.CC_CF_CallForwardTo : SettingsKey.CC_CF_CallForwardExclusionList;
				showScreen = SettingsManager.getInstance().setCallForwardTargets(key, contactList.getSelectedKeys());
				break;
			case FabAction:
				startChatOrCall();
				return;
			case GalleryForward:
				// The gallery item is turned into forwardMessages in one of three shapes: a
				// multi-file share, a text share, or the item's own single path.
				if (galleryItem != null) {
					forwardMessages = new ArrayList<ChatMessage>();
					// A multi-file share carries one path per line of its text. For example
					// "a.jpg\nb.pdf" yields two file messages, each typed by
					// FileInfo.getMessageType. A path with no known type is sent as FtFile if it
					// is readable, and otherwise keeps MessageType.None.
					if (galleryItem.message != null && galleryItem.message.hasFlag("CESHAREMFILE")) {
						StringTokenizer split = new StringTokenizer(galleryItem.message.text, "\n");
						while (split.hasMoreTokens()) {
							String file = split.nextToken();
							ChatMessage forwardMessage = new ChatMessage();
							forwardMessage.text = file;
							forwardMessage.attachment = new FileInfo(true, file);
							forwardMessage.type = FileInfo.getMessageType(file);
							if (forwardMessage.type == MessageType.None) {
								if (FileUtils2.isReadableFile(file)) {
									forwardMessage.type = MessageType.FtFile;
								}
							}
							forwardMessages.add(forwardMessage);
						}
						showScreen = forwardFiles();
					} else if (galleryItem.message != null && galleryItem.message.hasFlag("CESHARETXT")) {
						// In status mode a shared text goes to the status composer as its text,
						// and nothing is forwarded.
						if (myStatusMode) {
							if (galleryItem.message.hasFlag("CESHARETXT")) {
								HashMap<String, String> values = MessageHelper.toMap("statusmsg", galleryItem.message.text);
								MainActivity.getInstance().showScreen(ScreenType.MyStatusCompose, values);
							}

							return;
						}
						forwardMessages.add(galleryItem.message);
						showScreen = forwardChat();
					} else {
						// Any other gallery item forwards its own path as a single file message,
						// typed the same way as the multi-file entries.
						ChatMessage forwardMessage = new ChatMessage();
						forwardMessage.text = galleryItem.path;
						forwardMessage.attachment = new FileInfo(true, galleryItem.path);
						forwardMessage.type = FileInfo.getMessageType(galleryItem.path);
						if (forwardMessage.type == MessageType.None) {
							if (FileUtils2.isReadableFile(galleryItem.path)) {
								forwardMessage.type = MessageType.FtFile;
							}
						}
						forwardMessages.add(forwardMessage);
						showScreen = forwardFiles();
					}
					// In status mode the file path stops here, so finishAction does not run.
					// forwardFiles has already queued the files with myStatusSelected set.
					if (myStatusMode) {
						if (galleryItem.message != null && galleryItem.message.hasFlag("CESHARETXT")) {
							HashMap<String, String> values = MessageHelper.toMap("statusmsg", galleryItem.message.text);
							MainActivity.getInstance().showScreen(ScreenType.MyStatusCompose, values);
						}
						return;
					}
				}
				break;
			case ChatForward:
				showScreen = forwardChat();
				break;
			case ShareFromContact:
				showScreen = shareContacts();
				break;
			case BlastMessage:
				items = contactList.getSelectedItems();
				MainActivity.getInstance().showScreen(ScreenType.ChatView, items);
				break;
			case SendRecordedUrl:
				showScreen = sendRecordedUrl(contactList.getSelectedKeys());
				break;
			case MyStatusPrivacyContact:
				// A privacy value equal to EXCLUDE_SELECTED_CONTACTS, ignoring case, stores the
				// selection as the exclusion list. Any other non-empty value stores it as the
				// only-selected list. An empty value saves nothing and the picker stays open.
				if (!TextUtils.isEmpty(privacy)) {
					MocaSettings.MOCA_PRIVACY_TYPE type = MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS;
					if (privacy.equalsIgnoreCase(type.name())) {
						SettingsManager.getInstance().updatePrivacy(MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS,
								contactList.getSelectedItems());
					} else {
						SettingsManager.getInstance().updatePrivacy(MocaSettings.MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS,
								contactList.getSelectedItems());
					}

					showScreen = true;
				}
				break;
			default:
				break;
		}
		if (showScreen) {
			finishAction();
		}
	}

	/**
	 * Builds the local copy of a message that sendMessage has just sent. IM XML is parsed. Other
	 * text is tried against the parsers in a fixed order (location, contact card, meeting, link,
	 * emoticon, forward); the first that returns non-null sets the type. If none matches, the type
	 * passed in stays.
	 */
	private ChatMessage buildMessage(String id, String text, MessageType type, FileInfo fileInfo) {
		ChatMessage ret = new ChatMessage();
		ret.id = id;
		ret.text = text;
		ret.type = type;
		if (MessageHelper.isImXml(text)) {
			if (ret.imMessage == null) {
				ret.imMessage = ImMessage.parse(text);
			}

			if (ret.imMessage != null) {
				// Only type-0 IMs are unpacked. sendMessage builds them with
				// ChatViewController.messageMode as the kind. A message with a kind gets its
				// extras applied, and one with kind None shows just its body.
				if (ret.imMessage.type == 0) {
					if (ret.imMessage.kind != MessageKind.None) {
						ret.applyParsedExtras();
					} else {
						ret.text = ret.imMessage.body;
					}
				}
			} else {
				// When the XML cannot be parsed, the message is marked unsupported and a fixed
				// notice replaces its text.
				ret.isUnsupported = true;
				ret.text = "This message not supported in this version";
			}
		} else {
			ret.location = LocationInfo.parseLocationMessage(text);
			if (ret.location != null) {
				ret.type = MessageType.ShareLocation;
			} else {
				ret.contactShare = ContactShare.parse(text);
				if (ret.contactShare != null) {
					ret.type = MessageType.ShareContact;
				} else {
					ret.meeting = com.pelvino.triton.apputils.MeetingInfo.parse(text);
					if (ret.meeting != null) {
						ret.type = MessageType.ScheduleMeeting;
					} else {
						ret.linkMessage = LinkMessage.parse(text);
						if (ret.linkMessage != null) {
							ret.type = MessageType.Url;
						} else {
							ret.emoticon = Emojicon.fromText(text);
							if (ret.emoticon != null) {
								ret.type = MessageType.Emoticon;
							} else {
								ret.forward = ForwardMessage.parse(text);
								if (ret.forward != null) {
									ret.type = MessageType.ForwardMessage;
								}
							}
						}
					}
				}
			}
		}
		// The message list shows rawText (the text as written), as for the chat's own sends.
		ret.rawText = ret.text;
		// The copy is stamped with the current time and the Sending status. The attachment is null
		// for the IM sends made from this class.
		ret.time = System.currentTimeMillis();
		ret.status = MessageStatus.Sending;
		ret.attachment = fileInfo;
		return ret;
	}

	/**
	 * Rebuilds the rows for the current mode, starting from empty lists. Unless the mode is
	 * SendRecordedUrl, or a group call opened with forWhat "groupcall", the rows are then
	 * regrouped under the Recent chats, Frequently contacted and Other contacts headers.
	 */
	private void loadContacts() {
		selectedIds.clear();
		contacts.clear();

		switch (pickerType) {
		case SendRecordedUrl:
			// The rows are exactly the comma-separated keys in extra, in order, with no headers
			// added later.
			for (String contactKey : TextUtils.split(extra, ",")) {
				Contact contact = AppController.getInstance().findContact(contactKey);
				contacts.add(contact);
			}
			break;
		case GroupCall:
		case GroupAudioCall:
		case GroupVideoCall: {
			// A group call with no groupId starts from all contacts, minus groups, hidden entries
			// and the own login id. The loop walks backwards so that removals do not shift indexes
			// still to be visited.
			if (isNewGroup()) {
				String self = MainActivity.accountInfo.getLoginId();
				contacts = AppController.getInstance().getContacts(true);
				for (int i = contacts.size() - 1; i >= 0; i--) {
					Contact contact = contacts.get(i);
					if (contact.isGroup || contact.isHidden || contact.mobileNo.equals(self)) {
						contacts.remove(i);
					}
				}
			}
			// Each group member, sorted by name, replaces its matching row in place (remove, then
			// insert at the same index), or is appended when no row matches. The stored contact is
			// preferred over the member record. For example, members Bob and Ann on an empty list
			// give [group header, Ann, Bob] once the header goes in at index 0.
			if (!TextUtils.isEmpty(groupId)) {
				List<Contact> selected = CallHelper.getGroupContacts(groupId);
				ChatHelper.sortContactsByName(selected);
				int j = 0;
				for (int k = 0; k < selected.size(); k++) {
					Contact c = selected.get(k);
					int index = -1;
					for (int i = 0; i < contacts.size(); i++) {
						if (contacts.get(i).mobileNo.equals(c.mobileNo)) {
							index = i;
							contacts.remove(index);
							break;
						}
					}
					Contact storedContact = AppController.getInstance().findContact(c.mobileNo);
					if (index == -1) {
						index = contacts.size();
					}
					if (storedContact != null) {
						insertContact(index, storedContact);
					} else {
						insertContact(index, c);
					}

					j++;
				}
				if (isNewGroup()) {
					// add an item in the next position after the selected items in the picker
					Contact header = Contact.createHeader("Other contacts");
					insertContact(j, header);
				}
				// add the header
				GroupInfo group = AppController.getInstance().findGroup(groupId);
				Contact header = Contact.createHeader(group.groupName);
				insertContact(0, header);
			}

			// Drops people already in the active call: participants whose status is not "left",
			// the left members of a conference this user owns, and the host of a one-to-one call.
			CallInfo call = AppController.getInstance().findCall(sessionId, null);
			if (call != null) {
				if (call.participants != null) {
					for (int p = 0; p < call.participants.size(); p++) {
						ParticipantEntry participant = call.participants.get(p);
						for (Contact pc : contacts) {
							if (participant.id.equals(pc.mobileNo) && !participant.status.equals("left")) {
								// break follows the removal at once, because continuing a for-each
								// over a list that has just changed throws
								// ConcurrentModificationException.
								contacts.remove(pc);
								break;
							}
						}
					}
				}
				// Check for owned conference. Remove the left contact
				if (call.isConference && call.isOwnerMode) {
					for (int p = 0; p < call.leftMembers.size(); p++) {
						String leftId = call.leftMembers.get(p);
						for (Contact pc : contacts) {
							if (leftId.equals(pc.mobileNo)) {
								contacts.remove(pc);
								break;
							}
						}
					}
				}
				// Remove host key in case of 1-to-1 call
				if (!call.isConference) {
					for (Contact pc : contacts) {
						if (call.hostNumber.equals(pc.mobileNo)) {
							contacts.remove(pc);
							break;
						}
					}
				}
			}

			break;
		}
		case AddContactToGroup:
		case CreateMeeting:
		case CallForwardTo:
		case CallForwardExclusion:
		case FabAction: {
			// FabAction for a chat lists groups too, through filterContacts. For a call it lists
			// individual contacts only.
			if (pickerType == PickerType.FabAction && forWhat.equals("chat")) {
				filterContacts();
				break;
			}
			contacts = AppController.getInstance().getContacts(true);
			String self = MainActivity.accountInfo.getLoginId();
			for (int i = contacts.size() - 1; i >= 0; i--) {
				Contact contact = contacts.get(i);
				if (contact.isGroup || contact.isHidden || contact.mobileNo.equals(self)) {
					contacts.remove(i);
				}
			}
			// Also drops contacts whose number appears inside the number of a member of groupId.
			// The check is contains, not equals, so a member "+15551234" also removes a contact
			// stored as "5551234".
			List<Contact> groups = CallHelper.getGroupContacts(groupId);
			for (int n = 0; n < groups.size(); n++) {
				for (int i = contacts.size() - 1; i >= 0; i--) {
					Contact contact = groups.get(n);
					if (contact.mobileNo.contains(contacts.get(i).mobileNo)) {
						contacts.remove(i);
					}
				}
			}
			break;
		}
		case ShareContact: {
			// && binds tighter than ||, so the comparison with shareContact is evaluated only when
			// forWhat is not BlastMessage. In that case the contact whose chat receives the cards
			// is left out of the list.
			contacts = AppController.getInstance().getContacts(false);
			String self = MainActivity.accountInfo.getLoginId();
			for (int i = contacts.size() - 1; i >= 0; i--) {
				Contact contact = contacts.get(i);
				if (contact.isHidden || contact.mobileNo.equals(self)
						|| !forWhat.equals("" + PickerType.BlastMessage) && contact.mobileNo.equals(shareContact.mobileNo)) {
					contacts.remove(i);
				}
			}
			break;
		}
		case CallTransfer: {
			// The transfer list excludes self and the call's host. With no call, hostKey stays
			// null; equals(null) is false, so no extra row is removed.
			String hostKey = null;
			CallInfo call = AppController.getInstance().findCall(sessionId, null);
			if (call != null) {
				hostKey = call.hostNumber;
			}
			contacts = AppController.getInstance().getContacts(false);
			String self = MainActivity.accountInfo.getLoginId();
			for (int i = contacts.size() - 1; i >= 0; i--) {
				Contact contact = contacts.get(i);
				if (contact.isHidden || contact.mobileNo.equals(self) || contact.mobileNo.equals(hostKey)) {
					contacts.remove(i);
				}
			}
			break;
		}
		default:
			filterContacts();
			break;
		}

		// A group call opened for "groupcall" keeps its rows as built above, without the recent
		// and frequent headers.
		if (!TextUtils.isEmpty(forWhat)) {
			if (forWhat.equalsIgnoreCase("groupcall")) {
				if (pickerType == PickerType.GroupCall || pickerType == PickerType.GroupAudioCall || pickerType == PickerType.GroupVideoCall) {
					return;
				}
			}
		}

		// Moves recent and then frequent contacts under their headers. Each search stops above
		// index 0, where the header just inserted sits. For example, [A,B,C] with recent [C] and
		// frequent [B] becomes [Recent, C, Frequent, B, Other, A], with offset going 2 then 4.
		if (pickerType != PickerType.SendRecordedUrl) {
			ArrayList<Contact> recentList = new ArrayList<Contact>(CallHelper.getRecentContactList());
			ArrayList<Contact> frequentList = new ArrayList<Contact>(CallHelper.getRecentContacts());

			// move the recent contacts from the contact list under their own headers
			int offset;
			if (recentList.size() != 0) {
				Contact header = Contact.createHeader("Recent chats");
				insertContact(0, header);
				for (int p = 0; p < recentList.size(); p++) {
					Contact contact = recentList.get(p);
					for (int n = contacts.size() - 1; n > 0; n--) {
						if (contact.mobileNo.equalsIgnoreCase(contacts.get(n).mobileNo)) {
							contacts.remove(n);
							insertContact(p + 1, contact);
							break;
						}
					}
				}
				offset = recentList.size() + 1;
			} else {
				offset = 0;
			}

			if (frequentList.size() != 0) {
				Contact header = Contact.createHeader("Frequently contacted");
				insertContact(offset, header);
				for (int p = 0; p < frequentList.size(); p++) {
					Contact contact = frequentList.get(p);
					for (int n = contacts.size() - 1; n > 0; n--) {
						if (contact.mobileNo.equalsIgnoreCase(contacts.get(n).mobileNo)) {
							contacts.remove(n);
							insertContact(p + offset + 1, contact);
							break;
						}
					}
				}
				offset += frequentList.size() + 1;
			}
			// add a header to the list
			Contact header = Contact.createHeader("Other contacts");
			insertContact(offset, header);
		}
	}

	/**
	 * Replaces the meeting's participants with the selected keys, stripping the 'c' contact
	 * prefix; keys with any other first character are kept whole. Without meetingInfo it returns
	 * false, so finishAction does not run.
	 */
	private boolean fillMeetingParticipants() {
		boolean ret = false;
		if (meetingInfo != null) {
			meetingInfo.participants.clear();
			List<String> ids = contactList.getSelectedKeys();
			for (String id : ids) {
				if (id.charAt(0) == 'c') {
					id = id.substring(1);
				}
				meetingInfo.participants.add(id);
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Up to 10 selected: the selected strip wraps its content and the contact list gets the full
	 * screen height. More than 10: both get half the height. For example, a 2000 px screen with 12
	 * selected gives each list 1000 px.
	 */
	private void resizeLists(List<Contact> items) {
		ScreenUtils.ScreenInfo m = ScreenUtils.getScreenInfo();
		final int pickerHeight = m.height / 2;
		int w = m.width;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) selectedList.getLayoutParams();
		lp.width = w;
		lp.height = items.size() > 10 ? pickerHeight : RelativeLayout.LayoutParams.WRAP_CONTENT;
		selectedList.setLayoutParams(lp);

		lp = (RelativeLayout.LayoutParams) contactListView.getLayoutParams();
		lp.width = w;
		lp.height = items.size() <= 10 ? m.height : pickerHeight;
		contactListView.setLayoutParams(lp);
	}

	private static void setInstance(ContactsPickerFragment contactsPickerFragment) {
		instance = contactsPickerFragment;
	}

	/**
	 * Any existing popup is dismissed and dropped first; when show is false that is all this does.
	 * "Select all" is offered while fewer contacts are selected than there are rows with empty
	 * presence. "Unselect all" is offered when anything is selected. Picks go to
	 * onSelectionAction.
	 */
	private void showSelectionMenu(boolean show) {
		if (selectionPopup != null) {
			if (selectionPopup.isShowing()) {
				selectionPopup.dismiss();
			}
			selectionPopup = null;
		}

		if (!show) {
			return;
		}

		popupItems.clear();

		int emptyStatusCount = countEmptyStatus(contacts);
		if (contactList.getSelectedItems().size() < emptyStatusCount) {
			LanguageManager.getLocalized("", "Select all");
			popupItems.add(new PopupMenu2.MenuItem2("selection", -1, "Select all"));
		}

		if (contactList.getSelectedItems().size() != 0) {
			LanguageManager.getLocalized("", "Unselect all");
			popupItems.add(new PopupMenu2.MenuItem2("unselection", -1, "Unselect all"));
		}

		FragmentActivity ctx = getActivity();
		selectionPopup = new PopupMenu2(ctx, -1, null, null);
		selectionPopup.setItems(popupItems, (pos,selected,item)->{
			onSelectionAction(pos,selected,item);
		});
		selectionPopup.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 240 : 275));
		selectionPopup.setItemPadding(ScreenUtils.dpToPx(10));
		selectionPopup.setCancelableOnTouchOutside(true);
		selectionPopup.setGravity(Gravity.TOP | Gravity.RIGHT);
		selectionPopup.setTitleEnabled(false);
		
		selectionPopup.show();
	}

	/**
	 * Discard goes through onDiscard, which leaves the picker. Cancel only closes the dialog and
	 * keeps the picker and its selection. The dialog is kept in the static field so that onPause
	 * can close it.
	 */
	private void showDiscardDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(),
				ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert
						: android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

		LanguageManager.getLocalized("", "Discard changes?");
		builder.setMessage("Discard changes?");
		LanguageManager.getLocalized("", "Discard");
		builder.setPositiveButton("Discard", (d,w)->{
			onDiscard(d,w);
		});
		LanguageManager.getLocalized("V50", "Cancel");
		builder.setNegativeButton("Cancel", (d,w)->{
			d.cancel();
		});

		discardDialog = builder.create();
		discardDialog.show();
		ThemeManager.getInstance().tintWindow(discardDialog.getWindow());
	}

	/**
	 * True when the MIME type mentions image or video, when the message is a text share, or when
	 * any line of a multi-file share types as FtImage or FtVideo. onStart calls it only with
	 * galleryItem set, and hides the status container and contact title when it is true.
	 */
	private boolean hasMediaContent() {
		boolean hasMediaContent = false;
		hasMediaContent = !TextUtils.isEmpty(galleryItem.mimeType) && (galleryItem.mimeType.contains("image") || galleryItem.mimeType.contains("video"));
		if (galleryItem.message != null) {
			if (galleryItem.message.hasFlag("CESHARETXT")) {
				hasMediaContent = true;
			} else if (galleryItem.message.hasFlag("CESHAREMFILE")) {
				StringTokenizer tokenizer = new StringTokenizer(galleryItem.message.text, "\n");
				while (tokenizer.hasMoreTokens()) {
					String file = tokenizer.nextToken();
					ChatMessage msg = new ChatMessage();
					msg.text = file;
					msg.attachment = new FileInfo(true, file);
					msg.type = FileInfo.getMessageType(file);
					if (msg.type == MessageType.None) {
						if (FileUtils2.isReadableFile(file)) {
							msg.type = MessageType.FtFile;
						}
					}

					if (msg.type == MessageType.FtImage || msg.type == MessageType.FtVideo) {
						hasMediaContent = true;
					}
				}
			}
		}

		return hasMediaContent;
	}

	// moves group entries ahead of the other contacts
	private void sortFavoritesFirst() {
		if (contacts == null || contacts.size() == 0) {
			return;
		}

		// Two passes keep the original order within each part. For example, [A, G1, B, G2] becomes
		// [G1, G2, A, B].
		List<Contact> favorites = new ArrayList<Contact>();
		for (Contact contact : contacts) {
			if (contact.isGroup) {
				favorites.add(contact);
			}
		}
		for (Contact contact : contacts) {
			if (!contact.isGroup) {
				favorites.add(contact);
			}
		}
		contacts.clear();
		contacts.addAll(favorites);
	}

	/**
	 * An index at or past the end appends, so callers may pass positions beyond the current size.
	 * For example, index 5 on a list of 3 adds the row at index 3.
	 */
	private void insertContact(int index, Contact contact) {
		if (index < contacts.size()) {
			contacts.add(index, contact);
		} else {
			contacts.add(contact);
		}
	}

	private void dismissDialog() {
		if (discardDialog != null) {
			if (discardDialog.isShowing()) {
				discardDialog.dismiss();
			}
		}
	}

	/**
	 * Counts rows whose presence is null or empty. showSelectionMenu compares the selection size
	 * against this count.
	 */
	private int countEmptyStatus(List<Contact> contacts) {
		int count = 0;
		for (int i = 0; i < contacts.size(); i++) {
			if (TextUtils.isEmpty(contacts.get(i).presence)) {
				count += 1;
			}
		}

		return count;
	}

	/**
	 * Loads all contacts with groups first, then removes groups that are marked deleted or whose
	 * groupId has no mobile contact. A valid group is kept even when hidden or matching the own
	 * id. Non-groups, and groups with an empty display name, are removed when hidden or equal to
	 * the own login id.
	 */
	private void filterContacts() {
		contacts = AppController.getInstance().getContacts(true);
		sortFavoritesFirst();
		String self = MainActivity.accountInfo.getLoginId();
		for (int i = contacts.size() - 1; i >= 0; i--) {
			Contact contact = contacts.get(i);
			// Filter out groups if the parent group is removed
			boolean skip = false;
			boolean isValidGroup = false;
			if (contact.isGroup) {
				if (!TextUtils.isEmpty(contact.displayName)) {
					// check if this is a left, expired group
					if (contact.isDeleted || contact.isDeleted) {
						// If the group is expired or left, then skip
						skip = true;
					} else {
						// group is current. Check if parent is available in group table
						if (!CallHelper.hasMobileContact(contact.groupId)) {
							// parent group is not present, so skip
							skip = true;
						} else {
							isValidGroup = true;
						}
					}
				}
			}
			if (skip || (!isValidGroup && (contact.isHidden || contact.mobileNo.equals(self)))) {
				contacts.remove(i);
			}
		}
	}

	public static ContactsPickerFragment getInstance() {
		return instance;
	}

	/**
	 * Works one of three ways. With no groupId, a group is named from the selected contacts. With
	 * a temporary id, a group is created under that name. Otherwise the selected contacts are
	 * added to the existing group one by one. Only keys with the 'c' prefix count as members;
	 * group keys are skipped.
	 */
	private boolean addContactsToGroup() {
		boolean success = false;
		List<String> selected = contactList.getSelectedKeys();
		if (TextUtils.isEmpty(groupId)) {
			StringBuilder buffer = new StringBuilder();
			List<String> names = new ArrayList<String>();
			for (String id : selected) {
				if (id.charAt(0) == 'c') { // contact prefix
					String key = id.substring(1);
					names.add(key);
					Contact contact = AppController.getInstance().findContact(key);
					if (buffer.length() != 0) {
						buffer.append(", ");
					}
					buffer.append(contact != null ? contact.displayName : key);
				}
			}
			int bufferLength = buffer.length();
			int maxSize = 64;
			// Keeps the joined name within 64 characters. For example, three names joining to 70
			// characters are cut to the first 64.
			if (bufferLength > maxSize) {
				buffer.delete(maxSize, bufferLength);
			}

			// If group name is already taken, display error msg
			String groupName = buffer.toString();
			// A name already taken stops group creation with a toast. Returning false keeps the
			// picker open so the selection can be changed.
			if (CallHelper.groupNameExists(groupName)) {
				LanguageManager.getLocalized("", "Group name is already exists,Please give another name");
				ToastHelper.showToastWithDuration("Group name is already exists,Please give another name", contentType.ordinal());
				return false;
			}

			success = CallHelper.createGroup(groupName, names);
			if (!success) {
				LanguageManager.getLocalized("W107", "Unable to process. Try again later");
				ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
			}
		} else {
			// check if this is a new group
			String groupName = AppUtils.extractTempId(groupId);
			if (!TextUtils.isEmpty(groupName)) {
				List<String> names = new ArrayList<String>();
				for (String id : selected) {
					if (id.charAt(0) == 'c') { // contact prefix
						String key = id.substring(1);
						names.add(key);
					}
				}

				// If group name is already taken, display error msg
				if (CallHelper.groupNameExists(groupName)) {
					LanguageManager.getLocalized("", "Group name is already exists,Please give another name");
					ToastHelper.showToastWithDuration("Group name is already exists,Please give another name", contentType.ordinal());
					return false;
				}

				success = CallHelper.createGroup(groupName, names);
				if (!success) {
					LanguageManager.getLocalized("W107", "Unable to process. Try again later");
					ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
				}
			} else {
				if (!TextUtils.isEmpty(groupId)) {
					Contact group = AppController.getInstance().findContact(AppController.toGroupKey(groupId));
					if (group != null) {
						// For an existing group the profile is opened here, since finishAction
						// navigates only for "New Group".
						MainActivity.getInstance().showScreen(ScreenType.BuddyProfile, group);
					}
					StringBuilder buffer = new StringBuilder();
					int successCount = 0;
					for (String id : selected) {
						if (id.charAt(0) == 'c') { // contact prefix
							String key = id.substring(1);
							Contact contact = AppController.getInstance().findContact(key);
							// Numbers with no stored contact are added with the number as the
							// name, type "Mobile" and an empty extra.
							String name = key, type = "Mobile", extra = "";
							if (contact != null) {
								name = contact.displayName;
								type = contact.type;
								extra = contact.extra;
							}
							MOCA_STATUS_CODE status = Moca.instance().addContactToGroup(groupId, key, name, type, extra);
							if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
								successCount += 1;
							} else {
								if (buffer.length() != 0) {
									buffer.append(", ");
								}
								buffer.append(contact != null ? contact.displayName : key);
							}
						}
					}
					// display a list of names of failed contacts
					if (buffer.length() != 0) {
						ToastHelper.showToastWithDuration(LanguageManager.formatString("", "Unable to add '%s' to group. Try again later", buffer.toString()), contentType.ordinal());
					}
					// Succeeds when at least one member was added. Failed names are joined into a
					// single toast, for example "Unable to add 'Ann, Bob' to group".
					success = successCount != 0;
				} else {
					LanguageManager.getLocalized("W107", "Unable to process. Try again later");
					ToastHelper.showToastWithDuration("Unable to process. Try again later", -1);
					MainActivity.getInstance().navigateBack(TAG + "=>addContactToGroup");
				}
			}
		}

		return success;
	}

	/**
	 * Transfers the call to the first selected contact; this mode allows one selection.
	 * groupExists starts at 1 and only group-call setup changes it, so here OK stays hidden until
	 * something is selected. A subscription-required status opens that prompt. Any other failure
	 * shows a toast and returns false, keeping the picker open.
	 */
	private boolean transferCall() {
		if (pickerType == PickerType.CallTransfer) {
			List<Contact> items = contactList.getSelectedItems();
			MOCA_STATUS_CODE status = Moca.instance().callTransfer(sessionId, items.get(0).mobileNo);
			if (status == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED) {
				AppUtils.showSubscriptionRequired();
				return false;
			}
			if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				LanguageManager.getLocalized("", "Unable to transfer call now");
				ToastHelper.showToastWithDuration("Unable to transfer call now", -1);
				return false;
			}
		}

		return true;
	}

	/**
	 * If any message has an attachment, the whole batch goes through forwardFiles. Otherwise each
	 * message is sent as an IM to every selected party. messageMode is Forward while a forwarded
	 * message is being sent and is reset to None after each one. The method returns true in every
	 * case.
	 */
	private boolean forwardChat() {
		// messages carrying files are sent as file transfers
		for (int i = 0; i < forwardMessages.size(); i++) {
			if (forwardMessages.get(i).attachment != null) {
				return forwardFiles();
			}
		}

		String chatKey = null;
		for (int i = 0; i < forwardMessages.size(); i++) {
			ChatMessage message = forwardMessages.get(i);
			String text;
			// A flagged forward from someone else that already carries forward data is serialized
			// as is. Any other flagged message gets a new forward wrapper built from the message.
			if (message.hasFlag("CEFORWARDEDMSG")) {
				ForwardMessage forward;
				if (!message.isMine && (forward = message.forward) != null) {
					ChatViewController.messageMode = MessageKind.Forward;
					text = ForwardMessage.serialize(forward);
				} else {
					ChatViewController.messageMode = MessageKind.Forward;
					text = ForwardMessage.buildForwardXml(message);
				}
				message.setSource("");
			} else {
				text = message.text;
			}
			StringBuilder invalid = new StringBuilder();
			List<String> parties = contactList.getSelectedKeys();
			int invalidParties = 0;
			for (String party : parties) {
				// Selected keys start with 'c' for a contact and any other character for a group.
				// The rest of the key is the id that is sent to.
				boolean group = party.charAt(0) != 'c';
				String param = party.substring(1);
				if (!sendMessage(group, param, MessageType.Msg, text, null)) {
					invalidParties++;
					invalid.append(param);
					invalid.append(", ");
				}
			}
			ChatViewController.messageMode = MessageKind.None;
			// chatKey is set at most once, from the first message that reached a single party with
			// no failures. That chat opens after the loop.
			if (TextUtils.isEmpty(chatKey) && parties.size() == 1 && invalidParties == 0 && invalid.length() == 0) {
				VideoPlayer.setPendingSeek(-1);
				String party = parties.get(0);
				boolean group = party.charAt(0) != 'c';
				chatKey = party.substring(1);
				if (group) {
					chatKey = AppController.toGroupKey(chatKey);
				}
			}
			String error;
			if (invalidParties == parties.size()) {
				error = "Unable to send any one";
			} else {
				if (invalid.length() == 0) {
					// A message that reached every party produces no toast.
					continue;
				}
				error = "Unable to send some of contacts";
			}
			LanguageManager.getLocalized("", error);
			ToastHelper.showToastWithDuration(error, -1);
		}
		if (!TextUtils.isEmpty(chatKey)) {
			Contact contact = AppController.getInstance().findContact(chatKey);
			MainActivity.getInstance().showScreen(ScreenType.ChatView, contact);
		}
		return true;
	}

	/**
	 * Builds FileItem requests for up to ChatConfig.pageSize messages. In status mode with no
	 * recipients, each file becomes a status-only request. Text messages are sent as IMs to each
	 * party. Each file becomes one request carrying all parties, so the party loop breaks after
	 * the first. The requests are queued in a single post.
	 */
	private boolean forwardFiles() {
		StringBuilder invalid = new StringBuilder();
		List<String> parties = contactList.getSelectedKeys();
		List<FileItem> requests = new ArrayList<FileItem>();
		int count = forwardMessages.size();
		int maxFiles = ChatConfig.pageSize;
		if (count > maxFiles) {
			ToastHelper.showToastWithDuration(LanguageManager.formatString("", "Files ignored, Maximum size is %s", String.valueOf(maxFiles)), contentType.ordinal());
		}
		int invalidParties = 0;
		// At most ChatConfig.pageSize files are sent. For example, with a limit of 10 and 12
		// files, files 11 and 12 are dropped after the toast above.
		for (int i = 0; i < Math.min(forwardMessages.size(), ChatConfig.pageSize); i++) {
			ChatMessage message = forwardMessages.get(i);
			if (myStatusMode && parties.size() == 0) {
				FileItem request = new FileItem();
				MessageType type = message.type;
				FileInfo fileInfo;
				if (type == MessageType.FtImage && (fileInfo = message.attachment).size > 3145728L) {
					// images above 3 MB are resized first
					ResizeRequest resize = new ResizeRequest();
					resize.target = FileUtils2.buildMediaFileName(MessageType.FtImage, resize.source = fileInfo.path);
					ImageResizer.resize(resize);
					// The message's attachment now points at the resized copy, so the request and
					// any later use of the message refer to the new file.
					String path = message.attachment.path = resize.target;
					request.copied = true;
					request.targetPath = path;
					request.messageType = message.type;
					request.isForwarded = message.hasFlag("CEFORWARDEDMSG");
					request.sendEnabled = true;
					request.myStatusSelected = myStatusMode;
				} else {
					request.sourcePath = message.attachment.path;
					// "getpath" is passed as the target, as in the recipient branch below, for
					// files that are not copied first.
					request.targetPath = "getpath";
					request.messageType = type;
					request.isForwarded = message.hasFlag("CEFORWARDEDMSG");
					request.sendEnabled = true;
					request.myStatusSelected = myStatusMode;
				}
				request.isLast = i == forwardMessages.size() - 1;
				requests.add(request);
			}
			// For a file message the loop body runs once and then breaks. A text message without
			// an attachment instead reaches the continue and is sent to every party.
			for (String party : parties) {
				boolean group = party.charAt(0) != 'c';
				String param = party.substring(1);
				FileInfo fileInfo = message.attachment;
				if (fileInfo == null) {
					String text;
					if (message.hasFlag("CEFORWARDEDMSG")) {
						if (!message.isMine) {
							ForwardMessage forward = message.forward;
							if (forward != null) {
								ChatViewController.messageMode = MessageKind.Forward;
								text = ForwardMessage.serialize(forward);
							} else {
								ChatViewController.messageMode = MessageKind.Forward;
								text = ForwardMessage.buildForwardXml(message);
							}
						} else {
							ChatViewController.messageMode = MessageKind.Forward;
							text = ForwardMessage.buildForwardXml(message);
						}
					} else {
						text = message.text;
					}
					if (!sendMessage(group, param, message.type, text, null)) {
						invalidParties++;
						invalid.append(param);
						invalid.append(", ");
					}
					continue;
				}
				// A file over MessageHelper.maxFileSizeBytes produces a toast naming
				// maxFileSizeMb, and no request is built for it.
				if (FileUtils2.getFileSize(fileInfo.path) > MessageHelper.maxFileSizeBytes) {
					ToastHelper.showToastWithDuration(LanguageManager.formatString("", "File size is more than %s MB, Please choose another file", "" + MessageHelper.maxFileSizeMb), contentType.ordinal());
					continue;
				}
				FileItem request = new FileItem();
				MessageType type = message.type;
				// Images sent to recipients are resized to a new media file at every size, unlike
				// the status-only branch, which resizes only above 3 MB.
				if (type == MessageType.FtImage) {
					ResizeRequest resize = new ResizeRequest();
					resize.target = FileUtils2.buildMediaFileName(MessageType.FtImage, resize.source = message.attachment.path);
					ImageResizer.resize(resize);
					String path = resize.target;
					message.attachment.path = path;
					request.sourcePath = path;
					request.targetPath = path;
					request.messageType = message.type;
					request.isGroup = group;
					request.recipient = param;
					request.sendEnabled = true;
					request.isForwarded = message.hasFlag("CEFORWARDEDMSG");
					request.recipients = parties;
					request.myStatusSelected = myStatusMode;
				} else {
					request.sourcePath = message.attachment.path;
					request.targetPath = "getpath";
					request.messageType = type;
					request.isGroup = group;
					request.recipient = param;
					request.sendEnabled = true;
					request.isForwarded = message.hasFlag("CEFORWARDEDMSG");
					request.recipients = parties;
					request.myStatusSelected = myStatusMode;
				}
				request.isLast = i == forwardMessages.size() - 1;
				// Recipient requests are marked multi-recipient unless status mode is also on. The
				// recipients list is the full selection.
				request.isMultiRecipient = !myStatusMode;
				requests.add(request);
				// one request carries all recipients
				break;
			}
		}
		if (requests.size() != 0) {
			// Queued after the chat below has opened: a single recipient's file is sent from it.
			new Handler(Looper.getMainLooper()).post(() -> FileUtils2.queueMedia(requests, false));
		}
		// One party and no failures: the chat with that party opens, unless the send is for
		// status. The method then reports success.
		if (parties.size() == 1 && invalidParties == 0 && invalid.length() == 0) {
			VideoPlayer.setPendingSeek(-1);
			String party = parties.get(0);
			boolean group = party.charAt(0) != 'c';
			String param = party.substring(1);
			String key = group ? AppController.toGroupKey(param) : param;
			Contact contact = AppController.getInstance().findContact(key);
			if (!myStatusMode) {
				MainActivity.getInstance().showScreen(ScreenType.ChatView, contact);
			}
			return true;
		}
		String error;
		// The invalidParties != 0 guard stops a status-only send with no parties, where 0 equals
		// 0, from showing "Unable to send any one".
		if (invalidParties != 0 && invalidParties == parties.size()) {
			error = "Unable to send any one";
		} else {
			if (invalid.length() == 0) {
				return true;
			}
			error = "Unable to send some of contacts";
		}
		LanguageManager.getLocalized("", error);
		ToastHelper.showToastWithDuration(error, -1);
		return true;
	}

	/**
	 * Returns false at once when checkCallActive(true) reports an active call. Selected contacts,
	 * minus the own user, become the participants. Without a session a group conference is
	 * started. A one-to-one call is escalated. Both of those return false, so finishAction does
	 * not navigate.
	 */
	private boolean addConferenceParticipants() {
		if (CallStateListener.checkCallActive(true)) {
			return false;
		}
		List<String> selected = contactList.getSelectedKeys();
		List<String> participants = new ArrayList<String>();
		for (String id : selected) {
			if (id.charAt(0) == 'c') { // contact prefix
				String key = id.substring(1);
				if (!MainActivity.isOwnUser(key)) {
					participants.add(key);
				}
			}
		}
		if (TextUtils.isEmpty(sessionId)) {
			CallHelper.startGroupConference(groupId, participants, videoCall);
			return false;
		}
		CallInfo call = AppController.getInstance().findCall(sessionId, sessionId);
		if (call != null) {
			if (!call.isConference) {
				CallHelper.escalateToConference(sessionId, participants, videoCall);
				return false;
			}
			// The local call is updated with the participants whatever the SDK returns. Only an OK
			// status lets finishAction go back.
			MOCA_STATUS_CODE status = Moca.instance().conferenceAddParticipants(sessionId, participants);
			call.startConference("", participants);
			return status == MOCA_STATUS_CODE.MOCA_STATUS_OK;
		}
		return false;
	}

	/**
	 * With no forWhat and a recorded call id, the selected keys are stored comma-joined, for
	 * example "c5551234,g42", under a global key built from that id. Otherwise the IMs go out
	 * through sendImsAndReset, and the recorded call id and URL are cleared.
	 */
	private boolean sendRecordedUrl(List<String> parties) {
		if (TextUtils.isEmpty(forWhat) && !TextUtils.isEmpty(CallViewFragment.lastRecordedCallId)) {
			String joined = TextUtils.join(",", parties);
			AppPrefs.putGlobalString("KPLORCID" + CallViewFragment.lastRecordedCallId, joined);
		} else {
			MessageHelper.sendImsAndReset(forWhat, parties);
			CallViewFragment.lastRecordedCallId = "";
			CallViewFragment.lastRecordingUrl = "";
		}
		return true;
	}

	/**
	 * Each selected contact is sent as a contact-card XML message while messageMode is
	 * ContactShare. In blast mode extra lists the targets, comma separated, where a "group" prefix
	 * marks a group. For example, "group42,5551234" sends to group 42 and contact 5551234. A
	 * target fails when nothing is selected or any single send fails.
	 */
	private boolean shareContact() {
		ChatViewController.messageMode = MessageKind.ContactShare;
		if (forWhat.equals("" + PickerType.BlastMessage)) {
			for (String target : TextUtils.split(extra, ",")) {
				List<Contact> items = contactList.getSelectedItems();
				boolean result = items.size() != 0;
				for (int i = 0; i < items.size(); i++) {
					Contact item = items.get(i);
					String message = MessageHelper.formatHtml(new ContactShare(item.displayName, item.mobileNo, false).toXml(), false, false, false);
					result &= sendMessage(target.startsWith("group"), target.replace("group", ""), MessageType.ShareContact, message, null);
				}
				if (!result) {
					LanguageManager.getLocalized("W116", "Unable to send. Try again later.");
					ToastHelper.showToastWithDuration("Unable to send. Try again later.", -1);
				}
			}
			MainActivity.getInstance().navigateBack(TAG + "=>shareContact");
		} else {
			List<Contact> items = contactList.getSelectedItems();
			Contact target = shareContact;
			// A group target is addressed by its display name, and a contact by its mobile number.
			String to = target.isGroup ? target.displayName : target.mobileNo;
			boolean result = items.size() != 0;
			for (int i = 0; i < items.size(); i++) {
				Contact item = items.get(i);
				String message = MessageHelper.formatHtml(new ContactShare(item.displayName, item.mobileNo, false).toXml(), false, false, false);
				result &= sendMessage(shareContact.isGroup, to, MessageType.ShareContact, message, null);
			}
			if (!result) {
				LanguageManager.getLocalized("W116", "Unable to send. Try again later.");
				ToastHelper.showToastWithDuration("Unable to send. Try again later.", -1);
			}
			// Back to the chat the cards went to, as in blast mode.
			MainActivity.getInstance().navigateBack(TAG + "=>shareContact");
		}
		ChatViewController.messageMode = MessageKind.None;
		return true;
	}

	/**
	 * Each shared card is marked mocaInvite when its number matches no stored contact, then sent
	 * as an IM to every selected party. With exactly one card sent to one party without failures,
	 * that chat opens. An empty array returns true at once, so finishAction goes back.
	 */
	private boolean shareContacts() {
		if (shareContacts.length == 0) {
			return true;
		}

		int invalidParties = 0;
		StringBuilder invalid = new StringBuilder();
		for (ContactShare cs : shareContacts) {
			Contact contact = AppController.getInstance().findContact(cs.number);
			cs.mocaInvite = contact == null ? true : false;
			List<String> parties = contactList.getSelectedKeys();
			for (String party : parties) {
				boolean group = party.charAt(0) == 'c' ? false : true;
				String param = party.substring(1);
				boolean result = sendMessage(group, param, MessageType.Msg, cs.toXml(), null);
				if (!result) {
					invalidParties++;
					invalid.append(param);
					invalid.append(", ");
				}
			}
			if (shareContacts.length == 1) {
				if (parties.size() == 1 && invalidParties == 0 && invalid.length() == 0) {
					String party = parties.get(0);
					boolean group = party.charAt(0) == 'c' ? false : true;
					String key = party.substring(1);
					if (group) {
						key = AppController.toGroupKey(key);
					}
					contact = AppController.getInstance().findContact(key);
					MainActivity.getInstance().showScreen(ScreenType.ChatView, contact);
				}
			}
			if (invalid.length() != 0) {
				LanguageManager.getLocalized("", "Unable to send some of contacts");
				ToastHelper.showToastWithDuration("Unable to send some of contacts", -1);
			}
		}

		return true;
	}

	/**
	 * True only while an instance has been attached and reports itself currently active.
	 */
	public static boolean isPickerShowing() {
		BaseFragment fragment = instance;
		if (fragment == null) {
			return false;
		}
		return fragment.isCurrentlyActive();
	}
	
	private boolean isNewGroup() {
		return TextUtils.isEmpty(groupId);
	}

	  /**
	   * Acts only when an item was picked. "selection" selects every row in the picker adapter and
	   * fills the strip from the full contacts list. "unselection" clears both. The menu is then
	   * invalidated so the options reflect the new count, and the popup is always closed.
	   */
	  private void onSelectionAction(int pos, boolean selected, PopupMenu2.MenuItem2 item) {
	        if (selected) {
	            if (selectedAdapter == null) {
	                selectedAdapter = new ContactsAdapter(MainActivity.getInstance());
	            }

	            switch (item.key) {
	                case "selection":
	                    contactList.selectAll(true);
	                    updateSelectedList(contacts);
	                    break;
	                case "unselection":
	                    contactList.clearSelection(true);
	                    updateSelectedList(new ArrayList<Contact>());
	                    break;
	            }

	            MainActivity.getInstance().invalidateOptionsMenu();
	        }

	        showSelectionMenu(false);
	    }

    /**
     * Binds the views and applies theme colors. The selected strip is a six-column grid. The audio
     * and OK click listeners are attached later, in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_picker_fragment, container, false);
        lastEvent = "onCreateView";
        
        noContactsText = (TextView) view.findViewById(R.id.cpffTvNoContacts);
        contactListView = (ListView) view.findViewById(R.id.cpfListView);
        selectedList = (RecyclerView) view.findViewById(R.id.cpfRvSelectedList);
        audioButton = (ImageButton) view.findViewById(R.id.cpfIbAudio);
        okButton = (ImageButton) view.findViewById(R.id.cpfIbOK);
        statusContainer = (RelativeLayout) view.findViewById(R.id.cpfRlMyStatusContainer);
        contactTitle = (TextView) view.findViewById(R.id.cpfTvContactTitle);
        ImageView settings = (ImageView) view.findViewById(R.id.cpfIvSettings);
        selectionIcon = (ImageView) view.findViewById(R.id.mlfIvSelection);
		selectedList.setHasFixedSize(true);
        selectedList.setLayoutManager(new GridLayoutManager(getActivity(), 6));
        selectedList.setNestedScrollingEnabled(false);
        
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.cpfRlRoot);

        settings.setVisibility(View.GONE);
        okButton.setBackgroundResource(R.drawable.circle_bg);
        okButton.getBackground().setColorFilter(MainActivity.getThemeColorForMode(false), PorterDuff.Mode.SRC_ATOP);
        audioButton.setBackgroundResource(R.drawable.circle_bg);
        audioButton.getBackground().setColorFilter(MainActivity.getThemeColorForMode(false), PorterDuff.Mode.SRC_ATOP);
        contactListView.setBackgroundColor(MainActivity.getThemeColorAccent());
        root.setBackgroundColor(MainActivity.getThemeColorAccent());
        contactTitle.setBackgroundColor(MainActivity.getThemeColorPrimary());
        statusContainer.setOnClickListener(this);
        settings.setOnClickListener(this);
        
        return view;
    }
    
	/**
	 * Returns true when it has handled back itself. A meeting picker returns to the meeting screen
	 * with its info. The privacy picker asks before discarding when the selected count differs
	 * from the stored list. The check compares counts only, so swapping one contact for another
	 * does not prompt. The other branches do their cleanup and still return false.
	 */
	public boolean onBackPressedWithConfirm() {
    	if (pickerType == PickerType.CreateMeeting) {
    		MainActivity.getInstance().showScreen(ScreenType.CreateMeeting, meetingInfo);
    		return true;
    	} else if (pickerType == PickerType.GalleryForward) {
    		AppController.clearPendingIntent();
    	} else if (pickerType == PickerType.AddContactToGroup) {
    		if (AppController.getInstance().findGroup(groupId) == null) {
    			// A group that was never created sends the user back to the group-name input,
    			// prefilled with the temporary id.
    			MainActivity.getInstance().showScreen(ScreenType.Input, InputScreen.buildArgs("input_group_name", AppUtils.extractTempId(groupId)));
    		}
    	} else if (pickerType == PickerType.MyStatusPrivacyContact) {
    		if (privacy.equalsIgnoreCase(MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.name())) {
	    		if (ChatHelper.otherPrivacyContacts.size() != contactList.getSelectedItems().size()) {
	    			showDiscardDialog();
	    			return true;
	    		}
    		} else {
    			if (ChatHelper.onlySelectedContacts.size() != contactList.getSelectedItems().size()) {
    				showDiscardDialog();
    				return true;
    			}
    		}
    	}
		
    	return false;
	}

	/**
	 * The subtitle reads "N selected" from the adapter's selected keys, for example "3 selected".
	 */
	public void updateTitle() {
        subtitle = LanguageManager.formatString("", "%s selected", "" + contactList.getSelectedKeys().size());
        MainActivity.getInstance().applyTitleAndHide(true, title, subtitle);
    }
    
	/**
	 * Picks the mode from the argument's runtime type. A key map, a list of messages, a
	 * contact-card array, a media item, a contact and a meeting each map to a type. Any other
	 * argument changes nothing. An exception while reading is swallowed, leaving the fields set so
	 * far.
	 */
	public void setArguments(Object arg) {
		try {
			if (arg instanceof HashMap<?, ?>) {
				HashMap<String, String> map = (HashMap<String, String>) arg;
				String type = map.get("type");
				// A "mystatus" map sets only the privacy value. groupId, sessionId, forWhat and
				// extra keep their previous values.
				if (type != null && type.equalsIgnoreCase("mystatus")) {
					privacy = map.get("privacy");
					pickerType = PickerType.MyStatusPrivacyContact;
				} else {
					pickerType = PickerType.fromName(type);
					groupId = map.get("gid");
					sessionId = map.get("sessionid");
					forWhat = map.get("forwhat");
					extra = map.get("extra");
					forwardTo = map.get("forwardto");

					if(forWhat == null) {
						forWhat = "";
					}
					if(extra == null) {
						extra = "";
					}
				}
			} else if (arg instanceof ArrayList) {
				pickerType = PickerType.ChatForward;
				forwardMessages = (ArrayList<ChatMessage>) arg;
				if (forwardMessages.size() == 0) {
					return;
				}
				// A forwarded list whose first message id reads "blastmessage", in any case,
				// switches the picker into blast mode.
				if (PickerType.fromName(forwardMessages.get(0).id) == PickerType.BlastMessage) {
					pickerType = PickerType.BlastMessage;
				}
			} else if (arg instanceof ContactShare[]) {
				pickerType = PickerType.ShareFromContact;
				shareContacts = (ContactShare[]) arg;
			} else if (arg instanceof MediaItem) {
				pickerType = PickerType.GalleryForward;
				galleryItem = (MediaItem) arg;
			} else if (arg instanceof Contact) {
				pickerType = PickerType.ShareContact;
				shareContact = (Contact) arg;
			} else if (arg instanceof MeetingInfo) {
				pickerType = PickerType.CreateMeeting;
				meetingInfo = (MeetingInfo) arg;
			}
		} catch (Exception e) {}
	}

	public void setForWhat(String forWhat) {
		this.forWhat = forWhat;
	}

	/**
	 * "Create group" is refused with a toast when the selection already forms a blast group.
	 * Otherwise the input screen opens to name a new blast group from the selected contacts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_chat_more_menu:
			showSelectionMenu(true);
			return true;
		case R.id.action_schedule_meeting_create:
			if(AppController.getInstance().hasBlastGroup(contactList.getSelectedItems())){
				LanguageManager.getLocalized("","Selected party already exist in Meeting, Please choose another party");
				ToastHelper.showToastWithDuration("Selected party already exist in Meeting, Please choose another party",-1);
			} else {
				InputFragment.openWithContacts(ProfileAction.CreateBlastGroup, "Create Blast Group","", -1,contactList.getSelectedItems());
				MainActivity.getInstance().showScreen(ScreenType.Input);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Recording "onPause" makes the next onStart refresh keep the current selection instead of
     * reloading. Any open dialogs are closed.
     */
    @Override
    public void onPause() {
        super.onPause();
        lastEvent = "onPause";
        
        AppUtils.dismissDialog();
        dismissDialog();
    }
    
    /**
     * Search is always visible. In blast mode "Create group" appears only with a selection, next
     * to the More item. updateSendButton invalidates the menu in that mode, so this reruns on each
     * change.
     */
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem search = menu.findItem(R.id.action_search);
		LanguageManager.getLocalized("D306", "Search");
		search.setTitle("Search").setVisible(true);

		if (pickerType == PickerType.BlastMessage) {
			boolean show = contactList.getSelectedItems().size() > 0;
			MenuItem schedule = menu.findItem(R.id.action_schedule_meeting_create);
			LanguageManager.getLocalized("", "Create group");
			schedule.setTitle("Create group").setVisible(show);

			Drawable more_icon = ImageUtils.getTintedDrawable(R.drawable.ic_more_vertical, Color.WHITE, MainActivity.getTabColor(true));
			MenuItem moreItem = menu.findItem(R.id.action_chat_more_menu);
			LanguageManager.getLocalized("D45", "More");
			moreItem.setTitle("More");
			menu.findItem(R.id.action_chat_more_menu).setIcon(more_icon).setVisible(true);
		}
	}

    /**
     * With zero or one selected the strip is hidden, so a single choice is not shown as a chip.
     * The list heights are recomputed either way.
     */
    public void updateSelectedList(List<Contact> items) {
        if (selectedAdapter == null) {
            selectedAdapter = new ContactsAdapter(MainActivity.getInstance());
        }
        // update the selected list
        if (items.size() <= 1) {
        	selectedList.setVisibility(View.GONE);
        } else {
        	selectedList.setVisibility(View.VISIBLE);
        	selectedAdapter.setContacts(items);
        	selectedList.setAdapter(selectedAdapter);
        }
    	resizeLists(items);
    }

    /**
     * OK is hidden only when nothing is selected and groupExists is nonzero. A group picker with
     * no existing call (groupExists 0) keeps OK visible, so a conference can be started with no
     * picks.
     */
    public void updateSendButton(List<String> selection) {
    	okButton.setVisibility(selection.size() == 0 && groupExists != 0 ? View.GONE : View.VISIBLE);
    	if (pickerType == PickerType.BlastMessage) {
            MainActivity.getInstance().invalidateOptionsMenu();
        }
    }

    public void refresh(String event) {
    	refreshList(event, null);
    }

	/**
	 * Resets the title and hides both buttons, then sets limits, titles and icons per type.
	 * GalleryForward falls through to the forward setup after its checks. The list is then
	 * refreshed with lastEvent and the send button is updated. refresh creates the adapter that
	 * updateSendButton reads.
	 */
	@Override
	public void onStart() {
        super.onStart();

        title = "Select contacts";
        MainActivity.getInstance().updateBottomBar(contentType);
        audioButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        switch (pickerType) {
            case GroupCall:
            case GroupAudioCall:
            case GroupVideoCall: {
            	// groupExists becomes 1 when sessionId names a call, and 0 for a new conference.
            	CallInfo gCall = AppController.getInstance().findCall(sessionId, null);
            	if (gCall != null) {
            		groupExists = 1;
            	} else {
            		groupExists = 0;
            	}

                maxSelection = 64;
                // A plain group call shows both buttons: audio starts a voice conference and OK a
                // video one, as chosen in onClick.
                if (pickerType == PickerType.GroupCall) {
                    LanguageManager.getLocalized("", "Select contacts for conference");
                    title = "Select contacts for conference";
                    Drawable voice = ImageUtils.getTintedDrawable(R.drawable.contact_audio_call, Color.WHITE, Color.WHITE);
                    Drawable video = ImageUtils.getTintedDrawable(R.drawable.contact_video_call, Color.WHITE, Color.WHITE);
                    audioButton.setImageDrawable(voice);
                    okButton.setImageDrawable(video);
                    audioButton.setVisibility(View.VISIBLE);
                } else {
                    videoCall = pickerType == PickerType.GroupVideoCall ? true : false;
                    Drawable icon;
                    if (videoCall) {
                        LanguageManager.getLocalized("V184", "Select contacts for video conference");
                        title = "Select contacts for video conference";
                        icon = ImageUtils.getTintedDrawable(R.drawable.contact_video_call, Color.WHITE, Color.WHITE);
                    } else {
                        LanguageManager.getLocalized("V198", "Select contacts for audio conference");
                        title = "Select contacts for audio conference";
                        icon = ImageUtils.getTintedDrawable(R.drawable.contact_audio_call, Color.WHITE, Color.WHITE);
                    }
                    okButton.setImageDrawable(icon);
                }
                okButton.setVisibility(View.VISIBLE);
                subtitle = LanguageManager.formatString("", "%s selected", "0");
                break;
            }
            case CallForwardTo: {
            	maxSelection = 1;
            	LanguageManager.getLocalized("", "Pick a contact for call forward");
            	title = "Pick a contact for call forward";
            	break;
            }
            case CallForwardExclusion: {
            	maxSelection = 64;
            	LanguageManager.getLocalized("", "Pick participant(s) for exclusion of call forwarding");
                title = "Pick participant(s) for exclusion of call forwarding";
                subtitle = LanguageManager.formatString("", "%s selected", "0");
            	break;
            }
            case CallTransfer: {
            	maxSelection = 1;
            	LanguageManager.getLocalized("", "Pick participant to call transfer");
            	title = "Pick participant to call transfer";
            	break;
            }
            case AddContactToGroup: {
            	maxSelection = 256;
            	GroupInfo group = AppController.getInstance().findGroup(groupId);
            	if (group == null || TextUtils.isEmpty(group.groupName)) {
            		title = LanguageManager.formatString("", "Add contacts for '%s'", AppUtils.extractTempId(groupId));
            	} else {
            		title = LanguageManager.formatString("", "Add contacts for '%s'", group.groupName);
            	}
            	subtitle = LanguageManager.formatString("", "%s selected", "0");
            	okButton.setBackgroundResource(R.drawable.circle_bg);
                okButton.getBackground().setColorFilter(MainActivity.getThemeColorForMode(false), PorterDuff.Mode.SRC_ATOP);
                okButton.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
            	break;
            }
            case GalleryForward: {
            	if (galleryItem != null) {
                    if (TextUtils.isEmpty(galleryItem.mimeType)) {
                    	if (!TextUtils.isEmpty(galleryItem.path)) {
                    		galleryItem.mimeType = FileUtils2.getMimeType(galleryItem.path, true);
                    	}
                    }
                    if (hasMediaContent()) {
                    	statusContainer.setVisibility(View.GONE);
                    	contactTitle.setVisibility(View.GONE);
                    }
            	}
            	// fall through
            }
            case BlastMessage:
            case ShareFromContact:
            case FileShare:
            case ChatForward: {
        		maxSelection = 256;
        		if (pickerType == PickerType.BlastMessage) {
        			LanguageManager.getLocalized("V249", " Blast message");
        			title = " Blast message";
        		} else {
        			LanguageManager.getLocalized("V264", " Forward to");
        			title = " Forward to";
        		}
        		subtitle = LanguageManager.formatString("", "%s selected", "0");
        		okButton.setImageResource(R.drawable.contact_message);
        		break;
            }
            case SendRecordedUrl:
	    		LanguageManager.getLocalized("", " Select parties to send recorded url");
	    		title = " Select parties to send recorded url";
	    		okButton.setImageResource(R.drawable.contact_message);
	    		break;
            case ShareContact: {
            	LanguageManager.getLocalized("V260", "Pick contact(s) to share");
            	title = "Pick contact(s) to share";
            	subtitle = LanguageManager.formatString("", "%s selected", "0");
                break;
            }
            case CreateMeeting: {
            	LanguageManager.getLocalized("V207", "Pick participant(s) to schedule meeting");
            	title = "Pick participant(s) to schedule meeting";
            	// The subtitle counts the meeting's existing participants. refreshList preselects
            	// those participants.
            	subtitle = LanguageManager.formatString("", "%s selected", meetingInfo != null ? "" + meetingInfo.participants.size() : "0");
            	break;
            }
            case FabAction: {
            	maxSelection = 1;
                // forWhat is appended as given, for example "Pick participant to make chat".
                title = "Pick participant to make " + forWhat;
                subtitle = AppController.getInstance().getContactCount() + " Contacts";
            	break;
            }
            default:
            	break;
        }
        MainActivity.getInstance().applyTitleAndHide(true, title, subtitle);
        
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	contactList.toggleSelection(position);
            }
        });
        audioButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        // "onPause" is left in place, so a resume keeps the selection. Any other value becomes
        // "onStart", which reloads the rows.
        if (!lastEvent.equalsIgnoreCase("onPause")) {
        	lastEvent = "onStart";
        }
		refresh(lastEvent);
		
		updateSendButton(contactList.getSelectedKeys());
	}

	/**
	 * The adapter is created on the first call. A presence event with data only updates presence.
	 * "search" and "onPause" skip loadContacts. The selection handed to setItems comes, in this
	 * order, from the current selection, the call-forward numbers, the meeting participants, or
	 * the stored privacy names.
	 */
	public void refreshList(String event, String data) {
		if (contactList == null) {
			contactList = new ContactsPickerAdapter(getActivity());
		    contactListView.setAdapter(contactList);
		}
		if (event.equals("presence") && !TextUtils.isEmpty(data)) {
			contactList.updatePresence(event, data);
			return;
		}
		boolean refresh = (event.equals("search") || event.equals("onPause")) ? false : true;
		if (refresh) {
			loadContacts();
		}
		int nonEmptyCount = 0;
		// An existing selection is kept for presence and search events, and after a pause the
		// current selection is always reused.
		if ((contactList.getSelectedItems().size() > 0 && (event.equals("presence") || event.equals("search"))) || event.equals("onPause")) {
			List<Contact> selections = contactList.getSelectedItems();
			nonEmptyCount = contactList.setItems(selections, contacts, false, pickerType, searchFlag, searchText, contactListView);
		} else if((pickerType == PickerType.CallForwardTo) || (pickerType == PickerType.CallForwardExclusion)){
			// Call-forward pickers preselect the comma-separated numbers in extra, or else the
			// single forwardTo number. Numbers with no stored contact are skipped.
			if(!TextUtils.isEmpty(extra)){
				contactList.getSelectedItems().clear();
				for(String number:TextUtils.split(extra, ",")) {
					Contact contact = AppController.getInstance().findContact(number);
					if(contact != null) {
						contactList.getSelectedItems().add(contact);
					}
				}
			} else if (!TextUtils.isEmpty(forwardTo)) {
				Contact contact = AppController.getInstance().findContact(forwardTo);
				if (contact != null) {
					contactList.getSelectedItems().add(contact);
				}
			}

		    nonEmptyCount = contactList.setItems(contactList.getSelectedItems(), contacts, false, pickerType, searchFlag, searchText, contactListView);

		} else {
			if (meetingInfo != null && meetingInfo.participants.size() > 0) {
				List<Contact> items = new ArrayList<Contact>();
				for (String id : meetingInfo.participants) {
					Contact contact = AppController.getInstance().findContact(id);
					if (contact != null) {
						items.add(contact);
					}
				}
				nonEmptyCount = contactList.setItems(items, contacts, false, pickerType, searchFlag, searchText, contactListView);
			} else {
				// oldSelection is false, meaning the stored privacy contacts are preselected, only
				// in privacy mode with a non-empty privacy value whose own list has entries. For
				// example, exclude mode with three entries in otherPrivacyContacts preselects from
				// getContactsByNames(privacy).
				boolean oldSelection = pickerType == PickerType.MyStatusPrivacyContact && !TextUtils.isEmpty(privacy) &&
						(((!privacy.equalsIgnoreCase(MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.name()) || ChatHelper.otherPrivacyContacts.size() != 0)
								&& (privacy.equalsIgnoreCase(MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS.name()) || ChatHelper.onlySelectedContacts.size() != 0))) ? false : true;
				if (oldSelection) {
					nonEmptyCount = contactList.setItems(null, contacts, true, pickerType, searchFlag, searchText, contactListView);
				} else {
					List<Contact> reverseSelection = SettingsManager.getContactsByNames(privacy);
					nonEmptyCount = contactList.setItems(reverseSelection, contacts, true, pickerType, searchFlag, searchText, contactListView);
				}

				if (pickerType == PickerType.GroupCall || pickerType == PickerType.GroupAudioCall || pickerType == PickerType.GroupVideoCall) {
					// A group call with a groupId whose setItems returns 0 runs the action at once
					// with the current selection, without waiting for OK.
					if (!TextUtils.isEmpty(groupId) && nonEmptyCount == 0) {
						performAction();
					}
				}
			}
		}
		noContactsText.setTextColor(MainActivity.getThemeColorSecondary());
		// The empty-list text shows whenever setItems returned 0.
		noContactsText.setVisibility(nonEmptyCount == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adds the contact to, or removes it from, the strip. The strip's visibility and the list
	 * heights follow the adapter's selection at the time of the call. The strip is reloaded from
	 * that selection only on additions; removals rely on removeContact's notifications.
	 */
	public void updateSelectedItem(boolean added, Contact contact) {
		ArrayList<Contact> items = new ArrayList<Contact>();
		if (contactList != null) {
			items.addAll(contactList.getSelectedItems());
		}

		if (selectedAdapter == null) {
            selectedAdapter = new ContactsAdapter(MainActivity.getInstance());
        }
		ContactsAdapter adapter = selectedAdapter;
		if (added) {
			adapter.addContact(contact);
		} else {
			adapter.removeContact(contact);
		}
		
		// update the selected list
        if (items.size() <= 1) {
        	selectedList.setVisibility(View.GONE);
        } else {
        	selectedList.setVisibility(View.VISIBLE);
            if (added) {
            	selectedAdapter.setContacts(items);
            	selectedList.setAdapter(selectedAdapter);
            }
        }
    	resizeLists(items);
	}
	
	/**
	 * Stores the search state and refreshes with "search", which reuses the loaded rows rather
	 * than reloading them.
	 */
	public void setSearch(boolean enable, String search) {
		searchFlag = enable;
		searchText = search;
		refresh("search");
	}

	/**
	 * Sends a file through the SDK when a path is given; otherwise the text is wrapped as a type-0
	 * ImMessage with the current messageMode and sent as an IM. Every caller in this class passes
	 * a null file. On an OK status a local copy under the SDK-filled guid is stored against the
	 * recipient's contact. On any other status nothing is stored and false is returned.
	 */
	public boolean sendMessage(boolean isGroup, String to, MessageType type, String message, String file) {
  	  StringBuffer guid = new StringBuffer();
  	  boolean success = false;
  	  FileInfo fileInfo = null;

  	  MOCA_STATUS_CODE status;
  	  if (!TextUtils.isEmpty(file)) {
	  	   fileInfo = new FileInfo(true, file);
	  	   if (isGroup) {
	  		   status = Moca.instance().sendFileToGroup(to, guid, file, null);
	  	   } else {
	  		   status = Moca.instance().sendFileToContact(to, guid, file, null);
	  	   }
  	  } else {
  		  // message is replaced by the XML actually sent, so buildMessage parses what went out.
  		  message = new ImMessage(message, 0, ChatViewController.messageMode).toXml();
  		  if (isGroup) {
  			  status = Moca.instance().sendGroupIM(message, to, null, guid);
  		  } else {
  			  status = Moca.instance().sendIM(message, to, null, guid);
  		  }
  	  }

  	  if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
  		  ChatMessage msg = buildMessage(guid.toString(), message, type, fileInfo);
        msg.isGroup = isGroup;
        String key = isGroup ? AppController.toGroupKey(to) : to;
  			// A recipient with no stored contact is created first, so the stored message has a
  			// conversation to attach to.
  			Contact contact = AppController.getInstance().findContact(key);
  			if (contact == null) {
  				contact = AppController.getInstance().getOrCreateContact(key, null, isGroup ? to : null);
  			}
  			if (contact.isGroup) {
  				if (isGroup) {
  					msg.groupName = contact.displayName;
  				}
  			}
        msg.applyContact(contact);
        msg.prepareForDisplay();
        AppController.getInstance().addMessage(msg, false);
        success = true;
  	  }

  	  return success;
    }

	@Override
	public void onEvent(String event, View target) {
		// The click animation reports "end" when it finishes, and the button's action runs only
		// then.
		if (event.equals("end")) {
			onActionDone(target);
		}
	}
	
	/**
	 * Uses the first selected key; FabAction allows one. A 'g' prefix marks a group and is
	 * converted to the group key. "chat" opens the chat. Anything else places a call, and a
	 * forWhat starting with "video" makes it a video call.
	 */
	public void startChatOrCall() {
		List<String> selectedKeys = contactList.getSelectedKeys();
		String selected = selectedKeys.get(0);
		boolean group = selected.startsWith("g");
		String contactKey = selected.substring(1);
		if (group) {
			contactKey = AppController.toGroupKey(contactKey);
		}
		if (forWhat.equals("chat")) {
			MainActivity.getInstance().openChat(contactKey);
		} else {
			CallHelper.makeCall(contactKey, forWhat.startsWith("video") ? true : false);
		}
	}

	@Override
	public void onClick(View view) {
        switch (view.getId()) {
		case R.id.cpfIbAudio:
            // The audio button always requests a voice call. OK requests video only for GroupCall;
            // the other group types keep the choice made in onStart.
            videoCall = false;
            // With animations disabled the action runs at once. Otherwise animateClick plays
            // first, and onEvent runs the action when the animation ends.
            if (ThemeManager.isAnimationDisabled()) {
            	onActionDone(view);
            	return;
            }
            break;
        case R.id.cpfIbOK:
        	if (pickerType == PickerType.GroupCall) {
        		videoCall = true;
        	}
        	if (ThemeManager.isAnimationDisabled()) {
        		onActionDone(view);
        		return;
        	}
			break;
        case R.id.cpfIvSettings:
        	HashMap<String, String> values = MessageHelper.toMap("type", "privacy", "hasfile", "true");
        	MainActivity.getInstance().showScreen(ScreenType.Settings, values);
        	return;
        case R.id.cpfRlMyStatusContainer:
        	// Toggles posting to status, shows or hides the check icon, and re-evaluates the OK
        	// button.
        	myStatusMode = !myStatusMode;
        	selectionIcon.setVisibility(myStatusMode ? View.VISIBLE : View.INVISIBLE);
        	updateSendButton(contactList.getSelectedKeys());
        	return;
        default:
        	return;
        }
        ViewFeedback.animateClick(view, this);
	}
	
	@Override
	public void onActionDone(View view) {
		switch (view.getId()) {
		case R.id.cpfIbAudio:
		case R.id.cpfIbOK:
			performAction();
			break;
		default:
			break;
		}
	}

	@Override
	public void onAttach(Context context) {
		// The static instance is set before the base attach runs.
		setInstance(this);
		super.onAttach(context);
	}

    /**
     * Backs the strip of selected contacts. items and itemViews are parallel lists indexed by
     * position, and each ImageRequest is prepared when its contact is added. Tapping a chip's
     * remove icon deselects that contact in the picker adapter.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.SelectedContactHolder> {
    	private final float iconSize;
        private List<Contact> items = new ArrayList<Contact>();
        private final List<ImageRequest> itemViews = new ArrayList<ImageRequest>();

        private void onItemClicked(Contact item, View view) {
            if (contactList != null) {
            	contactList.deselectItem(item);
            }
        }

        /**
         * Tolerates a position past the end, so a missing image request does not throw.
         */
        private void removeViewAt(int position) {
            if (itemViews.size() > position) {
              itemViews.remove(position);
            }
        }

        private void addItemView(int at, Contact item) {
            // The request is keyed by number and name, for example "5551234_Ann". The own user
            // shows the account picture and name. Other contacts use their placeholder resource
            // when iconResId is not -1, and their picture otherwise. The caption holds the
            // initials.
            ImageRequest ir = new ImageRequest(item.mobileNo + "_" + item.displayName, at, -1);
            ir.setSizeFloat(iconSize, iconSize);
            String name;
            if(MainActivity.isOwnUser(item.mobileNo)){
              ir.setSource(MainActivity.accountInfo.picturePath, "");
              name = MainActivity.accountInfo.displayName;
            }else{
              if(item.iconResId!=-1){
                ir.setPlaceholderId(item.iconResId);
              }else{
                ir.setSource(item.picturePath,item.version);
              }
              name = item.displayName;
            }
            ir.setCaption(ChatHelper.initials(name));
            itemViews.add(ir);
        }

        ImageRequest getItemView(int at) {
            return itemViews.get(at);
        }

        public class SelectedContactHolder extends RecyclerView.ViewHolder {
            private ImageView photo;
            private TextView displayName;
            private TextView initial;
            private View presenceView;
            private ImageView blockedIcon;
            private ImageView removeIcon;

            SelectedContactHolder(View view) {
                super(view);
                RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.cmpiRlPhoto);
                photo = (ImageView) view.findViewById(R.id.cmpiIvPhoto);
                displayName = (TextView) view.findViewById(R.id.cmpiTvDisplayName);
                initial = (TextView) view.findViewById(R.id.cmpiTvChar);
                presenceView = view.findViewById(R.id.cmpiVBuddyPresence);
                blockedIcon = (ImageView) view.findViewById(R.id.cmpiIvBlocked);
                removeIcon = (ImageView) view.findViewById(R.id.cmpiIvRemoveParty);

        		photo.setClipToOutline(true);
        		initial.setClipToOutline(true);
            }
        }

        ContactsAdapter(Context context) {
            Resources r = context.getResources();
            iconSize = r.getDimension(R.dimen.buddy_profile_icon_size);
        }

        @Override
        public ContactsAdapter.SelectedContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_meeting_participant_item, parent, false);
            return new ContactsAdapter.SelectedContactHolder(rowView);
        }

        @Override
        public void onBindViewHolder(ContactsAdapter.SelectedContactHolder holder, int position) {
            final Contact item = items.get(position);
            holder.displayName.setText(item.displayName);
            holder.removeIcon.setVisibility(View.VISIBLE);
            holder.blockedIcon.setVisibility(View.GONE);
            holder.presenceView.setVisibility(View.GONE);
            // Binding reads the image request at the same position, so items and itemViews must
            // stay aligned.
            MainActivity.helper.display(holder.photo, holder.initial, getItemView(position));
            holder.removeIcon.setOnClickListener(view -> onItemClicked(item, view));
        }

        /**
         * Removes the first item whose number matches, ignoring case, from both lists at the same
         * index. It then notifies the removal and the shifted range so later chips rebind.
         */
        public void removeContact(Contact data) {
            for (int i = 0; i < items.size(); i++) {
            	Contact item = items.get(i);
                if (data.mobileNo.equalsIgnoreCase(item.mobileNo)) {
                    items.remove(i);
                    removeViewAt(i);
                    notifyItemRemoved(i);
                    notifyItemRangeChanged(i, items.size());
                    break;
                }
            }
        }

        /**
         * Clears both lists. A null or empty input leaves the strip empty. Callers set the adapter
         * again afterwards so the views rebind.
         */
        void setContacts(List<Contact> newItems) {
            items.clear();
            itemViews.clear();
            if (newItems == null || newItems.size() == 0) {
            	return;
            }
            items.addAll(newItems);

            for (int i = 0; i < newItems.size(); i++) {
            	Contact item = newItems.get(i);
                addItemView(newItems.size(), item);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Ignores a contact already present. Otherwise it appends to both lists and notifies the
         * insertion at the end.
         */
        public void addContact(Contact data) {
            if (!items.contains(data)) {
                int index = items.size();
                items.add(index, data);
                addItemView(index, data);
                notifyItemInserted(index);
                notifyItemRangeChanged(index, items.size());
            }
        }

    }

	/**
	 * True while the picker was opened to send a recorded URL.
	 */
	public boolean isRecordedUrlMode() {
		return pickerType == PickerType.SendRecordedUrl;
	}
}

/*
 * Turns XML strings from the server into SDK model objects, lists and plain maps. Nearly every
 * parser hands its string to parseDocument, takes the root element, walks its direct children
 * (and, for wrapped record lists, their children), matches element names in switch or if chains
 * and copies getNodeText values into fields, converting numbers and flags through StringUtils with
 * fixed defaults. Element names no branch expects, including whitespace text nodes, are simply
 * passed over. Most parsers catch their own exceptions and write a message to the static
 * lastError, which parseDocument also writes, so callers usually get a partial or empty result
 * instead of an exception. extractTagContent and extractGroupIms scan raw text without building a
 * DOM.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.pelvino.tritonsdk.MocaCommon.MessageContent;
import com.pelvino.tritonsdk.MocaCommon.MessageType;
import com.pelvino.tritonsdk.MocaCommon.RegistrationState;
import com.pelvino.tritonsdk.MocaCommon.ServerCommand;
import com.pelvino.tritonsdk.MocaSettings.ClientInfo;
import com.pelvino.tritonsdk.MocaSettings.MOCA_CALL_LOG;
import com.pelvino.tritonsdk.MocaSettings.MOCA_LOCATION;
import com.pelvino.tritonsdk.MocaSettings.MOCA_RECORDING;
import com.pelvino.tritonsdk.MocaSettings.PersonalContact;
import com.pelvino.tritonsdk.MocaSettings.PhoneInfo;
import com.pelvino.tritonsdk.MocaSettings.SpecialDialPlan;
import com.pelvino.tritonsdk.MocaSettings.VideoLayoutInfo;
import com.pelvino.tritonsdk.MocaSettings.VideoRect;
import com.pelvino.tritonsdk.MocaSettings.VisualVoicemail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds only static methods and static state; no method here creates an instance.
 */
final class TritonXmlParser {

	protected static final String TAG = "ay";
	
	/**
	 * One field shared by every call. Many parsers reset it to "" on entry and their catch blocks
	 * overwrite it with a method-specific prefix plus the exception text. parseDocument writes it
	 * on failure too, so an unparsable string leaves its message while the parser returns an empty
	 * result. Several parsers neither reset nor set it, so after them it can still hold a message
	 * from an earlier call.
	 */
	protected static String lastError = "";	
	
	/**
	 * Returns the value of the first child only. For <a>text</a> that is "text"; for an empty
	 * element or a null node it is "". When the first child is an element, its DOM node value is
	 * null and "" comes back. Without normalization (see parseDocument), text split over several
	 * adjacent nodes yields only the first piece.
	 */
	public static String getNodeText(Node node) {
		if (node == null)
			return "";
		Node child = node.getFirstChild();
		if (child == null)
			return "";
		String val = child.getNodeValue();
		return (val == null) ? "" : val;
	}
	

	/**
	 * Returns "" rather than null when the node, its attribute map (non-element nodes have none)
	 * or the named attribute is missing, so callers can test the result with TextUtils.isEmpty.
	 */
	public static String getAttributeValue(Node node, String attribute) {
		if (node == null)
			return "";
		final NamedNodeMap attrs = node.getAttributes();
		if (attrs == null)
			return "";

		final Node attr = attrs.getNamedItem(attribute);
		if (attr == null)
			return "";

		final String val = attr.getNodeValue();
		return (val == null) ? "" : val;
	}
	
	

	
	
	/**
	 * Builds IM records from each <im> or <groupim> child of the root and groups them in the
	 * returned map under their sessionId. Each detail tag is accepted under two spellings
	 * (state/imstate, touser/tousername and so on), and tag order inside a record does not matter.
	 * A non-empty srcGID forces group mode for every message. Messages with no imid, or with an
	 * imid already accepted, are dropped, so the first occurrence wins. scmd is not read.
	 */
	protected static HashMap<String, List<MOCA_IM>> parseIms(ServerCommand scmd, String s, String srcGID) {
		lastError = "";		
		HashMap<String, List<MOCA_IM>> sessionList = new HashMap<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return sessionList;

			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return sessionList;
			
			// Holds the imids already accepted; contains on a list is a linear scan.
			List<String> _dup = new ArrayList<>();

			boolean hasGID = !(TextUtils.isEmpty(srcGID));
			NodeList nl1 = elementRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) { //get a list of all <im>+<groupim> nodes
				Node nd1 = nl1.item(k);
				String ndName = nd1.getNodeName();
				if (!ndName.equals("im") && !ndName.equals("groupim")) continue;

				// Group mode is fixed at construction from srcGID, before any child is read; the
				// group fields are set again after parsing.
				MOCA_IM im = new MOCA_IM(hasGID); //may be grouIM or 1-1 IM
				
				NodeList nl2 = nd1.getChildNodes();
	
				// Sender, recipient and file name stay in locals because how they are used depends
				// on direction and type, which are known only after every child has been read.
				String sFrom = null;
				String sTo = null;
				String sFileDisplayName = null;
				for(int l=0; l < nl2.getLength(); ++l) { //get details of the single IM
					Node nd2 = nl2.item(l);
					String nodeName = nd2.getNodeName();
					switch(nodeName) {
						case "imid":im.imId = getNodeText(nd2);break;
						case "state":
						case "imstate": {
							// Numeric state maps 3 to Read, 2 to Delivered, 1 to Sent and 0 to
							// Sending. Unparsable text becomes -1 through the default and, like
							// any other value, ends up as Sent.
							int state = StringUtils.toInt(getNodeText(nd2), -1);
							switch (state) {
								case 3:  im.status = MOCA_DIRECTION_STATUS.Read;break;
								case 2:  im.status = MOCA_DIRECTION_STATUS.Delivered;break;
								case 1:  im.status = MOCA_DIRECTION_STATUS.Sent;break;
								case 0:  im.status = MOCA_DIRECTION_STATUS.Sending;break;	
								default: im.status = MOCA_DIRECTION_STATUS.Sent;						
							}
							break;
						}
						case "touser":
						case "tousername": sTo = getNodeText(nd2); 	break;
						case "fromuser":
						case "fromusername": sFrom = getNodeText(nd2); break;
						case "starred": im.isStarred = StringUtils.toBoolean(getNodeText(nd2), false);break;						
						case "type":
						case "imtype": {
							String imtype = getNodeText(nd2);
							// Type text "1" gives File, "2" gives DocShare, and anything else,
							// including "", gives Text.
							im.type = (imtype.equals("1")) ? MOCA_IM_TYPE.File : (imtype.equals("2")) ? MOCA_IM_TYPE.DocShare : MOCA_IM_TYPE.Text;
							break;
						}
						case "text":
							im.message = getNodeText(nd2);
							// The flag is set whenever a <text> child is present, whatever its
							// content.
							im.isCompressed = true;
							break;
						case "gid":
						case "groupid": im.gid = getNodeText(nd2);break;
						case "timestamp":
						case "imtimestamp": {
							String Sdate = getNodeText(nd2);
							// An unparsable timestamp is stored as -1.
							long imtimestamp = StringUtils.parseLong(Sdate, -1);
							im.time = imtimestamp;
							break;
						}
						case "filedisplayname":{
							sFileDisplayName = getNodeText(nd2);
							break;
						}							
						case "edited": im.isEdited = StringUtils.toBoolean(getNodeText(nd2), false);break;
						case "recall":
							im.recall = getNodeText(nd2);
							break;
						case "review":
							im.setReviewStatus(StringUtils.toInt(getNodeText(nd2), 0));
							break;
						case "reviewby":
							im.reviewBy = getNodeText(nd2);
							break;
						case "mo_markfordelete":im.mark4DelOnMo = StringUtils.toBoolean(getNodeText(nd2), false);break;
						case "mt_markfordelete":im.mark4DelOnMt = StringUtils.toBoolean(getNodeText(nd2), false);break;
					}
				}
				if (TextUtils.isEmpty(im.imId)) continue; //no msg-id
				if (_dup.contains(im.imId)) continue; //duplicate msg-id

				
				if (!TextUtils.isEmpty(srcGID)) {
					im.gid = srcGID;
					im.mobileno = sFrom; //who sent to the group
					im.isReceived = !(MocaImpl.isCurrentUser(sFrom));
					im.isGroup = true;
				}
				else {
					// For one-to-one IMs, mobileno always names the other party: the recipient
					// when the current user sent the message, otherwise the sender. In group mode
					// above, mobileno is the sender and isReceived is false only for the current
					// user's own messages.
					if (MocaImpl.isCurrentUser(sFrom)) {
						im.mobileno = sTo;
						im.isReceived = false;
					}
					else {
						im.mobileno = sFrom;
						im.isReceived = true;
					}
				}

				
				// A recall value that StringUtils.toBoolean reads as true clears the body and
				// flags the message for deletion. Because of the else, such a message skips the
				// file handling below even when its type is File or DocShare.
				if (StringUtils.toBoolean(im.recall, false))  {
					im.message = "";
					im.mark4Delete = true;
				}
				else if (im.type == MOCA_IM_TYPE.File || im.type == MOCA_IM_TYPE.DocShare) {
					// Runs only when account.busy is set and the body does not already contain
					// restBaseUrl. Links built on baseUrl plus "rest/" or "rest2/" are rewritten
					// to restBaseUrl, so a body holding baseUrl, then rest2/, then a path ends up
					// as restBaseUrl followed by that same path.
					if (MocaImpl.account.busy && !im.message.contains(MocaImpl.account.restBaseUrl)) {
						im.message = im.message.replace(MocaImpl.account.baseUrl+"rest/", MocaImpl.account.restBaseUrl);
						im.message = im.message.replace(MocaImpl.account.baseUrl+"rest2/", MocaImpl.account.restBaseUrl);
					}
					im.message = StringUtils.formatMessage(im.message, true);
					// The file info is keyed by the imid. Its name is filedisplayname passed
					// through decodeBase64, which receives null when that tag was absent.
					im.fileInfo = new MOCA_FILE_INFO(false, im.imId); 
					im.fileInfo.name = StringUtils.decodeBase64(sFileDisplayName);
				}
				
				// For received messages the server state is turned into the local view: Read also
				// sets localStatus to Read, and Delivered becomes Received in both fields. Sent
				// and Sending match no case and stay as they are.
				if (im.isReceived) {
					switch(im.status) {
						case Read: im.localStatus = MOCA_DIRECTION_STATUS.Read; break;
						case Delivered: im.status = MOCA_DIRECTION_STATUS.Received; im.localStatus = im.status; break;
					}
				}

				// Only ids that pass both skips above are recorded, so a record without an imid
				// never blocks a later one.
				_dup.add(im.imId);
				
				// Messages of one session share a single list in document order. For an existing
				// list, put stores the same list again; a new list needs the put to be stored at
				// all.
				String ses = im.sessionId();
				List<MOCA_IM> sl = sessionList.get(ses);
				if (sl == null)
					sl = new ArrayList<>();
				sl.add(im);
				sessionList.put(ses, sl);
			}			
		}
		catch (Exception e) {
			lastError = "getIms Exp:"+e.toString();
		}
		return sessionList;
	}	
	
	/**
	 * Flattens one level of elements into name-to-text pairs. With descend set, the pairs come
	 * from the first non-text child of the root instead of the root itself:
	 * <r><data><a>1</a><b>2</b></data></r> gives {a=1, b=2}, while descend false gives {data=""}
	 * because data's first child is an element. A repeated name keeps its last value. scmd is not
	 * read.
	 */
	protected static HashMap<String, String> parseKeyValues(ServerCommand scmd, boolean descend, String s) {
		lastError = "";		
		HashMap<String, String> cdrs = new HashMap<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return cdrs;
	
			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return cdrs;
			
			NodeList nl3 = elementRoot.getChildNodes();
			
			//descend into the first non-text child node
			if (descend && nl3.getLength() != 0) {
				for(int k=0; k < nl3.getLength(); ++k) {
					Node n = nl3.item(k);
					if (n.getNodeName().equals("#text")) continue;
					nl3 = n.getChildNodes();
					break;
				}
			}
			
			for(int k=0; k < nl3.getLength(); ++k) {				
				Node nd = nl3.item(k);
				String name = nd.getNodeName();
				// Whitespace between tags comes back as #text nodes and is skipped. Only that name
				// is skipped; a comment node would be stored under #comment with "".
				if (name.equals("#text")) continue;
				String val = getNodeText(nd);
				cdrs.put(name, val);
			}
		}
		catch (Exception e) {
			lastError = "parse Exp:"+e.toString();
		}
		return cdrs;
	}	
	
	
	
	/**
	 * Recursively turns a node list into an ordered map. Nodes with several children become nested
	 * maps and leaves become their text. A name already present at the same level is stored under
	 * the name plus its position, so <a>1</a><a>2</a> at positions 0 and 1 gives keys a and a1.
	 * Whitespace text nodes are leaves too: "<x>\n<b>1</b>\n</x>" gives x = {#text="", b="1",
	 * #text2=""}, because a text node has no children of its own.
	 */
	private static LinkedHashMap<String, Object> parseNodeTree(String current, NodeList nl) {
		final int len = nl.getLength();
		LinkedHashMap<String, Object> children = new LinkedHashMap<>();
		for(int k=0; k < len; ++k) {
			Node nd = nl.item(k);
			String nodeName = nd.getNodeName();			
			
			NodeList nl2 = nd.getChildNodes();
			int len2 = nl2.getLength();
			// More than one child means nested or mixed content, so the node becomes a nested map
			// whatever the kinds of its children.
			if (len2 > 1) {
				LinkedHashMap<String, Object> child = parseNodeTree(nodeName, nd.getChildNodes());
				if (children.containsKey(nodeName)) children.put(nodeName+""+k, child);
				else children.put(nodeName, child);
			}
			else { 
				String nodeText = getNodeText(nd);
				// With zero or one child: an empty element, or one whose single child has
				// non-empty text, is stored as text (whitespace-only text counts as non-empty). A
				// single element child reads as "", so the branch below recurses into it instead;
				// for example, <a><b/></a> gives a = {b=""}.
				if (len2 == 0 || !TextUtils.isEmpty(nodeText)) {
					if (children.containsKey(nodeName)) children.put(nodeName+""+k, nodeText);
					else children.put(nodeName, nodeText);					
				}
				else {
					LinkedHashMap<String, Object> child = parseNodeTree(nodeName, nd.getChildNodes());
					if (child.size() == 0) continue;
					if (children.containsKey(nodeName)) children.put(nodeName+""+k, child);
					else children.put(nodeName, child);		
				}
			}
		}
		return children;
	}
	
	/**
	 * Reads each <groups> child of the root as one group. A <status> child whose text
	 * StringUtils.toBoolean does not read as true ends parsing at once and returns the groups
	 * gathered so far, so only groups that come before it survive. udid and mobile children are
	 * skipped. No duplicate check on groupid is made here. scmd is not read.
	 */
	protected static List<MOCA_GROUP_CONTACT> parseGroupList(ServerCommand scmd, String s) {
		lastError = "";		
		List<MOCA_GROUP_CONTACT> grpList = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return grpList;
	
			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return grpList;
			
			NodeList nl1 = elementRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) { //get list of all <groups> nodes
				Node nd1 = nl1.item(k);
				String name = nd1.getNodeName();
				if (name.equals("udid") || name.equals("mobile")) continue;
				if (name.equals("status")) {
					String sres = getNodeText(nd1);
					if (!StringUtils.toBoolean(sres, false)) return grpList;
				}					
				// A status read as true reaches this point and is skipped like any other node that
				// is not groups.
				if (!name.equals("groups")) continue;

				MOCA_GROUP_CONTACT grp = new MOCA_GROUP_CONTACT();
								
				NodeList nl2 = nd1.getChildNodes();
				for(int l=0; l < nl2.getLength(); ++l) { //get details of the single <groups> node
					Node nd2 = nl2.item(l);
					String sName = nd2.getNodeName();					
					if (sName.equals("gname")) {
						String ss = getNodeText(nd2);
						grp.groupName = ss;						
						grp.groupName = StringUtils.decodeBase64(grp.groupName);
					}
					else if (sName.equals("gownerusername") || sName.equals("username")) grp.mobileNo = getNodeText(nd2);
					else if (sName.equals("groupid")) grp.groupId = getNodeText(nd2);					
					else if (sName.equals("role")) grp.setRole(StringUtils.toInt(getNodeText(nd2), 0));
					else if (sName.equals("enable")) grp.isEnabled = StringUtils.toBoolean(getNodeText(nd2), true);
					else if (sName.equals("createtimestamp")) grp.createdAt = StringUtils.parseLong(getNodeText(nd2), -1);
				}

				// Groups without a groupid are dropped. When gownerusername and username are both
				// present, whichever comes later sets mobileNo.
				if (TextUtils.isEmpty(grp.groupId)) continue; //no grp-id
				grpList.add(grp);
			}
		}
		catch (Exception e) {
			lastError = "getGroups1 Exp:"+e.toString();
		}
		return grpList;
	}
	
	
	/**
	 * Reads the <groups> children when groupCmd is "groups", or the <groupcontacts> children when
	 * it is "groupcontacts"; any other groupCmd gives an empty list. Records sit one level deeper
	 * than in parseGroupList, with each child of the wrapper being one group. A status not read as
	 * true stops the scan but keeps what was parsed. Groupids are deduplicated across the whole
	 * response and the first one wins. lastError is not reset on entry.
	 */
	protected static List<MOCA_GROUP_CONTACT> parseGroupContacts(String groupCmd, String s) {
		List<MOCA_GROUP_CONTACT> grpList = new ArrayList<>();
		List<String> _dup = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return grpList;
	
			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return grpList;
			
			NodeList nl1 = elementRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) { //get list of all <groups> or <gropcontacts> nodes
				Node nd1 = nl1.item(k);
				String nodeName = nd1.getNodeName();
				if (nodeName.equals("udid") || nodeName.equals("mobile")) continue;
				if (nodeName.equals("status")) {
					String sres = getNodeText(nd1);
					if (!StringUtils.toBoolean(sres, false)) break;
				}
				if (groupCmd.equals("groups") && nodeName.equals("groups")) {

					NodeList nl2 = nd1.getChildNodes();
					// Every child of the wrapper is treated as a record, whitespace text nodes
					// included. Such a node has no children, so its group has no groupid and is
					// dropped by the check below.
					for(int l=0; l < nl2.getLength(); ++l) { // <groups> group1 , group2
						MOCA_GROUP_CONTACT grp = new MOCA_GROUP_CONTACT();
						Node nd2 = nl2.item(l);
						NodeList nl3 = nd2.getChildNodes();
						for(int m=0; m < nl3.getLength(); ++m) { // group1 is containing <gname>, <groupid>, <role>, <enable>
							Node nd3 = nl3.item(m);
							String sName = nd3.getNodeName();
							switch(sName) {
								case "gname":
									String ss = getNodeText(nd3);
									grp.groupName = ss;
									grp.groupName = StringUtils.decodeBase64(grp.groupName);
									break;
								case "gownerusername":
								case "username":
									grp.mobileNo = getNodeText(nd3);
									break;
								case "groupid":
									grp.groupId = getNodeText(nd3);
									break;
								case "role":
									grp.setRole(StringUtils.toInt(getNodeText(nd3), 0));
									break;
								case "enable":
									grp.isEnabled = StringUtils.toBoolean(getNodeText(nd3), true);
									break;
								case "createtimestamp":
									grp.createdAt = StringUtils.parseLong(getNodeText(nd3), -1);
									break;
							}
						}
						if (TextUtils.isEmpty(grp.groupId)) continue; //no grp-id
						if (_dup.contains(grp.groupId)) continue; //duplicate grp-id	
						_dup.add(grp.groupId);
						grpList.add(grp);
					}
				}
				else if (groupCmd.equals("groupcontacts") && nodeName.equals("groupcontacts")) {
					NodeList nl2 = nd1.getChildNodes();
					for(int l=0; l < nl2.getLength(); ++l) { // <groupscontacts> group1 , group2
						MOCA_GROUP_CONTACT grp = new MOCA_GROUP_CONTACT();
						Node nd2 = nl2.item(l);
						NodeList nl3 = nd2.getChildNodes();
						for(int m=0; m < nl3.getLength(); ++m) { // group1 is containing <groupid>, <moderators>, <contacts>, <historyonusername>
							Node nd3 = nl3.item(m);
							String sName = nd3.getNodeName();
							switch(sName) {
								case "groupid":
									grp.groupId = getNodeText(nd3);
									break;
								case "contacts":
									// In this form the contact list is stored in groupKey, the
									// moderators in groupTag and historyonusername in
									// groupSubject.
									grp.groupKey = getNodeText(nd3);
									break;
								case "moderators":
									grp.groupTag = getNodeText(nd3);
									break;
								case "historyonusername":
									grp.groupSubject = getNodeText(nd3);
									break;
								case "owner":
									grp.mobileNo = getNodeText(nd3);
									break;
								case "enable":
									grp.isEnabled = StringUtils.toBoolean(getNodeText(nd3), true);
									break;
								case "createtimestamp":
									grp.createdAt = StringUtils.parseLong(getNodeText(nd3), -1);
									break;
							}
						}
						if (TextUtils.isEmpty(grp.groupId)) continue; //no grp-id
						if (_dup.contains(grp.groupId)) continue; //duplicate grp-id	
						_dup.add(grp.groupId);
						// The owner is appended when groupKey does not already contain it as a
						// substring: contacts "a,b" with owner "c" gives "a,b,c". With no owner,
						// groupKey is left unchanged.
						if (!TextUtils.isEmpty(grp.mobileNo) && !grp.groupKey.contains(grp.mobileNo))
							grp.groupKey = grp.groupKey+","+grp.mobileNo; //owner is always part of the contacts
						grpList.add(grp);
					}
				}
			}			
		}
		catch (Exception e) {
			lastError = "getGroupContacts Exp:"+e.toString();
		}
		_dup.clear();
		return grpList;
	}	
	
	
	/**
	 * returns a list of key-value maps, one per item
	 */
	protected static List<Map<String, String>> parseItems(String s, String ...itemKey) {
		// Each direct child of the root becomes one map, holding only those children whose
		// lower-cased tag name is in itemKey, so keys must be given in lower case. With keys "id"
		// and "name", <item><ID>5</ID><Other>x</Other></item> gives {id=5}. Whitespace between
		// items also yields entries, as empty maps. A null or empty key list returns an empty list
		// even for valid XML. Within one item, a later duplicate key overwrites an earlier one.
		lastError = "";		
		List<Map<String, String>> itemList = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return itemList;
	
			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return itemList;
			
			if (itemKey == null || itemKey.length == 0) return itemList;
			List<String> keys = Arrays.asList(itemKey);
			
			NodeList nlItems = elementRoot.getChildNodes();
			for(int k=0; k < nlItems.getLength(); ++k) {
				Node n1 = nlItems.item(k);
				NodeList nlPairs = n1.getChildNodes();
				// ArrayMap is Android's compact map, kept small for the handful of keys each item
				// holds.
				Map<String /*key*/, String /*val*/> itemMap = new ArrayMap<>();
				for(int m=0; m < nlPairs.getLength(); ++m) { //get details of the item
					Node n2 = nlPairs.item(m);				
					String nodeName = n2.getNodeName().toLowerCase();
					String nodeVal = getNodeText(n2);
					if (keys.contains(nodeName))
						itemMap.put(nodeName, nodeVal);
				}
				itemList.add(itemMap);
			}
		}
		catch (Exception e) {
			lastError = "getItems Exp:"+e.toString();
		}
		return itemList;
	}
	
	/**
	 * Normalizes by default, so adjacent text nodes merge and getNodeText sees an element's whole
	 * text.
	 */
	protected static Document parseDocument(String s) {
		return parseDocument(s, true);
	}

	/**
	 * Returns null for null or empty input and on any parse failure, with the exception recorded
	 * in lastError; every caller treats null as no data. A new factory and builder are created on
	 * each call.
	 */
	protected static Document parseDocument(String s, boolean normalize) {
		Document doc = null;
		try {
			if (TextUtils.isEmpty(s))
				return null;
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			//refuse external entities where the parser supports these features
			try {
				// setFeature throws when the implementation does not recognise a feature. The
				// surrounding catch ignores that and parsing goes on, but a throw on the first
				// call means the second call is never made.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e) {}
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(s));
			doc = db.parse(is);
			// When false, the tree stays as the parser built it, and getNodeText then returns only
			// the first of any adjacent text nodes.
			if (normalize)
				doc.getDocumentElement().normalize();
		}
		catch (Exception e) {
			lastError = "parseDocument Exp:"+e.toString();
		}
		return doc;
	}

	/**
	 * Plain string search with no XML parsing. Returns the text between the first <tag> and the
	 * next </tag>, or null when the input, the tag or either marker is missing. Only an opening
	 * tag without attributes matches, and a nested tag of the same name ends at the first closing
	 * tag. With tag groupid, "<x><groupid>7</groupid></x>" gives "7".
	 */
	public static String extractTagContent(String xml, String tag) {
		String content = null;
		if (TextUtils.isEmpty(xml)) return content;
		if (TextUtils.isEmpty(tag)) return content;
		String firstTag = "<"+tag+">";
		int start = xml.indexOf(firstTag);
		if (start != -1) {			
			String secondTag = "</"+tag+">";
			start += firstTag.length();
			// The search for the closing tag starts just after the opening tag, so a closing tag
			// that appears earlier is ignored.
			int end = xml.indexOf(secondTag, start);
			if (end != -1)
				content = xml.substring(start, end);
		}
		return content;
	}

	/**
	 * Reads each <group> child of the root into the same fields as the groupcontacts form of
	 * parseGroupContacts: contacts into groupKey, moderators into groupTag and historyonusername
	 * into groupSubject. Groups with no groupid or a repeated one are dropped, and the first wins.
	 * The owner is not merged into groupKey here. scmd is not read.
	 */
	protected static List<MOCA_GROUP_CONTACT> parseGroupsByTag(ServerCommand scmd, String s) {
		lastError = "";		
		List<MOCA_GROUP_CONTACT> grpList = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return grpList;
	
			final Element eRoot = doc.getDocumentElement();
			if (eRoot == null)
				return grpList;
			
			List<String> dups = new ArrayList<>();
			final NodeList nodes = eRoot.getChildNodes();
			for(int k=0; k < nodes.getLength(); ++k) { //get list of all <group> nodes
				final Node ndGroup = nodes.item(k);
				String nodeName = ndGroup.getNodeName();
				if (nodeName.equals("group")) {
					final MOCA_GROUP_CONTACT group = new MOCA_GROUP_CONTACT();
					final NodeList nodeKeys = ndGroup.getChildNodes();
					for(int l=0; l < nodeKeys.getLength(); ++l) { // group is containing <groupid>, <moderators>, <contacts>, <historyonusername> <enable> <createtimestamp>
						final Node nodeKey = nodeKeys.item(l);
						final String keyName = nodeKey.getNodeName();
						if (keyName.equals("groupid"))
							group.groupId = getNodeText(nodeKey);
						else if (keyName.equals("owner"))
							group.mobileNo = getNodeText(nodeKey);
						else if (keyName.equals("contacts"))
							group.groupKey = getNodeText(nodeKey);
						else if (keyName.equals("moderators"))
							group.groupTag = getNodeText(nodeKey);
						else if (keyName.equals("historyonusername"))
							group.groupSubject = getNodeText(nodeKey);
						else if (keyName.equals("enable"))
							group.isEnabled = StringUtils.toBoolean(getNodeText(nodeKey), true);
						else if (keyName.equals("createtimestamp"))
							group.createdAt = StringUtils.parseLong(getNodeText(nodeKey), -1);
					}
					if (TextUtils.isEmpty(group.groupId)) continue; //no grp-id
					if (dups.contains(group.groupId)) continue; //duplicate grp-id
					dups.add(group.groupId);
					grpList.add(group);
				}
			}
			dups.clear();
		}
		catch (Exception e) {
			lastError = "getGroup2 Exp:"+e.toString();
		}
		return grpList;
	}

	/**
	 * Writes into MocaImpl.account.store instead of returning data: setServerName is called for
	 * each commonName in document order, and each cert is passed through decodeBase64 and added.
	 * Returns true once the loop ends, even when neither tag was present. Returns false for empty
	 * or unparsable input, or when a store call throws.
	 */
	public static boolean parseCert(String s) {
		lastError = "";		
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return false;
	
			Element eRoot = doc.getDocumentElement();
			if (eRoot == null)
				return false;
			
			NodeList nl1 = eRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) { //parse gCert and gCommonName
				Node nd1 = nl1.item(k);
				String name = nd1.getNodeName();
				if (name.equals("commonName")) {
					String commonName = getNodeText(nd1);
					MocaImpl.account.store.setServerName(commonName); 
				}
				else if (name.equals("cert")) {
					String cert = getNodeText(nd1);
					cert = StringUtils.decodeBase64(cert);
					MocaImpl.account.store.addCertificate(cert); 
				}					
			}
			return true;
		}
		catch (Exception e) {
			lastError = "parseCert Exp:"+e.toString();
		}
		return false;
	}

		
	/**
	 * Public entry to parseNodeTree for the root's children; the root element itself does not
	 * appear in the result. Any exception gives an empty map, and lastError is not reset.
	 */
	public static LinkedHashMap<String, Object> parseTree(String s) {
		LinkedHashMap<String, Object> children = new LinkedHashMap<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return children;
	
			Element elementRoot = doc.getDocumentElement();
			
			NodeList nl = elementRoot.getChildNodes();
						
			return parseNodeTree("#TOP_ROOT#", nl);
		}
		catch (Exception e) {}
		return children;
	}	
	
	
	/**
	 * Reads each <contact> child of the root. Display name, presence and status message go through
	 * decodeBase64, and the three flags are true only for the exact text "1". Contacts are
	 * deduplicated by mobileNo with the first occurrence kept, and normalize() runs only on kept
	 * contacts. Contacts without a username all share whatever mobileNo the constructor leaves, so
	 * only the first of them is kept. scmd is not read.
	 */
	protected static List<MOCA_CONTACT> parseContacts(ServerCommand scmd, String s) {
		lastError = "";		
		List<MOCA_CONTACT> grpList = new ArrayList<>();
		List<String> arrayUsers = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null) 
				return grpList;
	
			Element elementRoot = doc.getDocumentElement();			
			if (elementRoot == null)
				return grpList;
			
			NodeList nlGroup = elementRoot.getChildNodes();
			for(int k=0; k < nlGroup.getLength(); ++k) { //get list of all <contact> nodes
				Node nd1 = nlGroup.item(k);
				String name = nd1.getNodeName();
				if (name.equals("udid") || name.equals("mobile")) continue;
				if (!name.equals("contact")) continue;
				
				MOCA_CONTACT contact = new MOCA_CONTACT();				
				
				NodeList nlGroupData = nd1.getChildNodes();
				for(int l=0; l < nlGroupData.getLength(); ++l) { //get details of the <contact> node
					final Node nd2 = nlGroupData.item(l);
					String sName = nd2.getNodeName();
					switch(sName) {
						case "displayname":
						case "dispname":
							contact.displayName = getNodeText(nd2);
							contact.displayName = StringUtils.decodeBase64(contact.displayName);
							break;
						case "username":
							contact.mobileNo = getNodeText(nd2);
							break;	
						case "did":
							contact.did = getNodeText(nd2);
							break;
						case "extn":
							contact.extn = getNodeText(nd2);
							break;
						case "emailid":
							contact.email = getNodeText(nd2);
							break;
						case "ctstate":
						case "state":
							// ctstate and state both set isBlocked; "0", "" or any other text
							// leaves the contact unblocked.
							contact.isBlocked = getNodeText(nd2).equals("1");
							break;
						case "disabled":
							contact.isDisabled = getNodeText(nd2).equals("1");
							break;
						case "iab":
							contact.iAmBlocked = getNodeText(nd2).equals("1");
							break;								
						case "presence":
							contact.presence = getNodeText(nd2);
							contact.presence = StringUtils.decodeBase64(contact.presence);
							break;
						case "statusmsg":
							contact.statusMsg = getNodeText(nd2);
							contact.statusMsg = StringUtils.decodeBase64(contact.statusMsg);
							break;
						case "lastseen":
							contact.lastSeenAt = StringUtils.parseLong(getNodeText(nd2), -1);
							break;
					}
				}
				if (arrayUsers.contains(contact.mobileNo))  continue;
				arrayUsers.add(contact.mobileNo);
				contact.normalize();
				grpList.add(contact);
			}				
		}
		catch (Exception e) {
			lastError = "getContacts Exp:"+e.toString();
		}
		return grpList;
	}
	
	/**
	 * Reads the layout name, the screen size and a list of rectangles. Each <rectangle> must carry
	 * a user attribute and text of at least four comma-separated integers. This method has no
	 * catch, so a missing attribute, too few values or non-numeric text throws to the caller.
	 */
	public static VideoLayoutInfo parseVideoLayout(String s) {
		VideoLayoutInfo layout = new VideoLayoutInfo();
		Document doc = parseDocument(s);
		if (doc == null)
			return layout;

		Element eRoot = doc.getDocumentElement();			
		if (eRoot == null)
			return layout;
		
		NodeList nlTop = eRoot.getChildNodes();
		for(int k=0; k < nlTop.getLength(); ++k) {
			final Node ndTop = nlTop.item(k);			
			String name = ndTop.getNodeName();			
			switch (name) {
				case "layout": layout.layout = getNodeText(ndTop);break;
				case "screensize":{
					NodeList nl = ndTop.getChildNodes();					
					for(int l=0; l < nl.getLength(); ++l) {
						final Node nd2 = nl.item(l);			
						// Width and height tag names are compared ignoring case, while the
						// top-level names in the switch are matched exactly.
						if (nd2.getNodeName().equalsIgnoreCase("width"))
							layout.screenWidth = getNodeText(nd2);
						else if (nd2.getNodeName().equalsIgnoreCase("height"))
							layout.screenHeight = getNodeText(nd2);
					}					
					break;
				}
				case "rectangles":{
					NodeList nl = ndTop.getChildNodes();					
					for(int l=0; l < nl.getLength(); ++l) {
						final Node nd2 = nl.item(l);			
						if (nd2.getNodeName().equalsIgnoreCase("rectangle")) {
							VideoRect vr = new VideoRect();
							vr.user = nd2.getAttributes().getNamedItem("user").getNodeValue();
							// Text "10,20,320,240" gives x 10, y 20, width 320 and height 240.
							// Values after the fourth are ignored, and spaces around a number make
							// Integer.parseInt throw.
							String[] sa = getNodeText(nd2).split(",");
							vr.x = Integer.parseInt(sa[0]);
							vr.y = Integer.parseInt(sa[1]);
							vr.width = Integer.parseInt(sa[2]);
							vr.height = Integer.parseInt(sa[3]);
							layout.rectangles.add(vr);
						}
					}
				}
			}
		}
		return layout;	
	}	
	
	
	//parse presence when client asks via REST-API
	protected static List<MOCA_CONTACT> parseContactsPresence(ServerCommand scmd, String s) {
		// Every child of the root, whatever its name, is read as one presence record keyed by
		// ctusername. Kept contacts are normalized and marked Registered and isServerContact,
		// since they come from the server. lastError records any exception; scmd is not read.
		lastError = "";
		List<MOCA_CONTACT> grpList = new ArrayList<>();
		
		List<String> dups = new ArrayList<>();
		
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return grpList;

			Element eRoot = doc.getDocumentElement();
			if (eRoot == null)
				return grpList;
			
			NodeList nlPresences = eRoot.getChildNodes();

			for(int k=0; k < nlPresences.getLength(); ++k) { //get list of all presence nodes
				final MOCA_CONTACT contact = new MOCA_CONTACT();
				final Node nPresence = nlPresences.item(k);
				NodeList nlKeys = nPresence.getChildNodes();
				for(int m=0; m < nlKeys.getLength(); ++m) { // get details of contact
					final Node nKey = nlKeys.item(m);
					final String keyName = nKey.getNodeName();
					switch (keyName) {
						case "ctusername":
							contact.mobileNo = getNodeText(nKey);
							break;
						case "presence":
							contact.presence = getNodeText(nKey);
							contact.presence = StringUtils.decodeBase64(contact.presence);
							break;
						case "statusmsg":
							contact.statusMsg = getNodeText(nKey);
							contact.statusMsg = StringUtils.decodeBase64(contact.statusMsg);
							break;
						case "lastseen":
							contact.lastSeenAt = StringUtils.parseLong(getNodeText(nKey), -1);
							break;
					}
				}
				boolean keep = true;
				//if the same user is already listed, keep only the entry with the latest lastSeenAt
				if (dups.contains(contact.mobileNo)) {
					for (MOCA_CONTACT c: grpList) {
						if (!c.mobileNo.equals(contact.mobileNo))
							continue;
						// A strictly newer lastSeenAt replaces the listed entry, while an equal or
						// older one is discarded. For user u seen at 100 and then at 200, only the
						// 200 entry remains; in the reverse order the result is the same. The
						// break right after remove ends the for-each before its iterator is used
						// again on the changed list.
						if (c.lastSeenAt < contact.lastSeenAt)
							grpList.remove(c); //keep latest
						else
							keep = false;
						break;
					}					
				}
				
				if (!keep) continue;
				contact.normalize();
				contact.state = RegistrationState.Registered;
				contact.isServerContact = true;
				grpList.add(contact);
				// After a replacement the name is added a second time; contains only needs one
				// copy.
				dups.add(contact.mobileNo);
			}			
		}		
		catch (Exception e) {
			lastError = "getContactsPresenceRest Exp:"+e.toString();
		}
		dups.clear();
		return grpList;
	}	


	/**
	 * Scans cdata as text for each <groupims>…</groupims> block. Returns a flat list that
	 * alternates the groupid inside a block with the whole block, tags included, so two blocks
	 * give [gid1, block1, gid2, block2]. The gid entry is null when a block has no <groupid>.
	 * Scanning stops at the first opening tag with no closing tag after it, and a null cdata ends
	 * in the catch with an empty list.
	 */
	protected static List<String> extractGroupIms(ServerCommand scmd, String cdata) {
		List<String> gims = new ArrayList<>();
		try {
			int pos = 0;
			final String TOKEN_START = "<groupims>";
			final String TOKEN_END = "</groupims>";
			while (true) {
				int start = cdata.indexOf(TOKEN_START, pos);
				if (start == -1) return gims;
				int end = cdata.indexOf(TOKEN_END, start);
				if (end <= start) return gims;
				// pos moves to this block's closing tag, so the next search begins past its
				// opening tag and no block is read twice.
				pos = end;
	
				String gim = cdata.substring(start, end + TOKEN_END.length());
				String gid = extractTagContent(gim, "groupid");
				gims.add(gid); //even index = gid
				gims.add(gim); //odd index = ims
			}
		} catch (Exception e) {}
		return gims;
	}
	
	/**
	 * Makes one ClientInfo per <ctinfo> child of the root. The username and the base64-decoded
	 * displayname are root-level siblings, applied to every client only after the loop, so their
	 * position relative to the ctinfo elements does not matter. If either appears more than once,
	 * the last value is used.
	 */
	protected static List<ClientInfo> parseClientInfo(String s) {
		lastError = "";		
		List<ClientInfo> cInfo = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return cInfo;
	
			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return cInfo;
			
			String username = "";
			String ctname = "";
			NodeList nl1 = elementRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) { //get list of all <ctinfo> nodes
				Node nd1 = nl1.item(k);
				String name = nd1.getNodeName();
				switch (name) {
					case "ctinfo": {
						ClientInfo info = new ClientInfo();
						NodeList nl2 = nd1.getChildNodes();
						
						for(int l=0; l < nl2.getLength(); ++l) { //get details of the single client
							Node nd2 = nl2.item(l);
							String nodeName = nd2.getNodeName();
							String nodeVal = getNodeText(nd2);
							switch (nodeName) {
								case "udid": info.id = StringUtils.normalizeId(nodeVal);break;
								case "os":info.os = nodeVal;break;
								case "osversionname":info.osVersionName = nodeVal; break;
								case "osversioncode":info.osVersionCode = nodeVal;break;
								case "clientversionname":info.versionName = nodeVal;break;
								case "clientversioncode":info.versionCode = nodeVal;break;
								case "devicemaker":info.maker = nodeVal;break;
								case "devicemodel":info.model = StringUtils.decodeBase64(nodeVal); break;
								case "ram":info.ram = nodeVal;break;
								case "clockspeed":info.clockSpeed = nodeVal;break;
								case "nwip":info.nwIp = nodeVal;break;
								case "nwtype":info.nwType = nodeVal;break;
								case "nwoperator":info.nwOperator = nodeVal;break;
								// An unparsable time is stored as -1.
								case "when": info.when = StringUtils.parseLong(nodeVal, -1);break;								
							}
						}
						cInfo.add(info);
						break;
					}
					case "username":username = getNodeText(nd1);break;	
					case "displayname":ctname = StringUtils.decodeBase64(getNodeText(nd1));break;
				}
			}
			for (ClientInfo client: cInfo) {
				client.display = ctname;
				client.user = username;
			}
		}
		catch (Exception e)
		{
			lastError = "getContactClientInfo Exp:"+e.toString();
		}
		return cInfo;
	}

	/**
	 * Only input whose trimmed text starts with "<im>" is accepted; otherwise, or when parsing
	 * fails, the result is null. The tree is not normalized. A non-numeric <type> makes
	 * Integer.parseInt throw, and the catch then returns the content filled so far rather than
	 * null.
	 */
	public static MessageContent parseMessage(String s) {
		if (s == null || !s.trim().startsWith("<im>"))
			return null;
		MessageContent content = null;

		try {
			Document doc = parseDocument(s, false);
			if (doc == null)
				return content;
	
			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return content;
			
			content = new MessageContent();
			NodeList nl1 = elementRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) {
				Node nd1 = nl1.item(k);
				String name = nd1.getNodeName();
				switch (name) {
					// Order matters: attributes on <msg> override type and subtype only when msg
					// comes after those elements, and a later <type> or <subtype> replaces them
					// again.
					case "type": content.level = Integer.parseInt(getNodeText(nd1));break;
					case "subtype":
						content.extra = getNodeText(nd1);
						content.type = MessageType.fromLabel(content.extra);
						break;
					case "msg":
						content.text = getNodeText(nd1);
						//get overrides, if any
						String otype = getAttributeValue(nd1, "type");
						// A non-numeric type attribute sets level to -1 instead of keeping the
						// <type> value.
						if (!TextUtils.isEmpty(otype))
							content.level = StringUtils.toInt(otype, -1);
						String ostype = getAttributeValue(nd1, "subtype");
						if (!TextUtils.isEmpty(ostype)) {
							content.extra = ostype;
							content.type = MessageType.fromLabel(content.extra);
						}
						String decode64 = getAttributeValue(nd1, "base64");
						boolean is64 = StringUtils.toBoolean(decode64, false);
						// Decoding runs only when the base64 attribute is read as true by
						// StringUtils.toBoolean; without it, the text stays exactly as received.
						if (is64)
							content.text = StringUtils.decodeBase64(content.text);
						break;
				}
			}
		}
		catch (Exception e) {}
		return content;
	}
	/**
	 * Reads every child node of each <meetings> element as one meeting, with no name check at that
	 * level. Some flags need the exact text "yes" and others "1"; any other text leaves them
	 * false. Unparsable times become -1. Errors are swallowed and lastError is left alone; scmd is
	 * not read.
	 */
	protected static List<MOCA_SCHEDULE_MEETING> parseMeetings(ServerCommand scmd, String s) {
		List<MOCA_SCHEDULE_MEETING> all = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return all;
	
			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return all;
			
			NodeList nl1 = elementRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) { //get list of all <meeting> nodes
				Node nd1 = nl1.item(k);
				String name = nd1.getNodeName();				
				if (!name.equals("meetings")) continue;								

				NodeList nl2 = nd1.getChildNodes();
				for(int l=0; l < nl2.getLength(); ++l) { //meeting
					NodeList nl3 = nl2.item(l).getChildNodes();
					MOCA_SCHEDULE_MEETING sm = new MOCA_SCHEDULE_MEETING();					
					for(int m=0; m < nl3.getLength(); ++m) { //owner, title, notes contains the data
						Node nd2 = nl3.item(m);
						String nodeName = nd2.getNodeName();
						String nodeValue = getNodeText(nd2);
						switch (nodeName) {
							case "id": sm.id = nodeValue;  break;
							case "owner":sm.host = nodeValue;break;
							case "meetingname": sm.title = StringUtils.decodeBase64(nodeValue); break;
							case "notes":sm.description = StringUtils.decodeBase64(nodeValue);break;
							case "waittillownerjoin":sm.waitForLobby = nodeValue.equals("1");break;
							case "lecturemode":
							// lecturemode and isbroadcast both set isBroadcast, and whichever
							// comes later in the record wins.
							case "isbroadcast": sm.isBroadcast = nodeValue.equals("yes"); break;
							case "isdialin":sm.isDialIn = nodeValue.equals("yes");break;
							case "isrecording":sm.isRecordEnabled = nodeValue.equals("yes");break;
							case "meetingpassword": sm.meetingPIN = nodeValue;break;
							// Tag matching is case-sensitive, so HostPin, ParticipantPin and
							// RecurrenceTime must match exactly as written.
							case "HostPin": sm.hostPin = nodeValue;break;
							case "ParticipantPin": sm.participantPin = nodeValue;break;								
							case "participants":sm.participants = StringUtils.splitList(nodeValue);break;
							case "guestlist":sm.guestParticipants = StringUtils.splitList(nodeValue);break;
							case "ispersonal": sm.isPersonal = nodeValue.equals("yes"); break;
							case "starttime":sm.startTime = StringUtils.parseLong(nodeValue, -1);break;
							case "endtime":sm.endTime = StringUtils.parseLong(nodeValue, -1); break;								
							case "createdtime":sm.createdTime = StringUtils.parseLong(nodeValue, -1);break;								
							case "duration":sm.durationType = nodeValue;break;
							case "RecurrenceTime":sm.recurrenceType = nodeValue;break;
							case "islive": sm.isLive = nodeValue.equals("1");break;
							case "isdeleted":sm.isDeleted = nodeValue.equals("1");break;
							case "tenantid":sm.tenantId = nodeValue;break;								
						}
					}	
					all.add(sm);
				}
			}			
		}
		catch (Exception e) {}		
		return all;
	}
	
	/**
	 * Parses the string a second time only to read the root's tag name; "" when it cannot be
	 * parsed.
	 */
	private static String getRootTagName(String s) {
		Document doc = parseDocument(s);
		if (doc == null)
			return "";
		Element elementRoot = doc.getDocumentElement();
		if (elementRoot == null)
			return "";
		
		return elementRoot.getTagName();
	}
	
	/**
	 * Same layout as parseMeetings, under <visualvoicemails>. callerid goes through decodeBase64,
	 * and isread is true only for the exact text "true". An unparsable duration becomes 0 and an
	 * unparsable time -1. scmd is not read.
	 */
	protected static List<VisualVoicemail> parseVoicemails(ServerCommand scmd, String s) {
		List<VisualVoicemail> all = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return all;
	
			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return all;
			
			NodeList nl1 = elementRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) { 
				Node nd1 = nl1.item(k);
				String name = nd1.getNodeName();				
				if (!name.equals("visualvoicemails")) continue;
				NodeList nl2 = nd1.getChildNodes();
				for(int l=0; l < nl2.getLength(); ++l) { 
					NodeList nl3 = nl2.item(l).getChildNodes();
					VisualVoicemail sm = new VisualVoicemail();					
					for(int m=0; m < nl3.getLength(); ++m) { 
						Node nd2 = nl3.item(m);
						String nodeName = nd2.getNodeName();
						String nodeValue = getNodeText(nd2);
						if (nodeName.equals("msg_id"))  sm.messageId = nodeValue;
						else if (nodeName.equals("callerid")) sm.fromUser = StringUtils.decodeBase64(nodeValue);
						else if (nodeName.equals("duration")) sm.duration = StringUtils.toInt(nodeValue, 0); 
						else if (nodeName.equals("isread")) sm.isRead = nodeValue.equals("true");
						else if (nodeName.equals("voicemailtime")) sm.time = StringUtils.parseLong(nodeValue, -1);
					}	
					all.add(sm);
				}
			}			
		}
		catch (Exception e) {}		
		return all;
	}	
	
	
	/**
	 * Records under <specialdialplans>. A record is kept when it has a primaryid or a dialnumber,
	 * which also drops whitespace text nodes because they have no children.
	 */
	protected static List<SpecialDialPlan> parseSpecialDialPlans(ServerCommand scmd, String s) {
		List<SpecialDialPlan> all = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return all;

			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return all;

			NodeList nl1 = elementRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) { 
				Node nd1 = nl1.item(k);
				String name = nd1.getNodeName();
				if (!name.equals("specialdialplans")) continue;
				NodeList nl2 = nd1.getChildNodes();
				for(int l=0; l < nl2.getLength(); ++l) {
					NodeList nl3 = nl2.item(l).getChildNodes();
					SpecialDialPlan sm = new SpecialDialPlan();
					for(int m=0; m < nl3.getLength(); ++m) {
						Node nd2 = nl3.item(m);
						String nodeName = nd2.getNodeName();
						String nodeValue = getNodeText(nd2);
						switch (nodeName) {
							case "primaryid": sm.primaryId = nodeValue; break;
							case "dialnumber": sm.dialNumber = nodeValue; break;
							case "description": sm.description = nodeValue; break;
							case "usemobile": sm.useMobile = StringUtils.toBoolean(nodeValue, false);break;
						}

					}
					if (TextUtils.isEmpty(sm.primaryId) && TextUtils.isEmpty(sm.dialNumber)) continue;
					all.add(sm);
				}
			}
		}
		catch (Exception e) {}
		return all;
	}	
	


	/**
	 * Records under <personalcontacts>. Each phone tag holds a comma-separated list, and each
	 * entry becomes one PhoneInfo labelled by its tag: otherphone as Other, workphone as Work,
	 * homephone as Home and mobilephone as Mobile. For example, workphone "111, 222" adds (Work,
	 * "111") and (Work, "222"). Every child of the wrapper becomes a contact, with no check on
	 * content.
	 */
	protected static List<PersonalContact> parsePersonalContacts(ServerCommand scmd, String s) {
		List<PersonalContact> pcList = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return pcList;

			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return pcList;

			NodeList nl1 = elementRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) {
				Node nd1 = nl1.item(k);
				String name = nd1.getNodeName();
				if (!name.equals("personalcontacts")) continue;

				NodeList nl2 = nd1.getChildNodes();
				for(int l=0; l < nl2.getLength(); ++l) { 
					NodeList nl3 = nl2.item(l).getChildNodes();
					PersonalContact pc = new PersonalContact();
					for(int m=0; m < nl3.getLength(); ++m) { 
						Node nd2 = nl3.item(m);
						String nodeName = nd2.getNodeName();
						String nodeValue = getNodeText(nd2);						
						// cn starts as Mobile for each child node, and mobilephone relies on that
						// starting value.
						String cn = "Mobile";
						String [] numbers;
						switch (nodeName) {
							case "displayname": pc.displayName = nodeValue; break;
							case "otherphone": cn = "Other";
								// An empty tag splits into a single empty string, so it still adds
								// one PhoneInfo with an empty number.
								numbers = nodeValue.split(",");
								for (String n : numbers) {
									pc.numbers.add(new PhoneInfo(cn, n.trim()));
								} break;
							case "workphone": cn = "Work";
								numbers = nodeValue.split(",");
								for (String n : numbers) {
									pc.numbers.add(new PhoneInfo(cn, n.trim()));
								}
								break;
							case "mobilephone": numbers = nodeValue.split(",");
								for (String n : numbers) {
									pc.numbers.add(new PhoneInfo(cn, n.trim()));
								} break;			
							case "homephone": cn = "Home"; numbers = nodeValue.split(",");
								for (String n : numbers) {
									pc.numbers.add(new PhoneInfo(cn, n.trim()));
								} break;													
						}
					}
					pcList.add(pc);
				}
			}
		}
		catch (Exception e) {}
		return pcList;
	}		
	
	/**
	 * Records under <calllogs>. Every field is kept as raw text, times included, except ismeeting,
	 * which is true only for "1". Errors are swallowed.
	 */
	protected static List<MOCA_CALL_LOG> parseCallLogs(ServerCommand scmd, String s) {
		List<MOCA_CALL_LOG> rList = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return rList;

			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return rList;

			NodeList nl1 = elementRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) {
				Node nd1 = nl1.item(k);
				String name = nd1.getNodeName();
				if (!name.equals("calllogs")) continue;

				NodeList nl2 = nd1.getChildNodes();
				for(int l=0; l < nl2.getLength(); ++l) { //rec
					NodeList nl3 = nl2.item(l).getChildNodes();
					MOCA_CALL_LOG log = new MOCA_CALL_LOG();
					
					for(int m=0; m < nl3.getLength(); ++m) { 
						Node nd2 = nl3.item(m);
						String nodeName = nd2.getNodeName();
						String nodeValue = getNodeText(nd2);

						switch (nodeName) {
							case "callid": log.callId = nodeValue; break;
							case "fromusername": log.fromUser = nodeValue; break;
							case "tousername": log.toUser = nodeValue;
								break;
							case "sessiontype": log.sessionType = nodeValue;
								break;
							case "starttime": log.startTime = nodeValue;
								break;
							case "endtime": log.endTime = nodeValue;
								break;		
							case "mocalltype": log.moCallType = nodeValue;
								break;								
							case "mtcalltype": log.mtCallType = nodeValue;
								break;			
							case "ismeeting": log.isMeeting = nodeValue.equals("1");
								break;								
						}
					}
					rList.add(log);
				}
			}
		}
		catch (Exception e) {}
		return rList;
	}			
	
	/**
	 * Records under <contactslocation>. rec.isValid decides which records are kept. A kept record
	 * has userId rebuilt as the user, an underscore and the normalizeId form of the udid, so user
	 * u1 gives "u1_" followed by that form.
	 */
	protected static List<MOCA_LOCATION> parseLocations(ServerCommand scmd, String s) {
		List<MOCA_LOCATION> rList = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return rList;

			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return rList;

			NodeList nl1 = elementRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) {
				Node nd1 = nl1.item(k);
				String name = nd1.getNodeName();
				if (!name.equals("contactslocation")) continue;

				NodeList nl2 = nd1.getChildNodes();
				for(int l=0; l < nl2.getLength(); ++l) { 
					NodeList nl3 = nl2.item(l).getChildNodes();
					MOCA_LOCATION rec = new MOCA_LOCATION();
					
					for(int m=0; m < nl3.getLength(); ++m) { 
						Node nd2 = nl3.item(m);
						String nodeName = nd2.getNodeName();
						String nodeValue = getNodeText(nd2);
						switch (nodeName) {
							case "ctusername": rec.user = nodeValue; break;
							case "udid": rec.userId = nodeValue; break;
							case "latitude": rec.latitude = nodeValue;break;
							case "longitude": rec.longitude = nodeValue;break;			
						}
					}
					if (!rec.isValid()) continue;
					rec.userId = rec.user+"_"+StringUtils.normalizeId(rec.userId);
					rList.add(rec);
				}
			}
		}
		catch (Exception e) {}
		return rList;
	}		

	/**
	 * Each <recording> that is a direct child of the root, with no wrapper, is one recording. An
	 * unparsable duration becomes -1L, and isdeleted defaults to false.
	 */
	protected static List<MOCA_RECORDING> parseRecordings(ServerCommand scmd, String s) {
		List<MOCA_RECORDING> all = new ArrayList<>();
		try {
			Document doc = parseDocument(s);
			if (doc == null)
				return all;
	
			Element elementRoot = doc.getDocumentElement();
			if (elementRoot == null)
				return all;
			
			NodeList nl1 = elementRoot.getChildNodes();
			for(int k=0; k < nl1.getLength(); ++k) { //get list of all <recording> nodes
				Node nd1 = nl1.item(k);
				String name = nd1.getNodeName();				
				if (!name.equals("recording")) continue;								

				MOCA_RECORDING recs = new MOCA_RECORDING();
				NodeList nl2 = nd1.getChildNodes();
				for(int l=0; l < nl2.getLength(); ++l) { //recording details
					Node nd2 = nl2.item(l);
					String nodeName = nd2.getNodeName();
					String nodeValue = getNodeText(nd2);
					switch (nodeName) {
						case "primaryid": recs.primaryId = nodeValue; break;
						case "recaid": recs.id = nodeValue;break;
						case "recordedbyloginid": recs.recordedBy = nodeValue; break;
						case "recordedbydisplayname": recs.recordedByDisplayName = nodeValue;break;
						case "type": recs.type = nodeValue;break;
						case "callid": recs.callId = nodeValue;break;
						case "url": recs.url = nodeValue; break;
						case "starttime": recs.startTime = nodeValue; break;
						case "endtime": recs.endTime = nodeValue; break;
						case "duration": recs.duration = StringUtils.toLong(nodeValue, -1L); break;
						case "guid": recs.guid = nodeValue; break;
						case "av": recs.av = nodeValue; break;
						case "tag": recs.tag = nodeValue; break;
						case "lastmodified": recs.lastModified = nodeValue; break;
						case "isdeleted": recs.isDeleted = StringUtils.toBoolean(nodeValue, false); break;
						case "tenantid": recs.tenantId = nodeValue; break;
						case "status": recs.status = nodeValue; break;	
					}
				}	
				all.add(recs);
			}			
		}
		catch (Exception e) {}		
		return all;
	}	


	/**
	 * Returns the root-level pairs from parseKeyValues with descend false, plus a "roottag" entry
	 * holding the root element's name: <resp><status>1</status></resp> gives {status=1,
	 * roottag=resp}. The string is parsed twice. An empty result skips the root lookup, and a
	 * child element named roottag is overwritten by this entry.
	 */
	public static HashMap<String, String> parseKeyValuesWithRoot(ServerCommand scmd, String s) {
		if (TextUtils.isEmpty(s))
			return new HashMap<>();		
		HashMap<String, String> rs = parseKeyValues(scmd, false, s);		
		if (rs.size() == 0)
			return rs;		
		String rootTag = getRootTagName(s);
		if (!TextUtils.isEmpty(rootTag))
			rs.put("roottag", rootTag);
		return rs;
	}

}

/*
 * Stand-in for the native engine (libXobo) and the server behind it (test and start runs only).
 * The shadows in com.pelvino.standin hand the native methods of MocaSDKInterface here. It keeps
 * in memory what the server holds (stubs/engine-accounts.txt: accounts, presence, groups,
 * voicemails, recordings, call logs, locations, notices) and what the app sends (IMs, groups,
 * calls, conferences, meetings, statuses, devices, settings), and answers through the MocaImplCB
 * object given to Init in the XML the SDK's parsers read. Every answer is computed from the
 * request and that memory. The other accounts are peers that the server reaches: an online peer
 * answers a call and joins a conference, a Busy one turns them down, an Offline one is not
 * reached. Test code acts as a peer with peerCall, peerConference and fromPeer.
 * The REST base it hands out at login comes from the setting triton.rest.url; StandInRest serves
 * it when it names this machine. UnlockSDK is a licence check: it refuses unless a test unlocks it
 * with unlockForTest().
 */
package com.pelvino.tritonsdk;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

public final class EngineStandIn {

    /** The data file: one record a line, as its comments say. */
    private static final String DATA_FILE = "stubs/engine-accounts.txt";
    private static final long NETWORK_DELAY_MS = 20;
    /** The setting that points the account's REST base at a local server (no fixed address). */
    public static final String REST_URL_SETTING = "triton.rest.url";

    /** A registered user of the server. */
    static final class Account {
        final String id;
        String password;
        String name;
        String presence = "Online";
        String status = "";
        String token = "";
        String forward = "off";
        String forwardTo = "";
        String greeting = "default";
        boolean deposit = true;
        String[] location;
        final Set<String> blocked = new LinkedHashSet<>();
        final Set<String> muted = new LinkedHashSet<>();
        /** What the server lets the account do (meetingrecording, p2precording, locationservice; told at login; pstn, in the profile details). */
        final Set<String> rights = new LinkedHashSet<>();
        final List<Map<String, String>> personal = new ArrayList<>();
        /** Registered devices: udid to {name, last login}. */
        final Map<String, String[]> devices = new LinkedHashMap<>();

        Account(String id, String password, String name) {
            this.id = id;
            this.password = password;
            this.name = name;
        }

        boolean reachable() {
            return !"Offline".equalsIgnoreCase(presence);
        }

        /** A peer is reached by its presence; an account that signs in through this engine only while signed in. */
        boolean online() {
            return id.equals(signedIn) || devices.isEmpty() && reachable();
        }

        boolean busy() {
            return "Busy".equalsIgnoreCase(presence) || "DND".equalsIgnoreCase(presence);
        }
    }

    static final class Group {
        final String id;
        String name;
        String owner;
        boolean enabled = true;
        final long created = System.currentTimeMillis();
        /** Member to role: 2 owner, 1 moderator, 0 participant (MOCA_GROUP_ROLE ordinals). */
        final Map<String, Integer> members = new LinkedHashMap<>();
        final Set<String> history = new LinkedHashSet<>();

        Group(String id, String name, String owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            members.put(owner, 2);
        }
    }

    /** A 1:1 call or a conference; a call has two parties, the caller first. */
    static final class Call {
        final String id;
        final String owner;
        final boolean video;
        final boolean conference;
        final long start = System.currentTimeMillis();
        long answered = -1;
        /** Party to its state: ringing, joined, rejected, left. */
        final Map<String, String> parties = new LinkedHashMap<>();
        String meeting = "";
        /** The party presenting its screen, if any. */
        String presenter = "";

        Call(String id, String owner, boolean video, boolean conference) {
            this.id = id;
            this.owner = owner;
            this.video = video;
            this.conference = conference;
        }

        String peerOf(String user) {
            for (String party : parties.keySet()) {
                if (!party.equals(user)) {
                    return party;
                }
            }
            return "";
        }
    }

    private static boolean unlocked;
    private static MocaJavaCB callback;
    private static String signedIn;
    private static String lastSignedIn;
    private static String clientUdid = "";
    private static int nextId = 1000;
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, Group> groups = new LinkedHashMap<>();
    static final Map<String, Map<String, String>> ims = new LinkedHashMap<>();
    static final Map<String, Call> calls = new LinkedHashMap<>();
    static final Map<String, Map<String, String>> meetings = new LinkedHashMap<>();
    static final Map<String, Map<String, String>> statuses = new LinkedHashMap<>();
    /** The shapes relayed on whiteboards, by the user or group they went to. */
    static final Map<String, List<String>> boards = new LinkedHashMap<>();
    /** The presented documents' messages (share, control, end) relayed to a conference's other parties, by conference. */
    static final Map<String, List<String>> shares = new LinkedHashMap<>();
    static final List<Map<String, String>> voicemails = new ArrayList<>();
    static final List<Map<String, String>> recordings = new ArrayList<>();
    static final List<Map<String, String>> callLogs = new ArrayList<>();
    static final List<String[]> notices = new ArrayList<>();
    private static final List<String[]> pushes = new ArrayList<>();
    /** Files uploaded over REST, by name. */
    static final Map<String, byte[]> files = new HashMap<>();
    static final Map<String, byte[]> pictures = new HashMap<>();
    /** The typing state the server last relayed, by "user>peer". */
    static final Map<String, String> typing = new HashMap<>();
    /** The events the server relayed to accounts not signed in here (peers), by account. */
    static final Map<String, List<String>> relayed = new HashMap<>();
    private static final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
    /** The version code the client gave, and the lowest one the server supports (0: any; test code may raise it). */
    private static int clientVersion;
    private static int minClientVersion;

    private EngineStandIn() {
    }

    // ------------------------------------------------------------------ test hooks

    /** Called by test code only: lets UnlockSDK succeed. */
    public static synchronized void unlockForTest() {
        unlocked = true;
    }

    /** Called by test code only: the server supports client versions from this code on. */
    public static synchronized void minClientVersion(int code) {
        minClientVersion = code;
    }

    /** Called by test code only: forgets the unlock, the session and all the server learned. */
    public static synchronized void reset() {
        unlocked = false;
        minClientVersion = 0;
        callback = null;
        signedIn = null;
        for (Map<?, ?> map : Arrays.asList(accounts, groups, ims, calls, meetings, statuses, boards, shares, files, pictures, typing, relayed)) {
            map.clear();
        }
        voicemails.clear();
        recordings.clear();
        callLogs.clear();
        notices.clear();
        pushes.clear();
        StandInRest.stop();
    }

    /**
     * Test code acting as a peer: the peer calls the account last signed in here; returns the call
     * id. An account that is signed out hears of it by a push (pushesFor).
     */
    public static synchronized String peerCall(String from, boolean video) {
        load();
        String to = signedIn != null ? signedIn : lastSignedIn;
        Call call = new Call("call" + (++nextId), from, video, false);
        call.parties.put(from, "joined");
        call.parties.put(to, "ringing");
        calls.put(call.id, call);
        String event = "<call><callid>" + call.id + "</callid><from>" + from + "</from><displayname>" + name(from)
                + "</displayname><state>request</state><video>" + video + "</video></call>";
        if (to.equals(signedIn)) {
            send(event);
        } else {
            pushes.add(new String[]{to, event});
        }
        return call.id;
    }

    /** Test code acting as the network: the connection drops (the server ends the session) or comes back. */
    public static synchronized void network(boolean up) {
        if (up) {
            activate();
        } else {
            deactivate();
        }
    }

    /** Test code acting as the push service: the payloads pushed to a signed-out account, taken once. */
    public static synchronized List<String> pushesFor(String user) {
        List<String> payloads = new ArrayList<>();
        for (String[] push : new ArrayList<>(pushes)) {
            if (push[0].equals(user)) {
                payloads.add(push[1]);
                pushes.remove(push);
            }
        }
        return payloads;
    }

    /** Test code: the status message the server holds for a user (its presence's). */
    public static synchronized String statusMessageOf(String user) {
        return accounts.get(user).status;
    }

    /** Test code: the texts (or captions) of the statuses the server holds from a user. */
    public static synchronized List<String> statusesOf(String user) {
        List<String> texts = new ArrayList<>();
        for (Map<String, String> status : statuses.values()) {
            if (status.get("fromuser").equals(user)) {
                texts.add(status.get("text"));
            }
        }
        return texts;
    }

    /** Test code: the IMs the server holds between a user and a peer or group, oldest first, as field maps (state 3 is read). */
    public static synchronized List<Map<String, String>> imsOf(String user, String with) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> im : ims.values()) {
            boolean group = with.equals(im.get("groupid"));
            if (group || user.equals(im.get("fromuser")) && with.equals(im.get("touser")) || with.equals(im.get("fromuser")) && user.equals(im.get("touser"))) {
                found.add(new LinkedHashMap<>(im));
            }
        }
        return found;
    }

    /** Test code: whether the server last relayed that a user is typing to a peer. */
    public static synchronized boolean isTyping(String user, String peer) {
        return "true".equals(typing.get(user + ">" + peer));
    }

    /** Test code: the push token the server holds for a user ("" when push is off). */
    public static synchronized String deviceTokenOf(String user) {
        load();
        return accounts.get(user).token;
    }

    /** Test code: whether the server signs the user in with this password now. */
    public static synchronized boolean takesPassword(String user, String password) {
        load();
        String held = accounts.get(user).password;
        return held.equals(password) || held.equals(md5(password));
    }

    /** Test code: the shapes the server relayed on whiteboards to a user or group. */
    public static synchronized List<String> boardOf(String to) {
        return new ArrayList<>(boards.getOrDefault(to, new ArrayList<>()));
    }

    /** Test code: the presented documents' messages the server relayed to a conference's other parties. */
    public static synchronized List<String> sharesIn(String confId) {
        return new ArrayList<>(shares.getOrDefault(confId, new ArrayList<>()));
    }

    /** Test code acting as a peer: the peer starts a conference with the signed-in account and others. */
    public static synchronized String peerConference(String from, boolean video, String... others) {
        load();
        Call conf = new Call("conf" + (++nextId), from, video, true);
        conf.parties.put(from, "joined");
        conf.parties.put(signedIn, "ringing");
        calls.put(conf.id, conf);
        send("<confinvite><confid>" + conf.id + "</confid><from>" + from + "</from><displayname>" + name(from)
                + "</displayname><video>" + video + "</video><members>" + from + "," + String.join(",", others)
                + "</members></confinvite>");
        for (String other : others) {
            invite(conf, other);
        }
        return conf.id;
    }

    /** Test code acting as a peer: a party of a conference starts (on) or stops presenting its screen to the others. */
    public static synchronized void peerShare(String confId, String from, boolean on) {
        Call conf = calls.get(confId);
        if (conf == null || !"joined".equals(conf.parties.get(from))) {
            return;
        }
        conf.presenter = on ? from : "";
        toParties(conf, from, "<conference><confid>" + confId + "</confid><action>share</action><user>" + from + "</user><mode>"
                + (on ? "on" : "off") + "</mode><status>success</status></conference>");
    }

    /** Test code acting as a peer: a party of a conference speaks, and the conference presents it (its active speaker) to the others. */
    public static synchronized void peerSpeaks(String confId, String from) {
        Call conf = calls.get(confId);
        if (conf != null && "joined".equals(conf.parties.get(from))) {
            toParties(conf, from, "<conference><confid>" + confId + "</confid><action>presenter</action><user>" + from
                    + "</user><status>success</status></conference>");
        }
    }

    /** Test code acting as a peer: a template request the peer's own client sends (its fields after the header). */
    public static synchronized void fromPeer(String peer, int templateId, String... args) {
        load();
        List<String> headerAndArgs = new ArrayList<>(Arrays.asList("udid-" + peer, peer));
        headerAndArgs.addAll(Arrays.asList(args));
        handle(peer, templateId, headerAndArgs, null);
    }

    /** Test code acting as a peer: the other party of a call holds, mutes, pauses (and back) or hangs up. */
    public static synchronized void peerCallAction(String callId, String action) {
        Call call = calls.get(callId);
        if (call == null) {
            return;
        }
        if (action.equals("end")) {
            endCall(call, call.peerOf(signedIn));
            return;
        }
        send("<call><callid>" + callId + "</callid><state>remote" + action + "</state></call>");
    }

    // ------------------------------------------------------------------ engine life cycle

    public static synchronized boolean unlockSDK(String key) {
        return unlocked;
    }

    public static synchronized boolean init(Object cb) {
        if (!(cb instanceof MocaJavaCB)) {
            return false;
        }
        callback = (MocaJavaCB) cb;
        // The REST side runs while the engine does (for the requests made before a login too).
        StandInRest.base();
        return true;
    }

    /** Whether the server knows the user (its id) and the e-mail address given with it; either may be empty. */
    static synchronized boolean knowsAccount(String user, String email) {
        load();
        Account account = accounts.get(user.isEmpty() ? email : user);
        return account != null && (email.isEmpty() || email.equalsIgnoreCase(account.id));
    }

    /** A database key derived from the two inputs. */
    public static String generateKeyForDB(String first, String second) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((first + ":" + second).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized void setClientVersion(int code) {
        clientVersion = code;
    }

    /**
     * Activating connects to the server, which tells what it offers and whether it supports the client's version (else it does not connect it).
     * The connection is told once Activate has returned on the SDK's activating thread, which reports the activation first.
     */
    public static synchronized boolean activate() {
        boolean supported = minClientVersion == 0 || clientVersion >= minClientVersion;
        final Thread activating = Thread.currentThread();
        if (activating != android.os.Looper.getMainLooper().getThread()) {
            network.execute(() -> {
                try {
                    activating.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        if (supported) {
            send("<networkconnected><status>success</status></networkconnected>");
        }
        send("<serverinfo><meeting>true</meeting><versionsupported>" + supported + "</versionsupported><minversion>" + minClientVersion
                + "</minversion></serverinfo>");
        return true;
    }

    /** The engine reconnects for a device that the account has registered; the SDK then signs in again. */
    public static synchronized boolean reconnect(String udid, String userId) {
        load();
        Account account = accounts.get(userId);
        if (account == null || !account.devices.containsKey(udid)) {
            return false;
        }
        return activate();
    }

    public static synchronized boolean deactivate() {
        signedIn = null;
        send("<networkdisconnected><status>success</status></networkdisconnected>");
        return true;
    }

    public static synchronized boolean unregister() {
        Account account = signedIn == null ? null : accounts.get(signedIn);
        if (account != null) {
            account.devices.remove(clientUdid);
            account.token = "";
        }
        signedIn = null;
        send("<unregister><status>success</status></unregister>");
        return true;
    }

    // ------------------------------------------------------------------ requests

    /** A raw XML request: an MCU recording action or call forwarding settings. */
    public static synchronized boolean directlySend(String xml) {
        if (callback == null) {
            return false;
        }
        Element root = parse(xml.trim());
        if (root == null || signedIn == null) {
            return true;
        }
        Map<String, String> fields = children(root);
        switch (root.getNodeName()) {
            case "mcurecording":
                recording(fields.get("confid"), fields.get("recordid"), fields.get("action"), fields.get("tag"));
                break;
            case "cfsettings": {
                Account me = accounts.get(signedIn);
                me.forward = fields.getOrDefault("setting", "off");
                me.forwardTo = fields.getOrDefault("forwardto", "");
                send("<cfsettings><status>success</status><setting>" + me.forward + "</setting><forwardto>" + esc(me.forwardTo)
                        + "</forwardto><exclusionlist>" + esc(fields.getOrDefault("exclusionlist", "")) + "</exclusionlist></cfsettings>");
                break;
            }
            case "relay":
                relay(fields);
                break;
            default:
                break;
        }
        return true;
    }

    /** A template request, answered by its template id with what the server makes of it. */
    public static synchronized boolean sendViaTemplate(int templateId, String xml) {
        if (callback == null) {
            return false;
        }
        load();
        Element root = parse(xml);
        List<String> args = fields(root);
        handle(templateId == 1002 || templateId == 20010 ? null : signedIn, templateId, args, root);
        return true;
    }

    private static void handle(String from, int templateId, List<String> args, Element root) {
        while (args.size() < 12) {
            args.add("");
        }
        if (from == null && templateId != 1002 && templateId != 20010) {
            return;
        }
        switch (templateId) {
            case 1002: // MOCA_REGISTER: udid, user id, password, os, device name, kind, device info...
                register(args.get(0), args.get(1), args.get(2), args.get(4));
                break;
            case 20010: // MOCA_NIRVANA_REGISTER: a guest joins a meeting
                guest(args, root);
                break;
            case 1104: // MOCA_SETDEVICE_TOKEN
            case 1105: // MOCA_DELETE_DEVICE_TOKEN
                accounts.get(from).token = templateId == 1104 ? args.get(2) : "";
                deliver(from, templateId == 1104 ? "<setdevicetoken><status>success</status></setdevicetoken>"
                        : "<deletedevicetoken><status>success</status></deletedevicetoken>");
                break;
            case 1035: // MOCA_SEND_IM_TO_USER: im id, -, to, text, tag, time
                im(from, args.get(2), args.get(4), "", args.get(5), "0", "");
                break;
            case 1089: // MOCA_SEND_IM_TO_GROUP: im id, group, text, tag, time
                im(from, args.get(2), "", args.get(3), args.get(4), "0", "");
                break;
            case 1097: // MOCA_UPLOAD_FILE: im id, to, "upload", url, file name, file id, time
            case 1098: // MOCA_UPLOAD_DOCS
                im(from, args.get(2), args.get(3), "", args.get(5), templateId == 1098 ? "2" : "1", args.get(6));
                break;
            case 1099: // MOCA_UPLOAD_FILE_INGROUP: im id, group, "upload", url, file name, file id[, time]
            case 1100: // MOCA_UPLOAD_PIC_INGROUP
            case 1101: // MOCA_UPLOAD_DOCS_INGROUP
                im(from, args.get(2), "", args.get(3), args.get(5), templateId == 1101 ? "2" : "1", args.get(6));
                break;
            case 1036: // MOCA_EDIT_IM_TO_USER: im id, group, to, text
                editIm(from, args.get(2), args.get(5));
                break;
            case 1038: // MOCA_SEND_IM_TYPING: to, typing
                typing.put(from + ">" + args.get(2), args.get(3));
                deliver(args.get(2), "<imtypingstatus><fromuser>" + from + "</fromuser><typing>" + args.get(3) + "</typing></imtypingstatus>");
                break;
            case 1039: // MOCA_GROUP_IM_TYPING: group, typing
                toMembers(args.get(2), from, "<groupimtypingstatus><fromuser>" + from + "</fromuser><groupid>" + args.get(2)
                        + "</groupid><typing>" + args.get(3) + "</typing></groupimtypingstatus>");
                break;
            case 1042: // MOCA_RECALL_MESSAGE: to, im id
                recall(from, args.get(3));
                break;
            case 1083: // MOCA_DELETE_IM: im id, contact, group, sent|received
                deleteIm(from, args.get(2), args.get(5).equals("sent"));
                break;
            case 2301: // MOCA_RELAY_GROUP_IM_DELETE: "groupimdelete", group, im id, user
                deleteIm(from, args.get(4), false);
                break;
            case 1084: // MOCA_DELETE_IM_CONTACT: contact, clear|delete_time
            case 1085: // MOCA_DELETE_IM_BYGROUP: group, clear|delete_time
                clearConversation(from, templateId == 1085, args.get(2));
                break;
            case 1086: // MOCA_LIKE_IM: im id, like, liked user
                like(from, args.get(2), Boolean.parseBoolean(args.get(3)));
                break;
            case 1087: // MOCA_GET_IMILIKE_TO_USER: im id
                deliver(from, likes("getlikedislikedetails", args.get(2), from));
                break;
            case 1090: // MOCA_IM_READ: im ids, conversation
            case 1091: // MOCA_GROUP_IM_READ
            case 1092: // MOCA_MEDIA_READ
            case 1093: // MOCA_GROUP_MEDIA_READ
                read(from, args.get(2), templateId == 1091 || templateId == 1093);
                break;
            case 1016: // MOCA_ADD_GROUP: name, members
                createGroup(from, args.get(2), args.get(3));
                break;
            case 1012: // MOCA_ADD_CONTACT_GROUP: member, name, -, group, group name, org, media, transaction
                addMember(from, args.get(5), args.get(2));
                break;
            case 1015: // MOCA_DELETE_CONTACT_FROM_GROUP: group, member
                removeMember(from, args.get(2), args.get(3), false);
                break;
            case 1020: // MOCA_EXIT_FROM_GROUP: group
                removeMember(from, args.get(2), from, true);
                break;
            case 1019: // MOCA_CHANGE_ROLE_OF_GROUP: group, member, role
                changeRole(from, args.get(2), args.get(3), Integer.parseInt(args.get(4)));
                break;
            case 1017: // MOCA_GROUP_HISTORY: group, member, on
                groupHistory(from, args.get(2), args.get(3), Boolean.parseBoolean(args.get(4)));
                break;
            case 1025: // MOCA_RENAME_GROUP: group, name
                renameGroup(from, args.get(2), args.get(3));
                break;
            case 1018: // MOCA_DELETE_GROUP: group
                deleteGroup(from, args.get(2));
                break;
            case 1118: // MOCA_ENABLE_GROUP: group
            case 1119: // MOCA_DISABLE_GROUP
                enableGroup(from, args.get(2), templateId == 1118);
                break;
            case 1107: // MOCA_MUTE_GROUP / MOCA_UNMUTE_GROUP / MOCA_MUTE_CONTACT / MOCA_UNMUTE_CONTACT
            case 1108:
            case 1109:
            case 1110: {
                boolean on = templateId == 1107 || templateId == 1109;
                boolean group = templateId <= 1108;
                if (on) {
                    accounts.get(from).muted.add(args.get(2));
                } else {
                    accounts.get(from).muted.remove(args.get(2));
                }
                String tag = (on ? "" : "un") + (group ? "mutegroup" : "mute");
                deliver(from, "<" + tag + "><status>success</status>" + (group ? el("groupid", args.get(2)) : el("contact", args.get(2)))
                        + "</" + tag + ">");
                break;
            }
            case 1021: // MOCA_BLOCK_CONTACT / MOCA_UNBLOCK_CONTACT: contact
            case 1022:
                block(from, args.get(2), templateId == 1021);
                break;
            case 1014: // MOCA_DELETE_CONTACT: contact
                deliver(from, "<deletecontact><status>" + (accounts.containsKey(args.get(2)) ? "success" : "failure")
                        + "</status><contact>" + args.get(2) + "</contact></deletecontact>");
                break;
            case 1023: // MOCA_SYNC_CONTACTS
            case 1024: // MOCA_GETALL_CONTACTS
                deliver(from, contacts("getcontacts", from));
                break;
            case 1032: // MOCA_PUBLISH_PRESENCE: status message (b64), presence (b64)
                presence(from, unb64(args.get(3)), unb64(args.get(2)));
                break;
            case 1033: // MOCA_PUBLISH_LOCATION: latitude, longitude
                accounts.get(from).location = new String[]{args.get(2), args.get(3)};
                deliver(from, "<location><status>success</status><ctusername>" + from + "</ctusername><udid>" + args.get(0)
                        + "</udid><latitude>" + args.get(2) + "</latitude><longitude>" + args.get(3) + "</longitude></location>");
                break;
            case 1034: // MOCA_GETCONTACT_LOCATION
                deliver(from, "<getcontactslocation>" + locations(from) + "</getcontactslocation>");
                break;
            case 1026: // MOCA_SET_CUSTOM_PICTURE: uploaded file name (b64)
            case 1028: // MOCA_DELETE_CUSTOM_PICTURE
                picture("c" + from, templateId == 1026 ? unb64(args.get(2)) : null);
                for (String user : accounts.keySet()) {
                    deliver(user, "<profilepicture><status>success</status><username>" + from + "</username><action>"
                            + (templateId == 1026 ? "set" : "deleted") + "</action></profilepicture>");
                }
                break;
            case 1027: // MOCA_SET_GROUP_PICTURE: group, uploaded file name (b64)
            case 1029: // MOCA_DELETE_GROUP_PICTURE: group
                if (admin(groups.get(args.get(2)), from)) {
                    picture("g" + args.get(2), templateId == 1027 ? unb64(args.get(3)) : null);
                    toMembers(args.get(2), null, "<getgrouppicture><status>success</status><groupid>" + args.get(2) + "</groupid><action>"
                            + (templateId == 1027 ? "set" : "deleted") + "</action></getgrouppicture>");
                } else {
                    deliver(from, "<getgrouppicture><status>failure</status><groupid>" + args.get(2) + "</groupid></getgrouppicture>");
                }
                break;
            case 1047: // MOCA_SEND_CALLTX_TO_USER: <call> with callid, referto
            case 1048: // MOCA_SEND_SWITCHDEVICE
                transfer(from, children(root));
                break;
            case 1077: // MOCA_CONFENERENCE_ACTION: conference, action, user
            case 1078: // MOCA_CONFENERENCE_ADDAS
                conferenceAction(from, args.get(2), args.get(3), args.get(4));
                break;
            case 1121: // MOCA_MYSTATUS: type, text or caption, status id, format
                postStatus(from, args.get(2), args.get(3), args.get(4), args.get(5));
                break;
            case 1151: // MOCA_MYSTATUS_DELETE: status id
                deleteStatus(from, args.get(2));
                break;
            case 1124: // MOCA_MYSTATUS_GET_UPDATE: status id (viewed)
            case 1122: // MOCA_MYSTATUS_MARK_LIKES: like, status id
                statusSeen(from, templateId == 1122 ? args.get(3) : args.get(2), templateId == 1122 ? args.get(2) : "");
                break;
            case 1116: // MOCA_SEND_WBIM_TO_USER: whiteboard id, user, shapes, -, time
            case 1117: // MOCA_SEND_GROUPWBIM: whiteboard id, group, shapes, -, time
                whiteboard(from, args.get(2), args.get(3), args.get(4), templateId == 1117);
                break;
            case 2371: // MOCA_RELAY_GENERIC_MSG: "uifeature", to, cookie, message
                uiFeature(from, args.get(3), args.get(4), args.get(5));
                break;
            case 2372: // MOCA_GENERIC_MSG: request name, request body
                generic(from, args.get(3));
                break;
            case 2373: // MOCA_MCU_GENERIC_MSG: conference, key, body (an empty key goes as an <e>, which fields() skips)
                mcu(from, args.get(2), args.get(root != null && root.getElementsByTagName("e").getLength() > 0 ? 3 : 4));
                break;
            case 2351: // MOCA_RELAY_SMEETING_JOIN: "scheduledmeeting", meeting, pin
                meetingJoined(from, args.get(3));
                break;
            case 11012: // MOCA_UPDATE: key, what, value (after a tagged header)
                if (args.get(3).equals("selfdisplayname")) {
                    accounts.get(from).name = args.get(4);
                    deliver(from, "<getmydisplayname><status>success</status><displayname>" + b64(args.get(4)) + "</displayname></getmydisplayname>");
                }
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------ account

    private static void register(String udid, String userId, String password, String deviceName) {
        Account account = accounts.get(userId);
        if (account == null || !(account.password.equals(password) || md5(account.password).equals(password))) {
            send("<register><status>failure</status><code>-1</code><message>Invalid username or password</message></register>");
            return;
        }
        signIn(account, udid, deviceName);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static void signIn(Account account, String udid, String deviceName) {
        signedIn = account.id;
        lastSignedIn = account.id;
        clientUdid = udid;
        account.devices.put(udid, new String[]{deviceName, "" + System.currentTimeMillis()});
        if ("Offline".equals(account.presence)) {
            account.presence = "Online";
        }
        send("<register><status>success</status><username>" + account.id + "</username><displayname>" + b64(account.name)
                + "</displayname><authtoken>" + generateKeyForDB(account.id, "" + System.nanoTime()).substring(0, 16) + "</authtoken>"
                + el("meetingrecording", "" + account.rights.contains("meetingrecording"))
                + el("p2precording", "" + account.rights.contains("p2precording"))
                + el("locationservice", "" + account.rights.contains("locationservice")) + restUrls() + "</register>");
        send(contacts("getcontacts", account.id));
        // The account's own presence and status message, in the form its contacts' reach it.
        send("<presence><p><ctusername>" + account.id + "</ctusername><presence>" + b64(account.presence) + "</presence><statusmsg>"
                + b64(account.status) + "</statusmsg><lastseen>" + System.currentTimeMillis() + "</lastseen></p></presence>");
        StringBuilder list = new StringBuilder("<getgroups><status>true</status>");
        for (Group group : groups.values()) {
            if (group.members.containsKey(account.id)) {
                list.append(memberships(group));
            }
        }
        send(list.append("</getgroups>").toString());
        send(devices(account));
        // What reached the server while the account was away.
        for (Map<String, String> im : ims.values()) {
            List<String> waiting = new ArrayList<>(Arrays.asList(im.getOrDefault("_waiting", "").split(",")));
            if (account.id.equals(im.get("touser")) && "1".equals(im.get("state"))) {
                im.put("state", "2");
                send("<ims>" + item("im", im) + "</ims>");
            } else if (waiting.remove(account.id)) {
                im.put("_waiting", String.join(",", waiting));
                send("<groupims><groupid>" + im.get("groupid") + "</groupid>" + item("groupim", im) + "</groupims>");
            }
        }
        for (String[] notice : notices) {
            if (notice[0].equals(account.id)) {
                send("<servernotify><status>new</status><id>" + notice[1] + "</id><message>" + esc(notice[2]) + "</message></servernotify>");
            }
        }
    }

    /** A guest signs in to join a meeting that the server holds. */
    private static void guest(List<String> args, Element root) {
        String login = "";
        for (String field : args) {
            if (field.contains("<meetinglogin>")) {
                login = field;
            }
        }
        Map<String, String> fields = children(parse(login));
        Map<String, String> meeting = meetings.get(fields.getOrDefault("meetingid", ""));
        if (meeting == null) {
            send("<register><status>failure</status><code>-2</code><message>Meeting not found</message></register>");
            return;
        }
        Account guest = new Account(args.get(1), "", fields.getOrDefault("username", args.get(1)));
        accounts.put(guest.id, guest);
        signIn(guest, args.get(0), args.get(1));
        send("<generic><type>meetinginfo</type><status>success</status><meetings>" + item("meeting", meeting) + "</meetings></generic>");
    }

    private static String restUrls() {
        String base = StandInRest.base();
        if (base == null) {
            return "";
        }
        StringBuilder urls = new StringBuilder("<baseurl>" + base + "</baseurl><baseresturl>" + base + "rest/</baseresturl>");
        for (String type : new String[]{"allcontacts", "p2pims", "allgroupsandgroupcontact", "groupims"}) {
            urls.append(el(type, base + "rest/sync.php"));
        }
        return urls.toString();
    }

    /** The account's registered devices, as client info of its own user. */
    private static String devices(Account account) {
        StringBuilder xml = new StringBuilder("<contactclientinfo><username>" + account.id + "</username><displayname>"
                + b64(account.name) + "</displayname>");
        for (Map.Entry<String, String[]> device : account.devices.entrySet()) {
            xml.append("<ctinfo><udid>").append(device.getKey()).append("</udid><os>Android</os><devicemodel>")
                    .append(b64(device.getValue()[0])).append("</devicemodel><when>").append(device.getValue()[1])
                    .append("</when></ctinfo>");
        }
        return xml.append("</contactclientinfo>").toString();
    }

    /** Every other account is a contact, with its presence as its owner published it. */
    static synchronized String contacts(String tag, String userId) {
        StringBuilder xml = new StringBuilder("<" + tag + ">");
        Account me = accounts.get(userId);
        for (Account account : accounts.values()) {
            if (account.id.equals(userId) || account.password.isEmpty()) {
                continue;
            }
            xml.append("<contact><username>").append(account.id).append("</username><displayname>").append(b64(account.name))
                    .append("</displayname><presence>").append(b64(account.presence)).append("</presence><statusmsg>")
                    .append(b64(account.status)).append("</statusmsg><state>")
                    .append(me != null && me.blocked.contains(account.id) ? 1 : 0).append("</state><iab>")
                    .append(account.blocked.contains(userId) ? 1 : 0).append("</iab></contact>");
        }
        return xml.append("</" + tag + ">").toString();
    }

    private static void presence(String from, String presence, String status) {
        Account me = accounts.get(from);
        me.presence = presence;
        me.status = status;
        String entry = "<p><ctusername>" + from + "</ctusername><presence>" + b64(presence) + "</presence><statusmsg>" + b64(status)
                + "</statusmsg><lastseen>" + System.currentTimeMillis() + "</lastseen></p>";
        for (String user : accounts.keySet()) {
            deliver(user, "<presence>" + entry + "</presence>");
        }
    }

    private static void block(String from, String contact, boolean block) {
        boolean known = accounts.containsKey(contact);
        if (known && block) {
            accounts.get(from).blocked.add(contact);
        } else if (known) {
            accounts.get(from).blocked.remove(contact);
        }
        String tag = block ? "blockcontact" : "unblockcontact";
        deliver(from, "<" + tag + "><status>" + (known ? "success" : "failure") + "</status><contact>" + contact + "</contact></" + tag + ">");
    }

    // ------------------------------------------------------------------ messages

    /** Stores an IM (type 0 text, 1 file, 2 document), delivers it and reports delivery to its sender. */
    private static void im(String from, String id, String to, String gid, String text, String type, String fileName) {
        Map<String, String> im = new LinkedHashMap<>();
        im.put("imid", id);
        im.put("fromuser", from);
        im.put("touser", to);
        im.put("groupid", gid);
        im.put("type", type);
        im.put("text", text);
        im.put("timestamp", "" + System.currentTimeMillis());
        if (!fileName.isEmpty()) {
            im.put("filedisplayname", b64(fileName));
        }
        if (!gid.isEmpty()) {
            Group group = groups.get(gid);
            boolean member = group != null && group.enabled && group.members.containsKey(from);
            im.put("state", member ? "2" : "0");
            if (member) {
                List<String> waiting = new ArrayList<>();
                for (String user : group.members.keySet()) {
                    if (!user.equals(from) && !accounts.get(user).online()) {
                        waiting.add(user);
                    }
                }
                im.put("_waiting", String.join(",", waiting));
                ims.put(id, im);
                toMembers(gid, from, "<groupims><groupid>" + gid + "</groupid>" + item("groupim", im) + "</groupims>");
            }
            deliver(from, "<groupims><groupid>" + gid + "</groupid>" + item("groupim", im) + "</groupims>");
            return;
        }
        Account peer = accounts.get(to);
        boolean refused = peer == null || peer.blocked.contains(from);
        im.put("state", refused ? "0" : peer.online() ? "2" : "1");
        if (!refused) {
            ims.put(id, im);
            deliver(to, "<ims>" + item("im", im) + "</ims>");
        }
        deliver(from, "<ims>" + item("im", im) + "</ims>");
    }

    private static void editIm(String from, String id, String text) {
        Map<String, String> im = ims.get(id);
        boolean mine = im != null && from.equals(im.get("fromuser"));
        if (mine) {
            im.put("text", text);
            im.put("edited", "true");
        }
        String event = "<imedit><status>" + (mine ? "success" : "failure") + "</status><imid>" + id + "</imid>"
                + (mine ? "<fromuser>" + from + "</fromuser><touser>" + im.get("touser") + "</touser><groupid>" + im.get("groupid")
                + "</groupid><text>" + text + "</text>" : "") + "</imedit>";
        conversation(im, from, event);
    }

    private static void recall(String from, String id) {
        Map<String, String> im = ims.get(id);
        boolean mine = im != null && from.equals(im.get("fromuser"));
        if (mine) {
            im.put("recall", "true");
            im.put("text", "");
        }
        String event = "<recallim><status>" + (mine ? "success" : "failure") + "</status><imid>" + id + "</imid>"
                + (mine ? "<fromuser>" + from + "</fromuser><touser>" + im.get("touser") + "</touser><groupid>" + im.get("groupid")
                + "</groupid><timestamp>" + System.currentTimeMillis() + "</timestamp>" : "") + "</recallim>";
        conversation(im, from, event);
    }

    /** Sends an event to the sender and, if the IM is known, to everyone else in its conversation. */
    private static void conversation(Map<String, String> im, String from, String event) {
        if (im == null || !event.contains("success")) {
            deliver(from, event);
        } else if (!im.get("groupid").isEmpty()) {
            toMembers(im.get("groupid"), null, event);
        } else {
            deliver(im.get("fromuser"), event);
            deliver(im.get("touser"), event);
        }
    }

    /**
     * Deletes an IM for the account that asks (the others keep their copy); a group IM that its
     * sender deletes as sent loses its text here and is deleted for every member.
     */
    private static void deleteIm(String from, String id, boolean sent) {
        Map<String, String> im = ims.get(id);
        boolean party = im != null && (from.equals(im.get("fromuser")) || from.equals(im.get("touser"))
                || (groups.containsKey(im.get("groupid")) && groups.get(im.get("groupid")).members.containsKey(from)));
        String event = "<deleteim><status>" + (party ? "success" : "failure") + "</status><imid>" + id + "</imid><fromuser>" + from
                + "</fromuser>" + (party ? el("groupid", im.get("groupid")) : "") + "</deleteim>";
        if (party && sent && from.equals(im.get("fromuser")) && !im.get("groupid").isEmpty()) {
            im.put("text", "");
            toMembers(im.get("groupid"), null, event);
        } else {
            deliver(from, event);
        }
    }

    private static void clearConversation(String from, boolean group, String with) {
        int count = 0;
        for (Map<String, String> im : ims.values()) {
            if (group ? with.equals(im.get("groupid"))
                    : (with.equals(im.get("fromuser")) && from.equals(im.get("touser"))) || (from.equals(im.get("fromuser")) && with.equals(im.get("touser")))) {
                count++;
            }
        }
        deliver(from, "<deleteimbycontact><status>success</status>" + (group ? el("groupid", with) : el("contact", with))
                + "<count>" + count + "</count></deleteimbycontact>");
    }

    private static void like(String from, String id, boolean like) {
        Map<String, String> im = ims.get(id);
        if (im == null) {
            deliver(from, "<likemessage><status>failure</status><imid>" + id + "</imid></likemessage>");
            return;
        }
        for (String key : new String[]{"_likes", "_dislikes"}) {
            List<String> users = new ArrayList<>(Arrays.asList(im.getOrDefault(key, "").split(",")));
            users.remove(from);
            users.remove("");
            if (key.equals("_likes") == like) {
                users.add(from);
            }
            im.put(key, String.join(",", users));
        }
        conversation(im, from, likes("likemessage", id, from));
    }

    private static String likes(String tag, String id, String from) {
        Map<String, String> im = ims.getOrDefault(id, new HashMap<>());
        return "<" + tag + "><status>" + (ims.containsKey(id) ? "success" : "failure") + "</status><imid>" + id + "</imid><fromuser>"
                + from + "</fromuser><likes>" + im.getOrDefault("_likes", "") + "</likes><dislikes>" + im.getOrDefault("_dislikes", "")
                + "</dislikes></" + tag + ">";
    }

    /** Read receipts: the IMs turn read and their senders hear of it. */
    private static void read(String from, String idList, boolean group) {
        for (String id : idList.split(",")) {
            Map<String, String> im = ims.get(id);
            if (im == null || from.equals(im.get("fromuser"))) {
                continue;
            }
            im.put("state", "3");
            String tag = group ? "groupimread" : "imread";
            deliver(im.get("fromuser"), "<" + tag + "><imid>" + id + "</imid><fromuser>" + from + "</fromuser>"
                    + (group ? el("groupid", im.get("groupid")) : "") + "</" + tag + ">");
        }
    }

    /** Public for the star shadow: the server keeps the mark and confirms it. */
    public static synchronized boolean starred(String id, boolean starred) {
        Map<String, String> im = ims.get(id);
        if (im == null || signedIn == null) {
            return false;
        }
        String tag = starred ? "setimasfavourite" : "removeimasfavourite";
        send("<" + tag + "><status>success</status><imid>" + id + "</imid><fromuser>" + im.get("fromuser") + "</fromuser><touser>"
                + im.get("touser") + "</touser><groupid>" + im.get("groupid") + "</groupid></" + tag + ">");
        return true;
    }

    private static void whiteboard(String from, String id, String to, String shapes, boolean group) {
        boards.computeIfAbsent(to, k -> new ArrayList<>()).add(shapes);
        String event = group
                ? "<groupwbim><id>" + id + "</id><fromuser>" + from + "</fromuser><groupid>" + to + "</groupid><msg>" + esc(shapes) + "</msg></groupwbim>"
                : "<wbim><id>" + id + "</id><fromuser>" + from + "</fromuser><touser>" + to + "</touser><msg>" + esc(shapes) + "</msg></wbim>";
        if (group) {
            toMembers(to, from, event);
        } else {
            deliver(to, event);
        }
    }

    /**
     * A UI feature message relayed to one user; logging a device out also drops it from the account,
     * after the relay (a device learns that it is the one logged out while still listed). A peer
     * whose call is merged into a conference does what its app does: it ends the call, and takes
     * part in the conference it is invited to.
     */
    private static void uiFeature(String from, String to, String cookie, String message) {
        Element root = parse(unb64(message));
        Map<String, String> fields = children(root);
        Call merged = calls.get(fields.getOrDefault("callid", ""));
        if (root != null && root.getNodeName().equals("mergecalls") && merged != null && merged.parties.containsKey(to)
                && !to.equals(signedIn)) {
            endCall(merged, to);
        }
        Account account = accounts.get(to);
        deliver(to, "<relay><sessionstate>uifeature</sessionstate><fromuser>" + from + "</fromuser><cookie>" + esc(cookie)
                + "</cookie><msg>" + esc(message) + "</msg></relay>");
        if (account != null && to.equals(from) && fields.containsKey("whom")) {
            boolean single = fields.get("whom").equals("single");
            account.devices.keySet().removeIf(udid -> single ? udid.equals(fields.get("deviceid")) : !udid.equals(fields.get("deviceid")));
            deliver(from, devices(account));
        }
    }

    /** A relayed session state (presentation control, recording notices) goes to its user. */
    private static void relay(Map<String, String> fields) {
        StringBuilder event = new StringBuilder("<relay>");
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (!entry.getKey().equals("udid") && !entry.getKey().equals("username")) {
                event.append(el(entry.getKey(), entry.getValue()));
            }
        }
        event.append(el("fromuser", signedIn)).append("</relay>");
        deliver(fields.getOrDefault("touser", ""), event.toString());
    }

    // ------------------------------------------------------------------ groups

    private static void createGroup(String from, String name, String memberList) {
        Group group = new Group("" + (++nextId), name, from);
        for (String member : memberList.split(",")) {
            if (accounts.containsKey(member.trim())) {
                group.members.putIfAbsent(member.trim(), 0);
            }
        }
        groups.put(group.id, group);
        toMembers(group.id, null, "<creategroup><status>true</status><groupid>" + group.id + "</groupid><groupname>" + esc(name)
                + "</groupname>" + memberships(group) + "</creategroup>");
    }

    private static boolean admin(Group group, String user) {
        return group != null && group.members.getOrDefault(user, 0) > 0;
    }

    private static void addMember(String from, String gid, String member) {
        Group group = groups.get(gid);
        if (!admin(group, from) || !accounts.containsKey(member)) {
            deliver(from, "<groups><status>false</status><groupid>" + gid + "</groupid><added>" + member + "</added></groups>");
            return;
        }
        group.members.putIfAbsent(member, 0);
        toMembers(gid, null, "<groups><status>true</status><groupid>" + gid + "</groupid><added>" + member + "</added>"
                + memberships(group) + "</groups>");
    }

    private static void removeMember(String from, String gid, String member, boolean exit) {
        Group group = groups.get(gid);
        boolean allowed = group != null && group.members.containsKey(member) && (exit ? !member.equals(group.owner)
                : admin(group, from) && !member.equals(group.owner));
        String event = exit
                ? "<exitfromgroup><status>" + (allowed ? "success" : "failure") + "</status><groupid>" + gid + "</groupid><contact>" + member + "</contact></exitfromgroup>"
                : "<deletecontactfromgroup><status>" + (allowed ? "success" : "failure") + "</status><groupid>" + gid + "</groupid><contact>" + member + "</contact></deletecontactfromgroup>";
        if (!allowed) {
            deliver(from, event);
            return;
        }
        toMembers(gid, null, exit ? event.replace("exitfromgroup>", "deletecontactfromgroup>") : event);
        group.members.remove(member);
        group.history.remove(member);
        deliver(member, event);
    }

    private static void changeRole(String from, String gid, String member, int role) {
        Group group = groups.get(gid);
        boolean allowed = admin(group, from) && group.members.containsKey(member) && !member.equals(group.owner) && role < 2;
        if (allowed) {
            group.members.put(member, role);
        }
        String event = "<changegrouprole><status>" + (allowed ? "success" : "failure") + "</status><groupid>" + gid + "</groupid><contact>"
                + member + "</contact><role>" + (allowed ? role : group == null ? 0 : group.members.getOrDefault(member, 0)) + "</role></changegrouprole>";
        if (allowed) {
            toMembers(gid, null, event);
        } else {
            deliver(from, event);
        }
    }

    private static void groupHistory(String from, String gid, String member, boolean on) {
        Group group = groups.get(gid);
        boolean allowed = admin(group, from) && group.members.containsKey(member);
        if (allowed && on) {
            group.history.add(member);
        } else if (allowed) {
            group.history.remove(member);
        }
        deliver(from, "<groups><status>" + allowed + "</status><groupid>" + gid + "</groupid><historyon>" + member + "</historyon><history>"
                + on + "</history></groups>");
    }

    private static void renameGroup(String from, String gid, String name) {
        Group group = groups.get(gid);
        if (!admin(group, from)) {
            deliver(from, "<renamegroup><status>failure</status><groupid>" + gid + "</groupid></renamegroup>");
            return;
        }
        group.name = name;
        toMembers(gid, null, "<renamegroup><status>success</status><groupid>" + gid + "</groupid><gname>" + b64(name) + "</gname></renamegroup>");
    }

    private static void deleteGroup(String from, String gid) {
        Group group = groups.get(gid);
        if (group == null || !group.owner.equals(from)) {
            deliver(from, "<deletegroup><status>failure</status><groupid>" + gid + "</groupid></deletegroup>");
            return;
        }
        toMembers(gid, null, "<deletegroup><status>success</status><groupid>" + gid + "</groupid><gname>" + esc(group.name) + "</gname></deletegroup>");
        groups.remove(gid);
    }

    private static void enableGroup(String from, String gid, boolean enable) {
        Group group = groups.get(gid);
        boolean allowed = admin(group, from);
        if (allowed) {
            group.enabled = enable;
        }
        String tag = enable ? "enablegroup" : "disablegroup";
        String event = "<" + tag + "><status>" + (allowed ? "success" : "failure") + "</status><groupid>" + gid + "</groupid></" + tag + ">";
        if (allowed) {
            toMembers(gid, null, event);
        } else {
            deliver(from, event);
        }
    }

    /** One entry a member, as getgroups lists them, with the member's role. */
    private static String memberships(Group group) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, Integer> member : group.members.entrySet()) {
            xml.append("<groups><gname>").append(b64(group.name)).append("</gname><groupid>").append(group.id)
                    .append("</groupid><username>").append(member.getKey()).append("</username><role>").append(member.getValue())
                    .append("</role><enable>").append(group.enabled).append("</enable><createtimestamp>").append(group.created)
                    .append("</createtimestamp></groups>");
        }
        return xml.toString();
    }

    /** The groups of a user and their members, as the REST sync lists them. */
    static synchronized String groupContacts(String user) {
        StringBuilder names = new StringBuilder("<groups>");
        StringBuilder members = new StringBuilder("<groupcontacts>");
        for (Group group : groups.values()) {
            if (!group.members.containsKey(user)) {
                continue;
            }
            List<String> moderators = new ArrayList<>();
            for (Map.Entry<String, Integer> member : group.members.entrySet()) {
                if (member.getValue() == 1) {
                    moderators.add(member.getKey());
                }
            }
            names.append("<g><gname>").append(b64(group.name)).append("</gname><groupid>").append(group.id).append("</groupid><enable>")
                    .append(group.enabled).append("</enable></g>");
            members.append("<g><groupid>").append(group.id).append("</groupid><owner>").append(group.owner).append("</owner><contacts>")
                    .append(String.join(",", group.members.keySet())).append("</contacts><moderators>").append(String.join(",", moderators))
                    .append("</moderators><historyonusername>").append(String.join(",", group.history)).append("</historyonusername><enable>")
                    .append(group.enabled).append("</enable><createtimestamp>").append(group.created).append("</createtimestamp></g>");
        }
        return "<root>" + names + "</groups>" + members + "</groupcontacts></root>";
    }

    private static void toMembers(String gid, String except, String event) {
        Group group = groups.get(gid);
        if (group == null) {
            return;
        }
        for (String member : new ArrayList<>(group.members.keySet())) {
            if (!member.equals(except)) {
                deliver(member, event);
            }
        }
    }

    // ------------------------------------------------------------------ calls

    public static synchronized boolean callPreRequest(String peer, String callId, boolean video) {
        if (signedIn == null) {
            return false;
        }
        send("<call><callid>" + callId + "</callid><state>preconnected</state><video>" + video + "</video></call>");
        return true;
    }

    /**
     * A call to a listed, reachable account rings there and is answered (a Busy one turns it down);
     * a number without "@" reaches an outside line that answers; any other address fails.
     */
    public static synchronized boolean callStart(String peer, String callId, boolean video) {
        if (callback == null || signedIn == null) {
            return false;
        }
        load();
        Account account = accounts.get(peer);
        Call call = new Call(callId, signedIn, video, false);
        call.parties.put(signedIn, "joined");
        call.parties.put(peer, "ringing");
        calls.put(callId, call);
        if (account == null && peer.contains("@") || account != null && (!account.online() || account.blocked.contains(signedIn))) {
            endCall(call, null);
            send("<call><callid>" + callId + "</callid><state>failed</state><reason>" + (account == null ? "notfound" : "unreachable")
                    + "</reason></call>");
            return true;
        }
        send("<call><callid>" + callId + "</callid><state>ringing</state></call>");
        if (account != null && account.busy()) {
            call.parties.put(peer, "rejected");
            endCall(call, null);
            send("<call><callid>" + callId + "</callid><state>busy</state></call>");
            return true;
        }
        call.parties.put(peer, "joined");
        call.answered = System.currentTimeMillis();
        send("<call><callid>" + callId + "</callid><state>accept</state><video>" + video + "</video></call>");
        return true;
    }

    /** The signed-in account answers a call or a conference it was asked to. */
    public static synchronized boolean callAccept(String callId, boolean video) {
        Call call = calls.get(callId);
        if (call == null || signedIn == null || !"ringing".equals(call.parties.get(signedIn))) {
            return false;
        }
        call.parties.put(signedIn, "joined");
        call.answered = System.currentTimeMillis();
        send("<call><callid>" + callId + "</callid><state>connected</state><video>" + video + "</video></call>");
        return true;
    }

    public static synchronized boolean callReject(String callId) {
        Call call = calls.get(callId);
        if (call == null || signedIn == null) {
            return false;
        }
        call.parties.put(signedIn, "rejected");
        if (call.conference) {
            toParties(call, signedIn, "<participant><confid>" + callId + "</confid><user>" + signedIn + "</user><status>rejected</status></participant>");
        } else {
            endCall(call, null);
        }
        return true;
    }

    public static synchronized boolean callEnd(String callId) {
        Call call = calls.get(callId);
        if (call == null) {
            return callback != null;
        }
        endCall(call, signedIn);
        return true;
    }

    /** The call ends for both parties and goes into the call log, whose entry each party is told; "by" hung up (null: it never connected). */
    private static void endCall(Call call, String by) {
        calls.remove(call.id);
        String caller = call.parties.keySet().iterator().next();
        String callee = call.peerOf(caller);
        Map<String, String> log = new LinkedHashMap<>();
        log.put("callid", call.id);
        log.put("fromusername", caller);
        log.put("tousername", callee);
        log.put("sessiontype", call.video ? "video" : "audio");
        log.put("starttime", time(call.start));
        log.put("endtime", time(System.currentTimeMillis()));
        log.put("mocalltype", "outgoing");
        log.put("mtcalltype", call.answered == -1 ? "missed" : "incoming");
        log.put("ismeeting", "0");
        callLogs.add(log);
        for (String party : call.parties.keySet()) {
            deliver(party, "<calllog><calllogs>" + item("log", log) + "</calllogs></calllog>");
        }
        if (by != null) {
            for (String party : call.parties.keySet()) {
                deliver(party, "<call><callid>" + call.id + "</callid><state>" + (party.equals(by) ? "end" : "terminated")
                        + "</state></call>");
            }
        }
    }

    public static synchronized boolean callHold(String callId, boolean hold) {
        if (!calls.containsKey(callId)) {
            return false;
        }
        send("<call><callid>" + callId + "</callid><state>" + (hold ? "hold" : "unhold") + "</state></call>");
        return true;
    }

    public static synchronized boolean callVideo(String callId, boolean add) {
        if (!calls.containsKey(callId)) {
            return false;
        }
        send("<call><callid>" + callId + "</callid><state>" + (add ? "videoadded" : "videodropped") + "</state></call>");
        return true;
    }

    public static synchronized boolean callKnown(String callId) {
        return calls.containsKey(callId);
    }

    private static void transfer(String from, Map<String, String> fields) {
        Call call = calls.get(fields.getOrDefault("callid", ""));
        String target = fields.getOrDefault("referto", "");
        if (call == null || !(accounts.containsKey(target) || !target.contains("@"))) {
            deliver(from, "<call><callid>" + fields.get("callid") + "</callid><state>transferfailed</state></call>");
            return;
        }
        deliver(from, "<call><callid>" + call.id + "</callid><state>transferring</state><referto>" + target + "</referto></call>");
        String peer = call.peerOf(from);
        call.parties.remove(from);
        call.parties.put(target, accounts.containsKey(target) && accounts.get(target).busy() ? "rejected" : "joined");
    }

    // ------------------------------------------------------------------ conferences

    /** A conference the signed-in account starts: the parties listed are asked and answer by their presence. */
    public static synchronized boolean conferenceStart(String partyList, String confId, boolean video) {
        if (signedIn == null) {
            return false;
        }
        load();
        Call conf = calls.get(confId);
        if (conf == null) {
            conf = new Call(confId, signedIn, video, true);
            conf.parties.put(signedIn, "joined");
            calls.put(confId, conf);
        }
        for (String party : partyList.split(",")) {
            if (!party.trim().isEmpty()) {
                invite(conf, party.trim());
            }
        }
        return true;
    }

    public static synchronized boolean conferenceJoin(String confId) {
        Call conf = calls.get(confId);
        if (conf == null || signedIn == null) {
            return false;
        }
        boolean joining = !"joined".equals(conf.parties.get(signedIn)) || conf.owner.equals(signedIn);
        conf.parties.put(signedIn, "joined");
        if (conf.answered == -1) {
            conf.answered = System.currentTimeMillis();
        }
        if (joining) {
            toParties(conf, signedIn, "<participant><confid>" + confId + "</confid><user>" + signedIn + "</user><status>joined</status></participant>");
        }
        StringBuilder parties = new StringBuilder();
        for (Map.Entry<String, String> party : conf.parties.entrySet()) {
            parties.append("<party><user>").append(party.getKey()).append("</user><status>").append(party.getValue()).append("</status></party>");
        }
        send("<conference><confid>" + confId + "</confid><state>active</state><owner>" + conf.owner + "</owner><parties>" + parties
                + "</parties></conference>");
        return true;
    }

    /** A scheduled meeting is joined on the meeting's own conference. */
    public static synchronized boolean joinMeeting(String meetingId, boolean video) {
        Map<String, String> meeting = meetings.get(meetingId);
        if (meeting == null || signedIn == null) {
            return false;
        }
        Call conf = calls.get(meetingId);
        if (conf == null) {
            conf = new Call(meetingId, meeting.get("owner"), video, true);
            conf.meeting = meetingId;
            calls.put(meetingId, conf);
        }
        conf.parties.putIfAbsent(signedIn, "ringing");
        boolean joined = conferenceJoin(meetingId);
        // Once its host is in, the meeting's participants come in as the server reaches them.
        for (String party : signedIn.equals(conf.owner) ? meeting.get("participants").split(",") : new String[0]) {
            invite(conf, party.trim());
        }
        return joined;
    }

    public static synchronized boolean addParties(String confId, String partyList) {
        Call conf = calls.get(confId);
        if (conf == null) {
            return false;
        }
        for (String party : partyList.split(",")) {
            invite(conf, party.trim());
        }
        return true;
    }

    public static synchronized boolean removeParties(String confId, String partyList) {
        Call conf = calls.get(confId);
        if (conf == null || !conf.owner.equals(signedIn)) {
            return false;
        }
        for (String party : partyList.split(",")) {
            if (conf.parties.containsKey(party.trim())) {
                toParties(conf, null, "<participant><confid>" + confId + "</confid><user>" + party.trim() + "</user><status>removed</status></participant>");
                conf.parties.remove(party.trim());
            }
        }
        return true;
    }

    /** Leaving takes the account out; ending (by its owner) ends it for all. */
    public static synchronized boolean conferenceEnd(String confId, boolean leave) {
        Call conf = calls.get(confId);
        if (conf == null || signedIn == null) {
            return false;
        }
        if (leave || !conf.owner.equals(signedIn)) {
            conf.parties.put(signedIn, "left");
            toParties(conf, signedIn, "<participant><confid>" + confId + "</confid><user>" + signedIn + "</user><status>left</status></participant>");
            send("<endconf><confid>" + confId + "</confid><reason>left</reason></endconf>");
            return true;
        }
        calls.remove(confId);
        toParties(conf, null, "<endconf><confid>" + confId + "</confid><reason>ended</reason></endconf>");
        Map<String, String> log = new LinkedHashMap<>();
        log.put("callid", confId);
        log.put("fromusername", conf.owner);
        log.put("tousername", "");
        log.put("sessiontype", conf.video ? "video" : "audio");
        log.put("starttime", time(conf.start));
        log.put("endtime", time(System.currentTimeMillis()));
        log.put("mocalltype", "outgoing");
        log.put("mtcalltype", "incoming");
        log.put("ismeeting", conf.meeting.isEmpty() ? "0" : "1");
        callLogs.add(log);
        toParties(conf, null, "<calllog><calllogs>" + item("log", log) + "</calllogs></calllog>");
        return true;
    }

    public static synchronized boolean conferenceState(String confId, String state) {
        if (!calls.containsKey(confId)) {
            return false;
        }
        send("<conference><confid>" + confId + "</confid><state>" + state + "</state></conference>");
        return true;
    }

    private static void invite(Call conf, String party) {
        Account account = accounts.get(party);
        if (conf.parties.containsKey(party) && !"left".equals(conf.parties.get(party))) {
            return;
        }
        String status = account == null ? (party.contains("@") ? "failed" : "joined")
                : party.equals(signedIn) ? "ringing" : !account.online() ? "unreachable" : account.busy() ? "rejected" : "joined";
        conf.parties.put(party, status);
        toParties(conf, party, "<participant><confid>" + conf.id + "</confid><user>" + party + "</user><displayname>" + name(party)
                + "</displayname><status>" + status + "</status></participant>");
    }

    private static void conferenceAction(String from, String confId, String action, String user) {
        Call conf = calls.get(confId);
        if (conf == null) {
            deliver(from, "<conference><confid>" + confId + "</confid><action>" + action + "</action><status>failure</status></conference>");
            return;
        }
        // Joining the shared screen gives the page that shows the presenter's screen.
        String url = action.equals("addas") && !conf.presenter.isEmpty() && StandInRest.base() != null
                ? el("url", StandInRest.base() + "rest/appshare.php?conf=" + confId + "&presenter=" + conf.presenter) : "";
        toParties(conf, null, "<conference><confid>" + confId + "</confid><action>" + action + "</action><user>" + user
                + "</user><by>" + from + "</by>" + url + "<status>success</status></conference>");
    }

    /** MCU requests: layout, roles, self mute, video pause, lecture mode, outside parties, conference IMs, presented documents. */
    private static void mcu(String from, String confId, String body) {
        Element root = parse(body.trim());
        Call conf = calls.get(confId);
        if (root == null || conf == null) {
            return;
        }
        Element request = firstChild(root);
        if (request == null) {
            return;
        }
        Map<String, String> fields = children(request);
        switch (request.getNodeName()) {
            case "callparty":
                addParties(confId, fields.getOrDefault("uri", ""));
                break;
            case "changerole":
                toParties(conf, null, "<conference><confid>" + confId + "</confid><action>role</action><user>" + fields.get("userid")
                        + "</user><moderator>" + fields.get("moderator") + "</moderator><status>success</status></conference>");
                break;
            case "conflecture":
                toParties(conf, null, "<conference><confid>" + confId + "</confid><action>lecture</action><user>" + from
                        + "</user><mode>" + fields.get("lecturemode") + "</mode><status>success</status></conference>");
                break;
            case "changelayout": {
                // The server names the layout it now shows: "Single Video", "Grid" or "Slide Panel".
                String layout = fields.getOrDefault("layout", "").toLowerCase(Locale.ROOT);
                toParties(conf, null, "<conference><confid>" + confId + "</confid><action>layout</action><layout>"
                        + (layout.equals("grid") ? "Grid" : layout.equals("slide") ? "Slide Panel" : "Single Video")
                        + "</layout><status>success</status></conference>");
                break;
            }
            case "selfmute":
            case "pausevideo":
            case "resumevideo":
                toParties(conf, from, "<participant><confid>" + confId + "</confid><user>" + from + "</user><status>"
                        + (request.getNodeName().equals("selfmute") ? ("on".equals(fields.get("mode")) ? "muted" : "unmuted") : request.getNodeName())
                        + "</status></participant>");
                break;
            case "im":
            case "p2pim":
            case "wbim":
                for (String party : conf.parties.keySet()) {
                    if (!party.equals(from) && (!request.getNodeName().equals("p2pim") || party.equals(fields.get("user")))) {
                        deliver(party, request.getNodeName().equals("wbim")
                                ? "<groupwbim><id>" + fields.get("id") + "</id><fromuser>" + from + "</fromuser><groupid>" + confId + "</groupid><msg>" + esc(fields.get("msg")) + "</msg></groupwbim>"
                                : "<groupims><groupid>" + confId + "</groupid><groupim><imid>" + fields.get("id") + "</imid><fromuser>" + from
                                + "</fromuser><state>2</state><text>" + fields.get("msg") + "</text><timestamp>" + System.currentTimeMillis()
                                + "</timestamp></groupim></groupims>");
                    }
                }
                break;
            case "fileshare":
            case "presentationcontrol":
            case "filesharestop":
                // A presented document, its control and its end go to the other parties; the
                // server names the sharer of a document.
                if (fields.containsKey("sharer")) {
                    fields.put("sharer", from);
                }
                shares.computeIfAbsent(confId, k -> new ArrayList<>()).add(item(request.getNodeName(), fields));
                toParties(conf, from, "<mcugeneric>" + item(request.getNodeName(), fields) + "</mcugeneric>");
                break;
            default:
                break;
        }
    }

    private static void toParties(Call conf, String except, String event) {
        for (Map.Entry<String, String> party : conf.parties.entrySet()) {
            if (!party.getKey().equals(except) && !"left".equals(party.getValue())) {
                deliver(party.getKey(), event);
            }
        }
    }

    private static void recording(String confId, String recordId, String action, String tag) {
        boolean known = calls.containsKey(confId);
        Map<String, String> rec = null;
        for (Map<String, String> candidate : recordings) {
            if (candidate.get("recaid").equals(recordId)) {
                rec = candidate;
            }
        }
        if (known && action.equals("recordstart") && rec == null) {
            rec = new LinkedHashMap<>();
            rec.put("primaryid", "" + (++nextId));
            rec.put("recaid", recordId);
            rec.put("recordedbyloginid", signedIn);
            rec.put("recordedbydisplayname", name(signedIn));
            rec.put("type", calls.get(confId).conference ? "conference" : "call");
            rec.put("callid", confId);
            rec.put("starttime", time(System.currentTimeMillis()));
            rec.put("_start", "" + System.currentTimeMillis());
            rec.put("tag", tag);
            rec.put("status", "recording");
            recordings.add(rec);
        } else if (rec != null && action.equals("recordcancel")) {
            recordings.remove(rec);
        } else if (rec != null && action.equals("recordstop")) {
            long now = System.currentTimeMillis();
            rec.put("endtime", time(now));
            rec.put("duration", "" + Math.max(1, (now - Long.parseLong(rec.get("_start"))) / 1000));
            rec.put("status", "completed");
            rec.put("url", (StandInRest.base() == null ? "" : StandInRest.base()) + "rest/recording.php?id=" + rec.get("primaryid"));
        } else if (rec != null && (action.equals("recordpause") || action.equals("recordresume"))) {
            rec.put("status", action.equals("recordpause") ? "paused" : "recording");
        }
        boolean ok = known && (rec != null || action.equals("recordcancel"));
        send("<recording><status>" + (ok ? "success" : "failure") + "</status><confid>" + confId + "</confid><recordid>" + recordId
                + "</recordid><action>" + action + "</action>" + (rec != null && action.equals("recordstop") ? item("details", rec) : "")
                + "</recording>");
    }

    // ------------------------------------------------------------------ generic requests

    /** A generic request: its body (escaped or base64 XML) names what it asks by its element. */
    private static void generic(String from, String body) {
        body = body.trim();
        Element request = parse(body.startsWith("<") ? body : unb64(body));
        if (request == null) {
            return;
        }
        Account me = accounts.get(from);
        Map<String, String> fields = children(request);
        String type = request.getNodeName();
        String reply = "<generic><type>" + type + "</type>";
        switch (type) {
            case "listofmeetings":
                reply += "<status>success</status><meetings>" + meetingsOf(from) + "</meetings>";
                break;
            case "createmeeting":
            case "updatemeeting":
                reply += saveMeeting(from, fields);
                break;
            case "deletemeeting":
            case "cancelmeeting": {
                Map<String, String> meeting = meetings.get(fields.get("meetingid"));
                boolean owner = meeting != null && from.equals(meeting.get("owner"));
                if (owner) {
                    meetings.remove(fields.get("meetingid"));
                    for (String participant : meeting.get("participants").split(",")) {
                        deliver(participant, reply + "<status>success</status><meetingid>" + fields.get("meetingid") + "</meetingid></generic>");
                    }
                }
                reply += "<status>" + (owner ? "success" : "failure") + "</status><meetingid>" + fields.get("meetingid") + "</meetingid>";
                break;
            }
            case "meetinginfo": {
                Map<String, String> meeting = meetings.get(fields.get("meetingid"));
                reply += "<status>" + (meeting == null ? "failure" : "success") + "</status><meetingid>" + fields.get("meetingid") + "</meetingid>"
                        + (meeting == null ? "" : "<meetings>" + item("meeting", meeting) + "</meetings>");
                break;
            }
            case "listofvisualvoicemail":
                reply += "<status>success</status><visualvoicemails>";
                for (Map<String, String> vm : voicemails) {
                    if (vm.get("_owner").equals(from)) {
                        reply += item("vm", vm);
                    }
                }
                reply += "</visualvoicemails>";
                break;
            case "setvisualvoicemailstatus":
            case "deletevisualvoicemail":
            case "playvisualvoicemail": {
                Map<String, String> vm = null;
                for (Map<String, String> candidate : voicemails) {
                    if (candidate.get("msg_id").equals(fields.get("messageid")) && candidate.get("_owner").equals(from)) {
                        vm = candidate;
                    }
                }
                if (vm != null && type.equals("deletevisualvoicemail")) {
                    voicemails.remove(vm);
                } else if (vm != null && type.equals("setvisualvoicemailstatus")) {
                    vm.put("isread", fields.get("isread"));
                }
                reply += "<status>" + (vm == null ? "failure" : "success") + "</status><messageid>" + fields.get("messageid") + "</messageid>";
                if (vm != null && type.equals("playvisualvoicemail")) {
                    vm.put("isread", "true");
                    reply += el("url", StandInRest.base() == null ? "" : StandInRest.base() + "rest/voicemail/" + vm.get("msg_id") + ".wav");
                }
                break;
            }
            case "updatedepositvoicemail":
                me.deposit = "1".equals(fields.get("status"));
                reply += "<status>success</status><enabled>" + me.deposit + "</enabled>";
                break;
            case "updatevoicemailgreeting":
                me.greeting = fields.getOrDefault("type", "default");
                reply += "<status>success</status><greeting>" + me.greeting + "</greeting>"
                        + (me.greeting.equals("customize") && StandInRest.base() != null ? el("url", StandInRest.base() + "rest/UploadFile.php") : "");
                break;
            case "addpersonalcontact": {
                Map<String, String> pc = new LinkedHashMap<>();
                for (String key : new String[]{"displayname", "homephone", "workphone", "mobilephone", "otherphone"}) {
                    if (!fields.getOrDefault(key, "").isEmpty()) {
                        pc.put(key, fields.get(key));
                    }
                }
                me.personal.add(pc);
                reply += "<status>success</status>";
                break;
            }
            case "getpersonalcontacts":
                reply += "<status>success</status><personalcontacts>";
                for (Map<String, String> pc : me.personal) {
                    // The name goes out in Base64, as the app decodes it (AppController.setPersonalContacts).
                    Map<String, String> out = new LinkedHashMap<>(pc);
                    out.put("displayname", b64(pc.get("displayname")));
                    reply += item("pc", out);
                }
                reply += "</personalcontacts>";
                break;
            case "profiledetails":
                reply += "<status>success</status><dispname>" + esc(me.name) + "</dispname><email>" + from + "</email><voicemail>true</voicemail>"
                        + "<depositvoicemail>" + me.deposit + "</depositvoicemail><ispstn>" + me.rights.contains("pstn") + "</ispstn>";
                break;
            case "changepassword": {
                // The app sends the passwords hashed, as it signs in.
                String old = fields.getOrDefault("oldpassword", "");
                boolean ok = (me.password.equals(old) || md5(me.password).equals(old)) && !fields.getOrDefault("newpassword", "").isEmpty();
                if (ok) {
                    me.password = fields.get("newpassword");
                }
                reply += "<status>" + (ok ? "success" : "failure") + "</status>";
                break;
            }
            case "deleterecording": {
                Map<String, String> rec = null;
                for (Map<String, String> candidate : recordings) {
                    if ((candidate.get("primaryid").equals(fields.get("recordingid")) || candidate.get("callid").equals(fields.get("recordingid")))
                            && from.equals(candidate.get("recordedbyloginid"))) {
                        rec = candidate;
                    }
                }
                if (rec != null) {
                    recordings.remove(rec);
                }
                reply += "<status>" + (rec == null ? "failure" : "success") + "</status><recordingid>" + (rec == null ? fields.get("recordingid") : rec.get("primaryid")) + "</recordingid>";
                break;
            }
            default:
                reply += "<status>failure</status>";
                break;
        }
        deliver(from, reply + "</generic>");
    }

    private static String saveMeeting(String from, Map<String, String> fields) {
        String id = fields.getOrDefault("meetingid", "");
        Map<String, String> old = meetings.get(id);
        boolean create = old == null;
        if (id.isEmpty() || (!create && !from.equals(old.get("owner")))) {
            return "<status>failure</status><meetingid>" + id + "</meetingid>";
        }
        long start;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            start = format.parse(fields.get("starttime")).getTime();
        } catch (Exception e) {
            return "<status>failure</status><meetingid>" + id + "</meetingid>";
        }
        long minutes = minutes(fields.getOrDefault("duration", "1"));
        Map<String, String> meeting = new LinkedHashMap<>();
        meeting.put("id", id);
        meeting.put("owner", from);
        meeting.put("meetingname", fields.getOrDefault("title", ""));
        meeting.put("notes", b64(fields.getOrDefault("description", "")));
        meeting.put("waittillownerjoin", fields.getOrDefault("waitforlobby", "0"));
        meeting.put("isbroadcast", fields.getOrDefault("isbroadcast", fields.getOrDefault("lecturemode", "no")));
        meeting.put("isdialin", fields.getOrDefault("dialin", "no"));
        meeting.put("isrecording", fields.getOrDefault("recordmeeting", "no"));
        meeting.put("meetingpassword", fields.getOrDefault("meetingpassword", ""));
        meeting.put("HostPin", create ? "" + (100000 + Math.abs(id.hashCode()) % 900000) : old.get("HostPin"));
        meeting.put("ParticipantPin", create ? "" + (100000 + Math.abs((id + from).hashCode()) % 900000) : old.get("ParticipantPin"));
        meeting.put("participants", fields.getOrDefault("participants", ""));
        meeting.put("guestlist", fields.getOrDefault("guest", ""));
        meeting.put("starttime", "" + start);
        meeting.put("endtime", "" + (start + minutes * 60000L));
        meeting.put("createdtime", create ? "" + System.currentTimeMillis() : old.get("createdtime"));
        meeting.put("duration", fields.getOrDefault("duration", ""));
        meeting.put("RecurrenceTime", fields.getOrDefault("recurrence", ""));
        meeting.put("islive", "0");
        meeting.put("isdeleted", "0");
        meeting.put("tenantid", fields.getOrDefault("tenantname", ""));
        meetings.put(id, meeting);
        for (String participant : meeting.get("participants").split(",")) {
            if (!participant.equals(from)) {
                deliver(participant, "<generic><type>schedulemeeting</type><status>success</status><meetings>" + item("meeting", meeting)
                        + "</meetings></generic>");
            }
        }
        return "<status>success</status><meetingid>" + id + "</meetingid>";
    }

    /** A meeting's length as the app gives it: "30" is half an hour, 1 to 12 are hours, "0" is open (five hours). */
    private static long minutes(String duration) {
        long value;
        try {
            value = Long.parseLong(duration.trim());
        } catch (NumberFormatException e) {
            value = 1;
        }
        return value == 30 ? 30 : value == 0 ? 300 : value * 60;
    }

    private static String meetingsOf(String user) {
        StringBuilder xml = new StringBuilder();
        for (Map<String, String> meeting : meetings.values()) {
            if (user.equals(meeting.get("owner")) || Arrays.asList(meeting.get("participants").split(",")).contains(user)) {
                xml.append(item("meeting", meeting));
            }
        }
        return xml.toString();
    }

    /** A participant joined a scheduled meeting: its host hears of it. */
    private static void meetingJoined(String from, String meetingId) {
        Map<String, String> meeting = meetings.get(meetingId);
        if (meeting != null) {
            deliver(meeting.get("owner"), "<relay><sessionstate>hostnotify</sessionstate><confid>" + meetingId + "</confid><fromuser>" + from
                    + "</fromuser></relay>");
        }
    }

    // ------------------------------------------------------------------ my status

    private static void postStatus(String from, String type, String text, String id, String format) {
        Map<String, String> status = new LinkedHashMap<>();
        status.put("id", id);
        status.put("fromuser", from);
        status.put("type", type);
        status.put("text", text);
        status.put("format", format);
        status.put("time", "" + System.currentTimeMillis());
        status.put("_views", "");
        status.put("_likes", "");
        statuses.put(id, status);
        deliver(from, "<mystatus><action>posted</action><status>success</status>" + itemFields(status) + "</mystatus>");
        for (String user : accounts.keySet()) {
            if (!user.equals(from) && !accounts.get(user).blocked.contains(from)) {
                deliver(user, "<mystatus><action>new</action><status>success</status>" + itemFields(status) + "</mystatus>");
            }
        }
    }

    private static void deleteStatus(String from, String id) {
        Map<String, String> status = statuses.get(id);
        boolean mine = status != null && from.equals(status.get("fromuser"));
        if (mine) {
            statuses.remove(id);
        }
        for (String user : mine ? new ArrayList<>(accounts.keySet()) : Arrays.asList(from)) {
            deliver(user, "<deletemystatusmessage><status>" + (mine ? "success" : "failure") + "</status><id>" + id + "</id><fromuser>" + from
                    + "</fromuser></deletemystatusmessage>");
        }
    }

    private static void statusSeen(String from, String id, String like) {
        Map<String, String> status = statuses.get(id);
        if (status == null) {
            return;
        }
        String key = like.isEmpty() ? "_views" : "_likes";
        List<String> users = new ArrayList<>(Arrays.asList(status.get(key).split(",")));
        users.remove("");
        if (!users.contains(from)) {
            users.add(from);
        }
        status.put(key, String.join(",", users));
        String tag = like.isEmpty() ? "updateviewformystatus" : "likemystatusmessage";
        deliver(status.get("fromuser"), "<" + tag + "><id>" + id + "</id><viewer>" + from + "</viewer><count>" + users.size() + "</count>"
                + (like.isEmpty() ? "" : el("like", like)) + "</" + tag + ">");
    }

    // ------------------------------------------------------------------ what REST lists

    static synchronized String locations(String user) {
        StringBuilder xml = new StringBuilder("<contactslocation>");
        for (Account account : accounts.values()) {
            if (account.location != null && !account.id.equals(user)) {
                String udid = account.devices.isEmpty() ? account.id : account.devices.keySet().iterator().next();
                xml.append("<loc><ctusername>").append(account.id).append("</ctusername><udid>").append(udid).append("</udid><latitude>")
                        .append(account.location[0]).append("</latitude><longitude>").append(account.location[1]).append("</longitude></loc>");
            }
        }
        return xml.append("</contactslocation>").toString();
    }

    /**
     * The map page (LocationService.php) of a user: its own pin where the app says it is, and a pin for each
     * other account's last published location under the id the location list gives it (user_udid), whose link
     * the app turns into a chat.
     */
    static synchronized String mapPage(String user, String latitude, String longitude) {
        Account self = accounts.get(user);
        if (self == null) {
            return null;
        }
        StringBuilder html = new StringBuilder("<html><body><ul><li id=\"Self\">" + esc(self.name) + " " + esc(latitude) + "," + esc(longitude) + "</li>");
        for (Account account : accounts.values()) {
            if (account.location != null && account != self) {
                String pin = account.id + "_" + (account.devices.isEmpty() ? account.id : account.devices.keySet().iterator().next());
                html.append("<li id=\"").append(pin).append("\"><a href=\"mocalocationservices://userid_").append(pin).append("\">")
                        .append(esc(account.name)).append("</a> ").append(account.location[0]).append(",").append(account.location[1]).append("</li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    static synchronized String callLogs(String user) {
        StringBuilder xml = new StringBuilder("<calllogs>");
        for (Map<String, String> log : callLogs) {
            if (user.equals(log.get("fromusername")) || user.equals(log.get("tousername"))) {
                xml.append(item("log", log));
            }
        }
        return xml.append("</calllogs>").toString();
    }

    static synchronized String recordings(String user) {
        StringBuilder xml = new StringBuilder("<recordings>");
        for (Map<String, String> rec : recordings) {
            if (user.equals(rec.get("recordedbyloginid"))) {
                xml.append(item("recording", rec));
            }
        }
        return xml.append("</recordings>").toString();
    }

    static synchronized String presences(String user) {
        StringBuilder xml = new StringBuilder("<presences>");
        for (Account account : accounts.values()) {
            if (!account.id.equals(user)) {
                xml.append("<p><ctusername>").append(account.id).append("</ctusername><presence>").append(b64(account.presence))
                        .append("</presence><statusmsg>").append(b64(account.status)).append("</statusmsg></p>");
            }
        }
        return xml.append("</presences>").toString();
    }

    /** IMs to the user that were stored while it was away (they count as delivered now). */
    static synchronized String pendingIms(String user, boolean group) {
        StringBuilder xml = new StringBuilder(group ? "<multiplegroupims>" : "<ims>");
        for (Map<String, String> im : ims.values()) {
            if (!group && user.equals(im.get("touser")) && "1".equals(im.get("state"))) {
                im.put("state", "2");
                xml.append(item("im", im));
            }
        }
        return xml.append(group ? "</multiplegroupims>" : "</ims>").toString();
    }

    /** The seconds of a voicemail or a recording, for the sound the REST server plays. */
    static synchronized int seconds(String kind, String id) {
        for (Map<String, String> record : kind.equals("voicemail") ? voicemails : recordings) {
            if (id.equals(record.get(kind.equals("voicemail") ? "msg_id" : "primaryid"))) {
                return Integer.parseInt(record.getOrDefault("duration", "1"));
            }
        }
        return -1;
    }

    /** A file uploaded over REST (or by test code, as a peer's upload), kept under its name. */
    public static synchronized void upload(String name, byte[] data) {
        files.put(name, data);
    }

    static synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** Whether a presentation of that id is held, as uploaded (<id>.<ext>) or put in by test code (<id>). */
    static synchronized boolean presentation(String id) {
        return files.keySet().stream().anyMatch(name -> name.equals(id) || name.startsWith(id + "."));
    }

    /** A user's or a group's picture is an uploaded file (none: removed). */
    private static void picture(String key, String file) {
        if (file == null || !files.containsKey(file)) {
            pictures.remove(key);
        } else {
            pictures.put(key, files.get(file));
        }
    }

    /** The contacts' or the user's groups' pictures ("c"+user or "g"+group), base64, as the REST sync lists them. */
    static synchronized String pictures(boolean group, String user) {
        StringBuilder xml = new StringBuilder("<pics>");
        for (Map.Entry<String, byte[]> picture : pictures.entrySet()) {
            String id = picture.getKey().substring(1);
            if (picture.getKey().charAt(0) == (group ? 'g' : 'c') && (!group || groups.containsKey(id) && groups.get(id).members.containsKey(user))) {
                xml.append("<pic>").append(group ? el("gid", id) : el("ctusername", id)).append("<picdata>")
                        .append(Base64.getEncoder().encodeToString(picture.getValue())).append("</picdata></pic>");
            }
        }
        return xml.append("</pics>").toString();
    }

    // ------------------------------------------------------------------ data file

    private static void load() {
        if (!accounts.isEmpty()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(new File(DATA_FILE)))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] words = line.trim().split("\\s+", 6);
                long now = System.currentTimeMillis();
                switch (words.length < 3 ? "" : words[0]) {
                    case "account":
                        accounts.put(words[1], new Account(words[1], words[2], line.trim().split("\\s+", 4)[3]));
                        break;
                    case "presence": {
                        String[] parts = line.trim().split("\\s+", 4);
                        accounts.get(parts[1]).presence = parts[2];
                        accounts.get(parts[1]).status = parts.length > 3 ? parts[3] : "";
                        break;
                    }
                    case "rights":
                        accounts.get(words[1]).rights.addAll(Arrays.asList(words[2].split(",")));
                        break;
                    case "group": {
                        String[] parts = line.trim().split("\\s+", 5);
                        Group group = new Group(parts[1], parts[4], parts[2]);
                        for (String member : parts[3].split(",")) {
                            group.members.put(member, 0);
                        }
                        groups.put(group.id, group);
                        break;
                    }
                    case "voicemail": {
                        Map<String, String> vm = new LinkedHashMap<>();
                        vm.put("_owner", words[1]);
                        vm.put("msg_id", "vm" + (++nextId));
                        vm.put("callerid", b64(words[2]));
                        vm.put("duration", words[3]);
                        vm.put("isread", "false");
                        vm.put("voicemailtime", "" + (now - Long.parseLong(words[4]) * 60000L));
                        voicemails.add(vm);
                        break;
                    }
                    case "recording": {
                        String[] parts = line.trim().split("\\s+", 5);
                        long start = now - Long.parseLong(parts[3]) * 60000L;
                        Map<String, String> rec = new LinkedHashMap<>();
                        rec.put("primaryid", "" + (++nextId));
                        rec.put("recaid", "rec" + nextId);
                        rec.put("recordedbyloginid", parts[1]);
                        rec.put("recordedbydisplayname", name(parts[1]));
                        rec.put("type", "conference");
                        rec.put("callid", "conf" + nextId);
                        rec.put("starttime", time(start));
                        rec.put("endtime", time(start + Long.parseLong(parts[2]) * 1000L));
                        rec.put("duration", parts[2]);
                        rec.put("tag", parts[4]);
                        rec.put("status", "completed");
                        rec.put("url", "rest/recording.php?id=" + nextId);
                        recordings.add(rec);
                        break;
                    }
                    case "call": {
                        long start = now - Long.parseLong(words[5]) * 60000L;
                        Map<String, String> log = new LinkedHashMap<>();
                        log.put("callid", "call" + (++nextId));
                        log.put("fromusername", words[1]);
                        log.put("tousername", words[2]);
                        log.put("sessiontype", words[3]);
                        log.put("starttime", time(start));
                        log.put("endtime", time(start + Long.parseLong(words[4]) * 1000L));
                        log.put("mocalltype", "outgoing");
                        log.put("mtcalltype", words[4].equals("0") ? "missed" : "incoming");
                        log.put("ismeeting", "0");
                        callLogs.add(log);
                        break;
                    }
                    case "location":
                        accounts.get(words[1]).location = new String[]{words[2], words[3]};
                        break;
                    case "meeting": {
                        String[] parts = line.trim().split("\\s+", 7);
                        long start = now + Long.parseLong(parts[4]) * 60000L;
                        Map<String, String> meeting = new LinkedHashMap<>();
                        meeting.put("id", parts[1]);
                        meeting.put("owner", parts[2]);
                        meeting.put("meetingname", b64(parts[6]));
                        meeting.put("notes", "");
                        meeting.put("participants", parts[3]);
                        meeting.put("starttime", "" + start);
                        meeting.put("endtime", "" + (start + minutes(parts[5]) * 60000L));
                        meeting.put("createdtime", "" + now);
                        meeting.put("duration", parts[5]);
                        meeting.put("HostPin", "" + (100000 + Math.abs(parts[1].hashCode()) % 900000));
                        meeting.put("ParticipantPin", "" + (100000 + Math.abs(parts[2].hashCode()) % 900000));
                        meetings.put(parts[1], meeting);
                        break;
                    }
                    case "notice":
                        notices.add(new String[]{words[1], "n" + (++nextId), line.trim().split("\\s+", 3)[2]});
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            accounts.clear();
        }
        // Seeded recordings learn the REST base they are played from.
        for (Map<String, String> rec : recordings) {
            if (rec.get("url").startsWith("rest/") && StandInRest.base() != null) {
                rec.put("url", StandInRest.base() + rec.get("url"));
            }
        }
    }

    // ------------------------------------------------------------------ XML helpers

    static String name(String user) {
        Account account = accounts.get(user);
        return account == null ? user : account.name;
    }

    /** Server time as the call log and recording lists give it. */
    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** The text of each <c> element of a template body, in order, after the device header. */
    private static List<String> fields(Element root) {
        List<String> values = new ArrayList<>();
        if (root == null) {
            return values;
        }
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeName().equals("c")) {
                values.add(node.getTextContent());
            } else if (node.getNodeName().equals("username")) {
                // A tagged header: the udid and user go in front, like a plain one.
                values.add(0, node.getTextContent());
                values.add(0, "");
            }
        }
        return values;
    }

    /** The text of each child element, by name. */
    private static Map<String, String> children(Element element) {
        Map<String, String> map = new LinkedHashMap<>();
        if (element == null) {
            return map;
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                map.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
            }
        }
        return map;
    }

    private static Element firstChild(Element element) {
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                return (Element) nodes.item(i);
            }
        }
        return null;
    }

    private static Element parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /** An element per field, leaving out the server's own fields (named with "_"). */
    static String item(String tag, Map<String, String> fields) {
        return "<" + tag + ">" + itemFields(fields) + "</" + tag + ">";
    }

    private static String itemFields(Map<String, String> fields) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!field.getKey().startsWith("_")) {
                xml.append(el(field.getKey(), field.getValue()));
            }
        }
        return xml.toString();
    }

    private static String el(String tag, String text) {
        return "<" + tag + ">" + esc(text) + "</" + tag + ">";
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String text) {
        try {
            return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** An event for one user: the signed-in account's reaches the app; the peers' stay with the server. */
    private static void deliver(String user, String event) {
        if (user != null && user.equals(signedIn)) {
            send(event);
        } else if (user != null) {
            relayed.computeIfAbsent(user, peer -> new ArrayList<>()).add(event);
        }
    }

    /** Events reach the callback a moment later, in order, from the engine's own thread. */
    private static void send(final String event) {
        final MocaJavaCB target = callback;
        if (target == null) {
            return;
        }
        network.schedule(new Runnable() {
            @Override
            public void run() {
                target.Callback(event);
            }
        }, NETWORK_DELAY_MS, TimeUnit.MILLISECONDS);
    }
}

/*
 * Stand-in for the native engine (libXobo) and the server behind it (test and start runs only).
 * The shadows in com.pelvino.standin hand the native methods of MocaSDKInterface here. It keeps
 * in memory what the app registered and sent and answers through the MocaImplCB object given to
 * Init, in the XML the SDK's parsers read: registration of an account listed in
 * stubs/engine-accounts.txt (with its password), its contacts and groups, IMs delivered, groups
 * created, calls that ring and are answered by a listed peer. Every answer is computed from the
 * request. The REST base it hands out at login comes from the setting triton.rest.url, when set.
 * UnlockSDK is a licence check: it refuses unless a test unlocks it with unlockForTest().
 */
package com.pelvino.tritonsdk;

import android.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

public final class EngineStandIn {

    /** The data file: "account id password name" and "group id owner members name" lines. */
    private static final String ACCOUNTS_FILE = "stubs/engine-accounts.txt";
    private static final long NETWORK_DELAY_MS = 20;
    /** The setting that points the account's REST base at a local server (no fixed address). */
    public static final String REST_URL_SETTING = "triton.rest.url";

    private static boolean unlocked;
    private static MocaJavaCB callback;
    private static String signedIn;
    private static int nextGroupId = 1000;
    private static final Map<String, String[]> accounts = new LinkedHashMap<>();
    private static final Map<String, String[]> groups = new LinkedHashMap<>();
    private static final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();

    private EngineStandIn() {
    }

    /** Called by test code only: lets UnlockSDK succeed. */
    public static synchronized void unlockForTest() {
        unlocked = true;
    }

    /** Called by test code only: forgets the unlock, the session and the groups created. */
    public static synchronized void reset() {
        unlocked = false;
        callback = null;
        signedIn = null;
        accounts.clear();
        groups.clear();
    }

    public static synchronized boolean unlockSDK(String key) {
        return unlocked;
    }

    public static synchronized boolean init(Object cb) {
        if (!(cb instanceof MocaJavaCB)) {
            return false;
        }
        callback = (MocaJavaCB) cb;
        return true;
    }

    /** A database key derived from the two inputs. */
    public static String generateKeyForDB(String s1, String s2) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((s1 + ":" + s2).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Activating connects to the server. */
    public static boolean activate() {
        send("<networkconnected><status>success</status></networkconnected>");
        return true;
    }

    public static boolean deactivate() {
        send("<networkdisconnected><status>success</status></networkdisconnected>");
        return true;
    }

    public static synchronized boolean unregister() {
        signedIn = null;
        send("<unregister><status>success</status></unregister>");
        return true;
    }

    public static boolean directlySend(String xml) {
        return callback != null;
    }

    /** A template request, answered by its template id with what the server makes of it. */
    public static synchronized boolean sendViaTemplate(int templateId, String xml) {
        if (callback == null) {
            return false;
        }
        loadAccounts();
        final List<String> c = fields(xml);
        switch (templateId) {
            case 1002: // MOCA_REGISTER: udid, user id, password, os, device, kind
                register(c.get(1), c.get(2));
                return true;
            case 1035: // MOCA_SEND_IM_TO_USER: udid, user, im id, -, to, text, tag, time
                send("<ims><im><imid>" + c.get(2) + "</imid><fromuser>" + c.get(1) + "</fromuser><touser>" + c.get(4)
                        + "</touser><state>" + (accounts.containsKey(c.get(4)) ? 2 : 1) + "</state><text>" + c.get(5)
                        + "</text><timestamp>" + System.currentTimeMillis() + "</timestamp></im></ims>");
                return true;
            case 1089: { // MOCA_SEND_IM_TO_GROUP: udid, user, im id, group, text, tag, time
                String[] group = groups.get(c.get(3));
                boolean member = group != null && members(group).contains(c.get(1));
                send("<groupims><groupim><imid>" + c.get(2) + "</imid><groupid>" + c.get(3) + "</groupid><fromuser>" + c.get(1)
                        + "</fromuser><state>" + (member ? 2 : 0) + "</state><text>" + c.get(4) + "</text><timestamp>"
                        + System.currentTimeMillis() + "</timestamp></groupim></groupims>");
                return true;
            }
            case 1016: { // MOCA_ADD_GROUP: udid, user, name, members
                String id = "" + (++nextGroupId);
                String[] group = {id, c.get(1), c.size() > 3 ? c.get(3) : "", c.get(2)};
                groups.put(id, group);
                send("<creategroup><status>success</status><groupid>" + id + "</groupid><groupname>" + escape(group[3])
                        + "</groupname>" + memberships(group) + "</creategroup>");
                return true;
            }
            case 1023: // MOCA_SYNC_CONTACTS
            case 1024: // MOCA_GETALL_CONTACTS
                send(contacts(c.get(1)));
                return true;
            default:
                return true;
        }
    }

    /** A call to a listed account rings there and is answered; any other number fails. */
    public static synchronized boolean callStart(String peer, String callId, boolean video) {
        if (callback == null || signedIn == null) {
            return false;
        }
        loadAccounts();
        if (!accounts.containsKey(peer)) {
            send("<call><callid>" + callId + "</callid><state>failed</state></call>");
            return true;
        }
        send("<call><callid>" + callId + "</callid><state>ringing</state></call>");
        send("<call><callid>" + callId + "</callid><state>accept</state><video>" + video + "</video></call>");
        return true;
    }

    public static boolean callEnd(String callId) {
        send("<call><callid>" + callId + "</callid><state>end</state></call>");
        return callback != null;
    }

    private static void register(String userId, String password) {
        String[] account = accounts.get(userId);
        if (account == null || !account[1].equals(password)) {
            send("<register><status>failure</status><code>-1</code><message>Invalid username or password</message></register>");
            return;
        }
        signedIn = userId;
        send("<register><status>success</status><username>" + userId + "</username><authtoken>"
                + generateKeyForDB(userId, "" + System.currentTimeMillis()).substring(0, 16) + "</authtoken>"
                + restUrls() + "</register>");
        send(contacts(userId));
        StringBuilder list = new StringBuilder("<getgroups><status>true</status>");
        for (String[] group : groups.values()) {
            if (members(group).contains(userId)) {
                list.append(memberships(group));
            }
        }
        send(list.append("</getgroups>").toString());
    }

    private static String restUrls() {
        String base = System.getProperty(REST_URL_SETTING);
        if (base == null || base.isEmpty()) {
            return "";
        }
        return "<baseurl>" + base + "</baseurl><baseresturl>" + base + "rest/</baseresturl>";
    }

    /** Every other listed account is a contact, online. */
    private static String contacts(String userId) {
        StringBuilder xml = new StringBuilder("<getcontacts>");
        for (String[] account : accounts.values()) {
            if (account[0].equals(userId)) {
                continue;
            }
            xml.append("<contact><username>").append(account[0]).append("</username><displayname>").append(b64(account[2]))
                    .append("</displayname><presence>").append(b64("Online")).append("</presence></contact>");
        }
        return xml.append("</getcontacts>").toString();
    }

    /** One entry a member, as getgroups lists them: the owner has role 2, the others 0. */
    private static String memberships(String[] group) {
        StringBuilder xml = new StringBuilder();
        for (String member : members(group)) {
            xml.append("<groups><gname>").append(b64(group[3])).append("</gname><groupid>").append(group[0])
                    .append("</groupid><username>").append(member).append("</username><role>")
                    .append(member.equals(group[1]) ? 2 : 0).append("</role><enable>true</enable></groups>");
        }
        return xml.toString();
    }

    private static List<String> members(String[] group) {
        List<String> members = new ArrayList<>();
        members.add(group[1]);
        for (String member : group[2].split(",")) {
            if (!member.trim().isEmpty() && !members.contains(member.trim())) {
                members.add(member.trim());
            }
        }
        return members;
    }

    private static void loadAccounts() {
        if (!accounts.isEmpty()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(new File(ACCOUNTS_FILE)))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split("\\s+", 4);
                if (parts.length == 4 && parts[0].equals("account")) {
                    accounts.put(parts[1], Arrays.copyOfRange(parts, 1, 4));
                } else if (parts.length == 4 && parts[0].equals("group")) {
                    String[] rest = parts[3].split("\\s+", 2);
                    groups.put(parts[1], new String[]{parts[1], parts[2], rest[0], rest.length > 1 ? rest[1] : ""});
                }
            }
        } catch (Exception e) {
            accounts.clear();
        }
    }

    /** The text of each <c> element of a template body, in order. */
    private static List<String> fields(String xml) {
        List<String> values = new ArrayList<>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeName().equals("c")) {
                    values.add(node.getTextContent());
                }
            }
        } catch (Exception e) {
            // an unreadable body has no fields
        }
        while (values.size() < 8) {
            values.add("");
        }
        return values;
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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

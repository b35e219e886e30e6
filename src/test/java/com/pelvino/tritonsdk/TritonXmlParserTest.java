/*
 * Feeds hand-built server XML to TritonXmlParser and checks the model objects it returns: IMs
 * sorted into sessions, a group list and scheduled meetings. The parser tells sent messages from
 * received ones by comparing the sender with MocaImpl.account.userId, so that static field is set
 * before each test. Names built with StringUtils.encode come back decoded. IM text built with
 * compress stays compressed in the result.
 */
package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's XML as the SDK reads it: incoming IMs, group lists, meetings. */
@RunWith(RobolectricTestRunner.class)
public class TritonXmlParserTest {

    @Before
    public void signIn() {
        MocaImpl.account.userId = "me@acme.example";
    }

    @Test
    public void incomingImIsReceivedFromItsSenderWithTheCompressedText() {
        String text = StringUtils.compress(true, "hello there");
        // The second im repeats imid m1, yet the session still holds one message, and that message
        // is the first.
        String xml = "<ims><im><imid>m1</imid><fromuser>bob@acme.example</fromuser><touser>me@acme.example</touser>"
                + "<state>2</state><type>0</type><text>" + text + "</text><timestamp>1000</timestamp></im>"
                + "<im><imid>m1</imid><fromuser>bob@acme.example</fromuser><text>dup</text></im></ims>";

        // The map is keyed by session: "c" plus the peer's id for one-to-one IMs, and "g" plus the
        // group id (the third argument, null here) for group IMs.
        HashMap<String, List<MOCA_IM>> sessions = TritonXmlParser.parseIms(MocaCommon.ServerCommand.GET_IMS, xml, null);

        List<MOCA_IM> ims = sessions.get("cbob@acme.example");
        assertEquals(1, ims.size());
        MOCA_IM im = ims.get(0);
        assertTrue(im.isReceived);
        assertEquals("bob@acme.example", im.mobileno);
        // Here state 2 on a received message gives Received, type 0 gives Text, and the timestamp
        // is kept as given: 1000.
        assertEquals(MOCA_DIRECTION_STATUS.Received, im.status);
        assertEquals(MOCA_IM_TYPE.Text, im.type);
        assertEquals(1000L, im.time);
        assertTrue(im.isCompressed);
        // The parser does not decompress the text; isCompressed marks it, and decompress restores
        // it.
        assertEquals("hello there", StringUtils.decompress(im.message));
    }

    @Test
    public void ownImIsADeliveryReportAndGroupImsGoToTheGroup() {
        String own = "<ims><im><imid>m2</imid><fromuser>me@acme.example</fromuser><touser>bob@acme.example</touser>"
                + "<state>3</state><text>x</text></im></ims>";
        // This message was sent by the signed-in user, so the session is keyed by the recipient,
        // isReceived is false and state 3 gives Read.
        MOCA_IM report = TritonXmlParser.parseIms(MocaCommon.ServerCommand.GET_IMS, own, null).get("cbob@acme.example").get(0);
        assertFalse(report.isReceived);
        assertEquals(MOCA_DIRECTION_STATUS.Read, report.status);

        String group = "<groupims><groupim><imid>g1</imid><fromuser>bob@acme.example</fromuser><text>x</text></groupim></groupims>";
        // Group IMs are parsed under GROUP_IMS with the group id passed in, which here gives the
        // key g42; the sender still fills mobileno.
        MOCA_IM im = TritonXmlParser.parseIms(MocaCommon.ServerCommand.GROUP_IMS, group, "42").get("g42").get(0);
        assertTrue(im.isGroup);
        assertEquals("bob@acme.example", im.mobileno);
    }

    @Test
    public void groupListDecodesNamesAndRolesAndStopsOnFailure() {
        String xml = "<getgroups><status>true</status>"
                + "<groups><gname>" + StringUtils.encode("Team") + "</gname><groupid>42</groupid>"
                + "<username>me@acme.example</username><role>2</role><enable>false</enable><createtimestamp>77</createtimestamp></groups>"
                + "<groups><gname>" + StringUtils.encode("x") + "</gname></groups></getgroups>";

        List<MOCA_GROUP_CONTACT> groups = TritonXmlParser.parseGroupList(MocaCommon.ServerCommand.GET_GROUPS, xml);

        // The second groups entry has a name but no groupid and is left out, so one group remains.
        assertEquals(1, groups.size());
        MOCA_GROUP_CONTACT group = groups.get(0);
        assertEquals("Team", group.groupName);
        assertEquals("42", group.groupId);
        // Role 2 gives OWNER, the text false gives an isEnabled of false, and createtimestamp 77
        // becomes createdAt.
        assertEquals(MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER, group.role);
        assertFalse(group.isEnabled);
        assertEquals(77L, group.createdAt);

        // A status of false yields an empty list, even though a groups element follows it.
        assertTrue(TritonXmlParser.parseGroupList(MocaCommon.ServerCommand.GET_GROUPS,
                "<getgroups><status>false</status><groups><groupid>1</groupid></groups></getgroups>").isEmpty());
    }

    @Test
    public void meetingsCarryTheirDecodedTitleTimesAndParticipants() {
        String xml = "<getmeetings><meetings><meeting><id>55</id><owner>me@acme.example</owner>"
                + "<meetingname>" + StringUtils.encode("Weekly") + "</meetingname><starttime>1000</starttime>"
                + "<endtime>2000</endtime><participants>a@acme.example, b@acme.example</participants>"
                + "<isbroadcast>yes</isbroadcast></meeting></meetings></getmeetings>";

        List<MOCA_SCHEDULE_MEETING> meetings = TritonXmlParser.parseMeetings(MocaCommon.ServerCommand.NONE, xml);

        assertEquals(1, meetings.size());
        MOCA_SCHEDULE_MEETING meeting = meetings.get(0);
        assertEquals("55", meeting.id);
        assertEquals("Weekly", meeting.title);
        assertEquals(1000L, meeting.startTime);
        // The participants text is split at its comma into two entries, and the space after the
        // comma is dropped. An isbroadcast of yes gives true.
        assertEquals(2, meeting.participants.size());
        assertEquals("b@acme.example", meeting.participants.get(1));
        assertTrue(meeting.isBroadcast);
    }
}

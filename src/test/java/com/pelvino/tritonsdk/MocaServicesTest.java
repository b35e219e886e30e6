/*
 * Tests meetings, statuses, presence, voicemail, recordings, files, devices, pictures and account
 * settings through Moca. Tests that use uploads or listings call serveRest first. Several then
 * wait for MocaImpl.account.busy before their first request. Each test checks the synchronous OK,
 * awaits the callback and then compares its arguments with EngineStandIn's records such as
 * meetings, files, statuses, accounts and pictures. Clearing heard and args before a repeated
 * await makes it match only the newer callback.
 */
package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Meetings, statuses, presence, voicemail, recordings, files, devices and locations as the app's
 * screens use them, answered by the engine stand-in and its REST side.
 */
@RunWith(RobolectricTestRunner.class)
public class MocaServicesTest extends EngineTestBase {

    private static final MOCA_STATUS_CODE OK = MOCA_STATUS_CODE.MOCA_STATUS_OK;

    @Test
    public void meetingIsScheduledListedAndCancelled() {
        Moca moca = signedIn();
        MOCA_SCHEDULE_MEETING meeting = new MOCA_SCHEDULE_MEETING();
        meeting.id = "m-1";
        meeting.title = "Kick-off";
        meeting.host = ALICE;
        meeting.participants.addAll(Arrays.asList(BOB, CAROL));
        // The meeting starts an hour ahead with duration "30", so the listed end must be start +
        // 30 × 60000 = start + 1,800,000 ms.
        meeting.startTime = System.currentTimeMillis() + 3600000L;
        meeting.durationType = "30";

        assertEquals(OK, moca.updateMeeting("create", meeting));
        await("onMeetingUpdateInfo", true);
        assertEquals(OK, moca.getMeetings());

        // The loop keeps the last listed item whose id is "m-1" and leaves listed null if none
        // matches.
        MOCA_SCHEDULE_MEETING listed = null;
        for (Object item : (List<?>) await("onMeetings")[0]) {
            listed = "m-1".equals(((MOCA_SCHEDULE_MEETING) item).id) ? (MOCA_SCHEDULE_MEETING) item : listed;
        }
        assertEquals("Kick-off", listed.title);
        assertEquals(Arrays.asList(BOB, CAROL), listed.participants);
        // Start times are compared in whole seconds, so 3600123 and 3600000 both give 3600 and
        // pass.
        assertEquals(meeting.startTime / 1000, listed.startTime / 1000);
        assertEquals(listed.startTime + 30 * 60000L, listed.endTime);
        assertEquals(OK, moca.updateMeeting("cancel", listed));
        // The cancel is matched by "cancelmeeting" at index 1, so the earlier create callback
        // cannot satisfy it.
        await("onMeetingUpdateInfo", a -> "cancelmeeting".equals(a[1]));
        assertFalse(EngineStandIn.meetings.containsKey("m-1"));
    }

    @Test
    public void statusIsPostedSeenDeletedAndAContactsArrives() {
        Moca moca = signedIn();
        StringBuffer id = new StringBuffer();

        assertEquals(OK, moca.updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE.Text, "On holiday", "font:1", id));

        assertEquals(id.toString(), await("onMyStatusUpdate", true)[1]);
        // The posted status is cached locally under its id with direction Sent.
        assertEquals(MOCA_DIRECTION_STATUS.Sent, ChannelMessageCache.getInstance().getBySid(id.toString()).direction);
        EngineStandIn.fromPeer(BOB, 1124, id.toString()); // MOCA_MYSTATUS_GET_UPDATE: Bob views it
        // After BOB's single view, the view count at index 3 is 1.
        assertEquals(1, await("onReceivedMyStatusViewCount", true)[3]);
        assertEquals(OK, moca.deleteMyStatus(id.toString()));
        await("onReceivedMyStatusDelete", true);
        assertNull(ChannelMessageCache.getInstance().getBySid(id.toString()));
        EngineStandIn.fromPeer(BOB, 1121, "0", "Gone fishing", "st-b1", ""); // MOCA_MYSTATUS by Bob
        MOCA_MYSTATUS_INFO bobs = (MOCA_MYSTATUS_INFO) ((List<?>) await("onReceivedMyStatusList")[0]).get(0);
        assertEquals(BOB, bobs.mobile);
        // The peer's status text is read back from the cached entry's statusEmail field.
        assertEquals("Gone fishing", ChannelMessageCache.getInstance().getBySid("st-b1").statusEmail);
    }

    @Test
    public void guestJoinRemovesTheStatusesOfAnEarlierAccount() {
        Moca moca = signedIn();
        StringBuffer id = new StringBuffer();
        assertEquals(OK, moca.updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE.Text, "On holiday", "font:1", id));
        await("onMyStatusUpdate", true);
        // Carol, who has no statuses, signs in on the same device next.
        moca = connected();
        heard.clear();
        args.clear();
        assertEquals(OK, moca.register(false, CAROL, "carol-pass-3", "Phone"));
        await("onUserLoggedIn");
        moca = connected();
        heard.clear();
        args.clear();

        assertEquals(OK, moca.joinMeetingNirvana("Gary", "m-100", "gary-key"));

        await("onUserLoggedIn");
        // Alice's rows, read back as hers.
        ChannelMessageCache.getInstance().open(ALICE);
        // ALICE's earlier status must be gone after the guest join.
        assertNull(ChannelMessageCache.getInstance().getBySid(id.toString()));
    }

    @Test
    public void photoStatusIsUploadedThenPosted() throws IOException {
        serveRest();
        Moca moca = signedIn();
        waitFor(() -> MocaImpl.account.busy);
        // The helper writes 7 zero bytes, so the upload on the server side must be 7 bytes long.
        File photo = file("beach.jpg", 7);
        StringBuffer id = new StringBuffer();

        assertEquals(OK, moca.updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE.Image, photo.getPath(), "At the beach", id));

        assertEquals(id.toString(), await("onMyStatusUpdate", true)[1]);
        assertEquals(7, EngineStandIn.files.get(id.toString()).length);
        // The server records the status under its id with type "1".
        assertEquals("1", EngineStandIn.statuses.get(id.toString()).get("type"));
    }

    @Test
    public void presenceIsPublishedToContacts() {
        Moca moca = signedIn();

        assertEquals(OK, moca.setProfileInfo(MOCA_USER_PRESENCE.Away, "Back at 3"));

        // the server's answer, after the account's own presence that the sign-in brought
        await("onProfileInfoChanged", a -> ALICE.equals(a[0]) && MOCA_USER_PRESENCE.Away == a[1]);
        assertEquals("Away", EngineStandIn.accounts.get(ALICE).presence);
        // Both fields are sent through StringUtils.encode, and BOB's new presence reaches
        // ContactDatabase asynchronously, so it is polled.
        EngineStandIn.fromPeer(BOB, 1032, StringUtils.encode("Driving"), StringUtils.encode("Busy")); // MOCA_PUBLISH_PRESENCE
        waitFor(() -> "Busy".equals(ContactDatabase.getInstance().getContact(BOB).presence));
    }

    @Test
    public void voicemailsAreListedPlayedAndDeleted() {
        serveRest();
        Moca moca = signedIn();

        assertEquals(OK, moca.getVisualVoicemails());

        List<?> voicemails = (List<?>) await("onVisualVoicemails", true)[1];
        // The first listing holds two voicemails, the first from BOB with a duration of 12.
        assertEquals(2, voicemails.size());
        MocaSettings.VisualVoicemail first = (MocaSettings.VisualVoicemail) voicemails.get(0);
        assertEquals(BOB, first.fromUser);
        assertEquals(12, first.duration);
        assertEquals(OK, moca.playVoicemail(first.messageId));
        // Playing resolves to a path ending in voicemail/<messageId>.wav.
        assertTrue(((String) await("onPlayVoicemail")[0]).endsWith("voicemail/" + first.messageId + ".wav"));
        assertEquals(OK, moca.deleteVoicemail(first.messageId));
        await("onUpdateVoicemailInfo", true);
        heard.clear();
        args.clear();
        // After clearing the recorded callbacks, a fresh listing must show one voicemail fewer.
        moca.getVisualVoicemails();
        assertEquals(1, ((List<?>) await("onVisualVoicemails", true)[1]).size());
    }

    @Test
    public void recordingIsStartedStoppedAndListed() {
        serveRest();
        Moca moca = signedIn();
        StringBuffer confId = new StringBuffer();
        assertEquals(OK, moca.conferenceStart(new ArrayList<>(Arrays.asList(BOB)), confId, false));
        await("onConferenceJoined", confId.toString());

        assertEquals(OK, moca.updateRecording(confId.toString(), "r-1", "recordstart", "Budget"));
        // Recording callbacks are told apart by argument count: the start callback has 4
        // arguments, the stop callback 2 with the MOCA_RECORDING at index 1.
        await("onRecording", a -> a.length == 4 && "recordstart".equals(a[2]));
        assertEquals(OK, moca.updateRecording(confId.toString(), "r-1", "recordstop", "Budget"));
        MocaSettings.MOCA_RECORDING stopped = (MocaSettings.MOCA_RECORDING) await("onRecording", a -> a.length == 2)[1];
        assertEquals("Budget", stopped.tag);
        waitFor(() -> MocaImpl.account.busy);
        assertEquals(OK, moca.getRecordings());

        List<?> recordings = (List<?>) await("onRecordings")[0];
        // The listing holds two recordings after this stop.
        assertEquals(2, recordings.size());
        // The delete passes the stopped recording's primaryId as both of the first two arguments.
        assertEquals(OK, moca.updateRecording(stopped.primaryId, stopped.primaryId, "recorddelete", ""));
        assertEquals(stopped.primaryId, await("onRecordingDelete", true)[1]);
    }

    @Test
    public void fileIsUploadedToTheContactAndOneFromThemDownloaded() throws IOException {
        serveRest();
        Moca moca = signedIn();
        waitFor(() -> MocaImpl.account.busy);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3, 4, 5});
        }
        StringBuffer fileId = new StringBuffer();

        assertEquals(OK, moca.sendFileToContact(BOB, fileId, photo.getPath(), "photo.jpg"));

        await("onSentIM", a -> "delivered".equals(a[0]) && fileId.toString().equals(a[2]));
        assertEquals(5, EngineStandIn.files.get(fileId.toString()).length);
        EngineStandIn.fromPeer(BOB, 1097, "f-b1", ALICE, "upload", "", "reply.jpg", "f-b1", ""); // MOCA_UPLOAD_FILE by Bob
        // The file's bytes are placed on EngineStandIn after BOB's upload notice and before the
        // download asks for them.
        EngineStandIn.files.put("f-b1", new byte[]{9, 8, 7});
        await("onReceivedIM", BOB);
        assertEquals(OK, moca.downloadFile("f-b1"));
        // The completed status carries the file id at index 2 and the local path at index 3, and
        // the downloaded file must be the 3 bytes placed above.
        Object[] done = await("onFileStatus", a -> "f-b1".equals(a[2]) && "completed".equals(a[4]));
        assertEquals(3, new File((String) done[3]).length());
    }

    @Test
    public void otherDeviceIsLoggedOutAndThePushTokenDeleted() {
        Moca moca = signedIn();
        // A second device is added to ALICE's account so the single-device logout has a target.
        EngineStandIn.accounts.get(ALICE).devices.put("tablet-1", new String[]{"Tablet", "1"});

        assertEquals(OK, moca.sendUiFeatureMsg("lo1", ALICE,
                StringUtils.encode("<logout><deviceid>tablet-1</deviceid><whom>single</whom></logout>")));

        await("onReceivedUiFeatureMsg", true);
        // heard.lastIndexOf picks the latest onActiveDevices callback, which must list one device
        // after the tablet is logged out.
        assertEquals(1, ((List<?>) args.get(heard.lastIndexOf("onActiveDevices"))[1]).size());
        assertEquals(OK, moca.deleteDeviceToken());
        assertEquals("delete", await("onDeviceToken", true)[1]);
    }

    @Test
    public void locationIsPublishedAndContactsLocationsListed() {
        serveRest();
        Moca moca = signedIn();
        waitFor(() -> MocaImpl.account.busy);

        assertEquals(OK, moca.publishLocation("48.8566", "2.3522"));

        assertEquals("48.8566", ((MocaSettings.MOCA_LOCATION) await("onLocation")[0]).latitude);
        assertEquals(OK, moca.getContactsLocation());
        MocaSettings.MOCA_LOCATION bob = (MocaSettings.MOCA_LOCATION) ((List<?>) await("onLocations")[0]).get(0);
        assertEquals(BOB, bob.user);
        assertEquals("52.5200", bob.latitude);
    }

    @Test
    public void profileAndGroupPicturesAreUploadedAndComeBackFromTheServer() throws IOException {
        serveRest();
        Moca moca = signedIn();
        waitFor(() -> MocaImpl.account.busy);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{1, 2, 3, 4, 5, 6});
        }

        assertEquals(OK, moca.setProfilePicture(picture.getPath()));

        // The profile picture callback gives a local path at index 1 whose file has the 6 uploaded
        // bytes.
        assertEquals(6, new File((String) await("onProfilePictureChanged", true)[1]).length());
        assertEquals(OK, moca.setGroupPicture("101", picture.getPath()));
        // The predicate skips group picture callbacks without a path and waits for the successful
        // one for group "101".
        Object[] group = await("onGroupPictureChanged", a -> Boolean.TRUE.equals(a[0]) && "101".equals(a[1]) && a[2] != null);
        assertEquals(6, new File((String) group[2]).length());
        // The server keeps the group picture under the key "g101".
        assertEquals(6, EngineStandIn.pictures.get("g101").length);
    }

    @Test
    public void forwardingVoicemailPasswordAndNameSettingsAreKeptByTheServer() {
        Moca moca = signedIn();

        assertEquals(OK, moca.updateCallForward("cfu", BOB, null));
        assertEquals("cfu", await("onReceivedCallForwardSetting", true)[1]);
        assertEquals(OK, moca.setVoicemailDepositEnabled(false));
        // Turning voicemail deposit off is echoed as false at index 1.
        assertEquals(false, await("onUpdateDepositVoicemail", true)[1]);
        assertEquals(OK, moca.changePassword("alice-pass-1", "alice-pass-9"));
        await("onChangePassword", true);
        // The new password is stored on EngineStandIn's account for ALICE.
        assertEquals("alice-pass-9", EngineStandIn.accounts.get(ALICE).password);
        assertEquals(OK, moca.setProfileDisplayName("Alice B."));
        // The display name change is applied asynchronously, so it is polled.
        waitFor(() -> "Alice B.".equals(moca.getProfileDisplayName()));
    }

    @Test
    public void recordedVoicemailGreetingIsUploaded() throws IOException {
        serveRest();
        Moca moca = signedIn();
        waitFor(() -> MocaImpl.account.busy);
        File greeting = file("greeting.wav", 9);

        assertEquals(OK, moca.setVoicemailGreeting(true, greeting.getPath()));

        await("onUpdateVoicemailInfo", true);
        // The greeting upload is found by its size, since its id is not returned, and the helper
        // wrote 9 bytes.
        waitFor(() -> EngineStandIn.files.values().stream().anyMatch(data -> data.length == 9));
        assertEquals("customize", EngineStandIn.accounts.get(ALICE).greeting);
    }

    /**
     * Writes a file of the given number of zero bytes into the app's cache directory, overwriting
     * any earlier file with that name.
     */
    private static File file(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}

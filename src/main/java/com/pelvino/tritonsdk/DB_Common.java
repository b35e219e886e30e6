/*
 * Holds the row models for a local store of accounts, groups, group contacts, contacts, messages,
 * notification settings, shares and statuses, and builds the change sets that update those rows.
 * In most classes the record holds the row as stored, and buildChangedValues or buildUpdateValues
 * compares it with an incoming model object. These methods return ContentValues that carry only
 * the columns that differ, keyed by the column enum's name() and ready for an update call.
 * AccountRecord works the other way round: it writes its own fields and uses the argument as the
 * baseline. Enums are stored as ordinals and read back by setters that index values(), so the
 * order of each enum's constants is part of the stored format. compressLongText normalizes short
 * message text on either an ImRecord or a MOCA_IM.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

final class DB_Common {

    /**
     * AccountRecord.buildChangedValues stores this enum's ordinal, and setState reads it back by
     * index. Reordering or inserting constants would change the meaning of rows that are already
     * stored.
     */
    enum RegistrationState {
        NotRegistered, Registered, LoggedIn, UnRegistered
    }

    /**
     * Read back by NotificationSettings.setTarget through its ordinal, so the constant order must
     * stay fixed.
     */
    enum NotificationTarget {
        Default, Contact, Group
    }

    /**
     * Account row whose fields are never null after construction, because the constructor runs
     * reset(), which sets every string that buildChangedValues compares to "".
     */
    static class AccountRecord {
        public String accountId;
        public String password;
        public String udid;
        public String displayName;
        public String email;
        public String deviceName;
        /**
         * The constructor calls reset(), which sets presence to Online, so a new record starts
         * Online and not with the Offline value written here.
         */
        public MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.Offline;
        public String statusText;
        public String pictureUri;
        public RegistrationState state;
        public long lastContactsSyncTime;
        public long lastLoginTime;
        public boolean readReceipts = true;
        public boolean isLoggedIn;
        public String sessionToken;
        public String lastIp;
        /**
         * reset() does not touch region, so it keeps the value it had before reset() was called.
         */
        public String region = "";

        public AccountRecord() {
            reset();
        }

        /**
         * Turns a stored ordinal back into the enum. A negative or too large value throws
         * ArrayIndexOutOfBoundsException, because nothing catches it here.
         */
        public void setState(int state) {
            this.state = RegistrationState.values()[state];
        }

        /**
         * The -1 timestamps mean "never happened" (no contacts sync and no login yet). The empty
         * strings keep the equals() calls in buildChangedValues safe from null.
         */
        public void reset() {
            accountId = "";
            password = "";
            udid = "";
            displayName = "";
            email = "";
            deviceName = "";
            presence = MOCA_USER_PRESENCE.Online;
            statusText = "";
            pictureUri = "";
            lastIp = "";
            state = RegistrationState.NotRegistered;
            lastContactsSyncTime = -1;
            lastLoginTime = -1;
            readReceipts = true;
            isLoggedIn = false;
            sessionToken = "";
        }

        /**
         * Returns an empty string, so logging any record in this file prints no field data.
         */
        @Override
        public String toString() {
            return "";
        }

        /**
         * Here this record holds the new values and the argument is the baseline, so each
         * differing column gets this record's value. The argument's compared string fields must be
         * non-null, or equals() throws NullPointerException. Only the columns tested below are
         * compared. accountId, statusText, lastLoginTime, isLoggedIn, sessionToken, lastIp and
         * region never reach the result.
         */
        public ContentValues buildChangedValues(AccountRecord user) {
            ContentValues changedValue = new ContentValues();

            if (!user.udid.equals(udid)) {
                changedValue.put(UserTable.UserColumn.UDID.name(), udid);
            }
            if (!user.password.equals(password)) {
                changedValue.put(UserTable.UserColumn.Password.name(), password);
            }
            if (!user.displayName.equals(displayName)) {
                changedValue.put(UserTable.UserColumn.DisplayName.name(), displayName);
            }
            if (!user.email.equals(email)) {
                changedValue.put(UserTable.UserColumn.Email.name(), email);
            }
            if (!user.deviceName.equals(deviceName)) {
                changedValue.put(UserTable.UserColumn.DeviceName.name(), deviceName);
            }
            if (user.presence != presence) {
                // Presence is stored as the enum's string form, while state below is stored as its
                // ordinal. Code that reads these columns must decode each one the matching way.
                changedValue.put(UserTable.UserColumn.Presence.name(), "" + presence);
            }
            if (user.state != state) {
                changedValue.put(UserTable.UserColumn.State.name(), state.ordinal());
            }
            if (user.lastContactsSyncTime != lastContactsSyncTime) {
                changedValue.put(UserTable.UserColumn.LastContactsSyncTime.name(), lastContactsSyncTime);
            }
            if (user.readReceipts != readReceipts) {
                changedValue.put(UserTable.UserColumn.ReadReceipts.name(), readReceipts);
            }
            if (!user.pictureUri.equals(pictureUri)) {
                changedValue.put(UserTable.UserColumn.Picture.name(), pictureUri);
            }

            // The Time column is stamped only when something else changed, so an empty result
            // still means "no update". For example, if only email differs, the result holds
            // exactly two entries: Email and Time.
            if (changedValue.size() != 0) {
                changedValue.put(UserTable.UserColumn.Time.name(), System.currentTimeMillis());
            }
            return changedValue;
        }
    }

    /**
     * Group membership row. groupRole holds an ordinal of MOCA_GROUP_ROLE and defaults to the
     * participant role.
     */
    static class GroupRecord {
        public String groupId, memberId, displayName;
        public int state;
        public boolean historyOn;
        public String transactionId = "";
        public int groupRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal();

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Group row. The comparison in buildUpdateValues treats this record as the stored state and
     * the argument as the incoming state.
     */
    static class GroupContactRecord {
        public String mobileNo = "", groupId = "", groupName = "", groupNote = "", groupImage = "";
        public boolean isEnabled = true;
        public boolean isDeleted = false;
        public long createdAt = -1;

        /**
         * Copies only mobileNo, groupId, groupName, isEnabled and createdAt. groupNote and
         * groupImage stay "" and isDeleted stays false whatever the source holds.
         */
        GroupContactRecord(MOCA_GROUP_CONTACT grp) {
            mobileNo = grp.mobileNo;
            groupId = grp.groupId;
            groupName = grp.groupName;
            isEnabled = grp.isEnabled;
            createdAt = grp.createdAt;
        }

        GroupContactRecord() {
        }

        @Override
        public String toString() {
            return "";
        }

        /**
         * Puts the incoming group's values for the name, enabled, deleted and creation-time
         * columns that differ from this stored record. The name goes through
         * StringUtils.isChanged, and the rest use plain != checks.
         */
        public ContentValues buildUpdateValues(MOCA_GROUP_CONTACT group) {
            ContentValues values = new ContentValues();

            if (StringUtils.isChanged(groupName, group.groupName)) {
                values.put(GroupStore.GroupColumn.Name.name(), group.groupName);
            }

            if (isEnabled != group.isEnabled) {
                values.put(GroupStore.GroupColumn.IsEnabled.name(), group.isEnabled);
            }
            if (isDeleted != group.isDeleted) {
                values.put(GroupStore.GroupColumn.IsDeleted.name(), group.isDeleted);
            }
            // A stored createdAt of -1 forces a write even when the incoming value is equal. For
            // example, stored -1 and incoming -1 still puts CreatedAt = -1, while stored 500 and
            // incoming 500 puts nothing.
            if (createdAt == -1 || createdAt != group.createdAt) {
                values.put(GroupStore.GroupColumn.CreatedAt.name(), group.createdAt);
            }
            return values;
        }
    }

    /**
     * Contact row that is compared with an incoming MOCA_CONTACT. The record is the stored side,
     * and every column written takes the contact's value.
     */
    static class ContactRecord {
        public String mobileNo;
        public String presence;
        public String statusMsg;
        public String displayName;
        public String type;
        public String photoUri;
        public String downloadPath;
        public String email;
        public String did;
        public String extn;
        public RegistrationState state;
        public long lastSeenAt;
        public boolean isDisabled;
        public boolean isBlocked;
        protected boolean isDeleted;
        public boolean isServerContact;
        protected boolean iAmBlocked;
        protected boolean isMuted;

        public ContactRecord() {
            reset();
        }

        /**
         * State goes through its ordinal into setState, so contact.state must be non-null and its
         * ordinal must be a valid RegistrationState index, or the call throws.
         */
        public ContactRecord(MOCA_CONTACT contact) {
            this.mobileNo = contact.mobileNo;
            this.presence = contact.presence;
            this.statusMsg = contact.statusMsg;
            this.displayName = contact.displayName;
            this.type = contact.type;
            this.photoUri = contact.photoUri;
            this.downloadPath = contact.downloadPath;
            this.email = contact.email;
            this.did = contact.did;
            this.extn = contact.extn;
            this.setState(contact.state.ordinal());
            this.lastSeenAt = contact.lastSeenAt;
            this.isMuted = contact.isMuted;
            this.isDisabled = contact.isDisabled;
            this.isBlocked = contact.isBlocked;
            this.iAmBlocked = contact.iAmBlocked;
            this.isDeleted = contact.isDeleted;
            this.isServerContact = contact.isServerContact;
        }

        /**
         * Adds presence-related columns to the given values and returns that same object, which
         * lets buildUpdateValues chain more columns onto it. When either blocking flag is set,
         * only the presence column is considered, and statusMsg and last-seen are left alone.
         */
        protected ContentValues appendPresenceDiff(ContentValues values, final MOCA_CONTACT contact) {

            if (contact.isBlocked || contact.iAmBlocked) {
                // Forces Offline unless the stored presence is already "Offline" in any letter
                // case. An empty stored presence also gets Offline written.
                if (TextUtils.isEmpty(presence) || !presence.equalsIgnoreCase("Offline")) {
                    values.put(ContactDatabase.ContactColumn.Presence.name(), "Offline");
                }
            } else {
                // An empty incoming presence is ignored, so it can never blank out a stored
                // presence.
                if (!TextUtils.isEmpty(contact.presence) && StringUtils.isChanged(presence, contact.presence)) {
                    values.put(ContactDatabase.ContactColumn.Presence.name(), contact.presence);
                }
                if (StringUtils.isChanged(statusMsg, contact.statusMsg)) {
                    values.put(ContactDatabase.ContactColumn.StatusMsg.name(), contact.statusMsg);
                }
                // A stored lastSeenAt of -1 always writes the incoming value, even when that value
                // is also -1.
                if (lastSeenAt == -1 || lastSeenAt != contact.lastSeenAt) {
                    values.put(ContactDatabase.ContactColumn.Lastseen.name(), contact.lastSeenAt);
                }
            }

            return values;
        }

        /**
         * The empty strings and the -1 last-seen time are the "unknown" defaults.
         * appendPresenceDiff and buildUpdateValues depend on -1 to force the first last-seen
         * write.
         */
        public void reset() {
            mobileNo = "";
            presence = "";
            statusMsg = "";
            displayName = "";
            type = "";
            photoUri = "";
            downloadPath = "";
            this.extn = "";
            this.did = "";
            email = "";
            state = RegistrationState.NotRegistered;
            lastSeenAt = -1;
            isDisabled = false;
            isBlocked = false;
            isDeleted = false;
            iAmBlocked = false;
            isMuted = false;
            isServerContact = false;
        }

        /**
         * Same ordinal lookup as AccountRecord.setState: an index out of range throws.
         */
        public void setState(int state) {
            this.state = RegistrationState.values()[state];
        }

        @Override
        public String toString() {
            return "";
        }

        /**
         * Builds the full change set for a contact. Presence, status and last-seen come first from
         * appendPresenceDiff, and the remaining columns are added on the same object. mobileNo is
         * not compared, since it identifies the row rather than changing it.
         */
        public ContentValues buildUpdateValues(MOCA_CONTACT contact) {

            ContentValues values = appendPresenceDiff(new ContentValues(), contact);

            if (StringUtils.isChanged(downloadPath, contact.downloadPath)) {
                values.put(ContactDatabase.ContactColumn.DownloadPath.name(), contact.downloadPath);
            }
            // A picture is written only when none is stored yet. For example, stored "" and
            // incoming "p" writes Picture = p, while stored "a" and incoming "b" writes nothing,
            // so this path never replaces an existing picture.
            if (TextUtils.isEmpty(photoUri)
                    && StringUtils.isChanged(photoUri, contact.photoUri)) {
                values.put(ContactDatabase.ContactColumn.Picture.name(), contact.photoUri);
            }
            if (StringUtils.isChanged(displayName, contact.displayName)) {
                values.put(ContactDatabase.ContactColumn.RName.name(), contact.displayName);
            }
            if (StringUtils.isChanged(type, contact.type)) {
                values.put(ContactDatabase.ContactColumn.Type.name(), contact.type);
            }

            if (StringUtils.isChanged(email, contact.email)) {
                values.put(ContactDatabase.ContactColumn.Email.name(), contact.email);
            }
            if (StringUtils.isChanged(did, contact.did)) {
                values.put(ContactDatabase.ContactColumn.DID.name(), contact.did);
            }
            if (StringUtils.isChanged(extn, contact.extn)) {
                values.put(ContactDatabase.ContactColumn.Extn.name(), contact.extn);
            }

            // Compares by ordinal, so contact.state must be non-null or this throws
            // NullPointerException.
            if (state.ordinal() != contact.state.ordinal()) {
                values.put(ContactDatabase.ContactColumn.State.name(), contact.state.ordinal());
            }
            if (isServerContact != contact.isServerContact) {
                values.put(ContactDatabase.ContactColumn.IsServerContact.name(), contact.isServerContact);
            }
            if (isBlocked != contact.isBlocked) {
                values.put(ContactDatabase.ContactColumn.Blocked.name(), contact.isBlocked);
            }
            if (iAmBlocked != contact.iAmBlocked) {
                values.put(ContactDatabase.ContactColumn.IAB.name(), contact.iAmBlocked);
            }
            if (isMuted != contact.isMuted) {
                values.put(ContactDatabase.ContactColumn.IsMuted.name(), contact.isMuted);
            }
            if (isDisabled != contact.isDisabled) {
                values.put(ContactDatabase.ContactColumn.Disabled.name(), contact.isDisabled);
            }
            if (isDeleted != contact.isDeleted) {
                values.put(ContactDatabase.ContactColumn.Deleted.name(), contact.isDeleted);
            }
            return values;
        }

    }

    /**
     * Message row. buildChangedValues compares it with an incoming MOCA_IM, and fillFromParts
     * fills it from raw fields. The -1 timestamps mean "not set".
     */
    static class ImRecord {
        public String imId = "";
        public String gid = "";
        public boolean hasGroup = false;
        public boolean isReceived = false;
        public String mobileno = "";
        public boolean isCompressed = false;
        public String message = "";
        public String imTag = "";
        public MOCA_IM_TYPE imType = MOCA_IM_TYPE.Text;
        public long time = -1;
        public long readTime = -1;
        public long lastEditTime = -1;
        public long expireTime = -1;
        public MOCA_DIRECTION_STATUS localStatus = MOCA_DIRECTION_STATUS.Read;
        public MOCA_DIRECTION_STATUS status = MOCA_DIRECTION_STATUS.Sent;
        public MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
        public String reviewBy = "";
        public String trackId = "";
        public boolean isStarred = false;
        public boolean mark4Delete = false;
        public boolean isDeletedLocal = false;
        public String recall = "";
        public boolean isEdited = false;

        /**
         * hasGroup is derived from gid rather than copied. isDeletedLocal is true when any of the
         * three delete marks is set, or when the recall value counts as active. imTag and
         * expireTime are not copied and keep their defaults.
         */
        ImRecord(MOCA_IM msg) {
            imId = msg.imId;
            mobileno = msg.mobileno;
            isCompressed = msg.isCompressed;
            message = msg.message;
            gid = msg.gid;
            hasGroup = !TextUtils.isEmpty(gid);
            isReceived = msg.isReceived;
            isStarred = msg.isStarred;
            time = msg.time;
            readTime = msg.readTime;
            lastEditTime = msg.lastEditTime;
            localStatus = msg.localStatus;
            status = msg.status;
            reviewStatus = msg.reviewStatus;
            reviewBy = msg.reviewBy;
            trackId = msg.trackId;
            isEdited = msg.isEdited;
            isDeletedLocal = msg.mark4Delete || msg.mark4DelOnMo || msg.mark4DelOnMt;

            recall = msg.recall;
            if (!isDeletedLocal && StringUtils.isRecallActive(recall, false)) {
                isDeletedLocal = true;
            }

            imType = msg.type;
        }

        ImRecord() {
        }

        /**
         * This record is the stored side and msg is the incoming side. Apart from the edit-time
         * step, every column written takes msg's value.
         */
        public ContentValues buildChangedValues(MOCA_IM msg) {
            ContentValues changedValue = new ContentValues();
            if (imId == null || !imId.equals(msg.imId))
                changedValue.put(MessageStore.MessageColumn.ImId.name(), msg.imId);
            // A changed recall only ever adds Mark4Delete = true, and only when the new recall
            // counts as active. The recall text is not written, and a recall that becomes inactive
            // adds nothing.
            if (StringUtils.isChanged(recall, msg.recall)) {
                if (StringUtils.isRecallActive(msg.recall, false)) {
                    changedValue.put(MessageStore.MessageColumn.Mark4Delete.name(), true);
                }
            }
            if (isCompressed != msg.isCompressed)
                changedValue.put(MessageStore.MessageColumn.IsCompressed.name(), msg.isCompressed);
            if ((StringUtils.isChanged(message, msg.message)))
                changedValue.put(MessageStore.MessageColumn.Message.name(), msg.message);
            // A null incoming mobileno is skipped, so it can never clear the stored sender.
            if (msg.mobileno != null
                    && StringUtils.isChanged(mobileno, msg.mobileno))
                changedValue.put(MessageStore.MessageColumn.RUsername.name(), msg.mobileno);
            if (isStarred != msg.isStarred)
                changedValue.put(MessageStore.MessageColumn.IsStarred.name(), msg.isStarred);

            if (reviewStatus != msg.reviewStatus)
                changedValue.put(MessageStore.MessageColumn.ReviewStatus.name(), msg.reviewStatus.ordinal());
            if (StringUtils.isChanged(reviewBy, msg.reviewBy))
                changedValue.put(MessageStore.MessageColumn.ReviewBy.name(), msg.reviewBy);
            if (StringUtils.isChanged(trackId, msg.trackId))
                changedValue.put(MessageStore.MessageColumn.TrackId.name(), msg.trackId);
            // a stored Read status is never overwritten
            if (status != msg.status && status != MOCA_DIRECTION_STATUS.Read)
                changedValue.put(MessageStore.MessageColumn.Status.name(), msg.status.ordinal());

            // Uses the same rule as Status: a stored Read local status is left as it is.
            if (localStatus != msg.localStatus && localStatus != MOCA_DIRECTION_STATUS.Read)
                changedValue.put(MessageStore.MessageColumn.LocalStatus.name(), msg.localStatus.ordinal());

            // An incoming time of -1 means "unknown" and never overwrites the stored time.
            if (time != msg.time && msg.time != -1)
                changedValue.put(MessageStore.MessageColumn.Time.name(), msg.time);
            if (isEdited != msg.isEdited) {
                changedValue.put(MessageStore.MessageColumn.IsEdited.name(), msg.isEdited);
                // Sets this record's lastEditTime as a side effect, so a later call with the same
                // msg writes only IsEdited. For example, stored time 1000, incoming lastEditTime 0
                // and becoming edited gives LastEditTime = 1000. If the incoming lastEditTime is
                // 2000, it gives 2000.
                if (msg.isEdited && lastEditTime <= 0) {
                    lastEditTime = (msg.lastEditTime > 0) ? msg.lastEditTime : time;
                    changedValue.put(MessageStore.MessageColumn.LastEditTime.name(), lastEditTime);
                }
            }
            return changedValue;
        }


        /**
         * Fills the record as a received Text message with Delivered status, and sets the group
         * flag from whether gid is empty.
         */
        void fillFromParts(String newImId, String newGid, String newMobileno,
                           String newMessage, long newTime, String newImTag) {
            imId = newImId;
            gid = newGid;
            hasGroup = !TextUtils.isEmpty(gid);
            mobileno = newMobileno;
            message = newMessage;
            imTag = newImTag;
            time = newTime;
            // imTag is parsed as a duration that is added to newTime to give expireTime. For
            // example, newTime 1000 and imTag "30" give expireTime 1030. A parse result of zero or
            // less leaves expireTime at -1, which means no expiry.
            long chdDurationSeconds = StringUtils.parseLongOrDefault(imTag, -1);
            expireTime = (chdDurationSeconds > 0) ? newTime + chdDurationSeconds : -1;
            imType = MOCA_IM_TYPE.Text;
            status = MOCA_DIRECTION_STATUS.Delivered;
            isReceived = true;
        }

        /**
         * Any bad index, including a negative one, falls back to Sent for whichever status was
         * targeted, so a corrupt stored value never throws.
         */
        public void setStatusFrom(boolean local, int dirStatus) {
            try {
                if (local)
                    localStatus = MOCA_DIRECTION_STATUS.values()[dirStatus];
                else
                    status = MOCA_DIRECTION_STATUS.values()[dirStatus];
            } catch (Exception e) {
                if (local) localStatus = MOCA_DIRECTION_STATUS.Sent;
                else status = MOCA_DIRECTION_STATUS.Sent;
            }
        }

        /**
         * The UiInfo and UiError types return false. Every other type counts as displayable.
         */
        protected boolean isDisplayable() {
            switch (imType) {
                case UiInfo:
                case UiError:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * On a bad index imType keeps its current value (Text by default) instead of falling back
         * to a named constant.
         */
        public void setImType(int msgType) {
            try {
                imType = MOCA_IM_TYPE.values()[msgType];
            } catch (Exception e) {

            }
        }

        /**
         * compressLongText uses this to keep file-type message bodies away from display-text
         * conversion.
         */
        protected boolean isFileType() {

            switch (imType) {
                case File:
                case Audio:
                case Video:
                case Picture:
                case DocShare:
                    return true;

                default:
                    return false;
            }
        }

        /**
         * Falls back to None for any index outside ReviewStatus.values().
         */
        public void setReviewStatus(int rStatus) {
            try {
                reviewStatus = MocaSettings.ReviewStatus.values()[rStatus];
            } catch (Exception e) {
                reviewStatus = MocaSettings.ReviewStatus.None;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Notification settings row. The int fields hold ordinals of the enums on
     * MocaSettings.MOCA_NOTIFICATIONS, so comparing or copying converts through ordinal().
     */
    static class NotificationSettings {

        public String notifyId = "";
        public NotificationTarget notifyTarget = NotificationTarget.Default;
        public String notifyName = "";
        public String imFilePath = "";
        public String callFilePath = "";
        public String groupFilePath = "";
        public int imVibrateLevel = 0;
        public int imPopup = 0;
        public int imNotificationColor = 0;
        public int groupVibrateLevel = 0;
        public int groupPopup = 0;
        public int groupNotificationColor = 0;
        public int callVibrateLevel = 0;
        public boolean playSoundsIm = false;
        public boolean customizationOn = false;
        public boolean muteOn = false;
        public boolean notifyOn = false;
        public int muteType = 0;
        public long muteExpireAt = -1;

        /**
         * This record is the stored side and update is the incoming side. The three file paths
         * must be non-null on this record (they default to ""), and every enum field on update
         * must be non-null, or the method throws. notifyId, notifyTarget and notifyName are not
         * compared.
         */
        protected ContentValues buildChangedValues(MocaSettings.MOCA_NOTIFICATIONS update) {
            ContentValues values = new ContentValues();

            if (!imFilePath.equals(update.imFilePath)) {
                values.put(NotificationSettingsTable.NotificationColumn.ImFilePath.name(), update.imFilePath);
            }
            if (!callFilePath.equals(update.callFilePath)) {
                values.put(NotificationSettingsTable.NotificationColumn.CallFilePath.name(), update.callFilePath);
            }
            if (!groupFilePath.equals(update.groupFilePath)) {
                values.put(NotificationSettingsTable.NotificationColumn.GroupFilePath.name(), update.groupFilePath);
            }
            if (imVibrateLevel != update.imVibrateLevel.ordinal()) {
                values.put(NotificationSettingsTable.NotificationColumn.ImVibrateLevel.name(), update.imVibrateLevel.ordinal());
            }
            if (imPopup != update.imPopup.ordinal()) {
                values.put(NotificationSettingsTable.NotificationColumn.ImPopup.name(), update.imPopup.ordinal());
            }
            if (imNotificationColor != update.imNotificationColor.ordinal()) {
                values.put(NotificationSettingsTable.NotificationColumn.ImNotificationColor.name(), update.imNotificationColor.ordinal());
            }

            if (groupVibrateLevel != update.groupVibrateLevel.ordinal()) {
                values.put(NotificationSettingsTable.NotificationColumn.GroupVibrateLevel.name(), update.groupVibrateLevel.ordinal());
            }
            if (groupPopup != update.groupPopup.ordinal()) {
                values.put(NotificationSettingsTable.NotificationColumn.GroupPopup.name(), update.groupPopup.ordinal());
            }
            if (groupNotificationColor != update.groupNotificationColor.ordinal()) {
                values.put(NotificationSettingsTable.NotificationColumn.GroupNotificationColor.name(), update.groupNotificationColor.ordinal());
            }
            if (callVibrateLevel != update.callVibrateLevel.ordinal()) {
                values.put(NotificationSettingsTable.NotificationColumn.CallVibrateLevel.name(), update.callVibrateLevel.ordinal());
            }
            if (playSoundsIm != update.playSoundsIm) {
                values.put(NotificationSettingsTable.NotificationColumn.PlaySoundsIm.name(), update.playSoundsIm);
            }
            if (customizationOn != update.customizationOn) {
                values.put(NotificationSettingsTable.NotificationColumn.CustomizationOn.name(), update.customizationOn);
            }
            if (muteOn != update.muteOn) {
                values.put(NotificationSettingsTable.NotificationColumn.MuteOn.name(), update.muteOn);
            }
            if (notifyOn != update.notifyOn) {
                values.put(NotificationSettingsTable.NotificationColumn.NotifyOn.name(), update.notifyOn);
            }
            if (muteType != update.muteType.ordinal()) {
                values.put(NotificationSettingsTable.NotificationColumn.MuteType.name(), update.muteType.ordinal());
            }
            if (muteExpireAt != update.muteExpireAt) {
                values.put(NotificationSettingsTable.NotificationColumn.MuteExpireAt.name(), update.muteExpireAt);
            }

            return values;
        }

        /**
         * A negative target maps to Default. An index of NotificationTarget.values().length or
         * more still throws.
         */
        protected void setTarget(int target) {
            notifyTarget = (target >= 0) ? NotificationTarget.values()[target] : NotificationTarget.Default;
        }

        /**
         * Copies every stored setting except the identity fields notifyId, notifyTarget and
         * notifyName, turning each enum into its ordinal.
         */
        protected void copyFrom(MocaSettings.MOCA_NOTIFICATIONS other) {
            imFilePath = other.imFilePath;
            callFilePath = other.callFilePath;
            groupFilePath = other.groupFilePath;
            imVibrateLevel = other.imVibrateLevel.ordinal();
            imPopup = other.imPopup.ordinal();
            imNotificationColor = other.imNotificationColor.ordinal();
            groupVibrateLevel = other.groupVibrateLevel.ordinal();
            groupPopup = other.groupPopup.ordinal();
            groupNotificationColor = other.groupNotificationColor.ordinal();
            callVibrateLevel = other.callVibrateLevel.ordinal();
            playSoundsIm = other.playSoundsIm;
            customizationOn = other.customizationOn;
            muteOn = other.muteOn;
            notifyOn = other.notifyOn;
            muteType = other.muteType.ordinal();
            muteExpireAt = other.muteExpireAt;
        }

        // replaces negative ordinal values with 0
        public void clampNegatives() {
            if (imVibrateLevel < 0) {
                imVibrateLevel = 0;
            }
            if (imPopup < 0) {
                imPopup = 0;
            }
            if (imNotificationColor < 0) {
                imNotificationColor = 0;
            }
            if (groupVibrateLevel < 0) {
                groupVibrateLevel = 0;
            }
            if (groupPopup < 0) {
                groupPopup = 0;
            }
            if (groupNotificationColor < 0) {
                groupNotificationColor = 0;
            }
            if (callVibrateLevel < 0) {
                callVibrateLevel = 0;
            }
            if (muteType < 0) {
                muteType = 0;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Share row. shareType and sharePrivacy are stored as ordinals and restored through the two
     * setters below, and shareRole uses -1 to mean "unset".
     */
    static class ShareRecord {

        public String shareId = "";
        public String shareName = "";
        public String shareOwner = "";
        public String shareUrl = "";

        public boolean shareEnabled = true;

        public String shareDescription = "";
        public String shareThumbnail = "";
        public long shareTime = -1;
        public MocaCommon.ContentKind shareType = MocaCommon.ContentKind.None;

        public int shareRole = -1;

        public MocaCommon.MessageStatus sharePrivacy = MocaCommon.MessageStatus.None;
        public String shareTag = "";

        public String shareNote = "";
        public boolean shareSelected = false;

        public long shareCreatedAt = -1;
        public long shareUpdatedAt = -1;
        /**
         * Any bad index falls back to ContentKind.None.
         */
        public void setShareType(int msgType) {
            try {
                shareType = MocaCommon.ContentKind.values()[msgType];
            } catch (Exception e) {
                shareType = MocaCommon.ContentKind.None;
            }
        }

        public boolean isDocShare() {

            return shareType == MocaCommon.ContentKind.DocShare;
        }

        /**
         * Any bad index falls back to MessageStatus.None.
         */
        public void setSharePrivacy(int msgStatus) {
            try {
                sharePrivacy = MocaCommon.MessageStatus.values()[msgStatus];
            } catch (Exception e) {
                sharePrivacy = MocaCommon.MessageStatus.None;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Status row. Its enum setters treat -1 as "none", but unlike the ImRecord setters they do not
     * catch other out-of-range values.
     */
    static class StatusRecord {
        public String statusId = "";
        public String statusMobileNo = "";
        public String statusDisplayName = "";
        public String statusEmail = "";
        public String statusDeviceName = "";
        public String statusPicture = "";
        public long statusTime = -1;

        public MocaSettings.MOCA_MYSTATUS_TYPE myStatusType = MocaSettings.MOCA_MYSTATUS_TYPE.None;
        public String statusText = "";
        public MOCA_DIRECTION_STATUS direction;
        public long statusReadTime = -1;

        public String statusUrl = "";
        public long statusExpireTime = -1;
        public long statusLastEditTime = -1;

        public long statusDeletedTime = -1;

        public int viewCount = 0;
        public int likeCount = 0;
        public int dislikeCount = 0;

        public boolean isDeleted = false;
        public boolean isViewed = false;
        public String statusTag = "";
        public String statusNote = "";

        // one day in milliseconds
        public static long getOneDayMillis() {
            // The constant is 24 × 60 × 60 × 1000 = 86400000.
            return 86400000L;
        }
        public  void setMyStatusType(int statusType) {
            // Only -1 maps to None. Any other negative or too large value throws
            // ArrayIndexOutOfBoundsException.
            myStatusType = (statusType == -1) ? MocaSettings.MOCA_MYSTATUS_TYPE.None : MocaSettings.MOCA_MYSTATUS_TYPE.values()[statusType];
        }

        /**
         * True only for the Image and Video status types.
         */
        public boolean isMediaType() {
            return (myStatusType == MocaSettings.MOCA_MYSTATUS_TYPE.Image ||
                    myStatusType == MocaSettings.MOCA_MYSTATUS_TYPE.Video);
        }

        public void setDirection(int dirStatus) {
            // Only -1 maps to None. Any other out-of-range value throws
            // ArrayIndexOutOfBoundsException.
            direction = (dirStatus == -1) ? MOCA_DIRECTION_STATUS.None : MOCA_DIRECTION_STATUS.values()[dirStatus];
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Extra status detail row, keyed by moreInfoId and moreInfoMobileNo. Its type is stored by
     * ordinal.
     */
    static class StatusMoreInfoRecord {
        public String moreInfoId = "";
        public String moreInfoMobileNo = "";
        public MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE moreInfoType = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.None;

        public long moreInfoTime = -1;
        public String moreInfoText = "";


        public String moreInfoNote = "";


        public void setMoreInfoType(int infoType) {
            // Uses the same -1 rule as StatusRecord: only -1 becomes None, and other bad indexes
            // throw.
            moreInfoType = (infoType == -1) ? MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.None : MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.values()[infoType];
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Accepts either an ImRecord or a MOCA_IM and changes it in place. Any other object, including
     * null, is left alone. Both branches apply the same rule, so a change to one should be made to
     * the other.
     */
    public static void compressLongText(String caller, boolean forceDecompress, Object message) {
        if (message instanceof ImRecord) {
            final ImRecord msg = (ImRecord) message;
            if (TextUtils.isEmpty(msg.message)) {
                return;
            }

            // Runs only when forced or when the message is flagged compressed, and only for text
            // shorter than 64 characters. For example, a flagged 40-character text is converted
            // and its flag cleared. A flagged 100-character text keeps both its text and its flag.
            if ((forceDecompress || msg.isCompressed) && msg.message.length() < 64) {

                // File-type messages keep their body as it is, but the flag below is still
                // cleared. This stops them from being processed again on later calls.
                if (!msg.isFileType()) {
                    msg.message = StringUtils.toDisplayText(msg.message);
                }
                msg.isCompressed = false;
            }
        } else if (message instanceof MOCA_IM) {
            final MOCA_IM msg = (MOCA_IM) message;
            if (TextUtils.isEmpty(msg.message)) {
                return;
            }
            // Same length limit and flag handling as the ImRecord branch, using MOCA_IM's own
            // isFileType.
            if ((forceDecompress || msg.isCompressed) && msg.message.length() < 64) {
                if (!msg.isFileType()) {
                    msg.message = StringUtils.toDisplayText(msg.message);
                }
                msg.isCompressed = false;
            }
        }
    }

}

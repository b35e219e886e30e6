package com.pelvino.triton.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;

import com.pelvino.triton.AppController;
import com.pelvino.triton.CallHelper;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.InputFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;

import java.util.ArrayList;
import java.util.List;

/**
 * The "more" menu of a group or a blast group, and delete, exit and leave of a group after a
 * confirmation. Only one menu and one confirmation dialog exist at a time.
 */
public class GroupActions {
    private static PopupMenu2 popup = null;
    private static Dialog confirmDialog = null;
    private static final List<PopupMenu2.MenuItem2> items = new ArrayList<>();

    /**
     * The owner may manage and delete the group, a moderator may manage it, a participant may only
     * view the members and exit. Managing needs editable and a group that is not archived.
     */
    public static void showGroupMenu(Activity activity, boolean editable, boolean archived, String groupId) {
        releaseInstance();
        final ChatHelper.GroupInfo group = AppController.getInstance().findGroup(groupId);

        if (group == null) {
            return;
        }

        MOCA_GROUP_ROLE role = group.getRole(groupId, MainActivity.accountInfo.mobileNo);
        boolean canManage = editable && !archived && role != null && role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
        items.clear();

        if (canManage) {
            items.add(new PopupMenu2.MenuItem2("manage", -1, LanguageManager.getLocalized("", "Manage contacts")));
        } else {
            items.add(new PopupMenu2.MenuItem2("view", -1, LanguageManager.getLocalized("", "View contacts")));
        }

        if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER) {
            items.add(new PopupMenu2.MenuItem2("delete", -1, LanguageManager.getLocalized("", "Delete group")));
        } else {
            items.add(new PopupMenu2.MenuItem2("exit", -1, LanguageManager.getLocalized("", "Exit group")));
        }

        showPopup(activity, (id, ok, item) -> {
            if (ok) {
                switch (item.key) {
                    case "manage":
                    case "view":
                        InputFragment.open(item.key.equals("manage") ? ChatHelper.ProfileAction.ManageContacts
                                : ChatHelper.ProfileAction.ViewContacts, group.groupName, "", -1);
                        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Input, group);
                        break;
                    case "delete":
                        handleGroupAction(activity, groupId, 0);
                        break;
                    case "exit":
                        handleGroupAction(activity, groupId, 1);
                        break;
                }
            }
            releaseInstance();
        });
    }

    public static void showManageDialog(Activity activity, boolean editable, boolean archived, String groupId) {
        showGroupMenu(activity, editable, archived, groupId);
    }

    /**
     * A blast group lives on this device only: it can be renamed (when editable) and deleted.
     */
    public static void showBlastMenu(Activity activity, boolean editable, boolean archived, String blastId) {
        releaseInstance();
        final ChatHelper.TimedList blast = AppController.getInstance().findBlastGroup(blastId);

        if (blast == null) {
            return;
        }

        items.clear();

        if (editable && !archived) {
            items.add(new PopupMenu2.MenuItem2("rename", -1, LanguageManager.getLocalized("", "Rename")));
        }

        items.add(new PopupMenu2.MenuItem2("delete", -1, LanguageManager.getLocalized("", "Delete")));

        showPopup(activity, (id, ok, item) -> {
            if (ok) {
                if (item.key.equals("rename")) {
                    InputFragment.open(ChatHelper.ProfileAction.RenameBlastGroup, blast.value, blast.value, -1);
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Input, blast);
                } else {
                    confirm(activity, LanguageManager.getLocalized("", "Delete this blast group?"), () -> {
                        AppController.getInstance().removeBlastGroup(blastId);
                        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Chats);
                    });
                }
            }
            releaseInstance();
        });
    }

    public static void showContactOptions(Activity activity, boolean editable, boolean archived, String blastId) {
        showBlastMenu(activity, editable, archived, blastId);
    }

    /**
     * action 0 deletes the group, 1 exits it and 2 leaves it, each after a confirmation. A failure
     * shows the reason as a toast.
     */
    public static void handleGroupAction(Activity activity, String groupId, int action) {
        String message;

        if (action == 0) {
            message = LanguageManager.getLocalized("", "Delete this group?");
        } else if (action == 1) {
            message = LanguageManager.getLocalized("", "Exit this group?");
        } else {
            message = LanguageManager.getLocalized("", "Leave this group?");
        }

        confirm(activity, message, () -> {
            String error;

            if (action == 0) {
                error = CallHelper.deleteGroup2(groupId);
            } else if (action == 1) {
                error = CallHelper.exitGroup(groupId);
            } else {
                error = CallHelper.removeGroup2(groupId);
            }

            if (!TextUtils.isEmpty(error)) {
                ToastHelper.showToastWithDuration(error, -1);
            }
        });
    }

    public static void applyGroupAction(Activity activity, String groupId, int action) {
        handleGroupAction(activity, groupId, action);
    }

    private static void showPopup(Activity activity, PopupMenu2.MenuListener listener) {
        popup = new PopupMenu2(activity, -1, null, null);
        popup.setItems(items, listener);
        popup.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 200 : 260));
        popup.setItemPadding(ScreenUtils.dpToPx(10));
        popup.setCancelableOnTouchOutside(true);
        popup.setGravity(Gravity.END | Gravity.TOP);
        popup.setTitleEnabled(false);
        popup.show();
    }

    private static void confirm(Activity activity, String message, Runnable onYes) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeManager.isDark() ?
                android.R.style.Theme_DeviceDefault_Dialog_Alert :
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(message);
        builder.setPositiveButton(LanguageManager.getLocalized("D27", "OK"), (dialog, which) -> onYes.run());
        builder.setNegativeButton(LanguageManager.getLocalized("V50", "Cancel"), (dialog, which) -> dismissDialog());
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    public static void releaseInstance() {
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
            popup = null;
        }
    }

    public static void dismissDialog() {
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
    }

    /**
     * Closes the menu and the confirmation, for screens that are left.
     */
    public static void dismiss() {
        releaseInstance();
        dismissDialog();
    }

    public static void dismissActionDialog() {
        dismiss();
    }

    public static void dismissProgressDialog() {
        dismiss();
    }

    public static void clear() {
        dismiss();
    }

    public static void clearAll() {
        dismiss();
    }

    public static void clearPending() {
        dismiss();
    }

    public static void cancelPending() {
        dismiss();
    }

    public static void reset() {
        dismiss();
    }
}

/*
 * Builds a themed yes/no dialog whose OK button makes the SDK call for the chosen mode, with a
 * toast when the call does not return OK. The static confirmDialog is state shared by every
 * caller: each show first dismisses the previous dialog, and every dismiss entry point ends in
 * dismissDialog, which hides and forgets it. The remaining public methods forward their arguments
 * unchanged to one of these two.
 */
package com.pelvino.triton.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

/**
 * Blocks or unblocks a contact, or disables or enables a group, after a confirmation. Only one
 * confirmation dialog exists at a time.
 */
public class MuteActions {
    /**
     * The dialog last created, or null; it is static, so one dialog is shared across all callers
     * and screens.
     */
    private static Dialog confirmDialog = null;

    /**
     * mode 0 disables the group, 1 enables it, 2 unblocks the contact with the given number and 3
     * blocks it. name is what the question shows.
     */
    public static void showConfirmDialog(Context context, String groupId, int mode, String name, String number) {
        // Dismissing first keeps a single confirmation on screen when calls arrive in quick
        // succession.
        dismissDialog();
        String question;

        // Any mode other than 0, 1 or 2 falls to default. Mode 7, for instance, asks "Block %s?"
        // and on OK calls blockContact.
        switch (mode) {
            case 0:
                question = LanguageManager.formatString("", "Disable %s?", name);
                break;
            case 1:
                question = LanguageManager.formatString("", "Enable %s?", name);
                break;
            case 2:
                question = LanguageManager.formatString("", "Unblock %s?", name);
                break;
            default:
                question = LanguageManager.formatString("", "Block %s?", name);
                break;
        }

        // The dialog theme follows the app's dark or light setting.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeManager.isDark() ?
                android.R.style.Theme_DeviceDefault_Dialog_Alert :
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(question);
        builder.setPositiveButton(LanguageManager.getLocalized("D27", "OK"), (dialog, which) -> {
            MOCA_STATUS_CODE status;

            // Modes 0 and 1 share one call: mode == 1 passes true (enable), mode 0 passes false.
            // number is read only in modes 2 and above, groupId only in modes 0 and 1.
            if (mode == 0 || mode == 1) {
                status = Moca.instance().setGroupEnable(groupId, mode == 1);
            } else if (mode == 2) {
                status = Moca.instance().unblockContact(number);
            } else {
                status = Moca.instance().blockContact(number);
            }

            // Only failure is reported; a successful call closes silently.
            if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W107", "Unable to process. Try again later"), -1);
            }
        });
        // Cancel goes through dismissDialog so the static field is cleared as well.
        builder.setNegativeButton(LanguageManager.getLocalized("V50", "Cancel"), (dialog, which) -> dismissDialog());
        // Stored before showing so later dismiss calls can reach this dialog.
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    public static void showMuteDialog(Context context, String groupId, int mode, String name, String number) {
        showConfirmDialog(context, groupId, mode, name, number);
    }

    public static void setGroupStatus(Context context, String groupId, int mode, String name, String number) {
        showConfirmDialog(context, groupId, mode, name, number);
    }

    public static void applyMuteSetting(Context context, String groupId, int mode, String name, String number) {
        showConfirmDialog(context, groupId, mode, name, number);
    }

    public static void dismissDialog() {
        if (confirmDialog != null) {
            // After OK the dialog has already closed while the field still refers to it, so it is
            // dismissed only if still showing.
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            // Cleared in either case, so the next show starts from nothing.
            confirmDialog = null;
        }
    }

    /**
     * dismiss, clearPending and reset all just call dismissDialog.
     */
    public static void dismiss() {
        dismissDialog();
    }

    public static void clearPending() {
        dismissDialog();
    }

    public static void reset() {
        dismissDialog();
    }
}

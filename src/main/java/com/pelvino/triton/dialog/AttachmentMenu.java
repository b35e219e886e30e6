/*
 * Shows a centered popup offering Gallery, Camera and optionally Remove, then carries out the
 * chosen action. The actions are a camera capture that writes to a new file, an image chooser, or
 * a confirmation dialog that removes a group picture or the user's own picture through the Moca
 * SDK. showMenu always discards any previous static instance before building a new one, and
 * releaseInstance dismisses the popup. When a permission is missing, the action stores a marker in
 * PermissionHelper.pendingTarget and requests the permission; onPermissionResult must then be
 * called with the request code to retry the matching action.
 */
package com.pelvino.triton.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.core.content.FileProvider;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.ProfileActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttachmentMenu {
    /**
     * The single live menu; it is replaced on every showMenu and cleared by releaseInstance,
     * including after any item is picked.
     */
    private static AttachmentMenu instance;
    /**
     * Held statically so dismissDialog and the Cancel button can close the removal confirmation
     * after the popup itself has been released.
     */
    private static Dialog confirmDialog;
    private PopupMenu2 popup = null;
    /**
     * Filled only by buildMenu; showMenu always creates a fresh instance, so each list is built
     * once and entries are never duplicated.
     */
    private final List<PopupMenu2.MenuItem2> items = new ArrayList<>();

    /**
     * Adds entries in a fixed order (gallery, camera, then remove when showRemove is true) and
     * shows the popup immediately; the contact is captured in the selection callback for the
     * remove action.
     */
    private void buildMenu(
            Activity activity,
            boolean showRemove,
            ChatHelper.Contact contact) {
        LanguageManager.getLocalized("V28", "Gallery");
        items.add(new PopupMenu2.MenuItem2("gallery",
                R.drawable.attach_gallery_icon, "Gallery"));
        LanguageManager.getLocalized("D16", "Camera");
        items.add(new PopupMenu2.MenuItem2("camera",
                R.drawable.attach_camera_icon, "Camera"));

        if (showRemove) {
            // In the dark theme the remove entry uses the red delete icon.
            int removeIcon = ThemeManager.isDark() ? R.drawable.ic_delete_red :
                    R.drawable.ic_delete;
            LanguageManager.getLocalized("", "Remove");
            items.add(new PopupMenu2.MenuItem2("remove", removeIcon, "Remove"));
        }

        LanguageManager.getLocalized("D15", "Select From");
        popup = new PopupMenu2(activity, -1, null, "Select From");
        popup.setItems(items, (position, checked, item) ->
                onItemSelected(contact, position, checked, item));
        // The popup is 200dp wide on normal or small screens and 320dp otherwise.
        popup.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 200 : 320));
        popup.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        popup.setItemPadding(ScreenUtils.dpToPx(10));
        popup.setCancelableOnTouchOutside(true);
        popup.show();
    }

    /**
     * Dismisses the popup if it is showing and drops the static instance, so the next showMenu
     * starts from an empty item list; does nothing when no menu exists.
     */
    public static void releaseInstance() {
        if (instance != null) {
            if (instance.popup != null) {
                if (instance.popup.isShowing()) {
                    instance.popup.dismiss();
                }

                if (instance != null) {
                    instance.popup = null;
                }
            }

            instance = null;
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
     * Acts only on a checked selection. The popup is released in every case, after the action has
     * started, so the removal confirmation, which is a separate dialog, stays on screen.
     */
    private void onItemSelected(
            ChatHelper.Contact contact,
            int position,
            boolean checked,
            PopupMenu2.MenuItem2 item) {
        if (checked) {
            switch (item.key) {
                case "camera":
                    openCamera();
                    break;

                case "gallery":
                    openGallery();
                    break;

                case "remove":
                    showRemoveConfirm(contact);
                    break;
            }
        }
        releaseInstance();
    }

    /**
     * Retries after a permission request: 2023 reopens the camera and 2024 the gallery, the same
     * codes openCamera and openGallery pass to requestPermissions. Nothing happens when
     * pendingTarget is empty or the code is any other value.
     */
    public static void onPermissionResult(int requestCode) {
        if (!TextUtils.isEmpty(PermissionHelper.pendingTarget)) {
            if (requestCode == 2023) {
                openCamera();
            } else if (requestCode == 2024) {
                openGallery();
            }
        }
    }

    /**
     * With camera permission, builds a timestamped jpg path in the images directory and exposes it
     * through the FileProvider authority as the capture output. The capture starts on the active
     * activity with request code 1107, and the path is kept in pendingTarget. Without permission,
     * it sets pendingTarget to "pic" and requests the permission with code 2023.
     */
    private static void openCamera() {
        if (PermissionHelper.checkPermission(Permission.CAMERA, false)) {
            String fileName = FileUtils2.getImagesDir() +
                    "ppimg" + System.currentTimeMillis() + ".jpg";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(fileName);
            Uri outputUri = FileProvider.getUriForFile(MainActivity.getActiveActivity(),
                    "com.pelvino.triton.provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            PermissionHelper.pendingTarget = fileName;
            MainActivity.getActiveActivity().startActivityForResult(intent, 1107);
            releaseInstance();
        } else {
            PermissionHelper.pendingTarget = "pic";
            PermissionHelper.requestPermissions(2023, Permission.CAMERA);
        }
    }

    /**
     * Starts a chooser for any image type with request code 1106 on the currently active activity,
     * not the activity passed to showMenu. If read storage permission is missing, it requests it
     * with code 2024 instead.
     */
    private static void openGallery() {
        if (PermissionHelper.checkPermission(
                Permission.READ_EXTERNAL_STORAGE, false)) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            Activity activity = MainActivity.getActiveActivity();
            LanguageManager.getLocalized("", "Select file");
            activity.startActivityForResult(
                    Intent.createChooser(intent, "Select file"),
                    1106);
            releaseInstance();
        } else {
            PermissionHelper.pendingTarget = "pic";
            PermissionHelper.requestPermissions(
                    2024,
                    Permission.READ_EXTERNAL_STORAGE);
        }
    }

    public static void showMenu(
            Activity activity,
            boolean showRemove,
            ChatHelper.Contact contact) {
        // Releasing first guarantees that the null check below always creates a new menu.
        releaseInstance();

        if (instance == null) {
            instance = new AttachmentMenu();
        }

        instance.buildMenu(activity, showRemove, contact);
    }

    /**
     * Builds the confirmation with a dark or light alert theme. Confirming removes the group
     * picture when the contact is a group; otherwise it removes the user's own picture, with
     * ProfileActivity.isInForeground set first. Success navigates back on MainActivity, and any
     * other status shows a retry toast.
     */
    private void showRemoveConfirm(ChatHelper.Contact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.getActiveActivity(),
                ThemeManager.isDark() ?
                        android.R.style.Theme_DeviceDefault_Dialog_Alert :
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        LanguageManager.getLocalized("", "Remove profile photo?");
        builder.setMessage("Remove profile photo?");
        LanguageManager.getLocalized("D199", "Remove");
        builder.setPositiveButton("Remove",
                (dialog, which) -> {
                    MOCA_STATUS_CODE status;
                    if (contact != null && contact.isGroup) {
                        status = Moca.instance().removeGroupPicture(contact.groupId);
                    } else {
                        ProfileActivity.isInForeground = true;
                        status = Moca.instance().removeProfilePicture();
                    }

                    if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        LanguageManager.getLocalized("W106", "Try again later");
                        ToastHelper.showToastWithDuration("Try again later", -1);
                    } else {
                        MainActivity.getInstance().onBackPressed();
                    }
                });
        LanguageManager.getLocalized("V50", "Cancel");
        builder.setNegativeButton("Cancel",
                (dialog, which) -> confirmDialog.dismiss());
        confirmDialog = builder.create();
        confirmDialog.show();

        ThemeManager.getInstance().tintWindow(confirmDialog.getWindow());
    }
}

/*
 * Acts as a launcher with no view of its own: it puts a camera capture screen into the main
 * container and handles what that screen returns. A captured video is copied into the sent videos
 * folder and sent to the current chat. The raw capture is then deleted and the app navigates back.
 * A captured photo is resized, queued as a status file transfer, and opens the image preview
 * screen for the current contact, keeping the raw capture.
 */
package com.pelvino.triton;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageResizer;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.mystatus.MyStatusHelper;

import java.util.HashMap;
import java.util.Map;

public class AttachmentFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CameraCaptureFragment mediaCaptureFragment = new CameraCaptureFragment();
        mediaCaptureFragment.setCallback(MainActivity.getInstance(), new CameraCaptureFragment.RecordingCallback() {
            @Override
            public void finishCapture(boolean userCancelled, boolean isVideo, String filePath)
            {
                // A cancelled capture does nothing here: no file is deleted and no navigation
                // happens.
                if(!userCancelled)
                {
                    if(isVideo){
                        // The copy is named "VID-" plus the capture time in yyyyMMdd-HHmmssSSS
                        // form, then the source file's extension, with mp4 used when the source
                        // has none.
                        String videoCopyPath = FileUtils2.getSentVideosDir() + "VID-" + AppUtils.formatCustom("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                        String fileExt = FileUtils2.getFileExtension(FileUtils2.getFileName(filePath));
                        if(TextUtils.isEmpty(fileExt)) fileExt = (isVideo) ? "mp4" : "jpg";
                        videoCopyPath += "." + fileExt;

                        FileUtils2.copyFile(filePath, videoCopyPath);
                        ChatViewController.getInstance().sendFile(ChatHelper.MessageType.FtVideo, videoCopyPath, true);

                    } else {
                        ChatHelper.MediaItem item = new ChatHelper.MediaItem();
                        item.path = filePath;
                        // savePath is read back from item.thumbPath after processImage, so it is
                        // whatever path that call leaves there; only a readable file is queued.
                        item.thumbPath = FileUtils2.buildMediaFileName(ChatHelper.MessageType.FtImage, filePath);
                        ImageResizer.processImage(item);
                        String savePath = item.thumbPath;

                        if(FileUtils2.isReadableFile(savePath))
                        {
                            ChatHelper.StatusItem si = MyStatusHelper.createStatusItem(savePath);
                            AppController.getInstance().addFileTransfer(si);
                        }

                        // Preview opens whenever the transfer count is non-zero and returns before
                        // cleanup, so on this path the raw capture file stays on disk.
                        if(AppController.getInstance().getFileTransferCount() != 0)
                        {
                            Map<String, String> paramList = new HashMap<>();
                            paramList.put("requestcode", String.valueOf(0));

                            ChatHelper.Contact contact = ChatViewController.getCurrentContact();
                            // Recipient key: the display name for special or blast-group contacts,
                            // the group key for groups, otherwise the mobile number.
                            String whom = (!(contact.isSpecial || contact.isBlastGroup())) ? (contact.isGroup) ? AppController.toGroupKey(contact.groupId) : contact.mobileNo : contact.displayName;
                            paramList.put("whom", whom);

                            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ImagePreview, paramList);
                            return;
                        }
                    }
                    //cleanup
                    FileUtils2.deleteFile(filePath);
                    // Reached after a video send or when no transfer is queued; the raw capture is
                    // removed and the capture screen is left through back navigation.
                    MainActivity.getInstance().onBackPressed();
                }
            }

            @Override
            public void openAudioRecorder(){
            }
        });

        FragmentTransaction transaction = MainActivity.getInstance().getSupportFragmentManager().beginTransaction();

        // Looked up before the replace so the outgoing fragment can still be marked not resumed.
        Fragment currentFragment = MainActivity.getInstance().getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        transaction.replace(R.id.fragment_container, mediaCaptureFragment);
        transaction.commit();

        if(currentFragment != null && currentFragment instanceof BaseFragment){
            ((BaseFragment) currentFragment).setResumed(false);
            transaction.remove(currentFragment);
        }

        // Returns no view; what the user sees is the capture fragment placed in the container
        // above.
        return null;
    }
}

/*
 * Opens a full-screen scribble editor over a status image. On Done, it saves the drawing and
 * points the matching file transfer at the saved file. onCreateView binds Done and Cancel and
 * creates the editor, which receives the item given by setItem, so setItem must run before the
 * view is created. Cancel only goes back.
 */
package com.pelvino.triton;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ImageScribbleFragment extends BaseFragment implements View.OnClickListener{

    private RelativeLayout rootLayout;
    private TextView doneButton;
    private TextView cancelButton;
    private ChatUiHelper scribbleController = null;
    private ChatHelper.StatusItem item;

    public ImageScribbleFragment() {
        contentType = ChatHelper.ScreenType.ImageScribble;
    }

    public static void attachFragment(ImageScribbleFragment instance){
    }

    /**
     * The editor is built only once, while scribbleController is null; later calls only switch
     * fullscreen mode. Its listener ignores hide, send and button events, and the root's click
     * listener is cleared.
     */
    private void showScribble(boolean full){

        if (scribbleController == null) {
            scribbleController = new ChatUiHelper();
            scribbleController.init(getContext(), rootLayout, true, this.item);
            scribbleController.setListener(new ChatUiHelper.ScribbleListener() {
                @Override
                public void onHideRequested(){

                }

                @Override
                public void onSendRequested(boolean saved, String path) {

                }

                @Override
                public void onButtonTapped(String message) {

                }
            });
            rootLayout.setOnClickListener(null);
        }
        scribbleController.setFullscreen(full);
    }

    /**
     * Does nothing when no editor exists, so a second Done after the first has cleared the
     * controller is ignored. A null or empty saved path keeps the item's old filePath. The
     * transfer list is updated before going back.
     */
    private void finishScribble(ChatHelper.StatusItem sItem){
        if(scribbleController != null){
            String savedPath = scribbleController.saveStatusImage(sItem.filePath);
            if(!TextUtils.isEmpty(savedPath))
                sItem.filePath = savedPath;
            scribbleController = null;
            updateChatItem(sItem);
            MainActivity.getInstance().onBackPressed();
        }
    }

    /**
     * Searches the transfers by id and copies the path into the first match only; if no id
     * matches, the list is left unchanged.
     */
    private void updateChatItem(ChatHelper.StatusItem item) {
        List<ChatHelper.StatusItem> items = AppController.getInstance().getFileTransfers();
        if(items.size() > 0){
            for(ChatHelper.StatusItem transfer: items) {
                if (transfer.id.equals(item.id)) {
                    transfer.filePath = item.filePath;
                    return;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MainActivity.getInstance().setActionBarVisible(false);
        View view = inflater.inflate(R.layout.image_scribble_fragment, container, false);
        ImageScribbleFragment.attachFragment(this);
        rootLayout = view.findViewById(R.id.isfrlRoot);
        LinearLayout inputLayout = view.findViewById(R.id.isfLlFooter);
        doneButton = view.findViewById(R.id.isfTvDone);
        cancelButton = view.findViewById(R.id.isfTvCancel);

        doneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        showScribble(true);
        return view;
    }

    /**
     * Any value that is not a StatusItem, null included, is ignored and the previous item is kept.
     */
    public void setItem(Object item) {
        if(item instanceof ChatHelper.StatusItem)
            this.item = (ChatHelper.StatusItem) item;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.isfTvCancel:
                MainActivity.getInstance().onBackPressed();
                break;
            case R.id.isfTvDone:
                finishScribble(item);
                break;
        }
    }
}

/*
 * Lets the app receive the local preview layout and the remote image view, plus stream status
 * strings.
 */
package com.pelvino.tritonsdk;

import android.widget.ImageView;
import android.widget.LinearLayout;

public interface OnMocaVideoListener {

    void onUpdateLocalView(LinearLayout llVideoView);

    void onUpdateRemoteView(ImageView ivView);

    void onUpdateVideoInfo(String streamName, String status);

}

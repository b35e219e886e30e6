/*
 * Shows a modal dialog with a grid of attachment choices and reports the chosen AttachmentType to
 * a listener. createDialog inflates the layout, binds the title and grid, attaches the click
 * handler, fills the item list and sizes the grid. showDialog returns without showing until that
 * list is filled, and only createDialog fills it. A tap looks up the item at the tapped position,
 * passes its type to the listener and then dismisses the dialog.
 */
package com.pelvino.triton.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ScreenUtils.ScreenInfo;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;

public class AttachmentPopup
{
    /**
     * Eleven values are declared, but populateAttachmentTypes offers only six: CameraViaIntent,
     * Gallery, Audio, Video, Docs and DocShare.
     */
    public enum AttachmentType
    {
        CameraPicture,
        Camera2Picture,
        CameraVideo,
        CameraViaIntent,
        Gallery,
        Audio,
        Video,
        Docs,
        DocShare,
        ShareLocation,
        ShareContact,
    }

    public interface OnAttachmentSelectedListener
    {
        void onAttachmentTypeSelected(AttachmentType type);
    }

    private GridView gridView;
    private AttachmentAdapter adapter;
    private Dialog dialog;

    private final Context context;
    private final LayoutInflater inflater;
    private final OnAttachmentSelectedListener listener;
    /**
     * Filled once and then copied into the adapter in the same order, so a grid position also
     * indexes this list in onItemSelected.
     */
    private final ArrayList<AttachmentItem> items = new ArrayList<>();

    public AttachmentPopup(Context ctx, OnAttachmentSelectedListener listener)
    {
        this.context = ctx;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Must run before setupItemClickListener, populateAttachmentTypes and updateGridSize, which
     * all use the gridView field set here.
     */
    private void bindViews(View rootView) {
        TextView tvTitle = rootView.findViewById(R.id.apwTvTitle);
        gridView = rootView.findViewById(R.id.apwGvAttachment);

        LanguageManager.getLocalized("D255", "Attachment");
        tvTitle.setText("Attachment");
        tvTitle.setTextColor(MainActivity.getToolbarColor());
    }

    /**
     * The position i indexes the outer items list. With no listener the dialog is still dismissed,
     * and a listener is always called before the dismissal.
     */
    private void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
    {
        if(listener != null)
        {
            AttachmentItem item = items.get(i);
            listener.onAttachmentTypeSelected(item.getType());
        }

        if(isShowing())
        {
            dismiss();
        }
    }

    /**
     * Chooses a size in dp by screen class, converts it to pixels and caps each side at the screen
     * size. For example, if 300 dp converted to 900 px on a 720 px wide screen, the width becomes
     * 720. The cast requires the grid's parent to be a LinearLayout.
     */
    private void updateGridSize()
    {
        ScreenInfo screenInfo = ScreenUtils.getScreenInfo();
        int w = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall? 300 : 350);
        int h = ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall? 180 : 200);

        w = Math.min(w, screenInfo.width);
        h = Math.min(h, screenInfo.height);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        gridView.setLayoutParams(lp);
    }

    /**
     * The isEmpty guard keeps repeated createDialog calls from adding the six entries again. The
     * adapter is also reused, and it is handed a fresh copy each time.
     */
    private void populateAttachmentTypes()
    {
        if (items.isEmpty())
        {
            LanguageManager.getLocalized("", "Capture");
            items.add(new AttachmentItem(R.drawable.attach_camera_icon, AttachmentType.CameraViaIntent, "Capture"));
            LanguageManager.getLocalized("D7", "Gallery");
            items.add(new AttachmentItem(R.drawable.attach_gallery_icon, AttachmentType.Gallery, "Gallery"));
            LanguageManager.getLocalized("D24", "Audio");
            items.add(new AttachmentItem(R.drawable.attach_audio_icon, AttachmentType.Audio, "Audio"));
            LanguageManager.getLocalized("D25", "Video");
            items.add(new AttachmentItem(R.drawable.attach_video_icon, AttachmentType.Video, "Video"));
            LanguageManager.getLocalized("D26", "Document");
            items.add(new AttachmentItem(R.drawable.attach_doc_icon, AttachmentType.Docs, "Document"));
            LanguageManager.getLocalized("D256", "Doc Share");
            items.add(new AttachmentItem(R.drawable.attach_docshare_icon, AttachmentType.DocShare, "Doc Share"));
        }

        if (adapter == null)
        {
            adapter = new AttachmentAdapter();
        }

        gridView.setAdapter(adapter);
        adapter.setItems(items);
    }

    private void setupItemClickListener()
    {
        gridView.setOnItemClickListener((parent, view, position, id) -> onItemSelected(parent, view, position, id));
    }

    /**
     * Non-static so it can read the enclosing context. It keeps its own list separate from the
     * popup's list.
     */
    private class AttachmentAdapter extends BaseAdapter
    {
        private final ArrayList<AttachmentItem> items = new ArrayList<>();
        private final LayoutInflater inflater;

        AttachmentAdapter()
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public AttachmentItem getItem(int position)
        {
            return items.get(position);
        }

        /**
         * Clears first, so passing a null or empty list leaves the grid empty.
         * notifyDataSetChanged makes the grid redraw in both cases.
         */
        void setItems(ArrayList<AttachmentItem> items)
        {
            this.items.clear();
            if(items != null && items.size()!= 0)
            {
                this.items.addAll(items);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses a recycled row through the ViewHolder stored in its tag. The text, color and icon
         * are set again on every call, so a reused row shows the item at its new position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            View v = convertView;

            if (convertView == null)
            {
                // Because no parent is passed, the root layout params of the row layout are not
                // applied at inflation.
                v = inflater.inflate(R.layout.attachment_child_item, null);

                holder = new ViewHolder();
                holder.nameView = v.findViewById(R.id.aciTvAttachmentName);
                holder.iconView = v.findViewById(R.id.aciIvAttachmentIcon);

                v.setTag(holder);
            } else
            {
                holder = (ViewHolder) v.getTag();
            }

            AttachmentItem item = items.get(position);
            holder.nameView.setText(item.getLabel());
            holder.nameView.setTextColor(MainActivity.getDisplayNameColor());
            holder.iconView.setImageResource(item.getIconRes());

            return v;
        }

        class ViewHolder
        {
            TextView nameView;
            ImageView iconView;
        }
    }

    /**
     * Immutable pairing of an icon resource, the type reported on selection and the label shown
     * under the icon.
     */
    private static class AttachmentItem
    {
        private final int iconRes;
        private final AttachmentType type;
        private final String label;

        AttachmentItem(int iconRes, AttachmentType type, String label)
        {
            this.iconRes = iconRes;
            this.type = type;
            this.label = label;
        }

        AttachmentType getType()
        {
            return type;
        }

        String getLabel()
        {
            return label;
        }

        int getIconRes()
        {
            return iconRes;
        }
    }

    /**
     * Does nothing if createDialog has not run yet.
     */
    public void dismiss()
    {
        if(dialog != null)
        {
            dialog.dismiss();
        }
    }

    @SuppressLint("InflateParams")
    public void createDialog()
    {
        View view = inflater.inflate(R.layout.attachment_popup_window, null);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        // In a dark theme the background uses the theme's primary color; otherwise it is white.
        int backgroundColor = ThemeManager.isDark()? MainActivity.getThemeColorPrimary() : Color.WHITE;
        view.setBackgroundColor(backgroundColor);

        bindViews(view);
        setupItemClickListener();
        populateAttachmentTypes();

        updateGridSize();
    }

    public boolean isShowing()
    {
        return (dialog != null && dialog.isShowing());
    }

    /**
     * Shows nothing before createDialog has filled the items. Any exception thrown by show is
     * caught and ignored, so the call fails silently.
     */
    public void showDialog()
    {
        try
        {
            if(items.isEmpty())
            {
                return ;
            }

            if (dialog != null)
            {
                dialog.show();
            }
        }
        catch (Exception e)
        {
        }
    }
}

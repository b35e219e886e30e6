package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of in-call controls. update() rebuilds the option list, and its order decides which option
 * a grid position selects.
 */
public class CallExtraOptions
{
    private final Context context;

    private LinearLayout parentHolder;
    private GridView gridView;
    private ExtraOptionsAdapter adapter;
    /**
     * The adapter holds the same MenuItem2 objects. Changes made in update() to icons, labels and
     * clickable apply to them in place.
     */
    private final ArrayList<PopupMenu2.MenuItem2> options = new ArrayList<PopupMenu2.MenuItem2>();

    private final PopupMenu2.MenuItem2 addPartyOption;
    private final PopupMenu2.MenuItem2 muteOption;
    private final PopupMenu2.MenuItem2 speakerOption;
    private final PopupMenu2.MenuItem2 holdOption;
    private final PopupMenu2.MenuItem2 hangOption;
    private final PopupMenu2.MenuItem2 dtmfOption;
    private final PopupMenu2.MenuItem2 emptyOption;

    private final OnOptionSelectedListener listener;

    public CallExtraOptions(Context context, OnOptionSelectedListener listener)
    {
        this.addPartyOption = new PopupMenu2.MenuItem2("add party", -1, "Add Party");
        this.muteOption = new PopupMenu2.MenuItem2("mute", -1, "Mute");
        this.speakerOption = new PopupMenu2.MenuItem2("speaker", -1, "Speaker");
        this.holdOption = new PopupMenu2.MenuItem2("hold", -1, "Hold");
        this.hangOption = new PopupMenu2.MenuItem2("hang", R.drawable.call_end_icon, "Hang");
        this.dtmfOption = new PopupMenu2.MenuItem2("dtmfkeypad", R.drawable.dialer, "DTMF Keypad");
        this.emptyOption = new PopupMenu2.MenuItem2("empty", -1, "Empty");

        this.context = context;
        this.listener = listener;
    }

    /**
     * pos is looked up in options, which must stay in step with the adapter's items. Any
     * exception, including an out-of-range position, is swallowed.
     */
    private void onItemClick(AdapterView parent, View view, int pos, long id)
    {
        try
        {
            if (listener != null)
            {
                listener.onOptionSelected(this.options.get(pos));
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Must run before update(), which uses parentHolder and gridView. Four columns fit the four
     * options update() adds.
     */
    public void bind(View view)
    {
        this.parentHolder = (LinearLayout) view.findViewById(R.id.cveoLlParentHolder);
        this.gridView = (GridView) view.findViewById(R.id.cveoGridView);

        this.gridView.setOnItemClickListener(
            (parent, view1, pos, id) -> {
                onItemClick(parent, view1, pos, id);
            });

        LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) this.gridView.getLayoutParams();

        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        this.gridView.setNumColumns(4);
        this.gridView.setLayoutParams(layoutParams);
    }

    /**
     * With show false, only options is cleared and the grid keeps its previous items. Any
     * exception, such as a null callInfo, silently ends the update.
     */
    public void update(boolean show, ChatHelper.CallInfo callInfo)
    {
        try
        {
            this.options.clear();

            if (show)
            {
                boolean showConferenceControls = callInfo.isConference;

                if (showConferenceControls)
                {
                    parentHolder.setBackgroundColor((ThemeManager.isWhite()? MainActivity.getAccentColor() : MainActivity.getSecondaryColor()));
                }
                else
                    parentHolder.setBackgroundColor(Color.TRANSPARENT);

                // Runs once, since adapter stays non-null afterwards. From then on, the add-party
                // slot permanently reads "More Options" with its own icon.
                if (adapter == null)
                {
                    adapter = new ExtraOptionsAdapter();

                    emptyOption.enabled = false;
                    addPartyOption.iconRes = R.drawable.ic_more_options;
                    addPartyOption.label = "More Options";
                }

                // Badge total of all pending counts: 2 messages + 1 file + 3 missed calls + 0
                // requests gives 6, formatted by formatUnreadCount.
                int total = callInfo.unreadChatCount + callInfo.unreadFileCount + callInfo.missedCallCount + callInfo.pendingRequestCount;
                addPartyOption.subtitle = AppUtils.formatUnreadCount(total);
                gridView.setAdapter(adapter);

                ChatHelper.ParticipantEntry entry;

                // In a connected group call, a mute lock shows the gray icon whatever the mute
                // state. Otherwise mute shows as selected if either the local flag or the
                // participant flag is set.
                if (callInfo.isConference && callInfo.isConnected())
                {
                    entry = callInfo.getLocalParticipant();

                    if (entry != null && entry.mutedByHost)
                        this.muteOption.iconRes = R.drawable.mute_gray;
                    else
                        this.muteOption.iconRes = (callInfo.isMuted || (entry != null && entry.isMuted)? R.drawable.mute_selected : R.drawable.mute);
                }
                else
                    this.muteOption.iconRes = (callInfo.isMuted? R.drawable.mute_selected : R.drawable.mute);

                this.speakerOption.iconRes = (callInfo.speakerOn? R.drawable.speaker_selected : R.drawable.speaker);
                this.holdOption.iconRes = (callInfo.onHold? R.drawable.hold_selected : R.drawable.hold);

                // On hold, mute and speaker are only dimmed to alpha 0.3. onItemClick does not
                // check clickable, so taps still reach the listener.
                this.muteOption.clickable = !callInfo.onHold;
                this.speakerOption.clickable = !callInfo.onHold;

                // A phone call has DTMF: its third slot is the keypad, or More Options while on hold. The
                // other three branches build the same list: mute, speaker, More Options.
                if (callInfo.phoneCall)
                {
                    this.options.add(this.muteOption);
                    this.options.add(this.speakerOption);
                    this.options.add((callInfo.onHold? this.addPartyOption : this.dtmfOption));
                }
                else if (this.holdOption.iconRes == R.drawable.hold_selected)
                {
                    this.options.add(this.muteOption);
                    this.options.add(this.speakerOption);
                    this.options.add(this.addPartyOption);
                }
                else if (callInfo.isRinging)
                {
                    this.options.add(this.muteOption);
                    this.options.add(this.speakerOption);
                    this.options.add(this.addPartyOption);
                }
                else
                {
                    this.options.add(this.muteOption);
                    this.options.add(this.speakerOption);
                    this.options.add(this.addPartyOption);
                }

                // Hang is always last, giving four options.
                this.options.add(this.hangOption);

                adapter.setItems(options);
            }
        }
        catch (Exception ex)
        {

        }
    }

    private class ExtraOptionsAdapter extends BaseAdapter
    {
        private final List<PopupMenu2.MenuItem2> items = new ArrayList<PopupMenu2.MenuItem2>();
        private final LayoutInflater inflater;

        ExtraOptionsAdapter()
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public PopupMenu2.MenuItem2 getItem(int pos)
        {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos)
        {
            return pos;
        }

        public void setItems(ArrayList<PopupMenu2.MenuItem2> items)
        {
            this.items.clear();

            if (items != null && items.size() != 0)
            {
                this.items.addAll(items);
            }

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ExtraOptionsAdapter.OptionViewHolder holder;
            PopupMenu2.MenuItem2 item;

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.call_view_extra_option_child_item, null);
                holder = new ExtraOptionsAdapter.OptionViewHolder();

                holder.rowRoot = (RelativeLayout) convertView.findViewById(R.id.cveociRlRoot);
                holder.icon = (ImageView) convertView.findViewById(R.id.cveociIvIcon);
                holder.count = (TextView) convertView.findViewById(R.id.cveociTvCount);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ExtraOptionsAdapter.OptionViewHolder) convertView.getTag();
            }

            item = getItem(position);

            // Disabled items keep their grid cell but are hidden, and their icon is not refreshed.
            holder.rowRoot.setVisibility((item.enabled? View.VISIBLE : View.INVISIBLE));


            if (item.enabled)
                holder.icon.setImageResource(item.iconRes);

            holder.icon.setAlpha((item.clickable ? 1.0f : 0.3f));

            // The count badge is hidden when the subtitle is empty or exactly "0".
            if (TextUtils.isEmpty(item.subtitle) || item.subtitle.equalsIgnoreCase("0"))
                holder.count.setVisibility(View.GONE);
            else
            {
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(item.subtitle);
            }

            return convertView;
        }

        class OptionViewHolder
        {
            RelativeLayout rowRoot;
            ImageView icon;
            TextView count;
        }
    }

    public interface OnOptionSelectedListener
    {
        public void onOptionSelected(PopupMenu2.MenuItem2 item);
    }
}

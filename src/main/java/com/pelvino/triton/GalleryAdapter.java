package com.pelvino.triton;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * GalleryAdapter - RecyclerView adapter for gallery/file browser
 * Displays media files with thumbnails and file type information
 */
public class GalleryAdapter extends RecyclerView.Adapter <GalleryAdapter.GalleryViewHolder>
{
    // List of media items to display
    private final List<ChatHelper.MediaItem> items = new ArrayList<>();
    // Icon requests for file thumbnails/previews
    private final List <ImageLoader.ImageRequest> icons = new ArrayList<>();
    // Image loader for displaying file thumbnails
    private final ImageLoader iconLoader;
	
    // Thumbnail size for preview images
    private final float thumbSize;

    // View holder for gallery items
	class GalleryViewHolder extends RecyclerView.ViewHolder
	{
		LinearLayout subTitleLayout;
		RelativeLayout fileHolder;
		RelativeLayout videoInfoHolder;
		TextView subTitleView, extraInfoView;
		ImageView thumbnailView, playIconView;
		public GalleryViewHolder(View view)
		{
			super(view);
			LinearLayout llRoot = view.findViewById(R.id.girLlRoot);
			fileHolder = view.findViewById(R.id.girRlFileHolder);
			videoInfoHolder = view.findViewById(R.id.girRlVideoInfo);
			subTitleLayout = view.findViewById(R.id.girLlSubTitle);
			subTitleView = view.findViewById(R.id.girTvSubTitle);
			extraInfoView = view.findViewById(R.id.girTvExtraInfo);
			TextView extraInfoSizeView = view.findViewById(R.id.girTvExtraInfoSize);
			TextView extraInfoDurationView = view.findViewById(R.id.girTvExtraInfoDuration);
			thumbnailView = view.findViewById(R.id.girIvImage);
			playIconView = view.findViewById(R.id.girIvPlay);
		}
		
	}

    // Constructor initializes image loader and loads thumbnail size
	/**
	 * GalleryAdapter constructor
	 * @param context Application context
	 */
	public GalleryAdapter(Context context)
	{
		this.iconLoader = new ImageLoader();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources r = context.getResources();
		this.thumbSize = r.getDimension(R.dimen.gallery_image_size);
	}

    // Get icon request for a specific position
	/**
	 * Gets thumbnail icon request for specified position
	 * @param position Position of the item
	 * @return ImageRequest for the thumbnail
	 */
	private ImageLoader.ImageRequest getIconAt(int position)
	{
		if (position < icons.size())
		{
			return this.icons.get(position);
		}
		return null;
	}


    // Add thumbnail request for a media item
	/**
	 * Adds thumbnail icon request for a media item
	 * Handles different file types (image, audio, video, other)
	 * @param id Item ID
	 * @param item Media item
	 */
	private void addIcon(int id, ChatHelper.MediaItem  item)
	{
		// The key is the row index in this.items. Header rows also get a request, so indices match
		// getIconAt positions.
		String key = id + "";

		// The image icon is the default placeholder. Headers and items with no path keep only
		// this.
		ImageLoader.ImageRequest req = new ImageLoader.ImageRequest(key, id, R.drawable.filepicker_image_icon);

		if (item != null && !TextUtils.isEmpty(item.path))
		{
			if (item.kind == ChatHelper.MediaType.Image)
			{
				// Only images and audio get a thumbnail size. Files and videos are requested
				// without one.
				req.setSizeFloat(thumbSize, thumbSize);
				// Images load from getImageSource() rather than the raw path.
				req.setSource(item.getDisplayPath(), null);
				req.setFileType(ChatHelper.MessageType.FtImage);
			}
			else
                switch (item.kind)
                {
                    case Audio:
                        req.setPlaceholderId(R.drawable.filepicker_audio_icon);
                        req.setSizeFloat(thumbSize, thumbSize);
                        req.setSource(item.path, null);
                        req.setFileType(ChatHelper.MessageType.FtAudio);
                        break;
                    case Other:
                        req.setPlaceholderId(R.drawable.filepicker_file_icon);
                        req.setSource(item.path, null);
                        req.setFileType(ChatHelper.MessageType.FtFile);
                        break;
                    case Video:
                        req.setPlaceholderId(R.drawable.filepicker_video_icon);
                        req.setSource(item.path, null);
                        req.setFileType(ChatHelper.MessageType.FtVideo);
                        break;
                }
		}
		icons.add(req);
	}

    // Create a header item with the given title
	private ChatHelper.MediaItem createHeader(String text)
	{
		ChatHelper.MediaItem item = new ChatHelper.MediaItem();
		// A non-empty header with size 0 is what isHeader and onBindViewHolder treat as a header
		// row.
		item.header = text;
		item.size = 0;
		return item;
	}

    // Get media item at specified position
	public ChatHelper.MediaItem getItem(int position)
	{
		// Out-of-range positions return null here, while isHeader throws for them.
		if (this.items.size() > position) return this.items.get(position);
		return null;
	}

    // Check if item at position is a header
	public boolean isHeader(int position)
	{
		ChatHelper.MediaItem item = items.get(position);
		return (!TextUtils.isEmpty(item.header) && item.size == 0);
	}

	@Override
	public void onBindViewHolder(GalleryViewHolder holder, final int position)
	{
		ChatHelper.MediaItem item = items.get(position);

		// This uses the same header test as isHeader. Any real item with header text and size 0
		// also renders as a header.
		if (!TextUtils.isEmpty(item.header) && item.size == 0)
		{

			holder.subTitleLayout.setVisibility(View.VISIBLE);
			holder.subTitleView.setVisibility(View.VISIBLE);
			holder.subTitleView.setTextColor(MainActivity.getSubtitleColor());
			holder.fileHolder.setVisibility(View.GONE);
			holder.subTitleView.setText(item.header);
		}
		else
		{

			holder.subTitleLayout.setVisibility(View.GONE);
			holder.fileHolder.setVisibility(View.VISIBLE);
			switch (item.kind)
			{
				case Audio:
				case Image:
				case Video:
					iconLoader.display(holder.thumbnailView, null, getIconAt(position));
					break;
				case Other:
					// Generic files skip the image loader and always show the fixed file icon.
					holder.thumbnailView.setImageResource(R.drawable.filepicker_file_icon);
					break;
                default:
                    break;
            }
			// Audio and video show the play overlay. The video info block stays hidden in both
			// branches.
			if ((item.kind == ChatHelper.MediaType.Audio || item.kind == ChatHelper.MediaType.Video))
			{
				holder.playIconView.setVisibility(View.VISIBLE);
				holder.videoInfoHolder.setVisibility(View.GONE);
			}
			else
			{
				holder.videoInfoHolder.setVisibility(View.GONE);
				holder.playIconView.setVisibility(View.GONE);
			}
			holder.extraInfoView.setVisibility(View.GONE);
			holder.subTitleView.setTextColor(MainActivity.getSubtitleColor());
		}
	}

	@Override
	public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item_row, parent, false);
		return new GalleryViewHolder(layoutView);
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	public void setItems(List<ChatHelper.MediaItem> items)
	{
		this.items.clear();
		this.icons.clear();
		// Null or empty input still clears the adapter and notifies.
		if (items != null && items.size() != 0)
		{
			for (ChatHelper.MediaItem item: items)
			{
				// The source item is still added after its own header row, so each header adds one
				// extra row.
				if (!TextUtils.isEmpty(item.header))
	            {
	                ChatHelper.MediaItem smi = createHeader(item.header);
	                addIcon(this.items.size(), smi);
	                // This appends the header before the item. Its icon was added first so both
	                // lists share the same index.
	                this.items.add(this.items.size(), smi);
	            }
				addIcon(this.items.size(), item);
				this.items.add(item);
			}
		}
		notifyDataSetChanged();
	}
}

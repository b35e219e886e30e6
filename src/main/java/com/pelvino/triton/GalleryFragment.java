/*
 * Shows an album's media as a grid and opens the tapped item in a viewer screen or with an
 * external app. Each onResume sets the title, creates the GalleryAdapter once and starts a new
 * MediaLoadTask for the current album and select mode. The task reports back through onResult,
 * which rebuilds the shared items list and hands it to the adapter. onPause cancels the task and
 * empties that list. Header positions span a whole grid row, and every other position takes one
 * cell.
 */
package com.pelvino.triton;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ItemTouchListener;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends BaseFragment
      implements MediaLoadTask.OnMediaLoadedListener
{
   /**
    * Set through setAlbum; while it is null, onResume applies no title, but loading still starts
    * with a null target.
    */
   private ChatHelper.Contact album = null;
   private RecyclerView recyclerView; // Our recyclerView
   /**
    * Column count of the grid. It is switched to 4 before the layout manager is built, and header
    * rows take all of it.
    */
   private int spanCount = 3;
   private GalleryAdapter galleryAdapter = null;
   private MediaLoadTask loadTask = null;
   /**
    * Written by collectImages as a side effect and read straight after it in the click handler.
    */
   private int selectedIndex;
   private boolean selectMode;
   /**
    * Shared state: onResult fills it, collectImages reads it and cancelLoading clears it. The
    * adapter is handed this same instance through setItems.
    */
   private final List<ChatHelper.MediaItem> items = new ArrayList<>();
   private PlaceholderAdapter loader;

   public GalleryFragment()
   {
      this.contentType = ChatHelper.ScreenType.Gallery;
   }

   /**
    * Stops any running task and empties the list; the loader is notified through placeholderOp
    * only when one is set.
    */
   private void cancelLoading()
   {
      if(this.loadTask != null)
      {
         this.loadTask.cancel(true);
         this.loadTask = null;
      }
      this.items.clear();
      if(this.loader != null)
      {
         this.loader.placeholderOp();
      }
   }

   /**
    * Keeps the Image entries in list order, then finds the tapped one by path. Example: items
    * [Video a, Image b, Audio c, Image d], tapping d gives [b, d] and selectedIndex 1. With
    * repeated paths the last match wins; with no match selectedIndex keeps its old value.
    */
   private ArrayList<ChatHelper.MediaItem> collectImages(ChatHelper.MediaItem selected)
   {
      ArrayList<ChatHelper.MediaItem> images = new ArrayList();

      int i;
      for(i = 0; i < this.items.size(); ++i)
      {
         ChatHelper.MediaItem item = this.items.get(i);
         if(item.kind == ChatHelper.MediaType.Image)
         {
            images.add(item);
         }
      }

      // Remember the position of the tapped image within the image-only list
      for(i = 0; i < images.size(); ++i)
      {
         if(selected.path.equals(images.get(i).path))
         {
            this.selectedIndex = i;
         }
      }

      return images;
   }

   /**
    * Cancels any earlier task before a new one is built for the current album and select mode.
    */
   private void startLoading()
   {
      if(this.loadTask != null)
      {
         this.loadTask.cancel(true);
         this.loadTask = null;
      }

      this.loadTask = new MediaLoadTask(this);
      this.loadTask.setTarget(this.album, this.selectMode);
      this.loadTask.execute();
   }

   private static void prepare(GalleryFragment self)
   {
   }

   private void useWideSpan()
   {
      this.spanCount = 4;
   }

   /**
    * The adapter is created once and kept across resumes, while loading restarts on every call.
    */
   private void setupAdapter()
   {
      if(this.galleryAdapter == null)
      {
         this.galleryAdapter = new GalleryAdapter(this.getActivity());
         this.recyclerView.setAdapter(this.galleryAdapter);
      }

      this.startLoading();
   }

   @Override
   public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflator.inflate(R.layout.gallery_fragment, container, false);
      this.recyclerView = (RecyclerView)view.findViewById(R.id.gfRvGallery);

      // Must run before the GridLayoutManager is created, since spanCount is read there.
      this.useWideSpan();

      this.recyclerView.setHasFixedSize(true);
      GridLayoutManager gridLayoutManager = new GridLayoutManager(MainActivity.getInstance(), this.spanCount);
      gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
      {
         @Override
         public int getSpanSize(int position)
         {
            // Until the adapter exists, every position takes a single cell.
            return GalleryFragment.this.galleryAdapter != null && GalleryFragment.this.galleryAdapter.isHeader(position)?GalleryFragment.this.spanCount:1;
         }
      });
      this.recyclerView.setLayoutManager(gridLayoutManager);
      this.recyclerView.addOnItemTouchListener(new ItemTouchListener(MainActivity.getInstance(), this.recyclerView, new ItemTouchListener.OnItemClickListener()
      {
         @Override
         public void onItemClick(View view, int position)
         {
            if(!GalleryFragment.this.galleryAdapter.isHeader(position))
            {
               ChatHelper.MediaItem item = GalleryFragment.this.galleryAdapter.getItem(position);
               ChatHelper.ShareItem shareItem = new ChatHelper.ShareItem();

               switch(item.kind)
               {
               case Audio:
                  shareItem.kind = ChatHelper.MediaType.Audio;
                  shareItem.path = item.path;
                  break;
               case Video:
                  shareItem.kind = ChatHelper.MediaType.Video;
                  shareItem.path = item.path;
                  break;
               // The viewer receives every image plus a start index, so collectImages has to run
               // before selectedIndex is read.
               case Image:
                  ArrayList<ChatHelper.MediaItem> images = GalleryFragment.this.collectImages(item);
                  shareItem.kind = ChatHelper.MediaType.Image;
                  shareItem.entries = images;
                  shareItem.startIndex = GalleryFragment.this.selectedIndex;
                  break;
               // Kinds other than Audio, Video and Image go to AppUtils.openFile, and no viewer
               // screen is shown.
               default:
                  AppUtils.openFile(GalleryFragment.this.getActivity(), item.path);
                  return;
               }

               MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MediaViewer, shareItem);
            }
         }

         @Override
         public void onItemLongClick(View view, int position)
         {
         }
      }));
      this.recyclerView.setBackgroundColor(MainActivity.getThemeColorAccent());
      return view;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      if(this.album != null)
      {
         MainActivity.getInstance().applyTitleAndHide(true, this.album.id, null);
      }

      this.setupAdapter();
   }

   @Override
   public void onPause()
   {
      super.onPause();
      this.cancelLoading();
   }

   /**
    * Anything that is not a ChatHelper.Contact is ignored and the current album stays.
    */
   public void setAlbum(Object object)
   {
      if(object instanceof ChatHelper.Contact)
      {
         this.album = (ChatHelper.Contact)object;
         this.album.normalize();
      }

   }

   /**
    * Only read when the next load starts, so it must be set before the fragment resumes.
    */
   public void setSelectMode(boolean mode)
   {
      this.selectMode = mode;
   }

   /**
    * A null list leaves the current items and the adapter untouched. Otherwise the list is
    * rebuilt; in normal mode only entries whose path passes FileUtils2.isReadableFile are kept.
    */
   @Override
   public void onResult(boolean anyResult, boolean selectMode, List<ChatHelper.MediaItem> items)
   {
      if(items == null)
      {
         return;
      }
      else
      {
         this.items.clear();
         if(selectMode)
         {
         }
         else
         {
            for(int i = 0; i < items.size(); ++i)
            {
               ChatHelper.MediaItem item = items.get(i);
               if (FileUtils2.isReadableFile(item.path))
               {
                  this.items.add(item);
               }
            }
         }

         // setupAdapter creates the adapter before it starts any task, so it is already set when
         // results arrive.
         this.galleryAdapter.setItems(this.items);
      }
   }

   @Override
   public void onAttach(Context context)
   {
      prepare(this);
      super.onAttach(context);
   }
}

/*
 * Shows the photos picked for a post as square cells in a grid. An entry whose path is exactly
 * "add_image" becomes the add tile instead of a photo. Photo cells load the file at their path and
 * carry a remove mark; the add tile has none. All taps go to one OnPhotoItemClickListener:
 * onAddClick for the add tile, and onItemClick or onItemDelete with the entry's index for photos.
 * The cell size comes from setItemWidth, so it has to be set before the grid lays out.
 */
package com.dallelin.flowercare.adapter.community;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.flowercare.view.photopicker.Photo;

import java.io.File;
import java.util.ArrayList;

/** The photos chosen for a new post, each with a remove mark; the "add_image" entry is the add tile. */
public class PhotoGridAdapter extends BaseAdapter {

    /**
     * Gathers the grid's three actions so that a single object handles all of them.
     */
    public interface OnPhotoItemClickListener {
        void onItemClick(int position);

        void onItemDelete(int position);

        void onAddClick();
    }

    private final Activity activity;
    private final ArrayList<Photo> photos;
    /**
     * Side length in pixels of every cell; it stays 0 until setItemWidth is called.
     */
    private int itemWidth;
    private OnPhotoItemClickListener listener;

    public PhotoGridAdapter(Activity activity, ArrayList<Photo> photos, int layoutRes) {
        this.activity = activity;
        this.photos = photos;
    }

    public void setItemWidth(int width) {
        itemWidth = width;
    }

    public void setOnItemClickListener(OnPhotoItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.item_photo_grid, parent, false);
        // Width and height are both itemWidth, so every cell is square. Recycled cells get the
        // size again in case it has changed.
        cell.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
        ImageView image = cell.findViewById(R.id.photo_grid_item_image);
        View delete = cell.findViewById(R.id.photo_grid_item_delete);
        // The add tile is recognised only by this exact path string. The flag is final so the
        // click handler can use it.
        final boolean isAdd = "add_image".equals(photos.get(position).getPath());
        if (isAdd) {
            image.setImageResource(R.drawable.add_photo);
        } else {
            // Any other path is a local file path, turned into a file: Uri for the image loader.
            ImageLoader.displayImage(Uri.fromFile(new File(photos.get(position).getPath())).toString(), image);
        }
        delete.setVisibility(isAdd ? View.GONE : View.VISIBLE);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, every tap is ignored.
                if (listener == null) {
                    return;
                }
                if (isAdd) {
                    listener.onAddClick();
                } else {
                    listener.onItemClick(position);
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemDelete(position);
                }
            }
        });
        return cell;
    }
}

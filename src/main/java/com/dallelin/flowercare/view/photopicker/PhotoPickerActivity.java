/*
 * Lists the device's images newest first in a grid, with an optional camera tile at the top, and
 * lets the user check up to a maximum count. initData reads the column count, maximum and camera
 * flag set through PhotoPickerIntents and fills paths, which both the adapter and the click
 * handler index by grid position. initListener uses the views found in initView, so initView must
 * run first. The done button and a saved camera capture both return through finishWithPhotos.
 */
package com.dallelin.flowercare.view.photopicker;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.hhcc_common.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 图片选择: the device's images (MediaStore), an optional camera tile first; returns
 * "SELECTED_PHOTOS" (ArrayList&lt;Photo&gt;) and the first photo as the result's file Uri.
 */
public class PhotoPickerActivity extends BaseActivity {

    private static final int REQUEST_CAMERA = 1;
    /**
     * A marker entry in paths rather than a file; the click handler and the adapter compare
     * against it with equals before doing any file handling.
     */
    private static final String CAMERA_TILE = "camera";

    /**
     * Holds the camera marker first when it is shown, then image file paths; grid position n maps
     * to paths.get(n).
     */
    private final ArrayList<String> paths = new ArrayList<>();
    private final ArrayList<Photo> selectedPhotos = new ArrayList<>();
    private int maxCount;
    private GridView gridView;
    private TextView doneView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
    }

    @Override
    protected void initView() {
        gridView = (GridView) findViewById(R.id.photo_picker_grid);
        doneView = (TextView) findViewById(R.id.photo_picker_done);
    }

    @Override
    protected void initListener() {
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithPhotos();
            }
        });
        findViewById(R.id.photo_picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = paths.get(position);
                if (CAMERA_TILE.equals(path)) {
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                    return;
                }
                // Tapping a checked path unchecks it; an unchecked one is added only while the
                // selection is below maxCount, so with maxCount 3 and three already chosen a
                // fourth tap does nothing.
                Photo selected = findSelected(path);
                if (selected != null) {
                    selectedPhotos.remove(selected);
                } else if (selectedPhotos.size() < maxCount) {
                    selectedPhotos.add(new Photo(path));
                }
                // The check mark is set from the selection after the change, so a refused add
                // leaves the tile unchecked.
                gridView.setItemChecked(position, findSelected(path) != null);
                doneView.setText(getString(R.string.photo_picker_done, selectedPhotos.size(), maxCount));
            }
        });
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        maxCount = intent.getIntExtra(PhotoPickerIntents.EXTRA_PHOTO_COUNT, 1);
        gridView.setNumColumns(intent.getIntExtra(PhotoPickerIntents.EXTRA_COLUMN, 3));
        // The marker is added before the query so it lands at position 0.
        if (intent.getBooleanExtra(PhotoPickerIntents.EXTRA_SHOW_CAMERA, false)) {
            paths.add(CAMERA_TILE);
        }
        // Asks MediaStore for each image's file path column, newest first; a null cursor leaves
        // only the camera tile, if one was added.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        doneView.setText(getString(R.string.photo_picker_done, 0, maxCount));
        gridView.setAdapter(new PhotoAdapter());
    }

    private Photo findSelected(String path) {
        for (Photo photo : selectedPhotos) {
            // Matches by path string; Photo defines no equals, so the later remove(selected)
            // removes this exact object.
            if (photo.getPath().equals(path)) {
                return photo;
            }
        }
        return null;
    }

    private void finishWithPhotos() {
        if (selectedPhotos.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("SELECTED_PHOTOS", selectedPhotos);
            // The first photo's path is also set as a file Uri, for callers that read the result
            // with getData.
            data.setData(Uri.fromFile(new File(selectedPhotos.get(0).getPath())));
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results are used only when the returned intent carries a Bitmap under "data", the
        // small preview that ACTION_IMAGE_CAPTURE returns when no output location is given.
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null
                || !(data.getParcelableExtra("data") instanceof Bitmap)) {
            return;
        }
        Bitmap bitmap = data.getParcelableExtra("data");
        // Named with the current time so each capture gets its own file in the app cache.
        File file = new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // A write failure shows the message and keeps the picker open.
            showToast(e.getMessage());
            return;
        }
        // A capture replaces any selection from the grid, so the result holds only the saved
        // photo.
        selectedPhotos.clear();
        selectedPhotos.add(new Photo(file.getPath()));
        finishWithPhotos();
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_photo_picker, parent, false));
            String path = paths.get(position);
            if (CAMERA_TILE.equals(path)) {
                view.setText(R.string.photo_picker_camera);
                view.setBackgroundResource(R.drawable.photo_picker_camera_bg);
                return view;
            }
            // Clears the camera label that a recycled cell may still carry.
            view.setText("");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 8 keeps every eighth pixel in each direction, so a 4000×3000 photo
            // decodes to a 500×375 thumbnail.
            options.inSampleSize = 8;
            Bitmap thumb = BitmapFactory.decodeFile(path, options);
            view.setBackground(thumb == null ? null : new BitmapDrawable(getResources(), thumb));
            return view;
        }
    }
}

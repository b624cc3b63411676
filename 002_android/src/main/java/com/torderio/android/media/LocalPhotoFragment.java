/*
 * Shows the photos saved in the app's local photo folder as a three-column thumbnail grid and lets
 * the user view, share or delete them. onCreate resolves and creates the folder and sizes an
 * in-memory thumbnail cache; onCreateView builds a spinner over a hidden grid; onActivityCreated
 * scans the folder, fills arrMedia and swaps the spinner for the grid. Thumbnails are decoded off
 * the UI thread by ThumbnailAsyncTask, stored in ThumbnailCache by file path, and matched to their
 * grid cell through the image view's tag. A tap opens the photo in a dialog fragment, and a long
 * press offers sharing through a MediaStore content Uri or deleting the file.
 */
package com.torderio.android.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.ui.AlertDialogManager;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.media.widget.PhotoImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalPhotoFragment extends Fragment implements
        OnItemClickListener, OnItemLongClickListener {
    private Context context;

    private String photoPath;

    private GridView gv;
    private ProgressBar loading;

    /**
     * Absolute paths of the listed photos. The adapter, the tap handler and the long-press handler
     * all index into this same list by grid position.
     */
    private ArrayList<String> arrMedia;
    private LocalPhotoAdapter adapter;

    private TordeRioPreferences pref;

    /**
     * Read by the adapter on the UI thread and filled by the decode tasks in the background.
     * LruCache synchronizes its operations, so both sides can use it.
     */
    private ThumbnailCache mCache;

    public static LocalPhotoFragment newInstance() {
        return new LocalPhotoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        this.pref = TordeRioPreferences.getInstance().init(context);
        // This limit is measured against the byte counts from ThumbnailCache.sizeOf.
        this.mCache = new ThumbnailCache(Util.getCacheSize(context));

        // The package name is filled into the directory pattern. mkdirs also creates any missing
        // parent folders, and its result is not checked.
        this.photoPath = String.format(StorageUtil.LOCAL_PHOTO_DIRECTORY,
                context.getPackageName());

        File f = new File(photoPath);
        if (!f.exists())
            f.mkdirs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        int padding = DeviceUtil.convertDpToPixel(context, 4);

        RelativeLayout root = new RelativeLayout(context);
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        loading = new ProgressBar(context, null,
                android.R.attr.progressBarStyleLarge);
        loading.setIndeterminate(true);
        RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
                DeviceUtil.convertDpToPixel(context, 24),
                DeviceUtil.convertDpToPixel(context, 24));
        lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
        loading.setLayoutParams(lpLoading);
        loading.setVisibility(View.VISIBLE);

        gv = new GridView(context);
        gv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        gv.setNumColumns(3);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gv.setHorizontalSpacing(padding);
        gv.setVerticalSpacing(padding);
        // Kept invisible behind the spinner until onActivityCreated has attached the adapter.
        gv.setVisibility(View.INVISIBLE);
        gv.setOnItemClickListener(this);
        gv.setOnItemLongClickListener(this);

        root.addView(loading);
        root.addView(gv);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so gv and its parent already exist when setEmptyList needs
        // them.
        arrMedia = new ArrayList<String>();

        // listFiles returns null when the path is not a readable directory. A null result and an
        // empty folder both lead to the empty message.
        File[] photoFiles = new File(photoPath).listFiles();
        if (photoFiles != null && photoFiles.length > 0) {
            for (File photo : photoFiles) {
                // The extension match is case-sensitive on the full path, so a file such as
                // "IMG.JPG" is left out.
                if (photo.getAbsolutePath().endsWith(".png")
                        || photo.getAbsolutePath().endsWith(".jpg")
                        || photo.getAbsolutePath().endsWith(".jpeg")) {
                    arrMedia.add(photo.getAbsolutePath());
                }
            }
        } else {
            // The message text is looked up by key in the user's current language.
            setEmptyList(DaoManager.getInstance(context).getStringByKey(
                    "no_photo_found", pref.getCurrentLanguage()));
        }

        // Resource id 0 is never inflated, because LocalPhotoAdapter builds its own cell views.
        adapter = new LocalPhotoAdapter(context, 0, arrMedia);
        gv.setAdapter(adapter);
        gv.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        // Any earlier viewer under the same tag is removed in the same transaction before the new
        // one is shown, so a repeated tap does not stack viewers. addToBackStack lets Back undo
        // the transaction.
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();

        Fragment prev = getActivity().getSupportFragmentManager()
                .findFragmentByTag("PHOTO_VIEWER");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        PhotoViewerFragment.newInstance(arrMedia.get(position), true).show(ft,
                "PHOTO_VIEWER");
    }

    private void setEmptyList(String message) {
        TextView txtEmpty = new TextView(getActivity());
        txtEmpty.setText(message);
        txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
        txtEmpty.setGravity(Gravity.CENTER);
        // Removing the previous empty view from the parent first keeps repeated calls from piling
        // up text views. setEmptyView then makes the GridView show the text only while the adapter
        // is empty.
        if (gv.getEmptyView() != null) {
            ((ViewGroup) gv.getParent()).removeView(gv.getEmptyView());
        }

        ((ViewGroup) gv.getParent()).addView(txtEmpty, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gv.setEmptyView(txtEmpty);
    }

    /**
     * Returning true consumes the long press, so onItemClick does not also fire. Option 0 is Share
     * and option 1 is Delete, matching the array order. The position captured here is the one used
     * when an option is picked.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v,
            final int position, long id) {
        // Co the cho option share hoac xoa anh
        AlertDialogManager.showItemsDialog(context, new String[] { "Share",
                "Delete" }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                // Sharing hands a MediaStore content Uri, not a file path, to an activity for the
                // custom POST action. resolveActivity checks that such an activity exists; if none
                // does, a dialog offers to open an install link with ACTION_VIEW.
                case 0:
                    // share
                    Uri photoUri = getImageContentUri(context, new File(
                            arrMedia.get(position)));
                    Intent intent = new Intent("com.appota.torderio.action.POST");
                    intent.setData(photoUri);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        AlertDialogManager.showBasicDialogWithListener(context,
                                "You have to install tordeRio first", "Install",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW);
                                        intent.setData(Uri
                                                .parse("http://app-install.example"));
                                        startActivity(intent);
                                    }
                                });
                    }
                    break;

                case 1:
                    // delete
                    File file = new File(arrMedia.get(position));
                    if (file.exists()) {
                        // The entry leaves arrMedia only when the file was actually deleted, which
                        // keeps the list in step with the folder. A failed delete leaves the
                        // grid's contents unchanged.
                        boolean delete = file.delete();
                        if (delete)
                            arrMedia.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
                }
            }
        });

        return true;
    }

    private Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                Images.Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID },
                Media.DATA + "=? ", new String[] { filePath }, null);
        // The cursor is closed on every path before the method returns.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null)
                cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(Media.DATA, filePath);
                return context.getContentResolver().insert(
                        Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the MediaStore id of the file, or 0 when no row matches the path.
     */
    private long getImageId(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                Images.Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID },
                Media.DATA + "=? ", new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
            cursor.close();
            return id;
        } else {
            if (cursor != null)
                cursor.close();
            return 0;
        }
    }

    /**
     * Builds each grid cell in code and fills it either from the cache or through a background
     * decode.
     */
    private class LocalPhotoAdapter extends ArrayAdapter<String> {

        public LocalPhotoAdapter(Context context, int resource, List<String> objects){
        	super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                RelativeLayout root = new RelativeLayout(context);
                root.setLayoutParams(new AbsListView.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                holder.imgThumb = new PhotoImageView(context);
                holder.imgThumb.setScaleType(ScaleType.CENTER_CROP);
                holder.imgThumb
                        .setLayoutParams(new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT));

                root.addView(holder.imgThumb);
                convertView = root;

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The image view's tag holds the decode task still pending for this cell. Cancelling
            // it on recycle means AsyncTask skips that task's onPostExecute, so an older photo
            // cannot land in the reused cell; passing false lets a decode already running finish
            // instead of interrupting it.
            ThumbnailAsyncTask oldTask = (ThumbnailAsyncTask) holder.imgThumb
                    .getTag();
            if (oldTask != null) {
                oldTask.cancel(false);
            }

            // The MediaStore id is queried on every bind and handed to the task as its parameter.
            long photoId = getImageId(context,
                    new File(getItem(position)));
            // Keyed by absolute path, the same key ThumbnailAsyncTask uses when it stores a
            // result.
            Bitmap cachedResult = mCache.get(getItem(position));
            if (cachedResult != null) {
                holder.imgThumb.setImageBitmap(cachedResult);
            } else {
                ThumbnailAsyncTask task = new ThumbnailAsyncTask(holder.imgThumb, getItem(position));
                // Clearing the image stops a recycled cell from showing the previous photo while
                // the new one decodes. The tag is set before execute so that the next bind of this
                // cell can find and cancel the task.
                holder.imgThumb.setImageBitmap(null);
                holder.imgThumb.setTag(task);
                task.execute(photoId);
            }
            return convertView;
        }
    }

    private class ViewHolder {
        private PhotoImageView imgThumb;
    }

    /**
     * Decodes one photo at full size, applies Util.rotateBitmap using the path, and caches the
     * rotated bitmap under that path.
     */
    public class ThumbnailAsyncTask extends AsyncTask<Long, Void, Bitmap> {
        private final ImageView mTarget;
        private String path;

        public ThumbnailAsyncTask(ImageView target, String path) {
            mTarget = target;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            // Sets the tag again on the UI thread; the ownership check in onPostExecute depends on
            // it.
            mTarget.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            long id = params[0];
            Bitmap result = BitmapFactory.decodeFile(path);
            // decodeFile returns null for a missing or undecodable file. Nothing is cached in that
            // case, and the cell stays blank.
            if (result == null) {
                return null;
            } else {
                Bitmap rotated = Util.rotateBitmap(context, result, path);
                if (rotated != null) {
                    mCache.put(path, rotated);
                }
                return rotated;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Only the task still tagged on the view may set its bitmap. A task replaced by a
            // later bind finds a different tag and drops its result, though its cached bitmap
            // stays available for the next bind. Clearing the tag afterwards means no finished
            // task is cancelled later.
            if (mTarget.getTag() == this) {
                mTarget.setImageBitmap(result);
                mTarget.setTag(null);
            }
        }
    }

    /**
     * Measures entries by the size of their pixel data in bytes rather than by the number of
     * bitmaps.
     */
    public static class ThumbnailCache extends LruCache<String, Bitmap> {

        public ThumbnailCache(int maxSizeBytes) {
            super(maxSizeBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // For example, a 1000 x 750 ARGB_8888 bitmap has 4000 row bytes, so it counts as
            // 3,000,000 bytes toward the limit.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

    }
}

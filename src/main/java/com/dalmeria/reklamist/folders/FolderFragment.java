/*
 * Shows one file as an image, with buttons to share, move or delete it. getData must be called
 * before the view is created, because onCreateView and every button read mFile and mFolder. The
 * image is decoded on a background thread while a progress view shows, and the progress view is
 * hidden once decoding ends. Delete asks for confirmation in a dialog, then shows a toast and
 * refreshes the activity.
 */
package com.dalmeria.reklamist.folders;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.AppDialog;
import com.dalmeria.reklamist.OnReadyConfirmListener;
import com.dalmeria.reklamist.R;
import com.dalmeria.studio.FlushedInputStream;
import com.dalmeria.studio.DalmeriaFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FolderFragment extends DalmeriaFragment<AppActivity> {
    private File mFile;
    private FolderOperations mFolder;


    public void getData(String path) {
        mFile = new File(path);
        // The cast requires the hosting activity to be a FoldersActivity. The folder operations
        // work on the file's parent directory.
        mFolder = new FolderOperations((FoldersActivity) getAppActivity(),
                mFile.getParentFile());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folders__galery_item, null);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        final View progress = view.findViewById(R.id.progressBar);
        try {
            // A missing file hides the progress view and leaves no image set.
            FileInputStream stream = new FileInputStream(mFile.getPath());
            // The background task takes over the stream and closes it after decoding.
            convertStreamToBitmap(stream, image, progress);
        } catch (FileNotFoundException e) {
            progress.setVisibility(View.GONE);
        }
        view.findViewById(R.id.btn_share).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        shareImage(mFile.getPath());
                    }
                });
        view.findViewById(R.id.btn_move).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Passes only the file name, which is relative to the parent folder given
                        // to FolderOperations in getData.
                        mFolder.moveFiles(new String[]{mFile.getName()});

                    }
                });
        view.findViewById(R.id.btn_delete).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog shows the delete note layout; onReady does nothing, so the
                        // file is deleted only on confirm.
                        new AppDialog(getAppActivity(),
                                R.string.DELETE_NOTE,
                                R.layout.folders__popup_delete_note,
                                new OnReadyConfirmListener() {

                                    @Override
                                    public void onReady(AlertDialog dialog, View content, Object... params) {
                                    }

                                    @Override
                                    public void onConfirm(
                                            AlertDialog dialog, View content) {
                                        try {
                                            // File.delete reports failure by returning false, not
                                            // by throwing. The refresh below runs either way; the
                                            // toast tells whether the file is gone.
                                            mFile.delete();

                                        } catch (Exception e) {
                                            e.printStackTrace();

                                        }

                                        dialog.dismiss();
                                        // Checks exists() after the delete attempt, so the toast
                                        // reflects the file system rather than the call.
                                        getAppActivity().showToast(mFile.exists() ? R.string.File_could_not_be_deleted : R.string.Note_has_been_deleted);
                                        getAppActivity().refresh();
                                    }

                                });

                    }
                });

        return view;
    }

    public void convertStreamToBitmap(final FileInputStream is,
                                      final ImageView view, final View progress) {
        // doInBackground decodes on a worker thread; onPostExecute runs on the UI thread, where
        // the views may be changed.
        AsyncTask<Void, Bitmap, Bitmap> asyncTask = new AsyncTask<Void, Bitmap, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                try {
                    // decodeStream returns null for data it cannot decode, and any exception also
                    // yields null. Either way onPostExecute hides the progress view and sets no
                    // image.
                    bitmap = BitmapFactory.decodeStream(new FlushedInputStream(
                            is));

                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    Log.v("Exception when try to get image from external storage",
                            e.toString());
                    bitmap = null;
                }
                return bitmap;

            }

            @Override
            protected void onPostExecute(Bitmap result) {
                progress.setVisibility(View.GONE);
                view.setImageBitmap(result);
            }

        };

        asyncTask.execute();
    }

    public void shareImage(String pathToImage) {

        // Sends the file as an image stream through a chooser with a translated title.
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the receiving activity from this task when
        // the task is reset.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("image/*");
        Uri uri = Uri.fromFile(new File(pathToImage));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(shareIntent,
                getString(R.string.Choose_an_aplication)));
    }
}

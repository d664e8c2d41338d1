/*
 * Previews media files chosen elsewhere in a dialog, based on the static mediaType and
 * mediaPathList, which must be set before the dialog is shown. A video shows its first file as a
 * thumbnail that switches to a VideoView with play and pause controls. Images show a large preview
 * above a strip of thumbnails that select which image is shown. Audio, documents and mixed sets
 * show a list of file rows that can be opened or removed. Deleting edits the shared static list in
 * place and re-renders. Closing, or removing the last item, calls the target fragment's
 * onActivityResult with request code 12.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.ImageUtility;

import java.io.File;
import java.util.List;

public class MediaPreview extends BaseDialogFragment {

    /**
     * These are static, so they are shared by every instance and outlive the dialog. A caller
     * reads mediaPathList after code 12 arrives to see what remains.
     */
    public static String mediaType;
    public static List<String> mediaPathList;
    private ImageView imgView, imgPlay, imgPause, imgDelete;
    private VideoView vidView;
    private LinearLayout llayout, llVidControl, llDoc;
    private HorizontalScrollView hScroll;
    private ScrollView sDoc;
    private Bitmap mainImg = null;
    /**
     * Index into mediaPathList of the item currently shown, used by deleteMedia.
     */
    private int tag = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mediapreivew_layout, container, false);
        imgView = (ImageView) v.findViewById(R.id.imgpreview);
        vidView = (VideoView) v.findViewById(R.id.vidpreview);
        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        llVidControl = (LinearLayout) v.findViewById(R.id.llvidcontrol);
        llDoc = (LinearLayout) v.findViewById(R.id.lldocs);
        hScroll = (HorizontalScrollView) v.findViewById(R.id.hscroll);
        sDoc = (ScrollView) v.findViewById(R.id.scroll0);
        imgPlay = (ImageView) v.findViewById(R.id.imgplay);
        imgPause = (ImageView) v.findViewById(R.id.imgpause);
        imgDelete = (ImageView) v.findViewById(R.id.imgdelete);

        imgView.setVisibility(View.GONE);
        vidView.setVisibility(View.GONE);
        sDoc.setVisibility(View.GONE);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The thumbnail row is given at least the screen width.
        llayout.setMinimumWidth(size.x);

        v.findViewById(R.id.imgcancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTargetFragment().onActivityResult(12, Activity.RESULT_OK, null);
                dismiss();
            }
        });

        v.findViewById(R.id.imgdelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMedia();
            }
        });

        // The dialog closes only when both statics are null. Otherwise the preview is built.
        if (mediaPathList == null && mediaType == null) {
            dismiss();
        } else {
            setPreview();
        }
        return v;
    }

    /**
     * Chooses the layout by mediaType, ignoring case. Any other type shows none of the three
     * views, since they start hidden.
     */
    private void setPreview() {
        if (mediaType.equalsIgnoreCase("video")) {
            imgView.setVisibility(View.VISIBLE);
            setVideoPreview();

            llVidControl.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the thumbnail strip's space in the layout while hiding it for video.
            hScroll.setVisibility(View.INVISIBLE);

        } else if (mediaType.equalsIgnoreCase("image")) {
            imgView.setVisibility(View.VISIBLE);
            setImagePreview();

            llVidControl.setVisibility(View.GONE);
            hScroll.setVisibility(View.VISIBLE);

        } else if (mediaType.equalsIgnoreCase("audio")
                || mediaType.equalsIgnoreCase("document")
                || mediaType.equalsIgnoreCase("multiple")) {

            hScroll.setVisibility(View.GONE);
            // The delete icon is hidden here because each document row carries its own clear
            // button.
            imgDelete.setVisibility(View.GONE);

            sDoc.setVisibility(View.VISIBLE);
            setDocument();
        }
    }

    /**
     * Decodes the image at tag for the main view, then rebuilds the whole thumbnail strip. Each
     * thumbnail's view tag is its list index.
     */
    private void setImagePreview() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = calculateSampleSize(mediaPathList.get(tag), 100, 100);
        options.inSampleSize = sampleSize;

        mainImg = BitmapFactory.decodeFile(mediaPathList.get(tag), options);
        imgView.setImageBitmap(mainImg);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 5, 0);

        llayout.removeAllViews();
        for (int i = 0; i < mediaPathList.size(); i++) {
            String path = mediaPathList.get(i);
            ImageView img = new ImageView(getActivity());
            img.setTag(i);

            int sampleSize1 = calculateSampleSize(path, 100, 100);
            // These options are shared with the click handler. A thumbnail click sets the sample
            // size for its own image before decoding it.
            options.inSampleSize = sampleSize1;
            Bitmap b = BitmapFactory.decodeFile(path, options);

            // Each subsampled bitmap is center-cropped to 150 by 150 pixels for the strip.
            Bitmap resizedImage = ThumbnailUtils.extractThumbnail(b,
                    150, 150);
            img.setImageBitmap(resizedImage);

            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a thumbnail makes it the current item, so a later delete removes
                    // that image.
                    tag = (int) v.getTag();
                    mainImg = null;
                    options.inSampleSize = calculateSampleSize(mediaPathList.get(tag), 100, 100);
                    mainImg = BitmapFactory.decodeFile(mediaPathList.get(tag), options);
                    imgView.setImageBitmap(mainImg);
                }
            });

            llayout.addView(img, params);
        }
    }

    /**
     * Picks a power-of-two subsample factor from the file's bounds alone, without decoding pixels.
     * For example, a 1000x800 image with a 100x100 target has halves of 500x400. The factor goes
     * from 1 to 2 to 4, then stops because 400/4 is not greater than 100. The result is 4, which
     * decodes to about 250x200. Images within the target in both dimensions get 1.
     */
    private int calculateSampleSize(String photoPath, int targetWidth,
                                    int targetHeight) {
        // read only the bitmap dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int inSampleSize = 1;

        // if the image is larger then what will fit into the view
        if (imageHeight > targetHeight || imageWidth > targetWidth) {

            int halfHeight = imageHeight / 2;
            int halfWidth = imageWidth / 2;

            // exponentially loop increasing the sample size ie. inSampleSize *= 2
            // until the bitmap is slightly larger than the target
            while ((halfHeight / inSampleSize) > targetHeight
                    && (halfWidth / inSampleSize) > targetWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private void setVideoPreview() {
        // A video preview always uses the first path, so tag is reset to match it for deleteMedia.
        tag = 0;
        vidView.setVideoPath(mediaPathList.get(0));

        imgView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(mediaPathList.get(0), 2));
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaType.equalsIgnoreCase("video")) {
                    imgView.setVisibility(View.GONE);
                    vidView.setVisibility(View.VISIBLE);
                    vidView.start();
                }
            }
        });

        // While playing, resume is called. Otherwise the thumbnail is swapped for the video view
        // if needed, and playback starts.
        imgPlay.setOnClickListener(v -> {
            if (vidView.isPlaying()) {
                vidView.resume();
            } else {
                if (vidView.getVisibility() == View.GONE) {
                    imgView.setVisibility(View.GONE);
                    vidView.setVisibility(View.VISIBLE);
                }
                vidView.start();
            }
        });

        imgPause.setOnClickListener(view -> vidView.pause());
    }

    /**
     * Rebuilds one row per path. Each row's tag is its current list index, which the click
     * handlers read at click time.
     */
    private void setDocument() {
        llDoc.removeAllViews();
        LayoutInflater inflate = LayoutInflater.from(getActivity());
        for (int i = 0; i < mediaPathList.size(); i++) {
            final View rowView = inflate.inflate(R.layout.rowpreviewdocument, llDoc, false);
            rowView.setTag(i);
            final String path = mediaPathList.get(i);

            TextView tvPath = rowView.findViewById(R.id.tvpath);
            ImageView btnClear = rowView.findViewById(R.id.btnclear);

            if (getText(path).trim().length() > 0) {
                // Shows the path from its last slash onwards, keeping the slash, so
                // "/sdcard/a.pdf" shows "/a.pdf".
                tvPath.setText(path.substring(path.lastIndexOf("/")));
            } else {
                tvPath.setText("");
            }

            tvPath.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int index = (int) rowView.getTag();
                        // Blank paths are ignored. Any error while opening the file is only
                        // printed.
                        if (getText(mediaPathList.get(index)).trim().length() > 0) {
                            File file = new File(mediaPathList.get(index));
                            ImageUtility.openFile(file, getActivity());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) rowView.getTag();
                    // After removing by index, the list is rebuilt so that the remaining rows get
                    // fresh tags matching their new positions.
                    mediaPathList.remove(index);
                    llDoc.removeViewAt(index);

                    setDocument();
                    // Once the last document is removed, the target fragment is notified and the
                    // dialog closes.
                    if (mediaPathList.size() == 0) {
                        getTargetFragment().onActivityResult(12, Activity.RESULT_OK, null);
                        dismiss();
                    }
                }
            });

            llDoc.addView(rowView);
        }
    }

    /**
     * Removes the current item. When it was the only one, the target is notified and the dialog
     * closes. Otherwise tag moves back one, staying at 0 if already there, and the view is
     * redrawn. With three items and tag 2, index 2 is removed and index 1 is shown.
     */
    private void deleteMedia() {
        if (mediaPathList.size() == 1) {
            mediaPathList.remove(tag);
            getTargetFragment().onActivityResult(12, Activity.RESULT_OK, null);
            dismiss();
        } else {
            mediaPathList.remove(tag);
            if (tag > 0) tag--;
            setPreview();
        }
    }
}

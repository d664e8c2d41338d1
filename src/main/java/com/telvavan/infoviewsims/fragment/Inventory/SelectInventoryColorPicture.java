/*
 * Shows an inventory item's picture or its badge, lets the user pick one gallery image through
 * ImagePicker or clear it, and passes the result to the target fragment when the user saves. The
 * field image is the one piece of state shared by the click handlers, the picker callback and
 * showImage. Each change to it is followed by showImage, so the visible view always matches it.
 * The back button only dismisses. Save reports whatever image holds at that moment, including the
 * starting value if nothing was changed.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.dialog.BaseDialogFragment;

import java.io.File;
import java.util.List;

/**
 * Lets the user give an inventory item a picture instead of its two-letter badge, or remove the
 * picture again. Arguments: "short_name" (badge text), "name" and "Image" (the current picture's
 * URI, or ""). The choice goes back to the target fragment under request code 10 as the "Image"
 * extra ("" = no picture, show the badge).
 */
public class SelectInventoryColorPicture extends BaseDialogFragment {
    /**
     * Request code for the picker; onActivityResult ignores results that carry any other code.
     */
    private static final int PICK_IMAGE = 110;
    private TextView tvColor;
    private ImageView imgPic;
    /**
     * Current picture URI as text; empty or blank means the badge is shown. It starts empty, so
     * showImage works even when no arguments were given.
     */
    private String image = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.selectinventorycolorpicture, container, false);
        tvColor = rootView.findViewById(R.id.tvcolor);
        imgPic = rootView.findViewById(R.id.imgpic);
        TextView tvName = rootView.findViewById(R.id.tvname);

        Bundle bundle = getArguments();
        if (bundle != null) {
            tvColor.setText(getText(bundle.getString("short_name")));
            tvName.setText(getText(bundle.getString("name")));
            image = getText(bundle.getString("Image"));
        }
        // Runs even without arguments, so the badge is what is shown by default.
        showImage();

        rootView.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.btnpicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single-image gallery pick with no camera and no video; the result comes back to
                // this fragment's onActivityResult under PICK_IMAGE.
                ImagePicker.create(SelectInventoryColorPicture.this)
                        .showCamera(false)
                        .limit(1)
                        .includeVideo(false)
                        .folderMode(true)
                        .toolbarFolderTitle("Gallery")
                        .toolbarImageTitle("Tap to select")
                        .start(PICK_IMAGE);
            }
        });
        rootView.findViewById(R.id.btnremove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image = "";
                showImage();
            }
        });
        rootView.findViewById(R.id.tvsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("Image", image);
                // Request code 10 lets the target tell this result apart from others it receives.
                getTargetFragment().onActivityResult(10, Activity.RESULT_OK, intent);
                dismiss();
            }
        });
        return rootView;
    }

    /**
     * The picture when there is one, else the badge.
     */
    private void showImage() {
        // Text made only of spaces counts as no picture.
        if (image.trim().length() > 0) {
            imgPic.setImageURI(Uri.parse(image));
            imgPic.setVisibility(View.VISIBLE);
            tvColor.setVisibility(View.GONE);
        } else {
            // Clears the previous picture from the view before hiding it.
            imgPic.setImageURI(null);
            imgPic.setVisibility(View.GONE);
            tvColor.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            List<Image> images = ImagePicker.getImages(data);
            if (images.size() > 0) {
                image = Uri.fromFile(new File(images.get(0).getPath())).toString();
                showImage();
            }
        }
    }
}

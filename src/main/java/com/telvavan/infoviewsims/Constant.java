package com.telvavan.infoviewsims;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Global constants and small static helpers shared by the screens: the API base addresses, the
 * captured image or signature handed between screens, bitmap/base64 conversion, camera files,
 * keyboard hiding and content-URI lookups.
 */
public class Constant {

    /**
     * The address the app talks to unless the system property "sims.url" names another one
     * (runs and tests on this machine point it at the local stand-in server).
     */
    private static final String DEFAULT_URL = "https://prod.api.example/";

    /**
     * API base address, ending with "/". Replaced at run time by the token's URL_Main.
     */
    public static String URL = System.getProperty("sims.url", DEFAULT_URL);
    /**
     * Second API address from the token's URL_Backup.
     */
    public static String URL_BACKUP = URL;
    /**
     * Base address of the payroll tax report generators.
     */
    public static String URL_WINDOWS = URL;

    /**
     * School_Invoice_Item_Identifier of the invoice item named "Advance Payment".
     */
    public static Integer ADVANCE_PAYMENT_ID = 0;

    /**
     * Local folder for notice attachments.
     */
    public static String mainFilesRoot = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "InfoViewSIMS";

    public static final int MEDIA_TYPE_IMAGE = 1;

    private static Bitmap bitmapImage;
    private static boolean signature;

    public static void setBitmapImage(Bitmap bitmap) {
        bitmapImage = bitmap;
    }

    public static Bitmap getBitmapImage() {
        return bitmapImage;
    }

    public static void setSignature(boolean isSignature) {
        signature = isSignature;
    }

    public static boolean getSignature() {
        return signature;
    }

    /**
     * Bitmap to base64 text (JPEG) for JSON bodies.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Base64 image text to Bitmap.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    /**
     * Base64 signature text to Bitmap; null when the text is not an image.
     */
    public static Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Scales an image down so that its longer side is at most 500 pixels, keeping its proportions.
     */
    public static Bitmap getImageResize(Bitmap image) {
        int maxSize = 500;
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return image;
        }
        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * A new file for a camera picture (type MEDIA_TYPE_IMAGE) in the pictures folder.
     */
    public static File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "InfoViewSIMS");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }
        return null;
    }

    /**
     * Makes every view of the tree except text fields hide the keyboard when touched.
     */
    public static void setupUI(View view, final Activity activity) {
        if (view == null) {
            return;
        }
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * The _data column (a file path) of a content URI.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.MediaColumns.DATA;
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * A coordinate rounded to six decimal places.
     */
    public static Double roundLatLong(double value) {
        return Math.round(value * 1000000d) / 1000000d;
    }
}

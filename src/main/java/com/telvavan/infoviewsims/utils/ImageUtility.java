/*
 * Turns a picked attachment URI into a local file path, counts numbered copies of a file name
 * already kept in Constant.mainFilesRoot, copies URI content into a file, and opens a local file
 * in another app. Every method is static and shares no state with the others.
 */
package com.telvavan.infoviewsims.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.telvavan.infoviewsims.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File helpers for notice attachments: picked URI to file path, unique upload names, copying and
 * opening files.
 */
public class ImageUtility {

    /**
     * Resolves a content, file or document URI to a file path; null when the URI form is not
     * recognised.
     */
    public static String getKitkatMediaPath(Activity context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (Constant.isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                // A docId such as "primary:Download/a.pdf" splits into "primary" and
                // "Download/a.pdf", giving the external storage directory plus "/Download/a.pdf";
                // other volumes fall through to the final null.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (Constant.isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // An id like "raw:/storage/x.pdf" already holds the path after its four-character
                // prefix.
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                }
                // A numeric id is appended to the public downloads URI; a non-numeric one throws
                // NumberFormatException and yields null.
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    return Constant.getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (Constant.isMediaDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // An id such as "image:42" picks the collection by its prefix and queries it with
                // "_id=?" bound to 42; an unknown prefix leaves mediaUri null.
                String[] split = docId.split(":");
                Uri mediaUri = null;
                if ("image".equals(split[0])) {
                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return Constant.getDataColumn(context, mediaUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For these URIs the last path segment is returned as it stands, without a query.
            if (Constant.isGooglePhotosUri(uri)) {
                return uri.getLastPathSegment();
            }
            return Constant.getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * How many files already kept in Constant.mainFilesRoot carry this file name (or the same
     * name with a "-n" suffix), so that a new upload can be numbered after them; 0 when none.
     */
    public static int getNumberOfFile(String filePath, String fileName) {
        File root = new File(Constant.mainFilesRoot);
        File[] files = root.listFiles();
        // listFiles gives null when the folder is missing or cannot be read, so nothing is
        // counted.
        if (files == null) {
            return 0;
        }
        String extension = Utils.getExtension(fileName);
        // The base name drops the extension plus one character for its dot: "report.pdf" gives
        // extension "pdf" and base "report"; a name without an extension is kept whole.
        String baseName = extension.length() > 0
                ? fileName.substring(0, fileName.length() - extension.length() - 1) : fileName;
        int count = 0;
        for (File file : files) {
            String name = file.getName();
            // With "report.pdf", "report-1.pdf" and "report-2.pdf" in the folder the count is 3;
            // "report-a.pdf" and "report-.pdf" fail the all-digits check.
            if (name.equals(fileName) || (name.startsWith(baseName + "-")
                    && name.endsWith(extension.length() > 0 ? "." + extension : "")
                    && name.substring(baseName.length() + 1, name.length()
                            - (extension.length() > 0 ? extension.length() + 1 : 0)).matches("\\d+"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Copies the content behind uri into the file.
     */
    public static void copy(Context context, Uri uri, File file) {
        // Both streams are closed by try-with-resources; any exception is only printed, so the
        // caller gets no sign of a failed or partial copy.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a local file with an app that views its type.
     */
    public static void openFile(File file, Activity activity) {
        String extension = Utils.getExtension(file.getName()).toLowerCase(Locale.ENGLISH);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            type = "*/*";
        }
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared with that authority, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        // Without the read grant the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showToast(activity, "No application found to open this file");
        }
    }
}

/*
 * Listens for upload-service broadcasts. When the upload whose ID was set completes, it turns the
 * server's list of attachment URLs into fields of a prepared JSON request and posts it to the API
 * path that was set. Callers must set the upload ID, body and path, plus optional extras, before
 * the upload finishes. One API path appends the attachment links to the notification message.
 * Another gives each course the links whose names match its files. For both, the local source
 * files are then copied into the app's files folder.
 */
package com.telvavan.infoviewsims.services;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.ImageUtility;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadReceiver extends UploadServiceBroadcastReceiver {

    /**
     * Only completions with this ID, compared ignoring case, are acted on.
     */
    private String mUploadID;
    /**
     * JSON object text that gets the URL fields added before it is posted.
     */
    private String mAPIBody;
    private String urlApi;
    private UploadStatusDelegate mDelegate;
    /**
     * Holds either a list or a per-course map under Extras, plus ExtraFileNames, which maps each
     * sanitized source name to its destination name.
     */
    private Bundle bundle;

    public void setUploadID(String mUploadID) {
        this.mUploadID = mUploadID;
    }

    public void setmAPIBody(String mAPIBody) {
        this.mAPIBody = mAPIBody;
    }

    public void setUrlApi(String urlApi) {
        this.urlApi = urlApi;
    }

    public void setExtras(Bundle extras) {
        this.bundle = extras;
    }

    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        // Failures are only logged, and no request is posted.
        if (serverResponse != null) {
            Log.w("ServerResponse_Fail", serverResponse.getBodyAsString());
        }
        if (uploadInfo != null) {
            Log.w("SuccessfullyUploaded", uploadInfo.getSuccessfullyUploadedFiles().toString());
            Log.w("getFilesLeft", uploadInfo.getFilesLeft().toString());
        }
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        Log.w("ServerResponse_Success", serverResponse.getBodyAsString());

        // Other uploads broadcast to the same receiver are ignored.
        if (uploadInfo.getUploadId().equalsIgnoreCase(mUploadID)) {
            callAPI(context, serverResponse.getBodyAsString(), uploadInfo);
        }
    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {
    }

    /**
     * The body must be a JSON array of objects, each with Long_Url and Short_Url. Any parse error
     * or missing key ends in the catch below, and then nothing is posted.
     */
    private void callAPI(Context context, String body, UploadInfo uploadInfo) {
        try {

            Activity activity = (Activity) context;

            JSONArray jsonArray_Attachments = new JSONArray(body);

            StringBuilder mStringBuilder_long = new StringBuilder();
            StringBuilder mStringBuilder_short = new StringBuilder();
            for (int i = 0; i < jsonArray_Attachments.length(); i++) {
                JSONObject jsonObject = jsonArray_Attachments.getJSONObject(i);
                mStringBuilder_long.append(jsonObject.getString("Long_Url"));
                mStringBuilder_long.append(" | ");
                mStringBuilder_short.append(jsonObject.getString("Short_Url"));
                mStringBuilder_short.append(" | ");
            }
            // This drops the final " | " separator, so attachments a and b give "a | b". An empty
            // array gives a length of 0, which makes substring throw, and the catch ends the call.
            String long_url = mStringBuilder_long.substring(0, mStringBuilder_long.length() - 3);
            String short_url = mStringBuilder_short.substring(0, mStringBuilder_short.length() - 3);

            JSONObject jsonObject = new JSONObject(mAPIBody);
            jsonObject.put("Message_s3_URL", long_url);
            jsonObject.put("Message_URL", short_url);


            // contains() matches the path anywhere in urlApi. Any other path is posted with only
            // the two URL fields added.
            if (urlApi.contains("school_notification/lg")) {
                jsonObject.put("Notification_Message",
                        jsonObject.getString("Notification_Message") + "\n\n Attached Documents: " + short_url);


                // Here Extras is a flat list of file paths, all copied once the message text is
                // updated.
                if (bundle != null && bundle.containsKey("Extras")) {
                    List<String> mFileArrayList = bundle.getStringArrayList("Extras");
                    HashMap<String, String> mFileHashMap = (HashMap<String, String>) bundle.getSerializable("ExtraFileNames");

                    copyFiles(context, mFileArrayList, mFileHashMap);
                }

            } else if (urlApi.contains("legal_guardian/classroom_notification")) {

                if (bundle != null && bundle.containsKey("Extras")) {
                    // Here Extras maps a course's position in the Courses array, as the string
                    // "0", "1", and so on, to that course's file paths. A course with no entry
                    // gets empty URL fields.
                    HashMap<String, List<String>> myFileMap = ((HashMap<String, List<String>>) bundle.getSerializable("Extras"));
                    HashMap<String, String> mFileHashMap = (HashMap<String, String>) bundle.getSerializable("ExtraFileNames");
                    JSONArray jsonArray = jsonObject.getJSONArray("Courses");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                        List<String> mUrlList = myFileMap.get(String.valueOf(i));

                        String mStringBuilder_long_course = "";
                        String mStringBuilder_short_course = "";

                        if (mUrlList != null) {
                            for (String mFilePath : mUrlList) {
                                //PreProcess the file name
                                for (int j = 0; j < jsonArray_Attachments.length(); j++) {
                                    JSONObject jsonObject_attachment = jsonArray_Attachments.getJSONObject(j);

                                    // Keeps the last path segment and turns every character other
                                    // than letters, digits, _, ., comma and - into _. For example,
                                    // "my file(1).pdf" becomes "my_file_1_.pdf". copyFiles builds
                                    // its lookup keys the same way.
                                    String mFileName = mFilePath.substring(mFilePath.lastIndexOf("/") + 1).replaceAll("[^a-zA-Z_0-9.,\\-]", "_");
                                    // The part from the last "." is dropped, so "report.pdf" gives "report". A file
                                    // matches any attachment whose Long_Url contains that name.
                                    String mFileName_without_extension = Utils.getNameWithoutExtension(mFileName);

                                    // Matching is by substring, so one attachment is added once
                                    // for each of the course's files whose name it contains.
                                    if (jsonObject_attachment.getString("Long_Url").contains(mFileName_without_extension)) {
                                        mStringBuilder_long_course += jsonObject_attachment.getString("Long_Url") + " |";
                                        mStringBuilder_short_course += jsonObject_attachment.getString("Short_Url") + " |";
                                    }
                                }
                            }
                        }

                        // Entries end in " |", so cutting at the last "|" leaves a trailing space:
                        // "a |b |" becomes "a |b ". With no match, an empty string is stored.
                        int lastIndex_slash = mStringBuilder_long_course.lastIndexOf("|");
                        int lastIndex_slash_short = mStringBuilder_short_course.lastIndexOf("|");
                        if (lastIndex_slash > -1) {
                            jsonObject1.put("Long_URL", mStringBuilder_long_course.substring(0, lastIndex_slash));
                        } else {
                            jsonObject1.put("Long_URL", mStringBuilder_long_course);
                        }

                        if (lastIndex_slash_short > -1) {
                            jsonObject1.put("Short_URL", mStringBuilder_short_course.substring(0, lastIndex_slash_short));
                        } else {
                            jsonObject1.put("Short_URL", mStringBuilder_short_course);
                        }

                        // Copying happens per course, so a file listed under two courses is copied
                        // twice.
                        if (mUrlList != null)
                            copyFiles(context, mUrlList, mFileHashMap);
                    }
                }
            }

            Map<String, String> params = new HashMap<>();
            // urlApi is a path appended to Constant.URL, and the outcome of the POST is only
            // logged.
            params.put("url", Constant.URL + urlApi);
            params.put("body", jsonObject.toString());

            new ParseController(activity, ParseController.HttpMethod.POST, params, false, "", new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    Log.w("onSuccess", result);
                }

                @Override
                public void onFailed(String result) {
                    Log.w("onFailed", result);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each source path into Constant.mainFilesRoot, using the name mFileHashMap gives for
     * its sanitized file name.
     */
    private void copyFiles(Context context, List<String> mFileArrayList, HashMap<String, String> mFileHashMap) {
        for (String mFilePath : mFileArrayList) {
            //PreProcess the file name
            String fileName = mFilePath.substring(mFilePath.lastIndexOf("/") + 1).replaceAll("[^a-zA-Z_0-9.,\\-]", "_");
            //get fileName from hashMap
            String mDestinationFileName = mFileHashMap.get(fileName);
            File file = new File(Constant.mainFilesRoot + File.separator + mDestinationFileName);

            // Folders and an empty target file are created only when the parent folder is missing.
            if (!file.getParentFile().exists()) {
                try {
                    file.getParentFile().mkdirs();
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            File mSourceFile = new File(mFilePath);
            ImageUtility.copy(context, Uri.fromFile(mSourceFile), file); //copy to folder after uploading
            file.getPath();
        }
    }
}

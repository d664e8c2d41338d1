/*
 * Builds and sends a reply to one inbound message. The user types the text, picks a delivery route
 * and may attach images, one video or documents. The send button builds one JSON body from the
 * "replyMap" argument, the user preferences and the route. With no attachment, ParseController
 * posts that body at once. With attachments, the files go out as a multipart upload, and
 * UploadReceiver is given the body, a log URL, the upload ID and the file list. Attachment state
 * lives in fileType, imageList and audioDocumentPath. The pickers fill it in onActivityResult, and
 * MediaPreview prunes it through its static fields and request code 12. Storage and
 * foreground-service permissions go through EasyPermissions callbacks keyed by the same request
 * codes.
 */
package com.telvavan.infoviewsims.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.services.UploadReceiver;
import com.telvavan.infoviewsims.utils.ImageUtility;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadNotificationConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ReplyMessageDialog extends BaseDialogFragment implements EasyPermissions.PermissionCallbacks {

  private TextView tvMsg, tvAttachedName, tvAttachment, tvPreview;
  private EditText etMsg;
  /**
   * Holds either the full path of a single attachment or a label such as "3 Images selected"; it
   * is only ever used as display text, never as an upload source.
   */
  private String picturePath = "";
  /**
   * One of "Image", "Video", "Document", "Audio" or empty; it is compared case-insensitively and
   * decides whether imageList or audioDocumentPath is read when previewing and uploading.
   */
  private String fileType = "";
  private String url = "";
  /**
   * Comes from the "Serializable" argument; the send path reads its
   * "Inbound_Message_Log_Identifier" and "Student_Identifier" entries.
   */
  private HashMap<String, String> replyMap;
  private UserPreference pref;
  private UploadReceiver uploadReceiver;
  /**
   * Set only once a multipart upload has been started, and checked in onDestroy.
   */
  private boolean uploadStarted = false;
  /**
   * Flips on each storage denial, so re-asking alternates with giving up.
   */
  private boolean storageAskedAgain = false;
  private AutoCompleteTextView spRoute;
  /**
   * Shared by the image and video pickers; null means nothing picked, and every reset path sets it
   * back to null rather than emptying it.
   */
  private List<Image> imageList = null;
  /**
   * Holds file paths from the document picker (code 112) or the audio picker (code 113); it is
   * cleared before each new pick.
   */
  private List<String> audioDocumentPath = new ArrayList<>();
  /**
   * Route labels from R.array.noticetype without its first entry; positions 0, 1 and 2 are read by
   * index in the send handler.
   */
  private List<String> listRoute = new ArrayList<>();
  /**
   * Request code used both to ask for and to recognise the foreground-service permission result.
   */
  private static int FOREGROUND_SERVICE = 200;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Registered at creation so the receiver exists before any upload can start; onDestroy
    // unregisters it only when no upload was started.
    uploadReceiver = new UploadReceiver();
    uploadReceiver.register(getActivity());
  }

  @Override
  public void onDestroy() {

    // A started upload still needs the receiver to deliver the JSON body when it completes.
    if (!uploadStarted) {
      uploadReceiver.unregister(getActivity());
    }
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.replymessage, container, false);
    pref = new UserPreference(getActivity());
    initUI(v);
    Bundle bundle = this.getArguments();
    if (bundle != null && bundle.containsKey("replyMap")) {
      // An unchecked cast; the caller must put a HashMap<String, String> under "replyMap".
      replyMap = (HashMap<String, String>) bundle.getSerializable("replyMap");
    } else {
      // Without arguments the dialog dismisses itself, but inflation continues and the view is
      // still returned.
      dismiss();
    }

    // fileType is empty on a fresh instance, so this only restores the attachment label when the
    // view is rebuilt on an instance that already holds a pick.
    if (fileType.trim().length() > 0) {
      setPreview();
    }

    return v;
  }

  private void initUI(View v) {

    etMsg = v.findViewById(R.id.etmsg);
    tvMsg = v.findViewById(R.id.tvmsg);
    tvAttachedName = v.findViewById(R.id.tvattached);
    tvAttachment = v.findViewById(R.id.tvattachement);
    tvPreview = v.findViewById(R.id.tvpreview);
    spRoute = v.findViewById(R.id.sproute);

    // Underlining makes the two text views read as links.
    tvAttachment.setPaintFlags(tvAttachment.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    tvPreview.setPaintFlags(tvPreview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    ImageView ivRoute = v.findViewById(R.id.imgroute);

    List<String> spSchoolItem = Arrays.asList(getResources().getStringArray(R.array.noticetype));
    listRoute.clear();
    listRoute.addAll(spSchoolItem);
    // Drops the array's first item, so index 0 here is the array's second item.
    listRoute.remove(0);
    spRoute.setAdapter(spinnerAdap2(listRoute));

    // Connects the dropdown icon and filtering to the route field using the same list as its
    // adapter.
    setDropdownFilter(spRoute, ivRoute, listRoute);

    etMsg.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // (s.length() - 1) / 160 is integer division, so Math.ceil has no effect. 0–160 characters
        // shows the characters left (160 - length), 161–320 shows a message count of 2.0, and
        // 321–480 shows 3.0.
        if (Math.ceil((s.length() - 1) / 160) > 0) {
          double res = Math.ceil((s.length() - 1) / 160);
          res += 1;
          tvMsg.setText(getString(R.string.message_count) + ": " + String.valueOf(res));
        } else {
          tvMsg.setText(160 - s.length() + " " + getString(R.string.char_left));
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

        // The alert fires only when an edit leaves the length at exactly 161. Typing past 160
        // triggers it once, but a paste that jumps from 150 to 200 characters does not.
        if (s.toString().length() == 161) {
          Utils.showAlert(getActivity(), "Alert", getString(R.string.message_exceed));
        }
      }
    });

    v.findViewById(R.id.btnsend).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // The trimmed text is checked for emptiness here, while the body sends the EditText
        // content trimmed separately.
        String msg = getText(etMsg.getText().toString());
        if (msg.trim().length() == 0) {
          Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.message));
        } else {
          try {
            JSONObject mainObj = new JSONObject();
            mainObj.put("Reply_Indicator", "1");
            mainObj.put("Inbound_Identifier", replyMap.get("Inbound_Message_Log_Identifier"));
            mainObj.put("Notification_Type", "Reply to Parent Notification");
            mainObj.put("Notification_Message", etMsg.getText().toString().trim());
            mainObj.put("Created_By", pref.getName());
            // A school id that does not parse as an integer throws here, and the catch below only
            // prints the stack trace, so nothing is sent and no message is shown.
            mainObj.put("school_id", Integer.parseInt(pref.getSchoolId()));

            // The route text maps to channel flags. Blank text or the label at index 2 sends both
            // channels. Index 0 sends SMS only, and index 1 sends email only. Any other typed text
            // matches no branch, so neither indicator key is added.
            String strRoute = spRoute.getText().toString();
            if (strRoute.trim().length() == 0 || listRoute.get(2).equalsIgnoreCase(strRoute)) {
              mainObj.put("Email_Indicator", 1);
              mainObj.put("SMS_Indicator", 1);
            } else if (listRoute.get(0).equalsIgnoreCase(strRoute)) {
              mainObj.put("Email_Indicator", 0);
              mainObj.put("SMS_Indicator", 1);
            } else if (listRoute.get(1).equalsIgnoreCase(strRoute)) {
              mainObj.put("Email_Indicator", 1);
              mainObj.put("SMS_Indicator", 0);
            }

            JSONArray jsonStudent = new JSONArray();
            // The student id must be numeric; the backend receives it as a one-element array.
            jsonStudent.put(Integer.valueOf(replyMap.get("Student_Identifier")));
            mainObj.put("Student_Identifier", jsonStudent);
            mainObj.put("Notification_Scope", "student");

            // The check looks at either list regardless of fileType; uploadMultipart then reads
            // only the list that fileType points to.
            if ((imageList != null && imageList.size() > 0) || audioDocumentPath.size() > 0) {
              // From API 28 the upload needs the FOREGROUND_SERVICE permission.
              // onPermissionsGranted has no branch for this request code, so after a grant the
              // user must tap send again.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.FOREGROUND_SERVICE)) {
                  uploadMultipart(getActivity(), mainObj);
                } else {
                  EasyPermissions.requestPermissions(ReplyMessageDialog.this,
                      "This service is needed to send media.",
                      FOREGROUND_SERVICE,
                      Manifest.permission.FOREGROUND_SERVICE);
                }
              } else {
                uploadMultipart(getActivity(), mainObj);
              }
            } else {
              // Only messages without attachments take this path.
              callAPI(mainObj);
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });

    tvAttachment.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        selectFile();
      }
    });

    tvPreview.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        List<String> mediaPathList = new ArrayList<>();
        // Image and video previews use the picker's Image paths, while audio and document previews
        // copy the path list. Any other fileType sends an empty list.
        if (fileType.equalsIgnoreCase("image") || fileType.equalsIgnoreCase("video")) {
          for (Image image : imageList) {
            mediaPathList.add(image.getPath());
          }
        } else if (fileType.equalsIgnoreCase("audio") || fileType.equalsIgnoreCase("document")) {
          mediaPathList = new ArrayList<>(audioDocumentPath);
        }

        // The host activity must be a MainActivity, or this cast throws.
        FragmentTransaction fragmentTransaction = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
        // Removing an earlier "dialog1" fragment keeps only one preview on screen; the back-stack
        // entry lets back close it.
        if (prev != null) {
          fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);

        // Static fields hand data to MediaPreview. Request code 12 with this dialog as target
        // brings control back to onActivityResult, which reads the pruned list from the same
        // static field.
        MediaPreview.mediaPathList = mediaPathList;
        MediaPreview.mediaType = fileType;
        MediaPreview dialog = new MediaPreview();
        dialog.setTargetFragment(ReplyMessageDialog.this, 12);
        dialog.show(fragmentTransaction, "dialog1");
      }
    });
  }

  private void uploadMultipart(final Context context, JSONObject mainObj) {

    try {

      //Creating a multi part request
      List<String> uploadedfile = new ArrayList<>();

      // The upload goes to Constant.URL plus "upload_multimedia", with at most one retry, and
      // shows a system notification built by getNotificationConfig.
      MultipartUploadRequest request =
          new MultipartUploadRequest(context, Constant.URL + "upload_multimedia")
              .setNotificationConfig(getNotificationConfig("Sending Message Reply"))
              .addHeader("Authorization", pref.getBase64string())
              .addHeader("Content-Type", "application/json")
              .addHeader("Accept", "application/json")
              .addHeader("x-location", pref.strGetLocation())
              .addHeader("x-device-info", pref.getDeviceInfo())
              .setMaxRetries(1);

      boolean isAttached = false;
      if (fileType.equalsIgnoreCase("image") || fileType.equalsIgnoreCase("video")) {

        if (imageList.size() > 0) {
          // "filesCount" tells the server how many "file" parts follow, so every file is added
          // under the same field name.
          request.addParameter("filesCount", String.valueOf(imageList.size()));

          for (Image image : imageList) {
            String filePath = image.getPath();
            // Characters other than letters, digits, underscore, dot, comma and hyphen become
            // underscores. For example, "/sdcard/My Photo (1).jpg" becomes "My_Photo__1_.jpg".
            String filename = filePath.substring(filePath.lastIndexOf("/") + 1).replaceAll("[^a-zA-Z_0-9.,\\-]", "_");
            int no = ImageUtility.getNumberOfFile(filePath, filename);
            // When ImageUtility.getNumberOfFile returns a positive n, it is inserted before the
            // extension. For example, n = 2 turns "My_Photo__1_.jpg" into "My_Photo__1_-2.jpg".
            if (no > 0) {
              String extname = "." + Utils.getExtension(filename);
              filename = Utils.getNameWithoutExtension(filename);
              filename = filename + "-" + no + extname;
            }
            //Adding file
            request.addFileToUpload(filePath, "file", filename);
            uploadedfile.add(filePath);
          }
        }
        // It is set for any image or video fileType, even if the list is empty, so the upload
        // still starts.
        isAttached = true;
      } else if (fileType.equalsIgnoreCase("Audio") || fileType.equalsIgnoreCase("Document")) {

        if (audioDocumentPath.size() > 0) {
          request.addParameter("filesCount", String.valueOf(audioDocumentPath.size()));
          //Adding files
          for (String path : audioDocumentPath) {

            // Sanitised and numbered the same way as images.
            String filename = path.substring(path.lastIndexOf("/") + 1).replaceAll("[^a-zA-Z_0-9.,\\-]", "_");
            int no = ImageUtility.getNumberOfFile(path, filename);
            if (no > 0) {
              String extname = "." + Utils.getExtension(filename);
              filename = Utils.getNameWithoutExtension(filename);
              filename = filename + "-" + no + extname;
            }
            //Adding file
            request.addFileToUpload(path, "file", filename);
            uploadedfile.add(path);
          }
        }
        isAttached = true;

      } else {
        // With no recognised fileType, nothing is uploaded and the dialog stays open.
        Utils.showToast(getActivity(), "No File Selected");
      }

      if (isAttached) {
        Bundle extras = new Bundle();
        // The original file paths, not the sent names, go to the receiver under "Extras".
        extras.putStringArrayList("Extras", new ArrayList<>(uploadedfile));
        String mUploadID = request.startUpload();
        uploadReceiver.setmAPIBody(mainObj.toString());
        // This URL is given without the Constant.URL prefix, unlike the one callAPI builds, and
        // its log action reads "Reply%20Notice".
        uploadReceiver.setUrlApi("school_notification/lg?" + userActivityLogUrl(pref.getUserId(), "Notification", "Reply%20Notice"));
        uploadReceiver.setUploadID(mUploadID);
        uploadReceiver.setExtras(extras);
        uploadStarted = true;
        Utils.showToast(getActivity(), "Replying Notification....\nPlease check progress on notification bar.");
        // The dialog closes right after starting, and the result is reported through the
        // notification.
        dismiss();
      }

    } catch (Exception exc) {
      // A failure while building the request is only logged, and the dialog stays open without a
      // message.
      Log.e("AndroidUploadService", exc.getMessage(), exc);
    }
  }

  private void callAPI(JSONObject mainObj) {

    // Its only caller runs it when both attachment lists are empty, so this flag is always true
    // here.
    boolean isServiceBG = ((imageList == null || imageList.size() <= 0) && (audioDocumentPath.size() <= 0));

    HashMap<String, String> map = new HashMap<>();
    map.put("url", Constant.URL + "school_notification/lg?" + userActivityLogUrl(pref.getUserId(), "Notification", "Reply%20Message"));
    map.put("body", mainObj.toString());
    new ParseController(getActivity(), ParseController.HttpMethod.POST, map, isServiceBG,
        getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

      @Override
      public void onSuccess(String result) {

        // The response can arrive after the dialog is gone; isAdded avoids touching a detached
        // fragment.
        if (isAdded()) {
          try {
            JSONObject json = new JSONObject(result);
            // A reply containing "status" is shown as a toast. Any other JSON, or a body that is
            // not JSON at all, is shown as a success alert.
            if (json.has("status")) {
              Utils.showToast(getActivity(), json.optString("status"));
            } else {
              displaySuccessAlert(result);
            }

          } catch (Exception e) {
            displaySuccessAlert(result);
            e.printStackTrace();
          }
          // It dismisses after either branch, including the parse-failure path.
          dismiss();
        }
      }

      @Override
      public void onFailed(String result) {
        // There is no isAdded check on failure, and the dialog stays open so the user can retry.
        displayErrorAlert(result);
      }
    });
  }

  private UploadNotificationConfig getNotificationConfig(String uploadTitle) {

    UploadNotificationConfig config = new UploadNotificationConfig();
    Intent intent = new Intent(getActivity(), MainActivity.class);
    PendingIntent clickintent = PendingIntent.getActivity(getActivity(), 1,
        intent, PendingIntent.FLAG_UPDATE_CURRENT);

    config.setTitleForAllStatuses(uploadTitle).setRingToneEnabled(true);

    // The [[...]] tokens are placeholders that the upload service fills with live counts, rate,
    // progress and elapsed time.
    config.getProgress().message = "Uploaded [[UPLOADED_FILES]] of [[TOTAL_FILES]] at [[UPLOAD_RATE]] - [[PROGRESS]]";
    config.getProgress().iconResourceID = R.drawable.ic_launcher;
    config.getProgress().iconColorResourceID = R.color.head_bottom_blue_color;
    config.getCompleted().message = "Notification sent successfully in [[ELAPSED_TIME]]";
    config.getCompleted().iconResourceID = R.drawable.blue_check;
    config.getCompleted().iconColorResourceID = Color.WHITE;
    config.getError().message = "Error while uploading";
    config.getError().iconResourceID = R.drawable.black_cancel;
    config.getError().iconColorResourceID = Color.WHITE;
    return config;
  }

  /**
   * Rebuilds the attachment label from existing state. The chosen list must hold at least one
   * item, since get(0) is used when it has one.
   */
  private void setPreview() {

    if (fileType.equalsIgnoreCase("image") || fileType.equalsIgnoreCase("video")) {
      if (imageList.size() > 1) {
        if (fileType.equalsIgnoreCase("image")) {
          picturePath = imageList.size() + " Images selected";
        } else {
          picturePath = imageList.size() + " Videos selected";
        }
        tvAttachedName.setText(picturePath);
      } else {
        picturePath = imageList.get(0).getPath();
        // substring from the last "/" keeps the slash, so "/a/b.jpg" shows "/b.jpg".
        tvAttachedName.setText(picturePath.substring(picturePath.lastIndexOf("/")));
      }

    } else if (fileType.equalsIgnoreCase("audio") || fileType.equalsIgnoreCase("document")) {
      if (audioDocumentPath.size() > 1) {
        if (fileType.equalsIgnoreCase("audio")) {
          picturePath = audioDocumentPath.size() + " Audio Files selected";
        } else {
          picturePath = audioDocumentPath.size() + " Documents selected";
        }
        tvAttachedName.setText(picturePath);
      } else {
        picturePath = audioDocumentPath.get(0);
        tvAttachedName.setText(picturePath.substring(picturePath.lastIndexOf("/")));
      }
    }

    Log.w("mediaPathList", fileType);

    tvPreview.setVisibility(View.VISIBLE);
  }

  private void selectFile() {

    // Options are matched by their text, so the labels here must equal those compared in onClick.
    final CharSequence[] options = {"Select Image", "Select Video", getString(R.string.select_document),
        getString(R.string.remove), getString(R.string.cancel)};
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getString(R.string.add_attachment));
    builder.setItems(options, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int item) {

        // Each picker first needs both storage permissions. Request codes 102, 114 and 112 tie the
        // grant callback back to the right picker.
        String[] pmsStorage = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (options[item].equals("Select Image")) {
          if (!EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
              || !EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(ReplyMessageDialog.this, getString(R.string.rationale_memory), 102, pmsStorage);
          } else {
            imageIntent();
          }
        } else if (options[item].equals("Select Video")) {

          if (!EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
              || !EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(ReplyMessageDialog.this, getString(R.string.rationale_memory), 114, pmsStorage);
          } else {
            videoIntent();
          }
        } else if (options[item].equals(getString(R.string.select_document))) {

          if (!EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
              || !EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(ReplyMessageDialog.this, getString(R.string.rationale_memory), 112, pmsStorage);
          } else {
            // ACTION_OPEN_DOCUMENT exists only from API 19, so older devices open nothing.
            if (Build.VERSION.SDK_INT >= 19) {
              documentIntent();
            }
          }
        } else if (options[item].equals(getString(R.string.remove))) {
          // Remove clears every attachment field, so the send path sees no media.
          imageList = null;
          audioDocumentPath.clear();
          picturePath = "";
          fileType = "";
          tvAttachedName.setText("");
          tvPreview.setVisibility(View.GONE);
          dialog.dismiss();
        } else if (options[item].equals(getString(R.string.cancel))) {
          dialog.dismiss();
        }
      }
    });
    builder.show();
  }

  private void imageIntent() {

    // Opens a gallery picker limited to 10 images with no camera; the result returns to
    // onActivityResult under 102.
    ImagePicker.create(this)
        .showCamera(false)
        .limit(10)
        .includeVideo(false)
        .folderMode(true)
        .toolbarFolderTitle("Gallery")
        .toolbarImageTitle("Tap to select")
        .start(102);
  }

  private void videoIntent() {

    // Allows one video only; the result returns under 114 and still arrives as a list of Image
    // objects.
    ImagePicker.create(this)
        .showCamera(false)
        .limit(1)
        .includeVideo(true)
        .folderMode(true)
        .onlyVideo(true)
        .toolbarFolderTitle("Videos")
        .toolbarImageTitle("Tap to select")
        .start(114);
  }

  private void documentIntent() {

    Intent intent = new Intent();
    // Several documents can be chosen. With more than one, they arrive as ClipData; with one, they
    // arrive in getData, and case 112 handles both.
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    intent.setType("*/*");
    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
    startActivityForResult(Intent.createChooser(intent, "Select Document"), 112);
  }

  /**
   * Uses request code 113, whose result is read as a single getData URI.
   */
  private void audioIntent() {

    Intent intent = new Intent();
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    intent.setType("audio/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(Intent.createChooser(intent, "Select Audio"), 113);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // EasyPermissions turns the raw result into calls to onPermissionsGranted or
    // onPermissionsDenied on this fragment.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {

    // Each grant reopens the picker that asked, matched by the same request code passed to
    // requestPermissions.
    if (requestCode == 114) {
      videoIntent();
    }

    if (requestCode == 102) {
      imageIntent();
    }

    if (requestCode == 112) {
      documentIntent();
    }

    if (requestCode == 113) {
      audioIntent();
    }
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {

    String[] pmsStorage = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    // A denied storage request is asked again once, through this dialog so that a grant opens
    // the picker; a second denial ends the asking.
    boolean askAgain = !storageAskedAgain;
    storageAskedAgain = askAgain;
    if (askAgain && requestCode == 114) {
      EasyPermissions.requestPermissions(this, getString(R.string.rationale_memory), 114, pmsStorage);
    }

    if (askAgain && requestCode == 102) {
      EasyPermissions.requestPermissions(this, getString(R.string.rationale_memory), 102, pmsStorage);
    }

    if (askAgain && requestCode == 112) {
      EasyPermissions.requestPermissions(this, getString(R.string.rationale_memory), 112, pmsStorage);
    }

    if (requestCode == 113) {
      EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_memory), 112, pmsStorage);
    }

    // On API 28 and above, a denied foreground-service request is asked again on every denial,
    // without the toggle the storage codes use.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && requestCode == FOREGROUND_SERVICE) {
      EasyPermissions.requestPermissions(getActivity(), "This service is needed to send media." ,
          FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE);
    }

    // After a "don't ask again" denial, the app settings screen is offered, because normal
    // requests no longer show.
    if (EasyPermissions.somePermissionPermanentlyDenied(getActivity(), perms)) {
      new AppSettingsDialog.Builder(getActivity()).build().show();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent result) {

    super.onActivityResult(requestCode, resultCode, result);
    switch (requestCode) {

      case 102:
        // A null result, such as when the picker is cancelled, clears every attachment, including
        // one picked earlier.
        if (result != null) {
          // A new image pick replaces imageList but leaves audioDocumentPath as it was; fileType
          // set to "Image" makes later steps ignore the old paths.
          imageList = ImagePicker.getImages(result);
          if (imageList.size() > 1) {
            picturePath = imageList.size() + " Images selected";
            tvAttachedName.setText(picturePath);
            fileType = "Image";
          } else {
            picturePath = imageList.get(0).getPath();
            fileType = "Image";
            tvAttachedName.setText(picturePath.substring(picturePath.lastIndexOf("/")));
          }
          tvPreview.setVisibility(View.VISIBLE);
        } else {
          imageList = null;
          audioDocumentPath.clear();
          picturePath = "";
          fileType = "";
          tvAttachedName.setText("");
          tvPreview.setVisibility(View.GONE);
        }
        break;

      case 112:
        if (result != null) {
          audioDocumentPath.clear();
          // With several documents picked, each ClipData URI is resolved to a path, and the label
          // shows the count. A ClipData with one item still reads "1 Documents selected".
          if (result.getClipData() != null) {
            int count = result.getClipData().getItemCount();
            picturePath = count + " Documents selected";
            fileType = "Document";
            tvAttachedName.setText(picturePath);
            for (int i = 0; i < count; i++) {
              Uri uri = result.getClipData().getItemAt(i).getUri();
              String mediaPath = ImageUtility.getKitkatMediaPath(getActivity(), uri);
              audioDocumentPath.add(mediaPath);
            }
          } else {
            Uri uri = result.getData();
            // A result without ClipData or URI leaves the list empty while still showing the
            // preview link.
            if (uri != null) {
              picturePath = ImageUtility.getKitkatMediaPath(getActivity(), uri);
              audioDocumentPath.add(picturePath);
              tvAttachedName.setText(picturePath.substring(picturePath.lastIndexOf("/")));
              fileType = "Document";
            }
          }
          tvPreview.setVisibility(View.VISIBLE);
        } else {
          imageList = null;
          audioDocumentPath.clear();
          picturePath = "";
          fileType = "";
          tvAttachedName.setText("");
          tvPreview.setVisibility(View.GONE);
        }
        break;

      case 113:
        if (result != null) {
          audioDocumentPath.clear();
          Uri uri = result.getData();
          if (uri != null) {
            picturePath = ImageUtility.getKitkatMediaPath(getActivity(), uri);
            audioDocumentPath.add(picturePath);
            fileType = "Audio";
            tvAttachedName.setText(picturePath.substring(picturePath.lastIndexOf("/")));
            tvPreview.setVisibility(View.VISIBLE);
          } else {
            imageList = null;
            audioDocumentPath.clear();
            picturePath = "";
            tvAttachedName.setText("");
            tvPreview.setVisibility(View.GONE);
          }
        }
        break;

      case 114:
        if (result != null) {
          // The result is read the same way as images, but fileType is set to "Video".
          imageList = ImagePicker.getImages(result);
          if (imageList.size() > 1) {
            picturePath = imageList.size() + " Videos selected";
            tvAttachedName.setText(picturePath);
            fileType = "Video";
          } else {
            picturePath = imageList.get(0).getPath();
            fileType = "Video";
            tvAttachedName.setText(picturePath.substring(picturePath.lastIndexOf("/")));
          }
          tvPreview.setVisibility(View.VISIBLE);
        } else {
          imageList = null;
          audioDocumentPath.clear();
          picturePath = "";
          fileType = "";
          tvAttachedName.setText("");
          tvPreview.setVisibility(View.GONE);
        }
        break;


      // Returned from MediaPreview with the remaining media paths
      case 12:
        if (MediaPreview.mediaPathList.size() == 0) {
          imageList = null;
          audioDocumentPath.clear();
          picturePath = "";
          fileType = "";
          tvAttachedName.setText("");
          tvPreview.setVisibility(View.GONE);

        } else if ((fileType.equalsIgnoreCase("image") || fileType.equalsIgnoreCase("video"))
            && MediaPreview.mediaPathList.size() != imageList.size()) {

          List<Image> imgList = new ArrayList<>();
          for (String path : MediaPreview.mediaPathList) {
            for (Image image : imageList) {
              if (path.equalsIgnoreCase(image.getPath())) {
                imgList.add(image);
              }
            }
          }

          imageList = new ArrayList<>(imgList);
          if (imageList.size() > 1) {
            if (fileType.equalsIgnoreCase("image")) {
              picturePath = imageList.size() + " Images selected";
            } else {
              picturePath = imageList.size() + " Videos selected";
            }
            tvAttachedName.setText(picturePath);

          } else {
            picturePath = imageList.get(0).getPath();
            tvAttachedName.setText(picturePath.substring(picturePath.lastIndexOf("/")));
          }

        } else if (fileType.equalsIgnoreCase("audio") || fileType.equalsIgnoreCase("document")
            && MediaPreview.mediaPathList.size() != audioDocumentPath.size()) {

          // The list is replaced with the paths returned from the preview, and the label is
          // recomputed from the new count.
          audioDocumentPath.clear();
          for (String path : MediaPreview.mediaPathList) {
            audioDocumentPath.add(path);
          }

          if (audioDocumentPath.size() > 1) {
            if (fileType.equalsIgnoreCase("audio")) {
              picturePath = audioDocumentPath.size() + " Audio Files selected";
            } else {
              picturePath = audioDocumentPath.size() + " Documents selected";
            }
            tvAttachedName.setText(picturePath);

          } else {
            picturePath = audioDocumentPath.get(0);
            tvAttachedName.setText(picturePath.substring(picturePath.lastIndexOf("/")));
          }
        }

        // Clearing the static field avoids reusing the list on the next preview; MediaPreview must
        // set it again before this case runs.
        MediaPreview.mediaPathList = null;
        break;
    }
  }
}

/*
 * Builds one message's detail view from the static strComment, replyMap and fromUI fields, which
 * the caller sets before showing the dialog. The caller's label is read once into an instance
 * field and saved across re-creation, while fromUI is cleared right after it is read. The row
 * decides the single action button. An inbound-message row gets Reply, which swaps in a
 * ReplyMessageDialog; otherwise a "School Notice" caller gets New Notice, which stores the text in
 * preferences and notifies the target fragment.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Shows the full text of one message or notification from the inbox and notification-history
 * screens: strComment (the text), replyMap (the row) and fromUI (the calling screen's label, e.g.
 * "Message Inbox", "My Messages", "School Notice"). A message received from a parent (a row with
 * Inbound_Message_Log_Identifier) can be answered: Reply opens ReplyMessageDialog with the row as
 * its "replyMap" argument. From "School Notice", New Notice reports to the target fragment (request
 * 1122), which then opens a new school notice filled with this notice's text.
 */
public class SchoolNotificationCommentDialog extends BaseDialogFragment {

    public static String strComment;
    public static HashMap<String, String> replyMap;
    /**
     * Cleared once read, because some callers never set it.
     */
    public static String fromUI;

    /**
     * Kept per instance, so rebuilding the view on the same instance still has the label after
     * fromUI has been cleared.
     */
    private String label;

    public static DialogFragment newInstance() {
        SchoolNotificationCommentDialog frag = new SchoolNotificationCommentDialog();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detailsdialog, container, false);
        // Lookup order is the instance field, then the saved "fromUILabel", then the static. After
        // the fragment is re-created, the saved label is preferred over whatever fromUI now holds.
        if (label == null) {
            label = savedInstanceState != null ? savedInstanceState.getString("fromUILabel") : fromUI;
        }
        final String strFrom = getText(label);
        fromUI = null;
        // A null replyMap becomes an empty map, so the lookups below return nothing and neither
        // the Date row nor Reply applies.
        final HashMap<String, String> map = replyMap != null ? replyMap : new HashMap<>();

        ((TextView) view.findViewById(R.id.tvtitle)).setText(strFrom.length() > 0 ? strFrom : "Message");
        TextView tvMessage = view.findViewById(R.id.tvmessage);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText(getText(strComment));

        LinearLayout llitems = view.findViewById(R.id.llitemsrevenue);
        addFilledRow(inflater, llitems, "From", map.get("Sender"));
        addFilledRow(inflater, llitems, "To", map.get("Reciever"));
        addFilledRow(inflater, llitems, "Channel", map.get("Message_Channel"));
        addFilledRow(inflater, llitems, "Type", map.get("Notification_Type"));
        addFilledRow(inflater, llitems, "Sent By", map.get("Created_By"));
        // When a row has both "Date" and "Created_Datetime", "Date" wins and only one Date row is
        // added.
        if (map.containsKey("Date")) {
            addFilledRow(inflater, llitems, "Date", Utils.getDateForAPP(map.get("Date")));
        } else if (map.containsKey("Created_Datetime")) {
            addFilledRow(inflater, llitems, "Date", Utils.getDateForAPP(map.get("Created_Datetime")));
        }

        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());

        Button btnAction = view.findViewById(R.id.btnupdate);
        // Reply is checked first, so an inbound row shown from "School Notice" gets Reply, not New
        // Notice.
        if (getText(map.get("Inbound_Message_Log_Identifier")).trim().length() > 0) {
            btnAction.setText("Reply");
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setOnClickListener(v -> {
                dismiss();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Removes any dialog already shown under "dialog1" before the new one reuses that
                // tag. The back stack entry lets Back undo the swap.
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog1");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                Bundle args = new Bundle();
                // The same map, possibly the empty default, travels as a Serializable argument;
                // HashMap implements Serializable.
                args.putSerializable("replyMap", map);
                ReplyMessageDialog replyMessageDialog = new ReplyMessageDialog();
                replyMessageDialog.setArguments(args);
                replyMessageDialog.show(ft, "dialog1");
            });
        } else if (strFrom.equalsIgnoreCase("School Notice")) {
            btnAction.setText("New Notice");
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setOnClickListener(v -> {
                // The text is stored before the target is notified, so it is already in
                // preferences when the target handles request 1122.
                new UserPreference(getActivity()).setSchoolNotificationCopyMessage(getText(strComment));
                dismiss();
                // Without a target fragment, the text is still stored, but no screen is told.
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                }
            });
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fromUILabel", label);
    }
}

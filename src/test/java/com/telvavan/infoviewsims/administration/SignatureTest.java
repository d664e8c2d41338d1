/*
 * Drives the approver-signature screen through its two refusals and one success. A submit with no
 * drawn signature is refused with the no_signature toast. After a stroke is drawn on the pad
 * dialog, a submit with no role gets the no_role toast. Only with a role chosen is a new
 * authorized-signature record stored, detected by comparing the record count before and after.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.ApprovedSignatureFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Register an approver's signature (drawn on the pad, with a role). */
public class SignatureTest extends AdminTestBase {

    @Test
    public void signatureWithRoleIsStored() {
        ApprovedSignatureFragment f = open(R.id.btnapproversignature);
        View v = f.getView();
        Spinner role = v.findViewById(R.id.spnrole);
        // Waits for more than two roles so that position 1 below is a loaded entry. The position
        // left selected at the start is refused as no role.
        TestApp.waitUntil(() -> role.getCount() > 2);
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.no_signature), TestApp.toast());
        v.findViewById(R.id.imgviewsignature).performClick();
        Dialog pad = ShadowDialog.getLatestDialog();
        // The pad must be laid out with a nonzero width before touch events can land inside it.
        TestApp.waitUntil(() -> pad.findViewById(R.id.signatureView).getWidth() > 0);
        View sig = pad.findViewById(R.id.signatureView);
        long t = SystemClock.uptimeMillis();
        // A down, move and up sequence at rising event times draws one stroke from (10,10) to
        // (80,60), enough for the pad to hold a signature.
        sig.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        sig.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80f, 60f, 0));
        sig.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 80f, 60f, 0));
        pad.findViewById(R.id.done).performClick();
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.no_role), TestApp.toast());
        // Counts records before the submit, so the wait below detects the new one whatever was
        // stored earlier.
        int before = records("school/authorized_signature").size();
        role.setSelection(1);
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> records("school/authorized_signature").size() > before);
        JsonObject s = TestApp.last("school/authorized_signature");
        assertEquals(role.getItemAtPosition(1).toString(), s.get("Role").getAsString());
        // Only the length of the stored content is checked: over 20 characters shows that a
        // non-empty drawing was encoded.
        assertTrue(s.get("Signature_Content").getAsString().length() > 20);
        assertEquals(1, s.get("User_Identifier").getAsInt());
        assertEquals("Ama Mensah", s.get("Name").getAsString()); // the screen shows the signer's name
    }
}

/*
 * Shows the share dialog twice over a set-up main activity and checks both routes it offers. The
 * SMS button starts the contacts list with the invitation in the "smsMessage" extra. The share
 * button starts a chooser whose wrapped text intent carries the subject and the invitation. The
 * repository gets the application context before the activity is built.
 */
package com.alvovan.lib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alvovan.lib.MainActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.invitebysms.ContactsListActivity;
import com.alvovan.lib.repository.Repository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    @Test
    public void theAppIsSharedBySmsOrThroughTheSystemShare() {
        Repository.initWithContext(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected invitation is the subject string, a newline, then the link string, and both
        // routes must carry exactly this text.
        String invitation = main.getString(R.string.share_app_subject) + "\n" + main.getString(R.string.share_app_link);

        ShareDialog share = new ShareDialog();
        share.show(main.getFragmentManager(), "ShareDialog");
        // Idling the main looper runs the pending fragment transaction, so the dialog exists
        // before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        share.getDialog().findViewById(R.id.inviteBySmsBtn).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsListActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals(invitation, sms.getStringExtra("smsMessage"));

        // A fresh dialog is needed for the second route, because the first one was already shown
        // and clicked.
        share = new ShareDialog();
        share.show(main.getFragmentManager(), "ShareDialog");
        shadowOf(Looper.getMainLooper()).idle();
        share.getDialog().findViewById(R.id.shareBtn).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The system share arrives as a chooser, and the text intent it offers sits inside it
        // under EXTRA_INTENT.
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_app_subject), text.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(invitation, text.getStringExtra(Intent.EXTRA_TEXT));
    }
}

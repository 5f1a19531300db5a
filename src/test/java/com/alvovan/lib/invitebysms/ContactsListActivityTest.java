/*
 * Opens the contacts list on a two-row fake phone cursor, with an invitation in its intent, and
 * presses its send button twice. With no row checked nothing is sent and the activity stays open.
 * With the second row checked the invitation goes out as a multipart SMS to that row's number, the
 * sent toast appears and the activity finishes. A dynamic proxy registered as the "isms" service
 * lets SmsManager complete its service lookup.
 */
package com.alvovan.lib.invitebysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;

import com.alvovan.lib.R;
import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {

    @Test
    public void theCheckedContactsGetTheInvitationAndNoneCheckedSendsNothing() {
        // a phone with an SMS service: SmsManager asks it for the subscription to send with (Robolectric has none)
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null));
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        contacts.setResults(new Object[][]{{"Anna", "555-0101"}, {"Bob", "555-0102"}});
        // The content resolver returns this cursor for the phone content URI, so the list shows
        // these two rows.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, contacts);
        String message = "Check out this game - My fish http://www.kidsgames.example/games/zoo7a1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsListActivity.class).putExtra("smsMessage", message);
        ContactsListActivity contactsList = Robolectric.buildActivity(ContactsListActivity.class, intent).setup().get();
        // The shadow records the last multipart message sent through the default SmsManager.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        contactsList.findViewById(R.id.contactsSendButton).performClick();
        // Null here means no message was sent at all.
        assertNull(sms.getLastSentMultipartTextMessageParams());
        assertFalse(contactsList.isFinishing());

        // Position 1 is the second cursor row, so its number must be the destination.
        contactsList.getListView().setItemChecked(1, true);
        contactsList.findViewById(R.id.contactsSendButton).performClick();
        assertEquals("555-0102", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The parts are joined back together because a long message may be split across several of
        // them.
        assertEquals(message, String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
        assertEquals(contactsList.getString(R.string.invite_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(contactsList.isFinishing());
    }
}

/*
 * Shows the device's phone numbers as a multiple-choice list sorted by contact name. The send
 * button texts the invitation from the intent extra to every checked number. The list rows and
 * mNumbers are filled in the same loop, so a list position is also an index into mNumbers.
 */
package com.alvovan.lib.invitebysms;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.alvovan.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone contacts; the checked ones get the invitation SMS given in the "smsMessage" extra.
 */
public class ContactsListActivity extends ListActivity {

    public static final String EXTRA_SMS_MESSAGE = "smsMessage";

    /**
     * Index i holds the number shown in list row i. This holds only because both lists are built
     * together.
     */
    private final List<String> mNumbers = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_list_activity);

        List<String> rows = new ArrayList<String>();
        // The phone data table has one row per number, so a contact with two numbers appears
        // twice.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // A null cursor leaves the list empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "\n" + cursor.getString(1));
                mNumbers.add(cursor.getString(1));
            }
            cursor.close();
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));

        findViewById(R.id.contactsSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvitations();
            }
        });
    }

    private void sendInvitations() {
        String message = getIntent().getStringExtra(EXTRA_SMS_MESSAGE);
        SmsManager smsManager = SmsManager.getDefault();
        // Holds only positions whose checked state was ever set: keyAt is the list position and
        // valueAt tells whether it is still checked.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        int sent = 0;
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                // divideMessage splits a long text into parts so it can be sent as multipart. No
                // sent or delivery intents are passed, so send failures are not reported back
                // here.
                smsManager.sendMultipartTextMessage(mNumbers.get(checked.keyAt(i)), null,
                        smsManager.divideMessage(message), null, null);
                sent++;
            }
        }
        // When nothing is checked, no toast is shown and the screen stays open.
        if (sent > 0) {
            Toast.makeText(this, R.string.invite_sent, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}

package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.zalrebex.teamchatsdk.adapter.EditMemberAdapter;
import com.zalrebex.teamchatsdk.entity.Contact;

import java.util.ArrayList;

/**
 * Lets the user drop contacts from the "participants" picked for a new conversation or group.
 * Back, home and done all return RESULT_OK with the remaining contacts under
 * "removed_participants", which the caller takes as its new selection.
 */
public class EditContactMemberListActivity extends PrivateBaseActivity {

    private EditMemberAdapter mEditMemberAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.edit_contact_member_list);
        setHomeButtonEnable(false);
        setTitle(getString(R.string.edit_members_screen_title));

        ArrayList<Contact> participants = getIntent().getParcelableArrayListExtra("participants");
        if (participants == null) {
            participants = new ArrayList<>();
        }
        mEditMemberAdapter = new EditMemberAdapter(this, participants);
        ((ListView) findViewById(R.id.edit_member_list)).setAdapter(mEditMemberAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_group_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home || id == R.id.action_edit_done) {
            returnEditedList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        returnEditedList();
    }

    private void returnEditedList() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("removed_participants", mEditMemberAdapter.getEditContactList());
        setResult(RESULT_OK, intent);
        finish();
    }
}

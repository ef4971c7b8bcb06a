package com.zalrebex.teamchat;

import com.zalrebex.teamchatsdk.ChatRoomsListActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SignUpTest extends AppTest {

    @Test
    public void signsUpByEmail() throws Exception {
        ChatRoomsListActivity rooms = signUp("ann@example.com", "Ann");
        assertNotNull(rooms);
        assertEquals("Ann", server.userByEmail("ann@example.com").name);
    }
}

/*
 * Turns the contacts into a JSON array of name and e-mail pairs and posts it with
 * InviteUsingEmailAPI. Each outcome of that request becomes one call on the caller's completion
 * handler. Success depends on the reply's "status" field, not only on the request completing, and
 * every other path reports false with a short error text. A null handler is allowed, since done
 * checks for it.
 */
package com.zalrebex.teamchatsdk.sdk;

import android.content.Context;

import com.zalrebex.teamchatsdk.entity.ResponseError;
import com.zalrebex.teamchatsdk.network.InviteUsingEmailAPI;
import com.zalrebex.teamchatsdk.network.OnAPIResponseListener;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the SDK's invitations through the same e-mail invite request the invite screen uses.
 */
public class TeamchatInviteHelper {

    /**
     * Each contact goes as {"name", "email"}. The handler gets true with the server's reply when
     * its "status" is "Success", otherwise false with the reply's "message".
     */
    public static void inviteContacts(ArrayList<Teamchat.TeamchatInviteContact> inviteContacts,
                                      final Teamchat.TeamchatCompletionHandler handler, Context context) {
        JSONArray invitedMembers = new JSONArray();
        // If building an entry throws, the loop stops there and the members added before it are
        // still sent.
        try {
            for (Teamchat.TeamchatInviteContact contact : inviteContacts) {
                invitedMembers.put(new JSONObject().put("name", contact.name).put("email", contact.emailID));
            }
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
        }

        new InviteUsingEmailAPI(context, invitedMembers, new OnAPIResponseListener() {
            @Override
            public void onSuccess(Object dataModel) {
                JSONObject response;
                try {
                    // The data model is parsed again from its string form, and a reply that cannot
                    // be parsed is reported as "failed".
                    response = new JSONObject(dataModel.toString());
                } catch (Exception e) {
                    DebugUtility.printStackTrace(e);
                    done(handler, false, "failed", null);
                    return;
                }
                // For example, the reply {"status":"Failure","message":"x"} reaches the handler as
                // (false, "x", null).
                if ("Success".equals(response.optString("status"))) {
                    done(handler, true, null, response.toString());
                } else {
                    done(handler, false, response.optString("message"), null);
                }
            }

            @Override
            public void onError(Object error) {
                // Only a ResponseError supplies its own message; any other error object is
                // reported as "error".
                done(handler, false, error instanceof ResponseError ? ((ResponseError) error).getMessage() : "error", null);
            }

            @Override
            public void onFailure(Object dataModel) {
                done(handler, false, "failed", null);
            }

            // No handler call here, so the handler only hears final outcomes.
            @Override
            public void onLoadingStart() {
            }

            @Override
            public void onCancel() {
                done(handler, false, "canceled", null);
            }

            @Override
            public void onConnectionFailure() {
                done(handler, false, "Connection failure", null);
            }
        }).start();
    }

    /**
     * Argument order follows onTeamchatCompletion: the error text comes third and the success
     * message fourth.
     */
    private static void done(Teamchat.TeamchatCompletionHandler handler, boolean success, String error, String message) {
        if (handler != null) {
            handler.onTeamchatCompletion(success, error, message);
        }
    }
}

// Stand-in for ChatMessageView (com.github.bassaer.chatmessageview): the writer of a chat message,
// written from the app's calls.
package com.github.bassaer.chatmessageview.model;

import android.graphics.Bitmap;

public class ChatUser {
    private final Integer id;
    private final String name;
    private final Bitmap icon;

    public ChatUser(Integer id, String name, Bitmap icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    /** The avatar shown beside the user's messages; may be null. */
    public Bitmap getIcon() {
        return icon;
    }
}

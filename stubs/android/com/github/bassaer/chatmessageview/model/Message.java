// Stand-in for ChatMessageView (com.github.bassaer.chatmessageview): one chat message (writer, text,
// side, time), written from the app's calls.
package com.github.bassaer.chatmessageview.model;

import java.util.Calendar;

public class Message {
    private ChatUser user;
    private boolean right;
    private String text;
    private boolean iconHidden;
    private Calendar sendTime;

    public String getText() {
        return text;
    }

    public void setUser(ChatUser user) {
        this.user = user;
    }

    public ChatUser getUser() {
        return user;
    }

    /** True for a message shown on the right (the user's own). */
    public boolean isRight() {
        return right;
    }

    public boolean isIconHidden() {
        return iconHidden;
    }

    public Calendar getSendTime() {
        return sendTime;
    }

    public static class Builder {
        private final Message message = new Message();

        public Builder setUser(ChatUser user) {
            message.user = user;
            return this;
        }

        public Builder setRight(boolean right) {
            message.right = right;
            return this;
        }

        public Builder setText(String text) {
            message.text = text;
            return this;
        }

        public Builder hideIcon(boolean hide) {
            message.iconHidden = hide;
            return this;
        }

        /** When the message was sent; the time of build() if not set. */
        public Builder setSendTime(Calendar time) {
            message.sendTime = time;
            return this;
        }

        public Message build() {
            if (message.sendTime == null) message.sendTime = Calendar.getInstance();
            return message;
        }
    }
}

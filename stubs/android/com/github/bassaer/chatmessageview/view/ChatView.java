// Stand-in for ChatMessageView (com.github.bassaer.chatmessageview): a chat screen part with the
// messages in a scrolling list (the user's own on the right, the other side's on the left, a date
// line where the day changes), an input box and a send button, written from the app's calls.
package com.github.bassaer.chatmessageview.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.bassaer.chatmessageview.model.ChatUser;
import com.github.bassaer.chatmessageview.model.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChatView extends LinearLayout {
    private final float dp;
    private final ScrollView scroll;
    private final LinearLayout list;
    private final EditText input;
    private final ImageButton sendButton;
    private final GradientDrawable sendBackground = new GradientDrawable();
    private final List<Message> messages = new ArrayList<>();

    private int rightBubbleColor = 0xFF4CAF50;
    private int leftBubbleColor = Color.WHITE;
    private int rightMessageTextColor = Color.WHITE;
    private int leftMessageTextColor = Color.BLACK;
    private int usernameTextColor = Color.DKGRAY;
    private int sendTimeTextColor = Color.DKGRAY;
    private int dateSeparatorColor = Color.DKGRAY;

    public ChatView(Context context) {
        this(context, null);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);

        scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        list.setPadding(px(8), px(8), px(8), px(8));
        scroll.addView(list);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        bar.setPadding(px(8), px(4), px(8), px(4));
        input = new EditText(context);
        input.setHint("Tulis pesan");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMaxLines(4);
        bar.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        sendButton = new ImageButton(context);
        sendButton.setImageResource(android.R.drawable.ic_menu_send);
        sendButton.setContentDescription("Kirim");
        sendBackground.setShape(GradientDrawable.OVAL);
        sendBackground.setColor(Color.GRAY);
        sendButton.setBackground(sendBackground);
        LayoutParams lp = new LayoutParams(px(44), px(44));
        lp.leftMargin = px(8);
        bar.addView(sendButton, lp);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRightBubbleColor(int color) {
        rightBubbleColor = color;
        redraw();
    }

    public void setLeftBubbleColor(int color) {
        leftBubbleColor = color;
        redraw();
    }

    public void setRightMessageTextColor(int color) {
        rightMessageTextColor = color;
        redraw();
    }

    public void setLeftMessageTextColor(int color) {
        leftMessageTextColor = color;
        redraw();
    }

    public void setUsernameTextColor(int color) {
        usernameTextColor = color;
        redraw();
    }

    public void setSendTimeTextColor(int color) {
        sendTimeTextColor = color;
        redraw();
    }

    public void setDateSeparatorColor(int color) {
        dateSeparatorColor = color;
        redraw();
    }

    public void setSendButtonColor(int color) {
        sendBackground.setColor(color);
        sendButton.invalidate();
    }

    public void setSendIcon(int resId) {
        sendButton.setImageResource(resId);
    }

    public void setOnClickSendButtonListener(OnClickListener listener) {
        sendButton.setOnClickListener(listener);
    }

    public void addTextWatcher(TextWatcher watcher) {
        input.addTextChangedListener(watcher);
    }

    public String getInputText() {
        return input.getText().toString();
    }

    public void setInputText(String text) {
        input.setText(text);
        input.setSelection(input.getText().length());
    }

    /** Adds a message the user sent; it sits on the side its Message says (the app: right). */
    public void send(Message message) {
        add(message);
    }

    /** Adds a message from the other side; it sits on the side its Message says (the app: left). */
    public void receive(Message message) {
        add(message);
    }

    private void add(Message message) {
        Message previous = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        messages.add(message);
        addRows(message, previous);
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.scrollTo(0, list.getHeight());
            }
        });
    }

    private void redraw() {
        list.removeAllViews();
        for (int i = 0; i < messages.size(); i++) {
            addRows(messages.get(i), i == 0 ? null : messages.get(i - 1));
        }
    }

    /** The message's row, after a date line when its day differs from the previous message's. */
    private void addRows(Message message, Message previous) {
        Calendar time = message.getSendTime();
        if (previous == null || !sameDay(previous.getSendTime(), time)) {
            TextView date = new TextView(getContext());
            date.setText(new SimpleDateFormat("dd MMM yyyy").format(time.getTime()));
            date.setTextColor(dateSeparatorColor);
            date.setTextSize(12);
            date.setGravity(Gravity.CENTER);
            date.setPadding(0, px(8), 0, px(4));
            list.addView(date, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        boolean right = message.isRight();
        ChatUser user = message.getUser();
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(right ? Gravity.END : Gravity.START);
        row.setPadding(0, px(4), 0, px(4));

        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(VERTICAL);
        box.setGravity(right ? Gravity.END : Gravity.START);
        if (user != null && user.getName() != null) {
            TextView name = new TextView(getContext());
            name.setText(user.getName());
            name.setTextColor(usernameTextColor);
            name.setTextSize(12);
            box.addView(name);
        }
        TextView bubble = new TextView(getContext());
        bubble.setText(message.getText());
        bubble.setTextColor(right ? rightMessageTextColor : leftMessageTextColor);
        bubble.setTextSize(15);
        bubble.setMaxWidth(px(260));
        bubble.setPadding(px(10), px(6), px(10), px(6));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(px(12));
        shape.setColor(right ? rightBubbleColor : leftBubbleColor);
        bubble.setBackground(shape);
        box.addView(bubble);
        TextView sent = new TextView(getContext());
        sent.setText(new SimpleDateFormat("HH:mm").format(time.getTime()));
        sent.setTextColor(sendTimeTextColor);
        sent.setTextSize(10);
        box.addView(sent);

        ImageView icon = null;
        if (!message.isIconHidden() && user != null && user.getIcon() != null) {
            icon = new ImageView(getContext());
            icon.setImageBitmap(user.getIcon());
        }
        LayoutParams iconLp = new LayoutParams(px(36), px(36));
        if (right) {
            row.addView(box);
            if (icon != null) {
                iconLp.leftMargin = px(6);
                row.addView(icon, iconLp);
            }
        } else {
            if (icon != null) {
                iconLp.rightMargin = px(6);
                row.addView(icon, iconLp);
            }
            row.addView(box);
        }
        list.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private int px(int dps) {
        return (int) (dps * dp);
    }
}

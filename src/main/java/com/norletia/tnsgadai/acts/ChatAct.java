/*
 * Runs a chat screen backed by the chat endpoints. onCreate loads the first page of messages via
 * getChats, and a Timer then calls getLastChat every 5 seconds to fetch messages from lastRefid
 * onward. Both feed parseChats, which raises lastRefid, skips ids in sentIds, and places each
 * message on the right or left by comparing its sender with the profile's agent id. klikSend shows
 * typed text locally at once and posts it through sendChat, whose reply records the new chat id in
 * sentIds so the poll does not show it twice. isPause stops polling between onPause and onResume,
 * and onDestroy cancels the timer that initVars created.
 */
package com.norletia.tnsgadai.acts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.bassaer.chatmessageview.model.ChatUser;
import com.github.bassaer.chatmessageview.model.Message;
import com.github.bassaer.chatmessageview.view.ChatView;
import com.norletia.tnsgadai.BaseAct;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAct extends BaseAct {
  private static final String TAG = ChatAct.class.getSimpleName();

  private ChatView chatView;

  /**
   * Its agent id decides which fetched messages count as the user's own.
   */
  private DataProfile profile;
  /**
   * Optional text from the "text" extra, sent automatically when the screen opens.
   */
  private String predata;
  /**
   * Highest chat id fetched, or the first sent reply's when none was. It only ever increases and
   * is the starting point for polling.
   */
  private int lastRefid;
  /** Chat ids of the messages sent from here, already shown, so a fetch does not add them again. */
  private List<Integer> sentIds = new ArrayList<>();
  private boolean isPause = false;

  TimerTask task;
  Timer timer;

  private List<Chat> dataChats;

  /**
   * Decoded once in onCreate and used for both locally sent bubbles and the user's own fetched
   * messages.
   */
  Bitmap myIcon;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chat);
    profile = AppController.getDataProfile();
    // a recreated screen has sent the text already
    if (savedInstanceState != null) getIntent().removeExtra("text");
    myIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_action_user);
    initToolbar();
    initView();
    initVars();
    getChats(1);
  }

  @Override
  protected void onPause() {
    super.onPause();
    isPause = true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    isPause = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the polling timer; the timer is created in initVars, which onCreate always runs.
    timer.cancel();
  }

  private void initVars(){
    dataChats = new ArrayList<>();
    timer = new Timer();
    task = new TimerTask() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The timer thread only posts to the UI thread. Polling is skipped while the activity
            // is paused; the timer runs until the activity is destroyed.
            if(!isPause) {
              getLastChat();
            }
          }
        });
      }
    };
    // First run after 5000 ms, then every 5000 ms; at fixed rate, late runs are made up in quick
    // succession.
    timer.scheduleAtFixedRate(task, 5000, 5000);
  }

  private void getLastChat(){
    // With no chat id known yet (empty history and nothing sent), there is nothing to poll from.
    if(lastRefid == 0){
      return;
    }
    JSONObject prm = new JSONObject();
    try {
      prm.put("lastid", lastRefid);
      // Polling always asks for page 1 from lastRefid.
      prm.put("page", 1);
    } catch (JSONException e) {
      e.printStackTrace();
    } finally {
      Util.doPost("chat/getbystartid", prm, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          Log.e(TAG, "onResponse: " + response );
          parseChats(response);
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

        }
      }, TAG);
    }
  }

  private void initToolbar(){
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }

  private void initView(){
    predata = getIntent().getStringExtra("text");
    chatView = findViewById(R.id.chat_view);
    chatView.setRightBubbleColor(ContextCompat.getColor(this, R.color.green500));
    chatView.setLeftBubbleColor(Color.WHITE);
    chatView.setBackgroundColor(ContextCompat.getColor(this, R.color.blueGray500));
    chatView.setSendButtonColor(ContextCompat.getColor(this, R.color.lteInfo));
    chatView.setSendIcon(R.drawable.ic_action_send);
    chatView.setRightMessageTextColor(Color.WHITE);
    chatView.setLeftMessageTextColor(Color.BLACK);
    chatView.setUsernameTextColor(Color.WHITE);
    chatView.setSendTimeTextColor(Color.WHITE);
    chatView.setDateSeparatorColor(Color.WHITE);
    chatView.addTextWatcher(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Send when the input ends with a newline
        String str = chatView.getInputText().toString();
        int len = str.length();
        // Example: "abc\n" (length 4) is sent, but "hi\n" (length 3) is not; klikSend's trim
        // removes the newline from the sent text.
        if (len > 3 && str.substring(str.length() - 1, len).equalsIgnoreCase("\n")) {
          klikSend();
        }
      }
    });

    chatView.setOnClickSendButtonListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        klikSend();
      }
    });

    // Text passed in the "text" extra is placed in the input and sent immediately on open, once.
    if(predata != null){
      chatView.setInputText(predata);
      klikSend();
    }
  }

  private void klikSend(){
    // Trimmed, so input of only spaces or newlines sends nothing.
    String txt = chatView.getInputText().toString().trim();
    // Any non-blank text is shown locally and posted by sendChat below.
    if(txt.length() > 0) {
      ChatUser me = new ChatUser(0, "Anda", myIcon);
      final Message message = new Message.Builder()
        .setUser(me)
        .setRight(true)
        .setText(txt)
        .hideIcon(true)
        .build();

      //Set to chat view
      chatView.send(message);
      sendChat(message.getText().trim());

      //Reset edit text
      chatView.setInputText("");
    }
  }

  private void sendChat(String psn){
    if(psn != null && psn.trim().length() > 0){
      JSONObject prm = new JSONObject();
      try {
        prm.put("pesan", psn);
      } catch (JSONException e) {

      } finally {
        Util.doPost("chat/chating", prm, new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              JSONObject ob = new JSONObject(response);
              String sts;
              // A reply without "status" counts as failed, and nothing is recorded.
              if(ob.has("status")) sts = ob.getString("status"); else sts = "99";
              if(sts.equalsIgnoreCase("00")){
                // optInt gives 0 when "chatid" is missing; then lastRefid stays 0 and polling
                // cannot start from this reply.
                int cid = ob.optInt("chatid");
                // The next poll skips this message by its id but still fetches the ones before it;
                // only while no id is known does the reply's chatid start the polling.
                sentIds.add(cid);
                if(lastRefid == 0) lastRefid = cid;
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {

          }
        }, TAG);
      }
    }
  }

  private void getChats(final int page){
    JSONObject prm = new JSONObject();
    try {
      prm.put("page", page);
    } catch (JSONException e) {
      e.printStackTrace();
    } finally {
      Util.doPost("chat/listchating", prm, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          Log.e(TAG, "onResponse listChat: " + response);
          parseChats(response);
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

        }
      }, TAG);
    }
  }

  private void parseChats(String response){
    // Decoded on every call and used for messages from other senders.
    Bitmap urIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
    try {
      JSONObject ob = new JSONObject(response);
      String sts = ob.optString("status", "400");
      if(sts.equalsIgnoreCase("00")){
        JSONArray dt = ob.getJSONArray("data");
        for (int i = 0; i < dt.length(); i++) {
          JSONObject chat = dt.getJSONObject(i);
          int cid = chat.optInt("chatid");
          // Raised before the sentIds check, so the user's own messages also move the polling
          // start forward.
          if(cid > lastRefid) lastRefid = cid;
          if(sentIds.contains(cid)) continue;
          // Compares the agent id with sender_userid as strings.
          boolean isMe = profile.getAgenId().equals(chat.optString("sender_userid"));
          // Falls back to 9999 when sender_userid is missing or not numeric.
          Integer uid = chat.optInt("sender_userid", 9999);
          String name = isMe ? "Anda" : chat.optString("sender_name");
          Bitmap bitmap = isMe ? myIcon : urIcon;
          ChatUser you = new ChatUser(uid, name, bitmap);
          Calendar cal = Calendar.getInstance();
          // "Z" expects an offset like +0700; if parsing fails, cal keeps the current time as the
          // send time.
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
          String tm = chat.optString("timestamp");
          try {
            cal.setTime(sdf.parse(tm));
          } catch (ParseException e) {
            e.printStackTrace();
          }
          Message recvMsg = new Message.Builder()
            .setSendTime(cal)
            .setUser(you)
            .setRight(isMe)
            .setText(chat.optString("message"))
            .build();
          recvMsg.setUser(you);
          // Polling and the initial list both go through here. Any message returned again, other
          // than one sent from here, is added to the view again.
          if (isMe) chatView.send(recvMsg);
          else chatView.receive(recvMsg);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Holds a message's id, receiver, sender, text and date as strings, with getters and setters.
   */
  class Chat {
    private String id, receiver, sender, text, tanggal;

    public Chat() {
    }

    public void setId(String id) {
      this.id = id;
    }

    public void setTanggal(String tanggal) {
      this.tanggal = tanggal;
    }

    public void setReceiver(String receiver) {
      this.receiver = receiver;
    }

    public void setSender(String sender) {
      this.sender = sender;
    }

    public void setText(String text) {
      this.text = text;
    }

    public String getId() {
      return id;
    }

    public String getTanggal() {
      return tanggal;
    }

    public String getReceiver() {
      return receiver;
    }

    public String getSender() {
      return sender;
    }

    public String getText() {
      return text;
    }
  }
}

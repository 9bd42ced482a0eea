/*
 * Exercises the messaging service's push and token handling under Robolectric, with Backend
 * started and its tokens and events cleared before each test. receive() delivers a stub
 * RemoteMessage, waits with Launch.settle() for background sends, and returns every notification
 * posted so far in the test, so get(0) after the first push is that push's notification. The tests
 * check the notification and its tap intent, the last push saved in default preferences, the token
 * and diagnostic events sent to Backend, and the conferma type that opens its page directly.
 */
package com.valnotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import bookings.Backend;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

  private MyFirebaseMessagingService service;

  @Before
  public void setUp() throws Exception {
    Backend.start();
    Backend.tokens.clear();
    Backend.events.clear();
    service = Robolectric.setupService(MyFirebaseMessagingService.class);
  }

  private List<Notification> receive(Map<String, String> data, String title, String body) throws InterruptedException {
    service.onMessageReceived(new RemoteMessage(data, title, body));
    Launch.settle();
    return shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void pushShowsNotificationKeepsItAndSendsToken() throws Exception {
    Notification notification = receive(Map.of("url", "https://bookings.example/a.html"), "Titolo", "Testo").get(0);
    assertEquals("fcm_default_channel", notification.getChannelId());
    assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
    assertEquals("Titolo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Testo", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("https://bookings.example/a.html", tap.getStringExtra("url"));

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
    assertEquals("Titolo", prefs.getString("last_fcm_title", null));
    assertEquals("Testo", prefs.getString("last_fcm_body", null));
    assertEquals("https://bookings.example/a.html", new JSONObject(prefs.getString("last_fcm_data", null)).getString("url"));
    // The push also re-sends the current token to Backend.
    assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), Backend.tokens.get("DEMO-00000 3000000000"));
    receive(Map.of("url", "https://bookings.example/b.html"), "Altro", "Testo");
    // A second push must not change the url saved in the first notification's tap intent.
    assertEquals("https://bookings.example/a.html", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
  }

  @Test
  public void titleAndBodyFallBackToData() throws Exception {
    // A null title and empty body in the notification part fall back to the title and body keys of
    // the data.
    Notification notification = receive(Map.of("title", "Dal dato", "body", "Corpo"), null, "").get(0);
    assertEquals("Dal dato", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Corpo", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // A push with no text at all still leaves one notification in total, and its body is saved as
    // an empty string.
    assertEquals(1, receive(Map.of("type", "altro"), null, null).size());
    assertEquals("", PreferenceManager.getDefaultSharedPreferences(service).getString("last_fcm_body", null));
  }

  @Test
  public void confermaPushOpensConfermaPage() throws Exception {
    // A conferma push starts MainActivity at once with FLAG_ACTIVITY_NEW_TASK, which starting from
    // a service needs, and the url carries message form-encoded in UTF-8: "Sì, confermato" becomes
    // S%C3%AC%2C+confermato; the notification's tap opens the same url.
    Notification notification = receive(Map.of("type", "conferma", "message", "Sì, confermato"), null, null).get(0);
    Intent opened = shadowOf(service.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("https://bookings.example/restaurant1/PRENOTAZIONI/conferma-push.html?message=S%C3%AC%2C+confermato",
        opened.getStringExtra("url"));
    assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertEquals(opened.getStringExtra("url"), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));

    // The type matches regardless of case, and with no message in the data the notification body
    // is used.
    receive(Map.of("type", "CONFERMA"), "Titolo", "Dal corpo");
    assertEquals("https://bookings.example/restaurant1/PRENOTAZIONI/conferma-push.html?message=Dal+corpo",
        shadowOf(service.getApplication()).getNextStartedActivity().getStringExtra("url"));
  }

  @Test
  public void newTokenIsSentToBackend() throws Exception {
    // A new token is sent on its own, with no push, under the same activation code and phone key.
    service.onNewToken("token-nuovo");
    Launch.settle();
    assertEquals("token-nuovo", Backend.tokens.get("DEMO-00000 3000000000"));
  }

  @Test
  public void pushSendsDiagnosticEvents() throws Exception {
    // Expects three events, received, parsed and shown, in that order, each with app_id
    // restaurant1 and status ok; run_id from the data goes only on the first two, and the first
    // message names the type.
    receive(Map.of("type", "info", "message", "Ciao", "run_id", "r1"), null, null);
    List<String> names = new ArrayList<>();
    for (JSONObject event : Backend.events) {
      names.add(event.getString("event_name"));
      assertEquals("restaurant1", event.getString("app_id"));
      assertEquals("ok", event.getString("status"));
    }
    assertEquals(List.of("native_push_received", "native_payload_parsed", "native_local_notification_shown"), names);
    assertEquals("r1", Backend.events.get(0).getString("run_id"));
    assertEquals("Da FCM \u2014 type: info", Backend.events.get(0).getString("message"));
    assertEquals("r1", Backend.events.get(1).getString("run_id"));
    assertFalse(Backend.events.get(2).has("run_id"));
  }
}

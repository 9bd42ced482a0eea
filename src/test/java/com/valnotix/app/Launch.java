/*
 * Avvio dell'app sotto Robolectric, come fanno Android (launcher o tocco su una notifica) e FCM (push):
 *   mvn -q test -Dtest=Launch [-Dextras="body=Ciao&url=https://bookings.example/x.html"] [-Dpush="type=conferma&message=Confermato&run_id=r1"]
 */
package com.valnotix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import bookings.Backend;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void launch() throws Exception {
    Backend.start();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    parse(System.getProperty("extras")).forEach(intent::putExtra);
    // setup() runs create, start, postCreate, resume and visible before returning the activity.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    String push = System.getProperty("push");
    if (push != null) {
      // Title and body are null, so the stub RemoteMessage has no notification part and only the
      // data reaches the service.
      Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(parse(push), null, null));
    }
    // Comes after the push so its notification and background sends are done before anything is
    // printed.
    settle();

    System.out.println("pagina: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    NotificationChannel channel = manager.getNotificationChannel("fcm_default_channel");
    System.out.println("canale: " + channel.getId() + " \"" + channel.getName() + "\" importanza " + channel.getImportance());
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      System.out.println("notifica: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
          + " -> " + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
    }
    // Only the first activity started through the application is read, such as the page a conferma
    // push opens by itself.
    Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
    if (started != null) {
      System.out.println("activity avviata: " + started.getComponent().getClassName() + " " + started.getStringExtra("url"));
    }
  }

  /** Esegue ciò che è in coda sul thread principale, poi attende gli invii in background dell'app. */
  static void settle() throws InterruptedException {
    // Queued main-thread tasks run first, so threads they start exist when the loop looks for
    // them; threads named Thread-, the default for unnamed threads, are then joined for up to 10
    // seconds each.
    shadowOf(Looper.getMainLooper()).idle();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().startsWith("Thread-")) thread.join(10000);
    }
  }

  private static Map<String, String> parse(String query) {
    Map<String, String> map = new HashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        String[] keyValue = pair.split("=", 2);
        map.put(keyValue[0], keyValue[1]);
      }
    }
    return map;
  }
}

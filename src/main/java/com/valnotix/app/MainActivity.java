/*
 * Hosts the Capacitor web view and decides which page it shows, at launch and whenever a
 * notification intent arrives. onCreate loads either an app-domain "url" extra or the default
 * agenda page. onStart then runs handleNotificationIntent once for the launch intent, and
 * onNewIntent runs it for each later intent; each run posts its own load, so that page replaces
 * the first one. onStart and onResume both fetch the FCM token and post it to the backend on a
 * worker thread. Page scripts can read and write a saved phone and password through the
 * AndroidCreds JavaScript interface.
 */
package com.valnotix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

  private static final String DEFAULT_CHANNEL_ID = "fcm_default_channel";
  private static final String APP_DOMAIN = "bookings.example";
  /**
   * Set after the first onStart, so the launch intent becomes a page load only once. Later starts
   * from the background keep the current page; new intents arrive through onNewIntent instead.
   */
  private boolean startIntentHandled;

  private static boolean isAppUrl(String url) {
    if (url == null) return false;
    Uri uri = Uri.parse(url.trim());
    String host = uri.getHost();
    if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return false;
    host = host.toLowerCase(Locale.ROOT);
    return host.equals(APP_DOMAIN) || host.endsWith("." + APP_DOMAIN);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      // The data directory suffix must be set before any WebView exists in the process, so this
      // comes before super.onCreate builds the bridge. The call throws once a WebView has been
      // created, and that exception is swallowed here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) WebView.setDataDirectorySuffix("demo");
    } catch (Exception ignored) {
    }
    super.onCreate(savedInstanceState);
    // An interface added this way becomes visible to pages loaded afterwards, so it is attached
    // before the first loadUrl.
    attachCredentialsBridge();
    String urlFromIntent = (getIntent() != null) ? getIntent().getStringExtra("url") : null;
    if (urlFromIntent != null && !urlFromIntent.isEmpty() && isAppUrl(urlFromIntent)) {
      bridge.getWebView().loadUrl(urlFromIntent);
    } else {
      bridge.getWebView().loadUrl("https://demo.bookings.example/agenda-cliente-001.html");
    }
    // Il token FCM viene richiesto in onStart()
  }

  @Override
  public void onStart() {
    super.onStart();

    // Crea il NotificationChannel se non esiste
    createNotificationChannel();

    // onStart also runs on every return from the background. The flag keeps a stale launch intent
    // from reloading the page each time.
    if (!startIntentHandled) handleNotificationIntent(getIntent());
    startIntentHandled = true;

    // Token FCM (nativo): recuperato e inviato al backend all'avvio
    requestAndSendFcmToken();

    if (getBridge() != null && getBridge().getWebView() != null) {
      final WebView webView = getBridge().getWebView();
      // Posted to the web view's queue. The script asks for push permission and registers through
      // the Capacitor PushNotifications plugin only when the plugin exists and localStorage holds
      // both activationCode and activationPhone.
      webView.post(() -> {
        webView.evaluateJavascript(
                "(() => {" +
                        "  const P = window.Capacitor?.Plugins?.PushNotifications;" +
                        "  if (!P || !P.requestPermissions) return;" +
                        "  const code = localStorage.getItem('activationCode');" +
                        "  const phone = localStorage.getItem('activationPhone');" +
                        "  if (!code || !phone) return;" +
                        "  P.requestPermissions().then(() => { if (P.register) P.register(); });" +
                        "})();",
                null
        );
      });
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // On a cold start, onStart and onResume each request the token, so it is posted to the backend
    // twice. After that it is posted again on every resume.
    attachCredentialsBridge();
    requestAndSendFcmToken();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Without setIntent, later getIntent calls would still return the launch intent.
    setIntent(intent);
    handleNotificationIntent(intent);
  }

  /**
   * The URL is taken from the first extra present among "url", "data.url" and
   * "gcm.notification.url". The body is the first non-blank value among "gcm.notification.body",
   * "body", "message" and "data.message". The gcm.notification keys are where FCM puts
   * notification fields when the system shows a notification while the app is in the background.
   * Example: extras holding only body "Ciao a tutti" give the message-view page plus
   * "?body=Ciao+a+tutti&title=Risposta+dal+calendario".
   */
  private void handleNotificationIntent(Intent intent) {
    String fallbackUrl = "https://demo.bookings.example/agenda-cliente-001.html";
    String targetUrl = null;
    String notificationBody = null;
    try {
      Bundle extras = (intent != null) ? intent.getExtras() : null;
      if (extras != null) {
        if (extras.containsKey("url")) targetUrl = extras.getString("url");
        else if (extras.containsKey("data.url")) targetUrl = extras.getString("data.url");
        else if (extras.containsKey("gcm.notification.url")) targetUrl = extras.getString("gcm.notification.url");

        notificationBody = extras.getString("gcm.notification.body");
        if (notificationBody == null || notificationBody.trim().isEmpty()) {
          notificationBody = extras.getString("body");
        }
        if (notificationBody == null || notificationBody.trim().isEmpty()) {
          notificationBody = extras.getString("message");
        }
        if (notificationBody == null || notificationBody.trim().isEmpty()) {
          notificationBody = extras.getString("data.message");
        }
      }
    } catch (Exception e) {
      Log.w("FCM_TOKEN", "handleNotificationIntent error", e);
    }

    // Only non-blank off-domain URLs are cleared. Blank ones are left here for the later checks to
    // catch.
    if (targetUrl != null && !targetUrl.trim().isEmpty() && !isAppUrl(targetUrl)) {
      targetUrl = null;
    }

    if (notificationBody != null && !notificationBody.trim().isEmpty()) {
      if (targetUrl == null || targetUrl.trim().isEmpty()) {
        targetUrl = "https://demo.bookings.example/view-messaggio.html";
      }
      try {
        // These are plain substring tests on the whole URL, so a URL that already carries body= or
        // title= keeps its value.
        if (!targetUrl.contains("body=")) {
          targetUrl += (targetUrl.contains("?") ? "&" : "?") + "body=" + URLEncoder.encode(notificationBody, "UTF-8");
        }
        if (!targetUrl.contains("title=")) {
          String title;
          // The title depends only on whether the URL names the confirmation page.
          if (targetUrl.contains("conferma-push.html")) {
            title = "Appuntamento Confermato";
          } else {
            title = "Risposta dal calendario";
          }
          targetUrl += (targetUrl.contains("?") ? "&" : "?") + "title=" + URLEncoder.encode(title, "UTF-8");
        }
      } catch (Exception e) {
        Log.w("FCM_TOKEN", "handleNotificationIntent encode error", e);
      }
    }

    // Every call ends by loading a page. An intent with no usable extras therefore sends the web
    // view back to the agenda page.
    if (targetUrl == null || targetUrl.trim().isEmpty()) targetUrl = fallbackUrl;
    if (getBridge() != null && getBridge().getWebView() != null) {
      final WebView webView = getBridge().getWebView();
      final String urlToLoad = targetUrl;
      webView.post(() -> webView.loadUrl(urlToLoad));
    }
  }

  private void requestAndSendFcmToken() {
    // The token arrives asynchronously, and Play Services runs this listener on the main thread. A
    // blank token stops before anything is sent.
    FirebaseMessaging.getInstance().getToken()
      .addOnCompleteListener(task -> {
        if (task.isSuccessful()) {
          String token = task.getResult();
          Log.d("FCM_TOKEN", "Token (native): " + token);
          if (token == null || token.trim().isEmpty()) {
            Log.e("FCM_TOKEN", "Token nullo o vuoto: invio annullato");
            return;
          }
          sendTokenWithActivationData(token);
        } else {
          Log.w("FCM_TOKEN", "Fetching FCM token failed", task.getException());
        }
      });
  }

  private void sendTokenWithActivationData(String token) {
    // Codice di attivazione e telefono fissi
    String activationCode = "DEMO-00000";
    String activationPhone = "3000000000";

    // The backend receives the fixed activation code and phone, not the values the page keeps in
    // localStorage.
    postTokenToBackend(token, activationCode, activationPhone);
  }

  private void postTokenToBackend(String token, String activationCode, String telefono) {
    // richiesta di rete in background
    new Thread(() -> {
      try {
        URL url = new URL("https://demo.bookings.example/register_push_native.php");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        JSONObject body = new JSONObject();
        body.put("codice_attivazione", activationCode);
        body.put("fcm_token", token);
        body.put("telefono", telefono);

        String payload = body.toString();
        Log.d("FCM_TOKEN", "register_push_native payload=" + payload);

        OutputStream os = conn.getOutputStream();
        os.write(payload.getBytes());
        os.close();

        // getResponseCode is what completes the exchange; without it the POST might never be sent.
        int status = conn.getResponseCode();
        Log.d("FCM_TOKEN", "register_push_native status=" + status);
        conn.disconnect();
      } catch (Exception e) {
        Log.e("FCM_TOKEN", "register_push_native error", e);
      }
    }).start();
  }

  private void createNotificationChannel() {
    // Notification channels exist only from API 26. The messaging service creates the same id with
    // a sound set. Whichever runs first fixes the settings, because the other returns early once
    // it finds the channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (manager == null) return;
      NotificationChannel existing = manager.getNotificationChannel(DEFAULT_CHANNEL_ID);
      if (existing != null) return;
      NotificationChannel channel = new NotificationChannel(
        DEFAULT_CHANNEL_ID,
        "Notifiche Agenda",
        NotificationManager.IMPORTANCE_HIGH
      );
      channel.setDescription("Notifiche push dell'app");
      manager.createNotificationChannel(channel);
    }
  }

  private void attachCredentialsBridge() {
    try {
      if (getBridge() != null && getBridge().getWebView() != null) {
        getBridge().getWebView().addJavascriptInterface(new CredentialsBridge(this), "AndroidCreds");
      }
    } catch (Exception e) {
      Log.w("FCM_TOKEN", "attachCredentialsBridge error", e);
    }
  }

  private static class CredentialsBridge {
    private final SharedPreferences prefs;

    CredentialsBridge(BridgeActivity activity) {
      this.prefs = activity.getSharedPreferences("app_credentials", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public String getSavedPhone() {
      return prefs.getString("saved_phone", "");
    }

    @JavascriptInterface
    public String getSavedPassword() {
      return prefs.getString("saved_password", "");
    }

    @JavascriptInterface
    public void saveCredentials(String password, String telefono) {
      prefs.edit()
        .putString("saved_password", password != null ? password : "")
        .putString("saved_phone", telefono != null ? telefono : "")
        .apply();
    }
  }
}

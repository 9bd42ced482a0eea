/*
 * Handles incoming FCM messages and token changes. Each message is reported to a diagnostic
 * endpoint, the current token is posted again, and title and body are filled from the notification
 * part and then from the data map. A "conferma" message starts MainActivity at once on a
 * confirmation page. Every message is saved to default shared preferences. When a title or body
 * exists, a local notification is shown whose tap opens MainActivity with a "url" extra, which
 * MainActivity checks against its domain before loading. Each network call runs on its own thread,
 * and failures are only logged.
 */
package com.valnotix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * A single OkHttpClient is shared so its connection and thread pools are reused across token
     * posts.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Must stay equal to MainActivity's channel id, since both create the channel and the
     * notifications are posted to it.
     */
    private static final String DEFAULT_CHANNEL_ID = "fcm_default_channel";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = null;
        String bodyText = null;
        // getNotification is null for data-only messages. Notification messages reach this method
        // only while the app is in the foreground; in the background the system displays them
        // itself.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            bodyText = remoteMessage.getNotification().getBody();
        }

        Map<String, String> data = remoteMessage.getData();

        // Log: messaggio FCM ricevuto
        String runId = (data != null) ? data.get("run_id") : null;
        // Sent before any parsing, carrying run_id so backend logs can link this message's events.
        // A missing type shows up as "null" in the text.
        sendDiagnosticEvent("native_push_received", "ok",
            "Da FCM \u2014 type: " + (data != null ? data.get("type") : "n/a"),
            runId);

        // Token FCM (ricezione messaggio): recupero e invio al backend
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String token = task.getResult();
                        if (token == null || token.trim().isEmpty()) {
                            Log.w("FCM_MSG", "getToken: token vuoto");
                            return;
                        }
                        sendTokenToBackend(token);
                    } else {
                        Log.w("FCM_MSG", "getToken failed", task.getException());
                    }
                });

        // A blank notification title falls back to data "title". A blank body falls back to data
        // "message" and then data "body". Blank values that find no fallback stay as they were,
        // possibly null.
        if ((title == null || title.trim().isEmpty()) && data != null) {
            title = data.get("title");
        }
        if ((bodyText == null || bodyText.trim().isEmpty()) && data != null) {
            bodyText = data.get("message");
        }
        if ((bodyText == null || bodyText.trim().isEmpty()) && data != null) {
            bodyText = data.get("body");
        }

        // Se la push è di tipo conferma, apri direttamente la pagina conferma-push.html con ?message=
        // (anche dal tocco sulla notifica, perché Android 10+ blocca l'avvio dall'app in background)
        String confermaUrl = null;
        // Matches "conferma" in any letter case. The message text comes from data "message", or
        // else the resolved body; a null text gives an empty message parameter.
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        // SINGLE_TOP delivers the intent to a running top instance through onNewIntent. The same
        // URL is reused below for the notification tap.
        if (data != null && "conferma".equalsIgnoreCase(data.get("type"))) {
            String msg = data.get("message");
            if (msg == null || msg.trim().isEmpty()) {
                msg = bodyText;
            }
            try {
                String encoded = (msg != null) ? URLEncoder.encode(msg, "UTF-8") : "";
                confermaUrl = "https://bookings.example/restaurant1/PRENOTAZIONI/conferma-push.html?message=" + encoded;
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("url", confermaUrl);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } catch (Exception e) {
                Log.w("FCM_MSG", "open conferma url error", e);
            }
        }

        // Stays "" when the data map is empty or cannot be converted to JSON.
        String dataJson = "";
        if (data != null && !data.isEmpty()) {
            try {
                dataJson = new JSONObject(data).toString();
            } catch (Exception e) {
                Log.w("FCM_MSG", "data json error", e);
            }
        }

        Log.d("FCM_MSG", "onMessageReceived title=" + title + " body=" + bodyText + " data=" + dataJson);

        // salva l'ultimo messaggio ricevuto
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each message overwrites the previous values. Nulls are stored as "" so readers never see
        // a missing key.
        prefs.edit()
                .putString("last_fcm_title", title == null ? "" : title)
                .putString("last_fcm_body", bodyText == null ? "" : bodyText)
                .putString("last_fcm_data", dataJson)
                .apply();

        // The notification is shown when either field is non-null. An empty string counts, so a
        // message with an empty title and body still shows one.
        if (title != null || bodyText != null) {
            // Log: payload parsato correttamente
            sendDiagnosticEvent("native_payload_parsed", "ok",
                "title=" + title + " body=" + bodyText,
                runId);
            // The confirmation URL wins over data "url". Without either, the tap opens the default
            // page chosen by MainActivity.
            String url = (confermaUrl != null) ? confermaUrl : (data != null) ? data.get("url") : null;
            showLocalNotification(
                title == null ? "" : title,
                bodyText == null ? "" : bodyText,
                url
            );
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Log.d("FCM_MSG", "onNewToken token=" + token);
        Log.d("FCM_DEBUG", "onNewToken chiamato url=https://demo.bookings.example/register_push_native.php token=" + token);
        sendTokenToBackend(token);
    }

    private void sendTokenToBackend(@Nullable String token) {
        new Thread(() -> {
            try {
                String codiceAttivazione = "DEMO-00000";
                String telefono = "3000000000";

                JSONObject body = new JSONObject();
                body.put("codice_attivazione", codiceAttivazione);
                // org.json removes a key when put is given null, so a null token sends a body
                // without fcm_token.
                body.put("fcm_token", token);
                body.put("telefono", telefono);
                Log.d("FCM_DEBUG", "body da inviare: " + body.toString());

                RequestBody requestBody = RequestBody.create(body.toString(), JSON);
                Request request = new Request.Builder()
                        .url("https://demo.bookings.example/register_push_native.php")
                        .post(requestBody)
                        .build();

                // execute blocks, which is why this runs on its own thread. try-with-resources
                // closes the response and frees the pooled connection.
                try (Response response = HTTP.newCall(request).execute()) {
                    Log.d("FCM_MSG", "register_push_native status=" + response.code());
                }
            } catch (Exception e) {
                Log.e("FCM_MSG", "register_push_native error", e);
            }
        }).start();
    }

    private void ensureNotificationChannel() {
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
            // The sound applies only when this method creates the channel. An existing channel,
            // including one made by MainActivity without a sound, keeps its settings.
            channel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
            );
            manager.createNotificationChannel(channel);
        }
    }

    private void showLocalNotification(@NonNull String title, @NonNull String body, @Nullable String url) {
        ensureNotificationChannel();

        Intent intent = new Intent(this, MainActivity.class);
        if (url != null && !url.isEmpty()) {
            intent.putExtra("url", url);
        }
        // With CLEAR_TOP and SINGLE_TOP, activities above an existing MainActivity are cleared.
        // That instance receives onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // IMMUTABLE is required for PendingIntents from API 31. UPDATE_CURRENT refreshes the
        // extras if a matching PendingIntent already exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The current millisecond time, cut to its low 32 bits, serves as both request code and
        // notification id. Each notification therefore keeps its own URL and does not replace
        // earlier ones, unless two arrive in the same millisecond.
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
        // Log: notifica locale mostrata
        sendDiagnosticEvent("native_local_notification_shown", "ok",
            "title=" + title, null);
    }

    /**
     * Invia un evento diagnostico al backend in un thread separato;
     * gli errori vengono solo loggati.
     */
    private void sendDiagnosticEvent(String eventName, String status, String message, @Nullable String runId) {
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL(
                    "https://restaurant1.bookings.example/diagnostic/diagnostic-log.php");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // The timeouts cap each connect and read at 4000 ms, so a slow endpoint cannot
                // keep these threads alive indefinitely.
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.setDoOutput(true);

                JSONObject json = new JSONObject();
                json.put("app_id",     "restaurant1");
                json.put("event_name", eventName);
                json.put("status",     status);
                json.put("message",    message != null ? message : "");
                // run_id is included only when non-empty, so events without one omit the key.
                if (runId != null && !runId.isEmpty()) {
                    json.put("run_id", runId);
                }

                java.io.OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes("UTF-8"));
                os.close();
                conn.getResponseCode(); // forza esecuzione
                conn.disconnect();
            } catch (Exception e) {
                Log.w("FCM_DIAG", "sendDiagnosticEvent error: " + e.getMessage());
            }
        }).start();
    }
}

/*
 * Checks MainActivity under Robolectric against the loopback Backend, which setUp starts and whose
 * token map it clears before each test. start() runs the full lifecycle and then Launch.settle(),
 * so background registrations reach Backend before the assertions; created() stops after onCreate.
 * The tests cover the URL the WebView loads for launch and notification intents, token
 * registration on start and resume, the push channel, the script run in the page and the
 * AndroidCreds bridge.
 */
package com.valnotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import bookings.Backend;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static final String AGENDA = "https://demo.bookings.example/agenda-cliente-001.html";
  /**
   * Backend's key for a registration: activation code and phone joined by a space.
   */
  private static final String REGISTERED = "DEMO-00000 3000000000";

  @Before
  public void setUp() throws Exception {
    Backend.start();
    // Without this, a token sent in an earlier test could satisfy the registration checks.
    Backend.tokens.clear();
  }

  private static ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    Launch.settle();
    return controller;
  }

  private static ShadowWebView webView(ActivityController<MainActivity> controller) {
    return shadowOf(controller.get().getBridge().getWebView());
  }

  private static String created(String url) {
    Intent intent = new Intent().putExtra("url", url);
    // Only onCreate runs and nothing is settled, so this is the page chosen at creation.
    return webView(Robolectric.buildActivity(MainActivity.class, intent).create()).getLastLoadedUrl();
  }

  private static String opened(Intent intent) throws InterruptedException {
    return webView(start(intent)).getLastLoadedUrl();
  }

  @Test
  public void onCreateLoadsAppUrlsOnlyElseAgenda() {
    assertEquals(AGENDA, webView(Robolectric.buildActivity(MainActivity.class).create()).getLastLoadedUrl());
    assertEquals("https://shop.bookings.example/p.html", created("https://shop.bookings.example/p.html"));
    // The https subdomain URL is kept, while the http one and the look-alike notbookings.example
    // host both fall back to AGENDA.
    assertEquals(AGENDA, created("http://bookings.example/p.html"));
    assertEquals(AGENDA, created("https://notbookings.example/p.html"));
  }

  @Test
  public void notificationOpensTargetWithBodyAndTitle() throws Exception {
    // A message without a url opens view-messaggio with body and a default title appended
    // form-encoded, spaces as +; the text may come as data.message, gcm.notification.body or body.
    assertEquals("https://demo.bookings.example/view-messaggio.html?body=Ciao+a+te&title=Risposta+dal+calendario",
        opened(new Intent().putExtra("data.message", "Ciao a te")));
    // An allowed url keeps its own query, and body and title are added after &.
    assertEquals("https://bookings.example/conferma-push.html?x=1&body=Ok&title=Appuntamento+Confermato",
        opened(new Intent().putExtra("url", "https://bookings.example/conferma-push.html?x=1").putExtra("gcm.notification.body", "Ok")));
    assertEquals("https://demo.bookings.example/view-messaggio.html?body=Ok&title=Risposta+dal+calendario",
        opened(new Intent().putExtra("url", "https://example.com/x.html").putExtra("body", "Ok")));

    ActivityController<MainActivity> controller = start(new Intent());
    // Intents delivered to the running activity are handled too; a foreign url there falls back to
    // AGENDA.
    controller.newIntent(new Intent().putExtra("data.url", "https://bookings.example/a.html"));
    Launch.settle();
    assertEquals("https://bookings.example/a.html", webView(controller).getLastLoadedUrl());
    controller.newIntent(new Intent().putExtra("gcm.notification.url", "https://example.com/x.html"));
    Launch.settle();
    assertEquals(AGENDA, webView(controller).getLastLoadedUrl());

    controller.get().getBridge().getWebView().loadUrl("https://bookings.example/b.html");
    // A stop and restart must not reload: the page loaded by hand stays the last one.
    controller.pause().stop().restart().resume();
    Launch.settle();
    assertEquals("https://bookings.example/b.html", webView(controller).getLastLoadedUrl());
  }

  @Test
  public void startAndResumeRegisterTheToken() throws Exception {
    // The stub's token is fixed for its singleton and its Task is already complete, so getResult()
    // returns at once.
    String token = FirebaseMessaging.getInstance().getToken().getResult();
    ActivityController<MainActivity> controller = start(new Intent());
    assertEquals(token, Backend.tokens.get(REGISTERED));

    Backend.tokens.clear();
    // The map was just cleared, so only the resume can have registered the token again.
    controller.pause().resume();
    Launch.settle();
    assertEquals(token, Backend.tokens.get(REGISTERED));
  }

  @Test
  public void emptyTokenSendsNothing() throws Exception {
    // The token is swapped by reflection for a blank one, which must send nothing; finally
    // restores it on the shared singleton for later tests.
    Field field = FirebaseMessaging.class.getDeclaredField("token");
    field.setAccessible(true);
    Object token = field.get(FirebaseMessaging.getInstance());
    field.set(FirebaseMessaging.getInstance(), " ");
    try {
      start(new Intent());
      assertNull(Backend.tokens.get(REGISTERED));
    } finally {
      field.set(FirebaseMessaging.getInstance(), token);
    }
  }

  @Test
  public void startCreatesTheChannel() throws Exception {
    NotificationChannel channel = start(new Intent()).get().getSystemService(NotificationManager.class)
        .getNotificationChannel("fcm_default_channel");
    assertEquals("Notifiche Agenda", channel.getName());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
  }

  @Test
  public void startAsksThePageToRegisterForPush() throws Exception {
    // The evaluated script reads the stored activation code and asks for push permission before
    // calling P.register, if it exists.
    String script = webView(start(new Intent())).getLastEvaluatedJavascript();
    assertTrue(script.contains("localStorage.getItem('activationCode')"));
    assertTrue(script.contains("P.requestPermissions().then(() => { if (P.register) P.register(); })"));
  }

  @Test
  public void credentialsBridgeSavesAndReturns() throws Exception {
    ActivityController<MainActivity> controller = start(new Intent());
    // The AndroidCreds object is reached by reflection on its runtime class; setAccessible lets
    // invoke work even if that class is not public.
    Object bridge = webView(controller).getJavascriptInterface("AndroidCreds");
    Method save = bridge.getClass().getMethod("saveCredentials", String.class, String.class);
    save.setAccessible(true);
    // A null phone reads back as an empty string, and the password is also stored under
    // saved_password in the app_credentials preferences (mode 0 is MODE_PRIVATE).
    save.invoke(bridge, "segreta", null);
    Method phone = bridge.getClass().getMethod("getSavedPhone");
    Method password = bridge.getClass().getMethod("getSavedPassword");
    phone.setAccessible(true);
    password.setAccessible(true);
    assertEquals("", phone.invoke(bridge));
    assertEquals("segreta", password.invoke(bridge));
    assertEquals("segreta", controller.get().getSharedPreferences("app_credentials", 0).getString("saved_password", null));
  }
}

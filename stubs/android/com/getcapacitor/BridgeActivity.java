/*
 * Stand-in di BridgeActivity di Capacitor (la libreria vera si costruisce solo con Gradle):
 * un'Activity che mostra una WebView e la tiene nel suo Bridge.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

  protected Bridge bridge;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    bridge = new Bridge(webView);
    setContentView(webView);
  }

  public Bridge getBridge() {
    return bridge;
  }
}

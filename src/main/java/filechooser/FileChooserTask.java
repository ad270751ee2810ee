/*
 * A Runnable that lets a WebView file chooser request be posted and handled later. It captures the
 * page's result callback and chooser parameters, and passes both on when it runs.
 */
package filechooser;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import web.AppChromeClient;

/**
 * Hands a page's file chooser request to the chrome client's chooser callback.
 */
public final class FileChooserTask implements Runnable {
  public final AppChromeClient client;
  public final ValueCallback<Uri[]> callback;
  public final WebChromeClient.FileChooserParams params;
  public final int kind;

  public FileChooserTask(AppChromeClient client, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params, int kind) {
    this.client = client;
    this.callback = callback;
    this.params = params;
    this.kind = kind;
  }

  @Override
  public final void run() {
    // The chooser function is fetched from the client when the task runs, not when it is built, so
    // the client's current function is the one called.
    client.getChooserCallback().invoke(callback, params);
  }
}

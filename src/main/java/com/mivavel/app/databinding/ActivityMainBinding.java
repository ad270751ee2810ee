/*
 * Holds typed references to the main screen's views, so the activity and its tests reach them as
 * fields instead of looking each one up by id. Fifteen views arrive through the constructor and
 * are stored as given. The sixteenth, errorLayout, is found in the root's subtree while the
 * binding is built. getRoot returns that same root layout.
 */
package com.mivavel.app.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.mivavel.app.R;

/**
 * View binding of layout activity_main. The constructor takes the views in MainActivity's order;
 * errorLayout is looked up in the root.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot; the errorLayout lookup below also starts from it.
   */
  public final ConstraintLayout rootLayout;
  public final Button closeButton;
  public final Button settingsButton;
  public final Button backButton;
  public final LinearLayout permissionsList;
  public final FrameLayout loadingOverlay;
  public final TextView loadingText;
  public final ScrollView permissionsPanel;
  public final ProgressBar progressBar;
  public final TextView cameraStatus;
  public final TextView storageStatus;
  public final TextView micStatus;
  public final TextView notifStatus;
  /**
   * The tests read this container's visibility as whether page content shows instead of the
   * permission panel.
   */
  public final SwipeRefreshLayout contentPanel;
  public final WebView webView;
  public final LinearLayout errorLayout;

  public ActivityMainBinding(ConstraintLayout rootLayout, Button closeButton, Button settingsButton,
      Button backButton, LinearLayout permissionsList, FrameLayout loadingOverlay,
      TextView loadingText, ScrollView permissionsPanel, ProgressBar progressBar,
      TextView cameraStatus, TextView storageStatus, TextView micStatus, TextView notifStatus,
      SwipeRefreshLayout contentPanel, WebView webView) {
    this.rootLayout = rootLayout;
    this.closeButton = closeButton;
    this.settingsButton = settingsButton;
    this.backButton = backButton;
    this.permissionsList = permissionsList;
    this.loadingOverlay = loadingOverlay;
    this.loadingText = loadingText;
    this.permissionsPanel = permissionsPanel;
    this.progressBar = progressBar;
    this.cameraStatus = cameraStatus;
    this.storageStatus = storageStatus;
    this.micStatus = micStatus;
    this.notifStatus = notifStatus;
    this.contentPanel = contentPanel;
    this.webView = webView;
    // findViewById searches the root's whole subtree and gives null if no view has this id. It is
    // read once here, so a view added later under that id is not picked up.
    this.errorLayout = rootLayout.findViewById(R.id.errorLayout);
  }

  @Override
  public View getRoot() {
    return rootLayout;
  }
}

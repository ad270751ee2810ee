/*
 * Each handler registers itself on its anchor as both long-click and hover listener. Hover enter
 * queues a delayed show through the static pending slot, and hover exit cancels it and hides the
 * popup. show and hide manage the static active slot, so opening one popup dismisses the popup of
 * the previous handler.
 */
package widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Tooltips before API 26: shows the text in a popup at its anchor on long press, or after a hover
 * rests on it. One handler waits to show (pending) and one shows (active) at a time.
 */
public final class TooltipHandler implements View.OnLongClickListener, View.OnHoverListener {
  public static TooltipHandler pendingHandler;
  public static TooltipHandler activeHandler;

  public final View anchor;
  public final CharSequence tooltipText;
  /**
   * Kept in a field so that removeCallbacks matches the same object that postDelayed queued.
   */
  private final Runnable showRunnable = this::show;
  private PopupWindow popup;

  public TooltipHandler(View anchor, CharSequence tooltipText) {
    this.anchor = anchor;
    this.tooltipText = tooltipText;
    // Replaces any long-click and hover listeners the anchor already had.
    anchor.setOnLongClickListener(this);
    anchor.setOnHoverListener(this);
  }

  public static void setPendingHandler(TooltipHandler handler) {
    if (pendingHandler != null) {
      // The previous handler's queued show is removed before the slot is taken, so at most one
      // delayed show waits across all handlers.
      pendingHandler.anchor.removeCallbacks(pendingHandler.showRunnable);
    }
    pendingHandler = handler;
    if (handler != null) {
      // show runs after the long-press timeout, unless a hover exit or another handler clears the
      // slot first.
      handler.anchor.postDelayed(handler.showRunnable, ViewConfiguration.getLongPressTimeout());
    }
  }

  @Override
  public boolean onLongClick(View v) {
    show();
    return true;
  }

  @Override
  public boolean onHover(View v, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
      setPendingHandler(this);
    } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
      if (pendingHandler == this) setPendingHandler(null);
      hide();
    }
    return false;
  }

  public void show() {
    // Clearing the pending slot also removes a queued show, so a long press during hover does not
    // show the popup a second time.
    if (pendingHandler == this) setPendingHandler(null);
    if (activeHandler != null) activeHandler.hide();
    activeHandler = this;
    TextView text = new TextView(anchor.getContext());
    text.setText(tooltipText);
    popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.showAsDropDown(anchor);
  }

  public void hide() {
    // The active slot is released only while it still belongs to this handler, so hiding a stale
    // handler leaves another handler's popup active.
    if (activeHandler == this) activeHandler = null;
    if (popup != null) {
      popup.dismiss();
      popup = null;
    }
  }
}

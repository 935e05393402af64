/*
 * Binds the item_detail_action_button layout: an icon, a label, a LinearLayout pill and a progress
 * bar inside a FrameLayout root. inflate creates the tree and delegates to bind, which checks the
 * four child ids in order and throws with the first missing one. The root is exposed twice, as
 * rootView through getRoot and as the public detailActionRoot field, and both refer to the same
 * FrameLayout.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class ItemDetailActionButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageView detailActionIcon;

  @NonNull
  public final AppCompatTextView detailActionLabel;

  @NonNull
  public final LinearLayout detailActionPill;

  @NonNull
  public final ProgressBar detailActionProgress;

  /**
   * Always the same object as rootView, since bind assigns both from the one root view.
   */
  @NonNull
  public final FrameLayout detailActionRoot;

  /**
   * Receives the root twice, once as rootView and once as detailActionRoot.
   */
  private ItemDetailActionButtonBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageView detailActionIcon, @NonNull AppCompatTextView detailActionLabel,
      @NonNull LinearLayout detailActionPill, @NonNull ProgressBar detailActionProgress,
      @NonNull FrameLayout detailActionRoot) {
    this.rootView = rootView;
    this.detailActionIcon = detailActionIcon;
    this.detailActionLabel = detailActionLabel;
    this.detailActionPill = detailActionPill;
    this.detailActionProgress = detailActionProgress;
    this.detailActionRoot = detailActionRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDetailActionButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDetailActionButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the root itself, which bind needs; addView below
    // attaches it when requested, and parent must then be non-null.
    View root = inflater.inflate(R.layout.item_detail_action_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDetailActionButtonBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Only four lookups are made; no lookup is made for detailActionRoot, because it is the root
    // itself and is taken directly below.
    missingId: {
      id = R.id.detail_action_icon;
      AppCompatImageView detailActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (detailActionIcon == null) {
        break missingId;
      }

      id = R.id.detail_action_label;
      AppCompatTextView detailActionLabel = ViewBindings.findChildViewById(rootView, id);
      if (detailActionLabel == null) {
        break missingId;
      }

      id = R.id.detail_action_pill;
      LinearLayout detailActionPill = ViewBindings.findChildViewById(rootView, id);
      if (detailActionPill == null) {
        break missingId;
      }

      id = R.id.detail_action_progress;
      ProgressBar detailActionProgress = ViewBindings.findChildViewById(rootView, id);
      if (detailActionProgress == null) {
        break missingId;
      }

      // No null check is needed here, because rootView is non-null by contract; a root that is not
      // a FrameLayout throws ClassCastException here.
      FrameLayout detailActionRoot = (FrameLayout) rootView;

      return new ItemDetailActionButtonBinding((FrameLayout) rootView, detailActionIcon,
          detailActionLabel, detailActionPill, detailActionProgress, detailActionRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

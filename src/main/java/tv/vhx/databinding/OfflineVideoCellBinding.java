/*
 * Holds typed references to the views of one offline video cell, a RelativeLayout root with
 * fifteen required children. Both inflate overloads inflate the layout, optionally add it to a
 * parent, and hand the root to bind. bind finds each child by ID in a fixed order and builds the
 * binding through the private constructor only after every lookup succeeds. If any lookup fails it
 * throws instead, naming the first missing ID. Every field is final and set once, so one instance
 * always refers to one inflated view tree.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import tv.vhx.R;
import tv.vhx.util.ui.CustomButton;

/**
 * Callers reach the cell's children through these public final fields instead of calling
 * findViewById on the root.
 */
@SuppressWarnings("all") 
public final class OfflineVideoCellBinding implements ViewBinding {
  /**
   * Typed as RelativeLayout because bind casts the view it is given. A root of another type fails
   * with ClassCastException, but only after all fifteen child lookups have succeeded.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CustomButton badgeComingSoon;

  @NonNull
  public final ImageView badgeComingSoonIcon;

  @NonNull
  public final CustomButton firstBadge;

  @NonNull
  public final TextView offlineVideoCancel;

  @NonNull
  public final TextView offlineVideoCollection;

  @NonNull
  public final ProgressBar offlineVideoProgress;

  @NonNull
  public final RelativeLayout offlineVideoState;

  @NonNull
  public final ImageView offlineVideoStateIcon;

  @NonNull
  public final TextView offlineVideoStateText;

  @NonNull
  public final ImageView offlineVideoThumb;

  @NonNull
  public final MaterialCardView offlineVideoThumbContainer;

  @NonNull
  public final TextView offlineVideoTitle;

  @NonNull
  public final CustomButton secondBadge;

  @NonNull
  public final LinearLayout thumbBadgeContainer;

  @NonNull
  public final LinearLayout thumbComingSoonContainer;

  /**
   * Private so that bind is the only way to create an instance, which means every argument has
   * already been checked as non-null.
   */
  private OfflineVideoCellBinding(@NonNull RelativeLayout rootView,
      @NonNull CustomButton badgeComingSoon, @NonNull ImageView badgeComingSoonIcon,
      @NonNull CustomButton firstBadge, @NonNull TextView offlineVideoCancel,
      @NonNull TextView offlineVideoCollection, @NonNull ProgressBar offlineVideoProgress,
      @NonNull RelativeLayout offlineVideoState, @NonNull ImageView offlineVideoStateIcon,
      @NonNull TextView offlineVideoStateText, @NonNull ImageView offlineVideoThumb,
      @NonNull MaterialCardView offlineVideoThumbContainer, @NonNull TextView offlineVideoTitle,
      @NonNull CustomButton secondBadge, @NonNull LinearLayout thumbBadgeContainer,
      @NonNull LinearLayout thumbComingSoonContainer) {
    this.rootView = rootView;
    this.badgeComingSoon = badgeComingSoon;
    this.badgeComingSoonIcon = badgeComingSoonIcon;
    this.firstBadge = firstBadge;
    this.offlineVideoCancel = offlineVideoCancel;
    this.offlineVideoCollection = offlineVideoCollection;
    this.offlineVideoProgress = offlineVideoProgress;
    this.offlineVideoState = offlineVideoState;
    this.offlineVideoStateIcon = offlineVideoStateIcon;
    this.offlineVideoStateText = offlineVideoStateText;
    this.offlineVideoThumb = offlineVideoThumb;
    this.offlineVideoThumbContainer = offlineVideoThumbContainer;
    this.offlineVideoTitle = offlineVideoTitle;
    this.secondBadge = secondBadge;
    this.thumbBadgeContainer = thumbBadgeContainer;
    this.thumbComingSoonContainer = thumbComingSoonContainer;
  }

  /**
   * Narrows the View return type of ViewBinding to RelativeLayout, so callers can use
   * layout-specific methods without casting.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passing a null parent means the root's layout attributes from the XML get no LayoutParams. The
   * caller must set them when adding the view.
   */
  @NonNull
  public static OfflineVideoCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OfflineVideoCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so inflate returns the layout's own root rather than the parent, which
    // is what bind needs. The parent, when given, only supplies the LayoutParams.
    View root = inflater.inflate(R.layout.offline_video_cell, parent, false);
    if (attachToParent) {
      // Attaching happens here instead of inside inflate. A true attachToParent with a null parent
      // throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * For example, if the layout has no first_badge, the first two lookups succeed, the third
   * returns null, and the break leaves id holding R.id.first_badge for the message below.
   */
  @NonNull
  public static OfflineVideoCellBinding bind(@NonNull View rootView) {
    // Looks up each child view in turn; on the first one missing, reports its ID.
    int id;
    // A break from this labeled block skips the return and falls through to the throw. The
    // variable id always holds the ID that was tried last.
    missingId: {
      id = R.id.badge_coming_soon;
      // This searches the root's descendants by ID, not the root itself, and returns null when
      // nothing matches.
      CustomButton badgeComingSoon = ViewBindings.findChildViewById(rootView, id);
      if (badgeComingSoon == null) {
        break missingId;
      }

      id = R.id.badge_coming_soon_icon;
      ImageView badgeComingSoonIcon = ViewBindings.findChildViewById(rootView, id);
      if (badgeComingSoonIcon == null) {
        break missingId;
      }

      id = R.id.first_badge;
      CustomButton firstBadge = ViewBindings.findChildViewById(rootView, id);
      if (firstBadge == null) {
        break missingId;
      }

      id = R.id.offline_video_cancel;
      TextView offlineVideoCancel = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoCancel == null) {
        break missingId;
      }

      id = R.id.offline_video_collection;
      TextView offlineVideoCollection = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoCollection == null) {
        break missingId;
      }

      id = R.id.offline_video_progress;
      ProgressBar offlineVideoProgress = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoProgress == null) {
        break missingId;
      }

      id = R.id.offline_video_state;
      RelativeLayout offlineVideoState = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoState == null) {
        break missingId;
      }

      id = R.id.offline_video_state_icon;
      ImageView offlineVideoStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoStateIcon == null) {
        break missingId;
      }

      id = R.id.offline_video_state_text;
      TextView offlineVideoStateText = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoStateText == null) {
        break missingId;
      }

      id = R.id.offline_video_thumb;
      ImageView offlineVideoThumb = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoThumb == null) {
        break missingId;
      }

      id = R.id.offline_video_thumb_container;
      MaterialCardView offlineVideoThumbContainer = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoThumbContainer == null) {
        break missingId;
      }

      id = R.id.offline_video_title;
      TextView offlineVideoTitle = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoTitle == null) {
        break missingId;
      }

      id = R.id.second_badge;
      CustomButton secondBadge = ViewBindings.findChildViewById(rootView, id);
      if (secondBadge == null) {
        break missingId;
      }

      id = R.id.thumb_badge_container;
      LinearLayout thumbBadgeContainer = ViewBindings.findChildViewById(rootView, id);
      if (thumbBadgeContainer == null) {
        break missingId;
      }

      id = R.id.thumb_coming_soon_container;
      LinearLayout thumbComingSoonContainer = ViewBindings.findChildViewById(rootView, id);
      if (thumbComingSoonContainer == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned non-null views.
      return new OfflineVideoCellBinding((RelativeLayout) rootView, badgeComingSoon,
          badgeComingSoonIcon, firstBadge, offlineVideoCancel, offlineVideoCollection,
          offlineVideoProgress, offlineVideoState, offlineVideoStateIcon, offlineVideoStateText,
          offlineVideoThumb, offlineVideoThumbContainer, offlineVideoTitle, secondBadge,
          thumbBadgeContainer, thumbComingSoonContainer);
    }
    // Resources.getResourceName gives the full package:type/entry name, so the message names the
    // missing view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

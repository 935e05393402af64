/*
 * Wraps one inflated browse_item layout in a holder whose public fields point at its fifteen named
 * views under a ConstraintLayout root: thumbnail and overlay images, title, subtitle and duration
 * texts, a continue progress bar, three badge buttons, a coming-soon icon, an inner
 * ConstraintLayout, two LinearLayout containers, a live badge view and a card. Callers either
 * inflate the layout through one of the two inflate overloads or pass an already inflated root to
 * bind. Both paths end in bind, which resolves every id in a fixed order and only then calls the
 * private constructor. Because every field is required, a layout lacking any one of these ids
 * cannot produce a holder.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import tv.vhx.R;
import tv.vhx.ui.live.LiveBadgeView;
import tv.vhx.util.ui.CustomButton;

public final class BrowseItemBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CustomButton badgeComingSoon;

  @NonNull
  public final ImageView badgeComingSoonIcon;

  @NonNull
  public final ProgressBar browseCellContinueProgress;

  @NonNull
  public final TextView browseCellDuration;

  /**
   * Found among the root's descendants by bind, so this is a separate view from rootView even
   * though both are ConstraintLayouts.
   */
  @NonNull
  public final ConstraintLayout browseCellImage;

  @NonNull
  public final TextView browseCellSubtitle;

  @NonNull
  public final ImageView browseCellThumbnail;

  @NonNull
  public final ImageView browseCellThumbnailOverlay;

  @NonNull
  public final TextView browseCellTitle;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final CustomButton firstBadge;

  @NonNull
  public final LiveBadgeView liveBadgeView;

  @NonNull
  public final CustomButton secondBadge;

  @NonNull
  public final LinearLayout thumbBadgeContainer;

  @NonNull
  public final LinearLayout thumbComingSoonContainer;

  /**
   * Private, so a holder can only come from bind, which has already checked every argument for
   * null.
   */
  private BrowseItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull CustomButton badgeComingSoon, @NonNull ImageView badgeComingSoonIcon,
      @NonNull ProgressBar browseCellContinueProgress, @NonNull TextView browseCellDuration,
      @NonNull ConstraintLayout browseCellImage, @NonNull TextView browseCellSubtitle,
      @NonNull ImageView browseCellThumbnail, @NonNull ImageView browseCellThumbnailOverlay,
      @NonNull TextView browseCellTitle, @NonNull MaterialCardView card,
      @NonNull CustomButton firstBadge, @NonNull LiveBadgeView liveBadgeView,
      @NonNull CustomButton secondBadge, @NonNull LinearLayout thumbBadgeContainer,
      @NonNull LinearLayout thumbComingSoonContainer) {
    this.rootView = rootView;
    this.badgeComingSoon = badgeComingSoon;
    this.badgeComingSoonIcon = badgeComingSoonIcon;
    this.browseCellContinueProgress = browseCellContinueProgress;
    this.browseCellDuration = browseCellDuration;
    this.browseCellImage = browseCellImage;
    this.browseCellSubtitle = browseCellSubtitle;
    this.browseCellThumbnail = browseCellThumbnail;
    this.browseCellThumbnailOverlay = browseCellThumbnailOverlay;
    this.browseCellTitle = browseCellTitle;
    this.card = card;
    this.firstBadge = firstBadge;
    this.liveBadgeView = liveBadgeView;
    this.secondBadge = secondBadge;
    this.thumbBadgeContainer = thumbBadgeContainer;
    this.thumbComingSoonContainer = thumbComingSoonContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowseItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowseItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from the parent while still
    // returning the cell root itself; the addView call below does any attaching.
    View root = inflater.inflate(R.layout.browse_item, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowseItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in field order; for example, if badge_coming_soon is found but
    // badge_coming_soon_icon is not, the break leaves id set to badge_coming_soon_icon and the
    // remaining thirteen ids are never looked up.
    missingId: {
      id = R.id.badge_coming_soon;
      CustomButton badgeComingSoon = ViewBindings.findChildViewById(rootView, id);
      if (badgeComingSoon == null) {
        break missingId;
      }

      id = R.id.badge_coming_soon_icon;
      ImageView badgeComingSoonIcon = ViewBindings.findChildViewById(rootView, id);
      if (badgeComingSoonIcon == null) {
        break missingId;
      }

      id = R.id.browse_cell_continue_progress;
      ProgressBar browseCellContinueProgress = ViewBindings.findChildViewById(rootView, id);
      if (browseCellContinueProgress == null) {
        break missingId;
      }

      id = R.id.browse_cell_duration;
      TextView browseCellDuration = ViewBindings.findChildViewById(rootView, id);
      if (browseCellDuration == null) {
        break missingId;
      }

      id = R.id.browse_cell_image;
      ConstraintLayout browseCellImage = ViewBindings.findChildViewById(rootView, id);
      if (browseCellImage == null) {
        break missingId;
      }

      id = R.id.browse_cell_subtitle;
      TextView browseCellSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (browseCellSubtitle == null) {
        break missingId;
      }

      id = R.id.browse_cell_thumbnail;
      ImageView browseCellThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (browseCellThumbnail == null) {
        break missingId;
      }

      id = R.id.browse_cell_thumbnail_overlay;
      ImageView browseCellThumbnailOverlay = ViewBindings.findChildViewById(rootView, id);
      if (browseCellThumbnailOverlay == null) {
        break missingId;
      }

      id = R.id.browse_cell_title;
      TextView browseCellTitle = ViewBindings.findChildViewById(rootView, id);
      if (browseCellTitle == null) {
        break missingId;
      }

      id = R.id.card;
      // Each lookup checks only for null; a view whose class does not match the declared variable
      // fails with ClassCastException when the generic result is assigned, not with the missing-id
      // message.
      MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.first_badge;
      CustomButton firstBadge = ViewBindings.findChildViewById(rootView, id);
      if (firstBadge == null) {
        break missingId;
      }

      id = R.id.live_badge_view;
      LiveBadgeView liveBadgeView = ViewBindings.findChildViewById(rootView, id);
      if (liveBadgeView == null) {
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

      // Reached only when all fifteen lookups succeed; the cast requires the root of the inflated
      // layout to be a ConstraintLayout.
      return new BrowseItemBinding((ConstraintLayout) rootView, badgeComingSoon, badgeComingSoonIcon,
          browseCellContinueProgress, browseCellDuration, browseCellImage, browseCellSubtitle,
          browseCellThumbnail, browseCellThumbnailOverlay, browseCellTitle, card, firstBadge,
          liveBadgeView, secondBadge, thumbBadgeContainer, thumbComingSoonContainer);
    }
    // getResourceName turns the numeric id into its resource name, so the message names the
    // missing view rather than showing a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

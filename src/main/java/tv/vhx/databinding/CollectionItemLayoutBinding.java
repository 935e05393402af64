/*
 * Binds the collection_item_layout tree, rooted at a RelativeLayout, to a holder with fifteen
 * public view fields: title, subtitle, description and duration texts, the thumbnail, an options
 * icon, a progress bar, a thumbnail wrapper, three badge buttons, a coming-soon icon, a live badge
 * view and two LinearLayout containers. Both inflate overloads produce the root view and pass it
 * to bind, and bind may also be called directly on a tree inflated elsewhere. bind looks up every
 * id in a fixed order and builds the holder only when none is missing. Otherwise it throws with
 * the first missing id's resource name.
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

import tv.vhx.R;
import tv.vhx.ui.live.LiveBadgeView;
import tv.vhx.util.ui.CustomButton;

public final class CollectionItemLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as RelativeLayout, which narrows the View return type declared by
   * the ViewBinding interface.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CustomButton badgeComingSoon;

  @NonNull
  public final ImageView badgeComingSoonIcon;

  @NonNull
  public final TextView collectionItemDuration;

  @NonNull
  public final ImageView collectionItemOptions;

  @NonNull
  public final ProgressBar collectionItemProgress;

  /**
   * Also a RelativeLayout, but bind finds it among the root's descendants, so it is a separate
   * view from rootView.
   */
  @NonNull
  public final RelativeLayout collectionItemThumbWrapper;

  @NonNull
  public final CustomButton firstBadge;

  @NonNull
  public final TextView itemDescription;

  @NonNull
  public final TextView itemSubtitle;

  @NonNull
  public final ImageView itemThumb;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final LiveBadgeView liveBadgeView;

  @NonNull
  public final CustomButton secondBadge;

  @NonNull
  public final LinearLayout thumbBadgeContainer;

  @NonNull
  public final LinearLayout thumbComingSoonContainer;

  /**
   * Only bind calls this constructor, after checking each argument for null.
   */
  private CollectionItemLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull CustomButton badgeComingSoon, @NonNull ImageView badgeComingSoonIcon,
      @NonNull TextView collectionItemDuration, @NonNull ImageView collectionItemOptions,
      @NonNull ProgressBar collectionItemProgress,
      @NonNull RelativeLayout collectionItemThumbWrapper, @NonNull CustomButton firstBadge,
      @NonNull TextView itemDescription, @NonNull TextView itemSubtitle,
      @NonNull ImageView itemThumb, @NonNull TextView itemTitle,
      @NonNull LiveBadgeView liveBadgeView, @NonNull CustomButton secondBadge,
      @NonNull LinearLayout thumbBadgeContainer, @NonNull LinearLayout thumbComingSoonContainer) {
    this.rootView = rootView;
    this.badgeComingSoon = badgeComingSoon;
    this.badgeComingSoonIcon = badgeComingSoonIcon;
    this.collectionItemDuration = collectionItemDuration;
    this.collectionItemOptions = collectionItemOptions;
    this.collectionItemProgress = collectionItemProgress;
    this.collectionItemThumbWrapper = collectionItemThumbWrapper;
    this.firstBadge = firstBadge;
    this.itemDescription = itemDescription;
    this.itemSubtitle = itemSubtitle;
    this.itemThumb = itemThumb;
    this.itemTitle = itemTitle;
    this.liveBadgeView = liveBadgeView;
    this.secondBadge = secondBadge;
    this.thumbBadgeContainer = thumbBadgeContainer;
    this.thumbComingSoonContainer = thumbComingSoonContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CollectionItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is inflated without parent layout params, and attachToParent
    // false keeps that null parent from being used.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CollectionItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; with a parent given, it still builds the root's
    // layout params from that parent and returns the root itself, which is what bind needs rather
    // than the parent.
    View root = inflater.inflate(R.layout.collection_item_layout, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CollectionItemLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: with every view present except item_subtitle, the first eight lookups succeed, id
    // ends as item_subtitle, and the thrown message names that resource.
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

      id = R.id.collection_item_duration;
      TextView collectionItemDuration = ViewBindings.findChildViewById(rootView, id);
      if (collectionItemDuration == null) {
        break missingId;
      }

      id = R.id.collection_item_options;
      ImageView collectionItemOptions = ViewBindings.findChildViewById(rootView, id);
      if (collectionItemOptions == null) {
        break missingId;
      }

      id = R.id.collection_item_progress;
      ProgressBar collectionItemProgress = ViewBindings.findChildViewById(rootView, id);
      if (collectionItemProgress == null) {
        break missingId;
      }

      id = R.id.collection_item_thumb_wrapper;
      RelativeLayout collectionItemThumbWrapper = ViewBindings.findChildViewById(rootView, id);
      if (collectionItemThumbWrapper == null) {
        break missingId;
      }

      id = R.id.first_badge;
      CustomButton firstBadge = ViewBindings.findChildViewById(rootView, id);
      if (firstBadge == null) {
        break missingId;
      }

      id = R.id.item_description;
      TextView itemDescription = ViewBindings.findChildViewById(rootView, id);
      if (itemDescription == null) {
        break missingId;
      }

      id = R.id.item_subtitle;
      TextView itemSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle == null) {
        break missingId;
      }

      id = R.id.item_thumb;
      ImageView itemThumb = ViewBindings.findChildViewById(rootView, id);
      if (itemThumb == null) {
        break missingId;
      }

      // The ids are checked in alphabetical order, so when several views are missing the one
      // reported is the alphabetically first of them.
      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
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

      // All fifteen views were found; the cast requires the inflated root to be a RelativeLayout,
      // otherwise ClassCastException is thrown instead of a holder.
      return new CollectionItemLayoutBinding((RelativeLayout) rootView, badgeComingSoon,
          badgeComingSoonIcon, collectionItemDuration, collectionItemOptions, collectionItemProgress,
          collectionItemThumbWrapper, firstBadge, itemDescription, itemSubtitle, itemThumb,
          itemTitle, liveBadgeView, secondBadge, thumbBadgeContainer, thumbComingSoonContainer);
    }
    // The message carries the full resource name for id, in package:type/entry form, rather than
    // its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller of bind never receives a partly filled
    // holder.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

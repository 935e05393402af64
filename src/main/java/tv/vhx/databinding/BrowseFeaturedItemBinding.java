package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.card.MaterialCardView;
import tv.vhx.ui.live.LiveBadgeView;
import tv.vhx.util.ui.CustomButton;
import tv.vhx.R;

/** The views of R.layout.browse_featured_item that the code uses. */
public final class BrowseFeaturedItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView card;

  @Nullable
  public final TextView browseCellDescription;

  @NonNull
  public final LinearLayout browseCellInfoContainer;

  @NonNull
  public final TextView browseCellSubtitle;

  @NonNull
  public final ImageView browseCellThumbnail;

  @NonNull
  public final TextView browseCellTitle;

  @NonNull
  public final ComposeView composeView;

  @NonNull
  public final CustomButton detailsButton;

  @NonNull
  public final ImageView fullTakeover;

  @NonNull
  public final LiveBadgeView liveBadgeView;

  @NonNull
  public final ImageButton myListButton;

  @Nullable
  public final ConstraintLayout rootConstraintLayout;

  @NonNull
  public final CustomButton scheduleEventButton;

  @NonNull
  public final FrameLayout thumbContainer;

  @NonNull
  public final CustomButton watchNowButton;

  @NonNull
  public final CustomButton watchTrailerButton;

  private BrowseFeaturedItemBinding(@NonNull MaterialCardView rootView, @Nullable TextView browseCellDescription, @NonNull LinearLayout browseCellInfoContainer, @NonNull TextView browseCellSubtitle, @NonNull ImageView browseCellThumbnail, @NonNull TextView browseCellTitle, @NonNull ComposeView composeView, @NonNull CustomButton detailsButton, @NonNull ImageView fullTakeover, @NonNull LiveBadgeView liveBadgeView, @NonNull ImageButton myListButton, @Nullable ConstraintLayout rootConstraintLayout, @NonNull CustomButton scheduleEventButton, @NonNull FrameLayout thumbContainer, @NonNull CustomButton watchNowButton, @NonNull CustomButton watchTrailerButton) {
    this.rootView = rootView;
    this.card = rootView;
    this.browseCellDescription = browseCellDescription;
    this.browseCellInfoContainer = browseCellInfoContainer;
    this.browseCellSubtitle = browseCellSubtitle;
    this.browseCellThumbnail = browseCellThumbnail;
    this.browseCellTitle = browseCellTitle;
    this.composeView = composeView;
    this.detailsButton = detailsButton;
    this.fullTakeover = fullTakeover;
    this.liveBadgeView = liveBadgeView;
    this.myListButton = myListButton;
    this.rootConstraintLayout = rootConstraintLayout;
    this.scheduleEventButton = scheduleEventButton;
    this.thumbContainer = thumbContainer;
    this.watchNowButton = watchNowButton;
    this.watchTrailerButton = watchTrailerButton;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowseFeaturedItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowseFeaturedItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.browse_featured_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowseFeaturedItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.browse_cell_description;
      TextView browseCellDescription = ViewBindings.findChildViewById(rootView, id);
      id = R.id.browse_cell_info_container;
      LinearLayout browseCellInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (browseCellInfoContainer == null) {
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
      id = R.id.browse_cell_title;
      TextView browseCellTitle = ViewBindings.findChildViewById(rootView, id);
      if (browseCellTitle == null) {
        break missingId;
      }
      id = R.id.compose_view;
      ComposeView composeView = ViewBindings.findChildViewById(rootView, id);
      if (composeView == null) {
        break missingId;
      }
      id = R.id.details_button;
      CustomButton detailsButton = ViewBindings.findChildViewById(rootView, id);
      if (detailsButton == null) {
        break missingId;
      }
      id = R.id.full_takeover;
      ImageView fullTakeover = ViewBindings.findChildViewById(rootView, id);
      if (fullTakeover == null) {
        break missingId;
      }
      id = R.id.live_badge_view;
      LiveBadgeView liveBadgeView = ViewBindings.findChildViewById(rootView, id);
      if (liveBadgeView == null) {
        break missingId;
      }
      id = R.id.my_list_button;
      ImageButton myListButton = ViewBindings.findChildViewById(rootView, id);
      if (myListButton == null) {
        break missingId;
      }
      id = R.id.root_constraint_layout;
      ConstraintLayout rootConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      id = R.id.schedule_event_button;
      CustomButton scheduleEventButton = ViewBindings.findChildViewById(rootView, id);
      if (scheduleEventButton == null) {
        break missingId;
      }
      id = R.id.thumb_container;
      FrameLayout thumbContainer = ViewBindings.findChildViewById(rootView, id);
      if (thumbContainer == null) {
        break missingId;
      }
      id = R.id.watch_now_button;
      CustomButton watchNowButton = ViewBindings.findChildViewById(rootView, id);
      if (watchNowButton == null) {
        break missingId;
      }
      id = R.id.watch_trailer_button;
      CustomButton watchTrailerButton = ViewBindings.findChildViewById(rootView, id);
      if (watchTrailerButton == null) {
        break missingId;
      }
      return new BrowseFeaturedItemBinding((MaterialCardView) rootView, browseCellDescription, browseCellInfoContainer, browseCellSubtitle, browseCellThumbnail, browseCellTitle, composeView, detailsButton, fullTakeover, liveBadgeView, myListButton, rootConstraintLayout, scheduleEventButton, thumbContainer, watchNowButton, watchTrailerButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the three views of the bottom_sheet_main_only_purchase layout: a message
 * text, a primary button text and a title text under a ConstraintLayout root. Both inflate
 * overloads inflate the layout and pass its root to bind. bind looks up each required child by id,
 * then either builds the holder or throws with the name of the first id it could not find. Fields
 * are set once in the private constructor, so a holder refers to exactly one inflated tree.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class BottomSheetMainOnlyPurchaseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView message;

  @NonNull
  public final AppCompatTextView primaryButton;

  @NonNull
  public final AppCompatTextView title;

  private BottomSheetMainOnlyPurchaseBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView message, @NonNull AppCompatTextView primaryButton,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.message = message;
    this.primaryButton = primaryButton;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetMainOnlyPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetMainOnlyPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets a given parent supply layout params, and it
    // returns the layout root itself rather than the parent, which is the view bind needs.
    View root = inflater.inflate(R.layout.bottom_sheet_main_only_purchase, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true, so parent must be non-null in that case.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetMainOnlyPurchaseBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.primaryButton;
      AppCompatTextView primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here instead of producing a holder.
      return new BottomSheetMainOnlyPurchaseBinding((ConstraintLayout) rootView, message,
          primaryButton, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

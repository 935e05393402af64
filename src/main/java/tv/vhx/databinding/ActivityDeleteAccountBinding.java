/*
 * Holds typed references to the delete-account layout's six views under its FrameLayout root. Both
 * inflate overloads build the layout and pass it to bind. bind looks each view up by id and either
 * returns a binding or throws, naming the first missing id. After that, the public fields and
 * getRoot give the views without further lookups.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

/** The views of R.layout.activity_delete_account that DeleteAccountActivity uses. */
public final class ActivityDeleteAccountBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText confirmEditText;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final Button manageSubscriptionButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView subscriptionMessage;

  @NonNull
  public final LinearLayout subscriptionOptionContainer;

  /**
   * Private, so bind is the only way in, and every field holds a view that was found.
   */
  private ActivityDeleteAccountBinding(@NonNull FrameLayout rootView, @NonNull EditText confirmEditText,
      @NonNull Button deleteButton, @NonNull Button manageSubscriptionButton,
      @NonNull ProgressBar progressBar, @NonNull TextView subscriptionMessage,
      @NonNull LinearLayout subscriptionOptionContainer) {
    this.rootView = rootView;
    this.confirmEditText = confirmEditText;
    this.deleteButton = deleteButton;
    this.manageSubscriptionButton = manageSubscriptionButton;
    this.progressBar = progressBar;
    this.subscriptionMessage = subscriptionMessage;
    this.subscriptionOptionContainer = subscriptionOptionContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeleteAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and then added by hand, so bind always gets the layout's own root. parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_delete_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeleteAccountBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in `id` before checking, so a break leaves the id of the first
    // view not found. Only a full pass returns a binding.
    missingId: {
      id = R.id.confirmEditText;
      EditText confirmEditText = ViewBindings.findChildViewById(rootView, id);
      if (confirmEditText == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.manageSubscriptionButton;
      Button manageSubscriptionButton = ViewBindings.findChildViewById(rootView, id);
      if (manageSubscriptionButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.subscriptionMessage;
      TextView subscriptionMessage = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionMessage == null) {
        break missingId;
      }

      id = R.id.subscriptionOptionContainer;
      LinearLayout subscriptionOptionContainer = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionOptionContainer == null) {
        break missingId;
      }

      // The layout's root must be a FrameLayout, or this cast fails.
      return new ActivityDeleteAccountBinding((FrameLayout) rootView, confirmEditText, deleteButton,
          manageSubscriptionButton, progressBar, subscriptionMessage, subscriptionOptionContainer);
    }
    // The message carries the missing id's full resource name, in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

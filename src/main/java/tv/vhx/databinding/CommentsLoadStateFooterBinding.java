/*
 * Holds the two views of the comments_load_state_footer layout, a progress bar and a retry text,
 * under a FrameLayout root. The inflate overloads inflate that layout and pass its root to bind.
 * bind resolves footer_progress and then footer_retry, and throws with the first missing id's
 * resource name instead of building a holder.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class CommentsLoadStateFooterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar footerProgress;

  @NonNull
  public final TextView footerRetry;

  private CommentsLoadStateFooterBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar footerProgress, @NonNull TextView footerRetry) {
    this.rootView = rootView;
    this.footerProgress = footerProgress;
    this.footerRetry = footerRetry;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommentsLoadStateFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommentsLoadStateFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflation keeps the returned view the footer root itself; when
    // attaching is requested, it happens through addView, and parent must then be non-null.
    View root = inflater.inflate(R.layout.comments_load_state_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommentsLoadStateFooterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If footer_progress is missing, the block exits before footer_retry is searched, so only one
    // id is ever reported.
    missingId: {
      id = R.id.footer_progress;
      ProgressBar footerProgress = ViewBindings.findChildViewById(rootView, id);
      if (footerProgress == null) {
        break missingId;
      }

      id = R.id.footer_retry;
      TextView footerRetry = ViewBindings.findChildViewById(rootView, id);
      if (footerRetry == null) {
        break missingId;
      }

      // Both views were found; the root must be a FrameLayout for this cast to succeed.
      return new CommentsLoadStateFooterBinding((FrameLayout) rootView, footerProgress,
          footerRetry);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps a layout whose root is a single ComposeView and has no child views to look up. The inflate
 * overloads build the view and may attach it to a parent, then bind checks the root and casts it
 * into this binding.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

import tv.vhx.R;

@SuppressWarnings("all") 
public final class PreferenceProfileSectionBinding implements ViewBinding {
  @NonNull
  private final ComposeView rootView;

  private PreferenceProfileSectionBinding(@NonNull ComposeView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ComposeView getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceProfileSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceProfileSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and attaches manually below, so the returned view is the ComposeView itself. A
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.preference_profile_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceProfileSectionBinding bind(@NonNull View rootView) {
    // This explicit null check stands in for the failed child lookups that would reject a bad root
    // in bindings that have children.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the view passed in is not a ComposeView.
    return new PreferenceProfileSectionBinding((ComposeView) rootView);
  }
}

/*
 * Holds typed references to the thumbnail and title views of the browse_extra_file_item layout,
 * whose root is a LinearLayout. inflate builds the layout and passes it to bind, which finds both
 * views by id or throws, naming the first one missing.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import tv.vhx.R;

/** The views of R.layout.browse_extra_file_item that the code uses. */
public final class BrowseExtraFileItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView browseCellThumbnail;

  @NonNull
  public final TextView browseCellTitle;

  private BrowseExtraFileItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView browseCellThumbnail, @NonNull TextView browseCellTitle) {
    this.rootView = rootView;
    this.browseCellThumbnail = browseCellThumbnail;
    this.browseCellTitle = browseCellTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowseExtraFileItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowseExtraFileItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand, so bind sees the layout's own root. attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.browse_extra_file_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowseExtraFileItemBinding bind(@NonNull View rootView) {
    int id;
    // The thumbnail is checked first, so when both views are absent, the error names
    // browse_cell_thumbnail.
    missingId: {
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
      // A root that is not a LinearLayout fails this cast.
      return new BrowseExtraFileItemBinding((LinearLayout) rootView, browseCellThumbnail, browseCellTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

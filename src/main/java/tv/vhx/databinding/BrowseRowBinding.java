package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import tv.vhx.R;

/** The views of R.layout.browse_row that the code uses. */
public final class BrowseRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rowList;

  @NonNull
  public final TextView rowTitle;

  private BrowseRowBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rowList, @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.rowList = rowList;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowseRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowseRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.browse_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowseRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.row_list;
      RecyclerView rowList = ViewBindings.findChildViewById(rootView, id);
      if (rowList == null) {
        break missingId;
      }
      id = R.id.row_title;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }
      return new BrowseRowBinding((LinearLayout) rootView, rowList, rowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

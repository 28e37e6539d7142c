// Stand-in for the AndroidX data-binding runtime: ViewDataBinding. This app has no generated
// binder mapper, so bind() knows no layout and returns null, as the real runtime does then.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

public abstract class ViewDataBinding implements ViewBinding {
  private final View mRoot;

  /**
   * Unlike the real class, the binding component and localFieldCount are ignored here; only the
   * root view is kept.
   */
  protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
    mRoot = root;
  }

  @NonNull
  @Override
  public View getRoot() {
    return mRoot;
  }

  /** Inflates the layout (into parent when attachToParent) and binds its root view. */
  @SuppressWarnings("unchecked")
  protected static <T extends ViewDataBinding> T inflateInternal(@NonNull LayoutInflater inflater,
      int layoutId, @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object bindingComponent) {
    View view = inflater.inflate(layoutId, parent, attachToParent);
    if (attachToParent && parent != null) {
      view = parent.getChildAt(parent.getChildCount() - 1);
    }
    return (T) bind(bindingComponent, view, layoutId);
  }

  /** The binding for the given layout's root view: none without a binder mapper, so null. */
  protected static ViewDataBinding bind(Object bindingComponent, View root, int layoutId) {
    return null;
  }
}

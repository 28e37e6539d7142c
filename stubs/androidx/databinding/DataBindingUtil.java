// Stand-in for the AndroidX data-binding runtime: DataBindingUtil.getDefaultComponent(). No
// default component is ever set here, so it is null.
package androidx.databinding;

import androidx.annotation.Nullable;

public class DataBindingUtil {
  private DataBindingUtil() {}

  @Nullable
  public static Object getDefaultComponent() {
    return null;
  }
}

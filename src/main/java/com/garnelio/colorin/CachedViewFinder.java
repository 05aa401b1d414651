/*
 * Finds a child view by id and caches each hit in a SparseArray kept as the parent's view tag, so
 * later lookups skip findViewById; an id that is not found is searched again on every call.
 */
package com.garnelio.colorin;

import android.util.SparseArray;
import android.view.View;

public final class CachedViewFinder {
  @SuppressWarnings("unchecked")
  public static <T extends View> T findViewCached(View parent, int viewId) {
    // The parent's tag must be unset or already be this cache, because any other tag object fails
    // this cast.
    SparseArray<View> cachedViews = (SparseArray<View>) parent.getTag();
    if (cachedViews == null) {
      cachedViews = new SparseArray<>();
      parent.setTag(cachedViews);
    }
    View targetView = cachedViews.get(viewId);
    if (targetView == null) {
      targetView = parent.findViewById(viewId);
      if (targetView != null) {
        cachedViews.put(viewId, targetView);
      }
    }
    return (T) targetView;
  }
}

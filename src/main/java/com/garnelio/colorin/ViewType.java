/*
 * Describes one row layout for BaseRecyclerAdapter and builds the table of layouts keyed by type
 * that the adapter reads.
 */
package com.garnelio.colorin;

import android.util.SparseArray;

public final class ViewType {
  public final int layoutRes;
  public final int viewType;

  public ViewType(int layoutRes) {
    // Each instance gets type 0, so buildViewTypeMap accepts only a one-element array; a second
    // entry has type 0 at index 1 and throws.
    this.viewType = 0;
    this.layoutRes = layoutRes;
  }

  public static SparseArray<ViewType> buildViewTypeMap(ViewType[] viewTypes) {
    if (viewTypes.length == 0) {
      throw new RuntimeException("View types array length can not be 0.");
    }

    SparseArray<ViewType> typeMap = new SparseArray<>(viewTypes.length);
    int i = 0;
    for (int viewTypesLength = viewTypes.length; i < viewTypesLength; i++) {
      ViewType type = viewTypes[i];
      // Each type must equal its array index: 0, 1, 2 and so on.
      if (type.viewType != i) {
        throw new RuntimeException("View types starts from 0 and need to be contiguous : " + type.viewType);
      }

      if (typeMap.get(type.viewType) != null) {
        throw new RuntimeException("View types can not have same type : " + type.viewType);
      }
      typeMap.put(type.viewType, type);
    }
    return typeMap;
  }
}

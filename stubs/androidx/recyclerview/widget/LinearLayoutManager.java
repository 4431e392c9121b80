/*
 * Stand-in for androidx.recyclerview.widget.LinearLayoutManager (androidx recyclerview library,
 * not served by the registries this project reaches): the one-column layout of RecyclerView.
 */
package androidx.recyclerview.widget;

import android.content.Context;

/**
 * Rows one under another, the way the stand-in RecyclerView always shows them.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}

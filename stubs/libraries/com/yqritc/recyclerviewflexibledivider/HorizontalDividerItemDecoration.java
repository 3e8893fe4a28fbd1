/*
 * Stand-in for the RecyclerView-FlexibleDivider library (com.yqritc.recyclerviewflexibledivider),
 * which no registry serves: its builder hands on to AndroidX's DividerItemDecoration.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalDividerItemDecoration {

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * A line between the rows of a vertical list.
         */
        public RecyclerView.ItemDecoration build() {
            return new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        }
    }
}

/*
 * Contract a binder uses to report changes back to the adapter that holds it.
 */
package com.elterio.me.hottel.adapter;

/**
 * The RecyclerView adapter that hosts binders (BinderRecyclerAdapter): a binder tells it when its
 * own rows or the whole list changed.
 */
public interface BinderAdapterHost {

    void notifyBinderDataSetChanged(BaseBinderAdapter binder);

    void notifyDataSetChanged();
}

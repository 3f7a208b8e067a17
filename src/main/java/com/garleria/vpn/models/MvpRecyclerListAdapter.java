/*
 * Keeps the items in order and creates one presenter per item id the first time that item's row is
 * bound, so the presenter outlives its row being recycled and rebound. onBindViewHolder hands the
 * presenter to the holder, and onViewRecycled detaches it again. clearAndAddAll and removeItem
 * drop the presenters of items that leave the list. Subclasses supply createPresenter and
 * getModelId; the ids must stay stable and implement equals and hashCode, because they key a
 * HashMap.
 */
package com.garleria.vpn.models;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list whose items each have a presenter, kept by the item's id while the item is in the list.
 */
public abstract class MvpRecyclerListAdapter<M, P extends BasePresenter, VH extends MvpViewHolder<P>>
        extends RecyclerView.Adapter<VH> {

    private final ArrayList<M> models = new ArrayList<>();
    /**
     * Keyed by getModelId, so two items with equal ids share one presenter.
     */
    private final Map<Object, P> presenters = new HashMap<>();

    protected abstract P createPresenter(M model);

    protected abstract Object getModelId(M model);

    /** Keeps a copy: the caller's list may change later. */
    public void clearAndAddAll(List<M> data) {
        models.clear();
        presenters.clear();
        models.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Leaves presenters alone, so a new item whose id is still mapped reuses the old presenter.
     */
    public void addItem(M item, int position) {
        models.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(M item) {
        Object id = getModelId(item);
        for (int i = 0; i < models.size(); i++) {
            // Only the first match is removed; a null id on a listed item throws here.
            if (getModelId(models.get(i)).equals(id)) {
                models.remove(i);
                presenters.remove(id);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * The live list: changes made through it skip the notify calls and presenter cleanup.
     */
    public List<M> getModels() {
        return models;
    }

    public M getItem(int position) {
        return models.get(position);
    }

    /** Null until the item's row has been shown. */
    public P getPresenter(M model) {
        return presenters.get(getModelId(model));
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        M model = models.get(position);
        P presenter = presenters.get(getModelId(model));
        if (presenter == null) {
            presenter = createPresenter(model);
            presenters.put(getModelId(model), presenter);
        }
        holder.bindPresenter(presenter);
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        holder.unbindPresenter();
    }
}

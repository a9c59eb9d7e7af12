package cc.catalysts.cp.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List adapter over a list of items that inflates one row layout per item and lets the subclass
 * fill it in setViewData. The shown list can be narrowed by the Filter (through filterItems) and
 * sorted in place; the adapter also keeps a set of checked items.
 *
 * @param <T> the item type
 */
public abstract class DtoListAdapter<T> extends BaseAdapter implements Filterable {

    private final Context context;
    private final int rowLayoutId;
    /** All items, as given to the constructor or setList */
    private List<T> allItems;
    /** The items shown: allItems, or the last filter result */
    private List<T> list;
    private Filter filter;

    protected Set<T> checkedValues = new HashSet<T>();

    public DtoListAdapter(Context c, List<T> values, int rowLayoutId) {
        this.context = c;
        this.rowLayoutId = rowLayoutId;
        this.allItems = values;
        this.list = values;
    }

    /**
     * Fills the row view with the data of the item.
     */
    public abstract void setViewData(View row, T item);

    /**
     * Returns the items matching the constraint, or null to show all items.
     */
    protected abstract List<T> filterItems(CharSequence constraint);

    public Context getContext() {
        return context;
    }

    /**
     * The list currently shown, in its shown order.
     */
    public List<T> getList() {
        return list;
    }

    public void setList(List<T> values) {
        allItems = values;
        list = values;
        notifyDataSetChanged();
    }

    /**
     * Sorts the shown list itself.
     */
    public void sort(Comparator<? super T> comparator) {
        Collections.sort(list, comparator);
        notifyDataSetChanged();
    }

    public void addCheckedValues(Collection<T> values) {
        checkedValues.addAll(values);
    }

    public Collection<T> getCheckedValues() {
        return checkedValues;
    }

    public void checkAll() {
        checkedValues.addAll(list);
        notifyDataSetChanged();
    }

    public void checkNone() {
        checkedValues.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        setViewData(row, getItem(position));
        return row;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<T> items = filterItems(constraint == null ? "" : constraint);
                    FilterResults results = new FilterResults();
                    results.values = items;
                    results.count = items == null ? -1 : items.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    list = results.values == null ? allItems : (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}

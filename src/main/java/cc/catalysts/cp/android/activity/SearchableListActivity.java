/*
 * Base activity for a list of items of type T that can be searched and optionally checked.
 * onCreate picks the layout, fills values from the intent's ids or from getDefaultValues, gets the
 * adapter from the subclass, pre-checks ids from the intent, and connects the search box to the
 * adapter's filter. Subclasses convert between items and ids through getId and getValue. When
 * checkboxes are on, pressing back returns the checked ids as an activity result.
 */
package cc.catalysts.cp.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.android.R;
import cc.catalysts.cp.android.util.DtoListAdapter;
import cc.catalysts.cp.android.view.SearchBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class SearchableListActivity<APP extends CpApplication, T> extends CpActivity<APP> implements
    Filter.FilterListener, TextView.OnEditorActionListener {
    private static final int DIALOG_QUICK_SELECT = 91;

    public static final String EXTRA_VALUE_IDS = "values";
    public static final String EXTRA_CHECKED_VALUES = "checked_values";
    public static final String EXTRA_HAS_CHECKBOXES = "has_checkboxes";
    public static final String EXTRA_HAS_SEARCHBAR = "has_searchbar";

    public static final int RESULT_VALUES_SELECTED = 74;

    /**
     * -1 means unset; onCreate then falls back to the default list layout, because only positive
     * ids are used.
     */
    private int contentViewId = -1;
    private DtoListAdapter<T> adapter;
    private View rootView;
    protected EditText searchBox;
    protected boolean hasCheckboxes;

    protected List<T> values = null;
    protected ListView listView;

    public SearchableListActivity(Class<APP> appClass) {
        super(appClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId() > 0 ? getContentViewId() : R.layout.activity_list);

        rootView = findViewById(R.id.layout_list);
        Intent i = getIntent();

        hasCheckboxes = i.getBooleanExtra(EXTRA_HAS_CHECKBOXES, false);

        // Ids from the intent are turned into items through getValue; without them the subclass's
        // default values are used.
        long[] intentValues = i.getLongArrayExtra(EXTRA_VALUE_IDS);
        if (intentValues != null)
            values = toList(intentValues);
        else
            values = getDefaultValues();

        // Subclasses may build their adapter from a list other than the one passed in.
        adapter = getAdapter(values);
        // Checked ids from the intent are applied only when checkboxes are on.
        if (hasCheckboxes) {
            long[] checkedIntentValues = i.getLongArrayExtra(EXTRA_CHECKED_VALUES);
            if (checkedIntentValues != null)
                adapter.addCheckedValues(toList(checkedIntentValues));
        }
        setListAdapter(adapter);

        SearchBox search = (SearchBox) findViewById(R.id.list_search_box);
        if (search != null) {
            searchBox = search.getTextBox();
            // The intent's flag overrides the subclass default. Typing filters the list only when
            // the search box is enabled, and a disabled box is hidden.
            boolean hasSearchbox = i.getBooleanExtra(EXTRA_HAS_SEARCHBAR, hasSearchbarDefaultValue());
            if (hasSearchbox) {
                searchBox.addTextChangedListener(searchBoxWatcher);
            }
            search.setVisibility(hasSearchbox ? View.VISIBLE : View.GONE);
        }

        listView = getListView();
        listView.setOnItemClickListener(this);
        listView.requestFocus();
    }

    protected boolean hasSearchbarDefaultValue(){
        return true;
    }

    /**
     * A null array gives an empty list. Each id becomes whatever getValue returns for it, which
     * may include null entries.
     */
    private List<T> toList(long[] ids) {
        List<T> list = new ArrayList<T>();
        if (ids != null) {
            for (long id : ids) {
                list.add(getValue(id));
            }
        }
        return list;
    }

    /**
     * The reverse of toList: each item is turned back into its id through getId, in iteration
     * order.
     */
    private long[] toArray(Collection<T> values) {
        long[] array = new long[values.size()];
        int i = 0;
        for (T val : values) {
            array[i++] = getId(val);
        }
        return array;
    }

    protected List<T> getDefaultValues() {
        return new ArrayList<T>();
    }

    @Override
    public void onBackPressed() {
        setCheckResult();
        super.onBackPressed();
    }

    /**
     * Without checkboxes no result is set here.
     */
    protected void setCheckResult() {
        if (hasCheckboxes) {
            Intent in = new Intent();
            long[] checked = toArray(adapter.getCheckedValues());
            in.putExtra(EXTRA_CHECKED_VALUES, checked);
            setResult(RESULT_VALUES_SELECTED, in);
        }
    }

    @Override
    public void onFilterComplete(int count) {
        // Redraws the layout once filtering has finished.
        rootView.invalidate();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean ret = false;

        // Only editor actions from the search box start filtering and count as handled.
        if (v.equals(searchBox)) {
            adapter.getFilter().filter(v.getText(), this);
            ret = true;
        }

        return ret;
    }

    public int getContentViewId() {
        return contentViewId;
    }

    public void setContentViewId(int contentViewId) {
        this.contentViewId = contentViewId;
    }

    private TextWatcher searchBoxWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters the adapter on every change of the text, and onFilterComplete is called when
            // each pass ends.
            adapter.getFilter().filter(s, SearchableListActivity.this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The quick-select menu is inflated only for lists with checkboxes.
        if (hasCheckboxes) {
            getMenuInflater().inflate(R.menu.activity_list, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_list_quick_select) {
            showDialog(DIALOG_QUICK_SELECT);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return id == DIALOG_QUICK_SELECT ? new AlertDialog.Builder(this)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setItems(R.array.dialogQuickSelectItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Item 0 checks every row and item 1 clears them all.
                        if (item == 0) {
                            adapter.checkAll();
                        } else if (item == 1) {
                            adapter.checkNone();
                        }
                    }
                }).create() : super.onCreateDialog(id, args);
    }

    protected abstract long getId(T val);

    /**
     * Turns an id back into its item for toList.
     */
    protected abstract T getValue(Long id);

    /**
     * Called once from onCreate; the returned adapter becomes the list adapter and the target of
     * filtering and checking.
     */
    protected abstract DtoListAdapter<T> getAdapter(List<T> values);

}

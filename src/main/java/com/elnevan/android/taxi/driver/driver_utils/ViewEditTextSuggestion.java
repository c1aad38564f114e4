/*
 * An EditText with a non-modal popup list of address suggestions anchored to it. The caller shows
 * a placeholder with setLoading while searching and the results with setSuggestions. Tapping a
 * result writes that address into the field, marks it valid, sets the tag, closes the popup and
 * notifies the suggestion listeners. Any other text change counts as user typing, which clears
 * validity and the tag and notifies the text listeners. The selfChange flag separates the two
 * cases, so the widget's own setText does not undo a selection.
 */
package com.elnevan.android.taxi.driver.driver_utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import java.util.ArrayList;

/**
 * 带地址建议下拉列表的输入框。
 * 标签（getTag()）始终与有效地址同步：点选建议或 setTextValid(true) 时为当前文字，
 * 用户手动输入或 setTextValid(false) 时为 null。
 */
public class ViewEditTextSuggestion extends EditText {

    public interface OnTextChangedListener {
        void onTextChanged(Editable s);
    }

    public interface OnSuggestionClickListener {
        void OnSuggestionClick(Addr addr);
    }

    /**
     * Callbacks run over copies of these lists, so a listener added during a callback is first
     * called on the next event.
     */
    private final ArrayList<OnTextChangedListener> textChangedListeners = new ArrayList<OnTextChangedListener>();
    private final ArrayList<OnSuggestionClickListener> suggestionClickListeners = new ArrayList<OnSuggestionClickListener>();

    /**
     * suggestions and rows are parallel: row i is the label of suggestions[i], and both are
     * cleared together. While loading, rows holds one placeholder and suggestions is empty.
     */
    private final ArrayList<Addr> suggestions = new ArrayList<Addr>();
    private final ArrayList<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private ListPopupWindow popup;

    private boolean textValid = false;
    private boolean loading = false;
    // 本控件自己改文字时为 true，此时不算用户输入
    private boolean selfChange = false;

    public ViewEditTextSuggestion(Context context) {
        super(context);
        init(context);
    }

    public ViewEditTextSuggestion(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The adapter wraps rows itself, so changes to rows show after notifyDataSetChanged.
        // Disabling every item while loading keeps the placeholder row from being picked.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows) {
            @Override
            public boolean areAllItemsEnabled() {
                return !loading;
            }

            @Override
            public boolean isEnabled(int position) {
                return !loading;
            }
        };

        popup = new ListPopupWindow(context);
        popup.setAdapter(adapter);
        popup.setAnchorView(this);
        popup.setModal(false);
        popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check also covers the placeholder row, because suggestions is empty
                // while loading.
                if (loading || position < 0 || position >= suggestions.size()) {
                    return;
                }
                selectSuggestion(suggestions.get(position));
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (selfChange) {
                    return;
                }
                // 用户输入：原来选定的地址失效
                textValid = false;
                setTag(null);
                for (OnTextChangedListener l : new ArrayList<OnTextChangedListener>(textChangedListeners)) {
                    l.onTextChanged(s);
                }
            }
        });
    }

    public void addOnTextChangedListener(OnTextChangedListener listener) {
        if (listener != null) {
            textChangedListeners.add(listener);
        }
    }

    public void addOnSuggestionClickListener(OnSuggestionClickListener listener) {
        if (listener != null) {
            suggestionClickListeners.add(listener);
        }
    }

    /**
     * 显示建议列表，每行“区县 关键字”；null 或空列表则收起。
     */
    public void setSuggestions(ArrayList<Addr> list) {
        loading = false;
        suggestions.clear();
        rows.clear();
        if (list != null) {
            for (Addr addr : list) {
                suggestions.add(addr);
                // The label puts a space between district and key; the text written on selection
                // joins them without one.
                rows.add(nullToEmpty(addr.district) + " " + nullToEmpty(addr.key));
            }
        }
        adapter.notifyDataSetChanged();
        // A null or empty list closes the popup instead of showing an empty one.
        if (rows.isEmpty()) {
            popup.dismiss();
        } else {
            showPopup();
        }
    }

    /**
     * 显示一行“正在搜索…”
     */
    public void setLoading() {
        loading = true;
        suggestions.clear();
        rows.clear();
        rows.add("正在搜索…");
        adapter.notifyDataSetChanged();
        showPopup();
    }

    public void setTextValid(boolean valid) {
        textValid = valid;
        // The tag takes the text present now, so set the text first and then call this.
        setTag(valid ? getText().toString() : null);
    }

    public boolean isTextValid() {
        return textValid;
    }

    private void selectSuggestion(Addr addr) {
        String text = nullToEmpty(addr.district) + nullToEmpty(addr.key);
        // The flag is reset in finally, so an exception from setText cannot leave later typing
        // treated as the widget's own change.
        selfChange = true;
        try {
            setText(text);
            setSelection(getText().length());
        } finally {
            selfChange = false;
        }
        setTag(text);
        textValid = true;
        popup.dismiss();
        for (OnSuggestionClickListener l : new ArrayList<OnSuggestionClickListener>(suggestionClickListeners)) {
            l.OnSuggestionClick(addr);
        }
    }

    /**
     * Calls from setSuggestions and setLoading before attachment leave the popup closed; the rows
     * are still updated.
     */
    private void showPopup() {
        // 还没挂到窗口上时无法弹出
        if (getWindowToken() == null) {
            return;
        }
        popup.show();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes the popup before its anchor leaves the window.
        popup.dismiss();
        super.onDetachedFromWindow();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}

package com.valletix.jalrorix.common.app;

import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sevenheaven.segmentcontrol.SegmentControl;
import com.valletix.jalrorix.R;

/**
 * A screen of the app with a title bar (the Toolbar with the id "toolbar", see the common
 * library's BaseActivity): a subtitle, tabs, a text menu button, a search field and snack bars.
 */
public abstract class BaseActivity extends AbsActivity {
    private static final int MENU_TEXT = 0x3e2;

    private Toolbar toolbar;
    private String menuText;
    private boolean menuHighlighted;
    private View.OnClickListener menuListener;
    private EditText searchEdit;

    public void setSubtitle(String subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    /** A text button at the end of the title bar; highlighted ones are in the theme color. */
    public void showMenu(String text, boolean highlighted, View.OnClickListener listener) {
        menuText = text;
        menuHighlighted = highlighted;
        menuListener = listener;
        invalidateOptionsMenu();
    }

    /** Tabs in the title bar, one per title, the selected one marked; a tap tells the listener. */
    public void setupSegmentControl(SegmentControl.OnSegmentControlClickListener listener, int selectedIndex, String... titles) {
        View view = findViewById(R.id.toolbar);
        if (!(view instanceof Toolbar)) {
            return;
        }
        SegmentControl segments = new SegmentControl(this);
        segments.setText(titles);
        segments.setSelectedIndex(selectedIndex);
        segments.setOnSegmentControlClickListener(listener);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
        params.gravity = android.view.Gravity.CENTER;
        ((Toolbar) view).addView(segments, params);
    }

    public void showSnackBar(String text) {
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * A search field in the title bar, with an optional button. The text goes to
     * {@link #onSearchSubmit} on the button or the keyboard's search key, and with live on every
     * change too.
     */
    public void showSearchBar(String hint, String text, String buttonText, boolean live) {
        View view = findViewById(R.id.toolbar);
        if (!(view instanceof Toolbar)) {
            return;
        }
        toolbar = (Toolbar) view;
        if (searchEdit == null) {
            LinearLayout bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            searchEdit = new EditText(this);
            searchEdit.setSingleLine(true);
            searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            bar.addView(searchEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (!TextUtils.isEmpty(buttonText)) {
                TextView button = new TextView(this);
                button.setText(buttonText);
                button.setTextColor(themeColor);
                button.setPadding(24, 0, 24, 0);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSearchSubmit(searchEdit);
                    }
                });
                bar.addView(button);
            }
            toolbar.addView(bar, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        onSearchSubmit(searchEdit);
                        return true;
                    }
                    return false;
                }
            });
            if (live) {
                searchEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        onSearchSubmit(searchEdit);
                    }
                });
            }
        }
        searchEdit.setHint(hint);
        searchEdit.setText(text);
    }

    /** The search field's text was submitted. */
    protected void onSearchSubmit(EditText editText) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuListener != null) {
            MenuItem item = menu.add(Menu.NONE, MENU_TEXT, Menu.NONE, menuText);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setEnabled(true);
            if (menuHighlighted) {
                android.text.SpannableString title = new android.text.SpannableString(menuText);
                title.setSpan(new android.text.style.ForegroundColorSpan(themeColor), 0, title.length(), 0);
                item.setTitle(title);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_TEXT && menuListener != null) {
            menuListener.onClick(toolbar);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

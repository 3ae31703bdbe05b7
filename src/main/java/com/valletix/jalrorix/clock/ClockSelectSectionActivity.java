/*
 * Lets the user pick one section of a book and returns that section's title to the calling
 * activity. The book is loaded by the id in the intent; if loading yields null, the screen
 * finishes at once with RESULT_CANCELED. Otherwise a RecyclerView lists book.bookaudio.bookitem in
 * order. Each row stores its adapter position so that a tap can call selectSection. selectSection
 * returns RESULT_OK with the title only when it differs from the title passed in as already
 * selected.
 */
package com.valletix.jalrorix.clock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.app.BaseActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.bean.Book;

public class ClockSelectSectionActivity extends BaseActivity {

    private Book book;
    private String bookId;
    private String selectedTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that every early exit, including the failed-load path and a back press,
        // reports cancelled unless selectSection later replaces it.
        setResult(RESULT_CANCELED);
        setTitle("请选择章节");
        Intent intent = getIntent();
        bookId = intent.getStringExtra("bookid");
        selectedTitle = intent.getStringExtra("selectedBookItem");
        book = BookManager.getInstance().loadBookJson(bookId);
        if (book == null) {
            toast("无法打开书本");
            finish();
            return;
        }
        RecyclerView recyclerView = new RecyclerView(this);
        setContentView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new SectionAdapter());
    }

    private void selectSection(int position) {
        Book.BookItem bookItem = book.bookaudio.bookitem.get(position);
        // Tapping the already-selected section counts as no change; if the selectedBookItem extra
        // was missing, equals(null) is false and any tap returns RESULT_OK.
        if (bookItem.title.equals(selectedTitle)) {
            setResult(RESULT_CANCELED);
        } else {
            Intent intent = new Intent();
            intent.putExtra("title", bookItem.title);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {

        /**
         * Rewritten in bindSectionItem on every bind because holders are recycled, and the click
         * listener, set once in the constructor, must read the row currently shown.
         */
        int position;
        View divider;
        TextView unitText;
        CheckedTextView titleText;

        public SectionViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            unitText = (TextView) itemView.findViewById(android.R.id.text1);
            titleText = (CheckedTextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    selectSection(position);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }

    private class SectionAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSectionItem((SectionViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        /**
         * Typed as SectionViewHolder, which is the cast that bindSectionItem relies on.
         */
        public SectionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ClockSelectSectionActivity.this).inflate(R.layout.layout_clock_book_item, parent, false);
            return new SectionViewHolder(view);
        }

        public void bindSectionItem(SectionViewHolder holder, int position) {
            Book.BookItem bookItem = book.bookaudio.bookitem.get(position);
            holder.position = position;
            holder.unitText.setText(bookItem.unit);
            // Reset to visible before the comparison because a recycled holder may still carry
            // GONE from the row it showed earlier.
            holder.unitText.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            // The unit header is shown only on the first item of each unit.
            if (position > 0) {
                Book.BookItem prev = book.bookaudio.bookitem.get(position - 1);
                // With units [U1, U1, U2], row 1 hides its header and divider, while rows 0 and 2
                // show theirs.
                if (bookItem.unit.equals(prev.unit)) {
                    holder.unitText.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.GONE);
                }
            }
            holder.titleText.setText(bookItem.title);
            // Checks only the row whose title matches the title passed in, so the current choice
            // is marked while the user browses.
            holder.titleText.setChecked(selectedTitle.equals(bookItem.title));
        }

        @Override
        public int getItemCount() {
            return book.bookaudio.bookitem.size();
        }
    }
}

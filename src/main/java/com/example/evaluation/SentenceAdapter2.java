/*
 * Shows one cell per sentence for an EvaluationActivity. A sentence with a result shows a grade
 * icon chosen from its overall score, and a null slot shows its 1-based number. One selected
 * position decides which cell shows its topIndex marker. A click tells the activity to switch
 * sentences and then selects that cell here, and setSelectedPosition(-1) hides the marker. Bound
 * holders are remembered by position so that hiding the marker needs no rebind.
 */
package com.example.evaluation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.evaluation.model.SentenceBean;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

class SentenceAdapter2 extends RecyclerView.Adapter<SentenceAdapter2.SentenceViewHolder> {
    /**
     * A null entry means the sentence has no result yet; the array length fixes the item count.
     */
    private SentenceBean[] sentences;
    /**
     * Taken from the parent's context on inflate and used by the click handler, so the list must
     * sit inside an EvaluationActivity or the cast throws.
     */
    private EvaluationActivity activity;
    /**
     * 记录当前的选中的位置
     */
    private int selectedPosition;
    /**
     * 记录当前开始的切换item，初始化为-1
     */
    private int activePosition = -1;

    /**
     * Holds whichever holder was bound most recently at each position; setSelectedPosition(-1)
     * uses it to hide a marker in place.
     */
    private SentenceViewHolder[] holders;


    SentenceAdapter2(SentenceBean[] sentences) {
        this.sentences = sentences;
        // Sized from the array, so sentences must be non-null and keep its length.
        holders = new SentenceViewHolder[sentences.length];
    }

    @Override
    public SentenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SentenceViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public SentenceViewHolder inflateHolder(ViewGroup parent, int viewType) {
        activity = (EvaluationActivity) parent.getContext();
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.evaluation_layout_index, parent, false);
        return new SentenceViewHolder(view);
    }

    public void bindHolder(final SentenceViewHolder holder, final int position) {
        final SentenceBean sentenceBean = sentences[position];
        holders[position] = holder;

        if (sentenceBean != null) {
            holder.numberText.setVisibility(View.GONE);
            holder.resultIcon.setVisibility(View.VISIBLE);

            int score = sentenceBean.getOverall();
            // 85 and up gets the excellent icon, 60 to 84 fine, below 60 fail; for example, 84
            // gets fine.
            if (score >= 85) {
                holder.resultIcon.setBackgroundResource(R.drawable.evaluation_score_exl);
            } else if (score >= 60) {
                holder.resultIcon.setBackgroundResource(R.drawable.evaluation_score_fine);
            } else {
                holder.resultIcon.setBackgroundResource(R.drawable.evaluation_score_fail);
            }

        } else {
            holder.resultIcon.setVisibility(View.GONE);
            holder.numberText.setVisibility(View.VISIBLE);
            // Positions are 0-based, so the first cell reads 1.
            holder.numberText.setText(String.valueOf(position + 1));
            holder.numberText.setBackgroundResource(R.drawable.evaluation_bg_sentence_number);
        }

        updateTopIndex(holder, position);
    }

    /**
     * 更新topindex的显示和隐藏
     */
    private void updateTopIndex(SentenceViewHolder holder, int position) {
        // INVISIBLE rather than GONE keeps the marker's space in the layout.
        if (selectedPosition == position) {
            holder.topIndex.setVisibility(View.VISIBLE);
        } else {
            holder.topIndex.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return sentences.length;
    }

    /**
     * Selecting a new position records it and redraws every cell; selecting the active one again
     * does nothing. For example, after selecting 2 and then passing -1, activePosition is -1, so
     * selecting 2 again redraws.
     */
    void setSelectedPosition(int position) {
        if (position != -1) {
            if (position != activePosition) {
                this.selectedPosition = position;
                activePosition = position;
                notifyDataSetChanged();
            }
        } else {
            // This branch leaves selectedPosition unchanged, so a later rebind of that cell shows
            // its marker again.
            if (activePosition != -1) {
                holders[activePosition].topIndex.setVisibility(View.INVISIBLE);
            }
            activePosition = -1;
        }
    }

    class SentenceViewHolder extends RecyclerView.ViewHolder {
        /**
         * 包含结果图标和序号
         */
        FrameLayout resultContainer;
        /**
         * 选中时显示的提示区域
         */
        FrameLayout topIndex;
        /**
         * 序号
         */
        TextView numberText;
        /**
         * 结果图标
         */
        ImageView resultIcon;


        SentenceViewHolder(View itemView) {
            super(itemView);

            this.resultContainer = (FrameLayout) itemView.findViewById(R.id.flResultContainer);
            this.topIndex = (FrameLayout) itemView.findViewById(R.id.fl_top_index);
            this.numberText = (TextView) itemView.findViewById(R.id.tvNumber);
            this.resultIcon = (ImageView) itemView.findViewById(R.id.ivResult);

            resultContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while layout is
                    // pending. That value takes the clearing branch of setSelectedPosition.
                    int position = getAdapterPosition();
                    // The activity switches sentence first, then this adapter moves its own
                    // marker.
                    activity.setCurrentSentence(position);
                    setSelectedPosition(position);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }
}

/*
 * Lists words with their scores. Each row shows the word tinted by its score band and the number
 * on a matching background. The list is held by reference and read by position on each bind. A
 * holder must be created before any bind, because creation stores the Context that bindHolder uses
 * for colors.
 */
package com.example.evaluation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.evaluation.model.WordBean;

import java.util.List;

class WordAdapter extends RecyclerView.Adapter<WordAdapter.WordViewHolder> {
    /**
     * Reset on every inflate from the parent; it is null until the first holder is created.
     */
    private Context context;
    /**
     * The list object passed in; a null list shows no rows.
     */
    private final List<WordBean> words;

    WordAdapter(List<WordBean> words) {
        this.words = words;
    }

    @Override
    public WordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(WordViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public WordViewHolder inflateHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.evaluation_layout_word, parent, false);
        return new WordViewHolder(view);
    }

    public void bindHolder(WordViewHolder holder, int position) {
        WordBean wordBean = words.get(position);
        int score = wordBean.getScore();
        int color;
        // Bands: 85 and up is excellent, 60 to 84 pass, below 60 fail; for example, 60 gets the
        // pass color and background.
        if (score >= 85) {
            color = context.getResources().getColor(R.color.evaluation_score_exl);
            holder.scoreText.setBackgroundResource(R.drawable.evaluation_word_exl);
        } else if (score >= 60) {
            color = context.getResources().getColor(R.color.evaluation_score_fine);
            holder.scoreText.setBackgroundResource(R.drawable.evaluation_word_pass);
        } else {
            color = context.getResources().getColor(R.color.evaluation_score_fail);
            holder.scoreText.setBackgroundResource(R.drawable.evaluation_word_fail);
        }

        holder.wordText.setText(wordBean.getWord());
        holder.wordText.setTextColor(color);
        // String.valueOf is needed because setText with a bare int would be read as a string
        // resource id.
        holder.scoreText.setText(String.valueOf(score));
    }

    @Override
    public int getItemCount() {
        return words == null ? 0 : words.size();
    }

    class WordViewHolder extends RecyclerView.ViewHolder {

        TextView wordText;

        TextView scoreText;

        WordViewHolder(View itemView) {
            super(itemView);

            this.wordText = (TextView) itemView.findViewById(R.id.tvWord);
            this.scoreText = (TextView) itemView.findViewById(R.id.tvWordScore);

        }
    }
}

/*
 * A plain mutable holder for one question: its id, text, asker name, answers and a hidden flag.
 * Setters store values as given, without checks, and the answer list is kept by reference.
 */
package jalrorix.gensee;

import java.util.ArrayList;

import jalrorix.gensee.bean.AnswerBean;

/**
 * 问题实体类
 *
 */

public class Question {
    /**
     * For questions the user sends, this is the user id followed by a random UUID. The adapter
     * uses that shape to label them "我".
     */
    private String questionId;
    private String content;
    private boolean hidden;// 是否隐藏该条问题
    private ArrayList<AnswerBean> answers;
    private String askerName;

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<AnswerBean> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<AnswerBean> answers) {
        this.answers = answers;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getAskerName() {
        return askerName;
    }

    public void setAskerName(String askerName) {
        this.askerName = askerName;
    }
}

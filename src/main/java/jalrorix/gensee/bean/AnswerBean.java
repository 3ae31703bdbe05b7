package jalrorix.gensee.bean;

/**
 * One answer to a live question, as the Q&A events bring it.
 */
public class AnswerBean {
    private String answer;
    private int answerTime;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(int answerTime) {
        this.answerTime = answerTime;
    }
}

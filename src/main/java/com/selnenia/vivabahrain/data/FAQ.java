/*
 * Plain holder for one FAQ entry. Both fields start null, and the setters store whatever they are
 * given, null included, with no checks.
 */
package com.selnenia.vivabahrain.data;

/**
 * A question and its answer (HTML).
 */
public class FAQ {
    private String question = null;
    private String answer = null;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}

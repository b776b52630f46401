/*
 * Holds one FAQ entry as an id, a question and an answer; the id is set but never read back, and
 * only the two texts have getters.
 */
package com.minelix.authservice.models;

public class FaqData {

    private int id;
    private String faqQuestion;
    private String faqAnswer;

    public FaqData(int id, String faqQuestion, String faqAnswer) {
        this.id = id;
        this.faqQuestion = faqQuestion;
        this.faqAnswer = faqAnswer;
    }

    public String getFaqQuestion() {
        return faqQuestion;
    }

    public String getFaqAnswer() {
        return faqAnswer;
    }
}

/*
 * One question and its answer, as listed in JobDetailResponse.QuestionAnswers.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class Questionnaire {
    public String Question;
    public String Answer;
}

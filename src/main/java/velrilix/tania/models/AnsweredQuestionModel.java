/*
 * Holds one question's answer with its start and end datetime strings; all four fields are final,
 * set only by the constructor, and never read back.
 */
package velrilix.tania.models;

public class AnsweredQuestionModel
{

    private final String id_question;
    private final String question_answer;
    private final String start_datetime;
    private final String end_datetime;


    public AnsweredQuestionModel (String id_question, String question_answer, String start_datetime, String end_datetime)
    {
        this.id_question = id_question;
        this.question_answer = question_answer;
        this.start_datetime = start_datetime;
        this.end_datetime = end_datetime;
    }

}

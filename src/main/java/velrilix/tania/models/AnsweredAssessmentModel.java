/*
 * Carries answered questions with a sub-questionnaire id and a token; fields are set once in the
 * constructor and have no getters.
 */
package velrilix.tania.models;

import java.util.ArrayList;

public class AnsweredAssessmentModel
{

    private final String id_subquestionnair;
    private final String token;
    private final ArrayList<AnsweredQuestionModel> preguntas;


    public AnsweredAssessmentModel (String id_subquestionnair, String token, ArrayList<AnsweredQuestionModel> preguntas)
    {
        this.id_subquestionnair = id_subquestionnair;
        this.token = token;
        this.preguntas = preguntas;
    }
}

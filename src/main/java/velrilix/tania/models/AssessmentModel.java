package velrilix.tania.models;

import java.util.ArrayList;

/**
 * The constructor sets nothing, so until the fields are filled from outside, getters return null
 * or 0.
 */
public class AssessmentModel
{
    //The questions that are sent to answer(Question Groups)

    private String id_subquestionnair;
    private int cantidad_preguntas;
    private String description;

    private ArrayList<QuestionModel> preguntas;

    public AssessmentModel() { }

    public String getID() { return id_subquestionnair; }
    /**
     * The count is stored on its own and is not derived from the size of preguntas.
     */
    public int getQuestionCount() { return cantidad_preguntas; }
    public String getDescription() { return description; }
    public ArrayList<QuestionModel> getQuestions() { return preguntas; }

    // Overridden by EmptyAssessmentModel to mark an empty assessment
    public boolean isEmpty() { return false; }

}

/*
 * Holds one question as filled into its fields, with getters that map the raw id_type code to a
 * question kind. Scaled answers run from a fixed minimum of 1 up to max_val.
 */
package velrilix.tania.models;

import android.util.Log;

public class QuestionModel
{
    //The questions that are sent to answer(Question Groups)

    private String id_question;
    private String id_type;
    private String premise;
    private String max_text;
    private String min_text;
    private int max_val;

    public QuestionModel() { }

    public String getID() { return id_question; }

    public String getType()
    {
        // "1" maps to SCALED and "2" to OPEN; any other code is logged and treated as OPEN, while
        // a null id_type throws here.
        if (id_type.equals("1")) return "SCALED";
        else if (id_type.equals("2")) return "OPEN";

        // This block shouldn't be reached
        Log.wtf ("QUESTION MODEL DESERIALIZATION", "Encountered id_type of " + id_type);
        return "OPEN";
    }

    public String getPremise() { return premise; }

    public String getMaxText() { return max_text; }

    public String getMinText() { return min_text; }

    public int getMaxValue() { return max_val; }

    public int getMinValue() { return 1; }

}

/*
 * An AssessmentModel with no fields set, marked by isEmpty() returning true.
 */
package velrilix.tania.models;

public class EmptyAssessmentModel extends AssessmentModel
{

    @SuppressWarnings ("unused") private static final String TAG = "EmptyAssessmentModel";

    public EmptyAssessmentModel() { super(); }

    @Override
    public boolean isEmpty() { return true; }
}

/*
 * Holds a user's enrollment and survey progress and turns it into display text. getTimeToNext
 * picks one of three messages. It reports no more surveys when time_to_next is null and a survey
 * available when available_now is set. Otherwise it formats a countdown from time_to_next as
 * days:hours:minutes. toString summarizes the enrollment, or gives a not-enrolled message when a
 * subclass makes isEnrolled return false.
 */
package velrilix.tania.models;

import android.util.Log;

public class UserStatusModel
{
    private static final String TAG = "UserStatusModel";

    private String experiencia;
    private String institucion;
    private int    surveys_completed;
    private int    surveys_sent;
    private String time_to_next;
    private boolean     available_now;


    /** Returns true if there's a survey available to answer right now */
    public boolean surveyAvailable () { return available_now; }

    /** Returns true if backend ran out of surveys for this particular enrollment */
    public boolean ranOutOfMoments () { return time_to_next == null; }

    public String getTimeToNext ()
    {
        // The null check has to come first, because formatTimeToNext splits time_to_next.
        if (this.ranOutOfMoments()) return "No more surveys for now.\nCome back later!";
        if (this.surveyAvailable()) return "Survey available!";

        return "Next survey in " + formatTimeToNext() + ".";
    }
    private boolean isInteger (String str)
    {
        return str.matches ("-?\\d+");
    }

    private boolean validTimeToNext ()
    {
        String[] timeSplit = time_to_next.split (":");
        // For example, "1:2:30" splits into three integer parts and passes, while "1:2" or "a:2:3"
        // fails.
        if (timeSplit.length != 3) return false;

        return isInteger (timeSplit[0]) && isInteger (timeSplit[1]) && isInteger (timeSplit[2]);
    }

    private String formatTimeToNext ()
    {
        if (!validTimeToNext()) {
            Log.wtf (TAG, "Backend gave an invalid time_to_next: " + time_to_next);
            return "..";
        }

        String[] timeSplit = time_to_next.split (":");

        int days = Integer.parseInt (timeSplit[0]);
        int hours = Integer.parseInt (timeSplit[1]);
        int minutes = Integer.parseInt (timeSplit[2]);

        String ret = "";

        // At most two units are shown. "2:0:15" gives "2 days, 15 minutes", "0:3:5" gives "3
        // hours, 5 minutes" and "0:0:7" gives "7 minutes".
        if (days != 0) {
            ret = days + " days";
            // take hours if not 0
            if (hours != 0) ret += ", " + hours + " hours";
            // otherwise take minutes
            else ret += ", " + minutes + " minutes";
        } else if (hours != 0) {
            // take hours if not 0
            ret += hours + " hours";
            ret += ", " + minutes + " minutes";
        } else if (minutes != 0) {
            ret += minutes + " minutes";
        } else {
            // An all-zero time leaves ret empty, so the caller prints "Next survey in .".
            Log.wtf(TAG, "Encountered a 0:0:0 in "
                    + "UserStatusModel.formatTimeToNext()!\n"
                    + "Should've been handled by UserStatusModel.surveyAvailable()");
        }

        // return string
        return ret;
    }


    /** Returns experiencia name and information on surveys */
    public String toString()
    {
        if (!isEnrolled())
            return "You are not enrolled in any experience.\nIf you think this is a mistake, contact your supervisors.";

        String ret = "You're enrolled in " + experiencia + ", by " + institucion + ".";

        // Equal counts, including zero of zero, are reported as all surveys answered.
        if (surveys_completed == surveys_sent)
            ret += " You've answered all surveys. Come back later in case a new one pops up!";
        else
            ret += " So far, you have completed " + surveys_completed + " out of " + surveys_sent
                + " delivered surveys.";

        return ret;
    }


    public boolean isEnrolled () { return true; }

}

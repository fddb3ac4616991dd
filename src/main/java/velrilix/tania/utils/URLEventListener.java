package velrilix.tania.utils;

import velrilix.tania.models.AssessmentModel;
import velrilix.tania.models.UserStatusModel;

/**
 * Callback of the networking classes. Each caller overrides the onSuccess form that its sender
 * reports, and onFailure; the other forms do nothing.
 */
public abstract class URLEventListener {

    public void onSuccess() { }

    public void onSuccess(String result) { }

    public void onSuccess(UserStatusModel userStatus) { }

    public void onSuccess(AssessmentModel assessment) { }

    public abstract void onFailure(Exception e);
}

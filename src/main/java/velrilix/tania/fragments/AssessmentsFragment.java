package velrilix.tania.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.InstructionStep;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.OrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.ViewTaskActivity;

import velrilix.tania.GlobalValues;
import velrilix.tania.R;
import velrilix.tania.models.AnsweredAssessmentModel;
import velrilix.tania.models.AnsweredQuestionModel;
import velrilix.tania.models.AssessmentModel;
import velrilix.tania.models.QuestionModel;
import velrilix.tania.models.UserStatusModel;
import velrilix.tania.networking.FetchAssessment;
import velrilix.tania.networking.FetchUserStatus;
import velrilix.tania.networking.SendAnswers;
import velrilix.tania.utils.URLEventListener;

/**
 * Fragment that shows the user's status and lets the user fetch, answer and send assessments.
 */
public class AssessmentsFragment extends Fragment implements Observer {

    /**
     * Root view from onCreateView. Every helper looks up widgets through it, so none of them may
     * run before it is assigned.
     */
    private View fragmentView;

    // used for debugging purposes
    private static final String TAG = "AssessmentsFragment";

    // assessment id
    private String ASSESSMENT_ID;

    // identifier of the instruction step
    private static final String INSTRUCTION = "identifier";

    // used to differentiate different requests when looking at activity results
    private static final int REQUEST_SURVEY = 1;

    // the ID of this survey
    private static final String SAMPLE_SURVEY = "sample_assessment";

    /**
     * Observing starts before the current token and status are read, so a change that lands
     * between the two is still delivered through update().
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup parent,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_assessments,
                parent,false);


        // set up listener to know when variables in GlobalValues change
        startObservingGlobals();

        // switch the interaction based on the state of the deviceToken
        if(GlobalValues.getInstance().getDeviceToken() == null){
            // With no token yet, the screen shows the loading state. update() calls
            // enableInteraction once DEVICE_TOKEN changes to non-null.
            disableInteractionTemporarily();
        }
        else{
            // enableInteraction also starts a status fetch when no status is stored yet.
            enableInteraction();
        }

        // if we already have some user status stored
        UserStatusModel userStatus = GlobalValues.getInstance().getUserStatus();
        // A status already kept in GlobalValues is shown at once. Without one, the fetch started
        // by enableInteraction fills it in, but only when a token exists.
        if(userStatus != null){
            // update TextView & buttons with this information
            positiveUserStatus(userStatus);
        }

        // unpack button widgets
        final Button surveyButton = fragmentView.findViewById(R.id.surveyButton);
        final Button refreshButton = fragmentView.findViewById(R.id.refreshButton);

        // prevent from forcing uppercase
        surveyButton.setTransformationMethod(null);
        refreshButton.setTransformationMethod(null);

        // assign listener when the fetch assessment button is pressed
        surveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchAssessment();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                fetchUserStatus();
            }
        });

        return fragmentView;
    }

    /**
     * A replaced tab's fragment stops observing, so its detached view gets no further updates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        GlobalValues.getInstance().deleteObserver(this);
    }


    /**
     * This method temporarily disables interaction with the user and disables all corresponding
     * buttons.
     */
    private void disableInteractionTemporarily(){
        // unpack button widgets
        final Button surveyButton = fragmentView.findViewById(R.id.surveyButton);
        final Button refreshButton = fragmentView.findViewById(R.id.refreshButton);
        // unpack TextView widgets
        final TextView statusTextView = fragmentView.findViewById(R.id.statusTextView);
        final TextView nextSurveyCountdownTextView = fragmentView.findViewById(R.id.nextSurveyTextView);


        // disable buttons
        surveyButton.setEnabled(false);
        refreshButton.setEnabled(false);

        // alert the user that data is loading
        statusTextView.setText(R.string.loadingText);
        // Loading state, also used while a status fetch is in flight. enableInteraction re-enables
        // the buttons but leaves this text for the status handlers to replace.
        nextSurveyCountdownTextView.setVisibility(View.INVISIBLE);

    }

    /**
     * This method disables interaction with the user and disables all corresponding buttons.
     */
    private void disableInteraction(){
        // unpack button widgets
        final Button surveyButton = fragmentView.findViewById(R.id.surveyButton);
        final Button refreshButton = fragmentView.findViewById(R.id.refreshButton);
        // unpack TextView widgets
        final TextView statusTextView = fragmentView.findViewById(R.id.statusTextView);
        final TextView nextSurveyCountdownTextView = fragmentView.findViewById(R.id.nextSurveyTextView);


        // disable buttons
        surveyButton.setEnabled(false);
        refreshButton.setEnabled(false);

        // alert the user that the token could not be acquired
        statusTextView.setText(R.string.tokenErrorText);
        // Differs from disableInteractionTemporarily only in the message. It is used when
        // DEVICE_TOKEN changes to null, which is reported as a token error rather than as loading.
        nextSurveyCountdownTextView.setVisibility(View.INVISIBLE);

    }

    /**
     * This method enables interaction from the user and enables all corresponding buttons.
     */
    private void enableInteraction(){
        // unpack button widgets
        final Button surveyButton = fragmentView.findViewById(R.id.surveyButton);
        final Button refreshButton = fragmentView.findViewById(R.id.refreshButton);

        // enable buttons
        surveyButton.setEnabled(true);
        // The status text is not reset here. It is replaced when USER_STATUS changes. A fetch
        // starts only when no status is stored: fetchUserStatus calls this method again after
        // storing the new status, and the non-null status then prevents a second fetch.
        refreshButton.setEnabled(true);

        // if interaction has just been restored, then get the user status anew
        if(GlobalValues.getInstance().getUserStatus() == null){
            // get a fresh UserStatusModel
            fetchUserStatus();
        }
    }

    /**
     * This method adds this instance to that instance of observable to recognize changes
     */
    private void startObservingGlobals(){
        // subscribing this instance of view to observable
        GlobalValues.getInstance().addObserver(this);
    }

    /**
     * This method changes the state of the interface based on the what key has been modified and
     * what the new state of that value is.
     * @param o Observable that called this method
     * @param value GlobalValues.ValueKey telling which value has changed
     */
    @Override
    public void update(Observable o, Object value) {
        // only react to changes of GlobalValues
        if(o instanceof GlobalValues && value instanceof GlobalValues.ValueKey){
            // Only GlobalValues notifications carrying a ValueKey are handled. getKey() gives the
            // constant switched on below.
            switch(((GlobalValues.ValueKey) value).getKey()){
                case DEVICE_TOKEN:
                    // depending on the value of the state of the device Token,
                    // when it is null, disable interaction
                    if(GlobalValues.getInstance().getDeviceToken() == null){
                        disableInteraction();
                    }
                    else{
                        enableInteraction();
                    }
                    break;
                case USER_STATUS:
                    // get current userStatus
                    UserStatusModel userStatus = GlobalValues.getInstance().getUserStatus();
                    // when there is no user status, show the error
                    if(userStatus == null){
                        // A null status is what fetchUserStatus stores when its request fails.
                        negativeUserStatus();
                    }
                    else{ // the user status is valid, update TextView depending on User Status
                        positiveUserStatus(userStatus);
                    }
                // USER_STATUS has no break and falls through to here, which only breaks.
                default:
                    break;
            }
        }
    }

    /**
     * This method is called when something has gone wrong getting the userStatus and thus, places
     * the bad news into the TextView to reflect the problem.
     *
     * The refresh button is made visible, while the assessment button is invisible.
     */
    private void negativeUserStatus(){
        // alert user that we can't verify identity
        Toast.makeText(this.getContext(), "Can't verify identity!", Toast.LENGTH_LONG).show();

        // get TextView widgets
        TextView statusTextView = fragmentView.findViewById(R.id.statusTextView);
        TextView nextSurveyText = fragmentView.findViewById(R.id.nextSurveyTextView);

        // get Button widgets
        Button surveyButton = fragmentView.findViewById(R.id.surveyButton);
        Button refreshButton = fragmentView.findViewById(R.id.refreshButton);

        // let the user know of the problem
        statusTextView.setText(R.string.userStatusErrorText);
        nextSurveyText.setVisibility(View.INVISIBLE);

        // assessment button
        surveyButton.setVisibility(View.INVISIBLE);
        surveyButton.setEnabled(false);

        // refresh button
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setEnabled(true);
    }

    /**
     * This method puts the UserModel information in the TextView and depending on whether they're
     * enrolled to not, it will update the buttons & TextView accordingly
     * @param userStatus UserStatusModel that contains userStatus text & whether user is
     *                   currently enrolled or not
     */
    private void positiveUserStatus(UserStatusModel userStatus){

        // get TextView widgets
        TextView statusTextView = fragmentView.findViewById(R.id.statusTextView);
        TextView nextSurveyText = fragmentView.findViewById(R.id.nextSurveyTextView);

        // get Button widgets
        Button surveyButton = fragmentView.findViewById(R.id.surveyButton);
        Button refreshButton = fragmentView.findViewById(R.id.refreshButton);

        // get the userStatus String to update the TextView
        statusTextView.setText(userStatus.toString());

        // if enrolled, set the nextSurveyTextView w/ time until next assessment
        if(userStatus.isEnrolled()){
            // let the user know when the next survey is going to be available once enrolled
            nextSurveyText.setText(userStatus.getTimeToNext());
            // Enrolled users always see the countdown. Which button is shown depends on
            // surveyAvailable().
            nextSurveyText.setVisibility(View.VISIBLE);

            // check if we should even show the assessment button depending on the enrollment state
            if(userStatus.surveyAvailable()){
                // no need to refresh user status at the moment
                refreshButton.setVisibility(View.INVISIBLE);
                // Visibility and enabled state are set in pairs, so a hidden button cannot be
                // triggered and a shown one is clickable.
                refreshButton.setEnabled(false);
                // show assessments
                surveyButton.setVisibility(View.VISIBLE);
                surveyButton.setEnabled(true);
            }
            else{
                surveyButton.setVisibility(View.INVISIBLE);
                surveyButton.setEnabled(false);
                // user may refresh thereby sending another request
                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setEnabled(true);
            }
        }
        else{ // when user is not enrolled, we hide the button & countdown TextView
            // clear out the next argument textView
            nextSurveyText.setText("");
            // The text is cleared as well as hidden, so a countdown from an earlier enrolled
            // status is not kept.
            nextSurveyText.setVisibility(View.INVISIBLE);
            // hide the survey button
            surveyButton.setVisibility(View.INVISIBLE);
            surveyButton.setEnabled(false);
            // user may refresh thereby sending another request
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setEnabled(true);
        }
    }

    /**
     * This method fetches a new UserStatusModel and sets that in the GlobalValues
     */
    private void fetchUserStatus(){
        // disable interaction & alert user we're loading
        disableInteractionTemporarily();

        // create listener to receive the user status and able to react depending on
        // connection status
        URLEventListener urlEventListener = new URLEventListener() {
            /**
             * When succeeds it stores the new user status and enables interaction
             *
             * @param userStatusModel UserStatusModel that represents the user's current status
             */
            @Override
            public void onSuccess(UserStatusModel userStatusModel) {
                // set this new userStatusModel in GlobalValues & note
                GlobalValues.getInstance().setUserStatus(userStatusModel);
                // enable since this enables textViews
                enableInteraction();
            }

            /**
             * Logs the error when connecting with the server was not possible.
             * @param e Exception thrown in contacting the server side
             */
            @Override
            public void onFailure(Exception e) {
                // clear the user status
                GlobalValues.getInstance().setUserStatus(null);
                // let me know!
                Log.e(TAG, "Error while fetching user status: " + e.toString());
            }
        };

        // create the request and execute it
        FetchUserStatus fetchUserStatus = new FetchUserStatus(urlEventListener);
        // deviceToken now as an array
        fetchUserStatus.execute(GlobalValues.getInstance().getDeviceToken());
    }

    /**
     * This method opens give the user a dialog to know that the android device is looking to fetch
     * an assessment and then sends a request to the back-end for the assessment.
     */
    private void fetchAssessment(){

        // show progress dialog while getting any available surveys
        final ProgressDialog progressDialog = ProgressDialog.show(this.getContext(),
                "Looking for Survey",
                getString(R.string.progressDialogDescriptionText));

        // create listener to receive the assessment object and able to react depending on
        // connection status
        URLEventListener urlEventListener = new URLEventListener() {
            /**
             * When succeeds it dismisses progress dialog and then starts the survey
             *
             * @param assessmentModel AssessmentModel that is to be given to the application
             */
            @Override
            public void onSuccess(AssessmentModel assessmentModel) {
                // when succeed, dismiss progress dialog and alert user
                progressDialog.dismiss();
                // if there is no assessment
                if(assessmentModel.isEmpty()){
                    // get user status & notify user that there is no valid assessment available
                    fetchUserStatus();
                    // An empty assessment means there is nothing to answer. The status is fetched
                    // again so the buttons reflect current availability.
                    Toast.makeText(getContext(), "There are no surveys at the moment!",
                            Toast.LENGTH_LONG).show();
                }
                else{
                    // we must launch the survey with the given assessment
                    launchSurvey(assessmentModel);
                }
            }

            /**
             * Notifies the user when connecting with the server was not possible.
             * @param e Exception thrown in contacting the server side
             */
            @Override
            public void onFailure(Exception e) {
                // whem server error occurs, dismiss progress dialog and alert user
                progressDialog.dismiss();
                // On failure the status is not fetched again, and the buttons stay as they were.
                Toast.makeText(getContext(), "Can't reach surveys at the moment!", Toast.LENGTH_LONG).show();
                // let me know!
                Log.e("ERROR WHILE FETCHING ASSESSMENT", e.toString());
            }
        };

        // create the request and execute it
        FetchAssessment fetchAssessment = new FetchAssessment(urlEventListener);
        // deviceToken now as an array
        fetchAssessment.execute(GlobalValues.getInstance().getDeviceToken());
    }

    /**
     * This method calls the super class and then processes the result accordingly
     *
     * @param requestCode int that identifies the request
     * @param resultCode RESULT_OK if success
     * @param data Intent with extras that can have info that this activity can use
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed survey (RESULT_OK) is processed. Cancelling sends nothing, and
        // ASSESSMENT_ID keeps its value until the next launch.
        if(requestCode == REQUEST_SURVEY && resultCode == Activity.RESULT_OK){
            // get the TaskResult
            TaskResult taskResult = (TaskResult)
                    data.getSerializableExtra(ViewTaskActivity.EXTRA_TASK_RESULT);
            // data is read without a null check, so a RESULT_OK result must carry the TaskResult
            // extra. processSurveyResult saves the result and then loads the latest one for
            // SAMPLE_SURVEY. Every assessment runs under that same task id, so the latest result
            // is the one just saved.
            processSurveyResult(taskResult);
        }
    }

    /**
     * This method opens the survey activity to receive results and then call the partner method
     * to act upon the results
     *
     * @param assessmentModel AssessmentModel that is to be given to the application
     */
    private void launchSurvey(AssessmentModel assessmentModel){

        // Kept in a field because the answers come back later through onActivityResult, where
        // prepareAnsweredAssessment reads it.
        ASSESSMENT_ID = assessmentModel.getID();

        // process the information to become a survey
        List<Step> steps = prepareSurveySteps(assessmentModel);
        // specify the task for the ViewTaskActivity to process
        Task task = new OrderedTask(SAMPLE_SURVEY, steps);

        // start activity and wait for response to return here
        startActivityForResult(ViewTaskActivity.newIntent(this.getContext(), task),
                REQUEST_SURVEY);
    }

    /**
     * This method processes the result of the survey
     *
     * @param taskResult TaskResult given by ViewTaskActivity that holds all survey results
     */
    private void processSurveyResult(TaskResult taskResult){
        // this will store the answers from the assessment client-side so that it is
        // possible to be retrieved elsewhere
        StorageAccess.getInstance().getAppDatabase().saveTaskResult(taskResult);

        // send the latest stored result of this survey
        sendSurveyInfo(
                prepareAnsweredAssessment(
                        StorageAccess.getInstance().getAppDatabase().loadLatestTaskResult(SAMPLE_SURVEY)));
    }

    /**
     * This method send the survey info once it is a AnsweredAssessmentModel
     *
     * @param answeredAssessmentModel AnsweredAssessmentModel that is to be given to the
     *                                application to send results
     */
    private void sendSurveyInfo(final AnsweredAssessmentModel answeredAssessmentModel){
        // show the progress dialog while sending answers
        final ProgressDialog progressDialog = ProgressDialog.show(this.getContext(),
                "Sending Answers",
                getString(R.string.progressDialogDescriptionText));

        // create listener to receive the answered assessment object and able to react depending on
        // connection status
        URLEventListener urlEventListener = new URLEventListener() {
            /**
             * Dismisses progress dialog and toasts msg to let user know they successfully
             * answered the survey
             */
            @Override
            public void onSuccess() {
                // when succeed, dismiss progress dialog and alert user
                progressDialog.dismiss();
                // Success fetches the status again, so the survey and refresh buttons follow the
                // new state.
                Toast.makeText(getContext(), "Answers sent!", Toast.LENGTH_LONG).show();
                // update user status
                fetchUserStatus();
            }

            /**
             * Prints the stack trace and prompts the user to retry when connecting with the
             * server was not possible.
             * @param e Exception thrown in contacting the server side
             */
            @Override
            public void onFailure(Exception e) {
                // there was a problem
                Log.e(TAG, "Error whilte sending answers: " + e.toString());
                // The progress dialog is dismissed before the retry prompt opens. The prompt
                // offers the same model again, so the answers are not rebuilt from the database.
                e.printStackTrace();
                // whem server error occurs, dismiss progress dialog and alert user
                progressDialog.dismiss();
                // prompt user if they want to retry sending the info
                promptRetrySend(answeredAssessmentModel);
            }
        };

        // create the request and execute it
        SendAnswers sendAnswers = new SendAnswers(urlEventListener);
        // The model is built once, and retries reuse it, including the device token and
        // ASSESSMENT_ID captured at build time. Every answered question in it carries the start
        // and end time of the whole task, not of its own step.
        sendAnswers.execute(answeredAssessmentModel);
    }


    /**
     * This method prepares a AnsweredAssessmentModel from Researchstack's TaskResult so that
     * it may be later sent to the cloud server
     *
     * @param taskResult TaskResult from Researchstack that holds the info to build the AnsweredAssessmentModel
     *
     * @return AnsweredAssessmentModel that will be sent to the back-end
     */
    private AnsweredAssessmentModel prepareAnsweredAssessment(TaskResult taskResult){

        // prepare the arraylist of AnsweredQuestionModels
        ArrayList<AnsweredQuestionModel> questionModels = new ArrayList<>();

        // get the set with all the answers in it via the keys
        Set<String> keySet = taskResult.getResults().keySet();

        // go through all the keys
        for(String key : keySet){
            // for each one add an AnsweredQuestionModel with its corresponding values
            questionModels.add(
                    new AnsweredQuestionModel(
                            key,
                            // get step result as String
                            taskResult.getStepResult(key).getResult().toString(),
                            // start and end time of the whole task, as strings
                            taskResult.getStartDate().toString(),
                            taskResult.getEndDate().toString()
                    )
            );
        }

        // return AnsweredAssessmentModel
        return new AnsweredAssessmentModel(
                ASSESSMENT_ID,
                // get deviceToken global value
                GlobalValues.getInstance().getDeviceToken(),
                questionModels
        );
    }

    /**
     * This method takes the info in the AssessmentModel and prepares the necessary steps in
     * order to launch the ViewTaskActivity.
     *
     * @param assessmentModel AssessmentModel that will be shown as a survey
     * @return List<Step> that contains all steps and each QuestionModel in the AssessmentModel.
     */
    private List<Step> prepareSurveySteps(AssessmentModel assessmentModel){

        // DEFINITIONS
        // prepare QuestionModels that get given back from the server
        List<Step> steps = new ArrayList<>();
        // initial instruction step
        InstructionStep instructionStep = new InstructionStep(INSTRUCTION,
                getString(R.string.appName),
                assessmentModel.getDescription() // description supplied by server side
        );
        // set toolbar text for the step
        instructionStep.setStepTitle(R.string.surveyToolbarText);
        // add to list of steps
        steps.add(0, instructionStep); // make sure that its at the very beginning

        // get QuestionModels from AssessmentModel
        List<QuestionModel> questionModels = assessmentModel.getQuestions();
        // Both counts are logged because the loop below is bounded by getQuestionCount() while it
        // indexes getQuestions(). A count larger than the list makes get() throw
        // IndexOutOfBoundsException, and a smaller one leaves the extra questions out.
        Log.d(TAG, "AssessmentCount: "
                + (assessmentModel.getQuestionCount()
                + " QuestionCount: " + questionModels.size()));

        // go through each question stored in the given AssessmentModel
        for (int questionIndex = 0; questionIndex < assessmentModel.getQuestionCount(); questionIndex++) {

            // get QuestionModel in question
            QuestionModel questionModel = questionModels.get(questionIndex);
            // Type matching is exact and case-sensitive: only "SCALED" and "OPEN" produce a step.
            Log.d(TAG, "QuestionType:" + questionModel.getType());

            // if the qustion is of Scaled type
            if(questionModel.getType().equals("SCALED")){

                // this will contain the resulting choices that the question shows to the user
                Choice<Integer>[] choices = (Choice<Integer>[])
                        new Choice[questionModel.getMaxValue()];

                // go through Maxvalue for
                for(int choiceIndex = 0; choiceIndex < questionModel.getMaxValue(); choiceIndex++){

                    // Choices run from 1 to maxValue. For example, maxValue 5 with minText "Never"
                    // and maxText "Always" gives "1 Never", "2", "3", "4", "5 Always". With
                    // maxValue 1 only this branch runs, so maxText is never shown; with 0 the
                    // question has no choices. The array is created raw and cast because Java
                    // cannot create a generic array directly.
                    if(choiceIndex == 0){ // FIRST: create left-most item
                        choices[choiceIndex] = new Choice<>(
                                // format: [INTEGER LABEL] [STR_FOR_LEFT_SIDE]
                                // e.g. 1 NEVER
                                (choiceIndex+1) + " " + questionModel.getMinText(),
                                // returns (choiceIndex+1) when user picks it
                                choiceIndex+1
                        );
                    }
                    else{ // if not the first one
                        // if it is the last one that we're trying to create
                        if(choiceIndex == (questionModel.getMaxValue()-1)){ // LAST
                            choices[choiceIndex] = new Choice<>(
                                    // e.g. 2 ALWAYS
                                    (choiceIndex+1) + " " + questionModel.getMaxText(),
                                    // returns choiceIndex+1
                                    choiceIndex+1
                            );
                        }
                        else{ // CENTER
                            choices[choiceIndex] = new Choice<>(
                                    Integer.toString(choiceIndex+1),
                                    choiceIndex+1
                            );
                        }
                    }
                }


                // scaled answer
                // create the QuestionStep
                QuestionStep questionStep = new QuestionStep(questionModel.getID());

                // SingleChoice records exactly one value, the integer from 1 to maxValue, not its
                // label.
                ChoiceAnswerFormat choiceAnswerFormat = new ChoiceAnswerFormat(AnswerFormat.ChoiceAnswerStyle.SingleChoice,
                        choices
                );
                questionStep.setStepTitle(R.string.surveyToolbarText);
                questionStep.setTitle(questionModel.getPremise());
                questionStep.setAnswerFormat(choiceAnswerFormat);
                // Not optional, so the survey cannot move past this question without an answer.
                questionStep.setOptional(false);

                // add to steps
                steps.add(questionStep);
            }
            else if(questionModel.getType().equals("OPEN")){ // if open question

                // create the QuestionStep
                QuestionStep questionStep = new QuestionStep(questionModel.getID());

                // open answer
                TextAnswerFormat textAnswerFormat = new TextAnswerFormat(100);
                // TextAnswerFormat(100) limits the answer to 100 characters, and multi-line input
                // is allowed.
                textAnswerFormat.setIsMultipleLines(true);
                questionStep.setStepTitle(R.string.surveyToolbarText);
                questionStep.setTitle(questionModel.getPremise());
                questionStep.setAnswerFormat(textAnswerFormat);
                questionStep.setOptional(false);

                // add to steps
                steps.add(questionStep);
            }
            else{
                // Any other type is left out of the survey entirely, so it gets no step and no
                // answer.
                Log.wtf(TAG, "Neither OPEN nor SCALED if-statement has been reached");
            }

        }

        // return task
        return steps;
    }

    /**
     * This method alerts the user through a dialog that their answers could not be sent to the
     * back-end server. It gives the user two choices which are: "Retry" & "Cancel".
     *
     * @param answeredAssessmentModel This is sent again if "Retry" is chosen
     */
    private void promptRetrySend(final AnsweredAssessmentModel answeredAssessmentModel){
        // getContext() is null once the fragment is detached, and requireNonNull turns that into
        // an immediate NullPointerException.
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        // Because the dialog is cancelable, dismissing it with back or an outside tap runs neither
        // button: nothing is resent and the status is not fetched again.
        builder.setCancelable(true);
        builder.setTitle("ERROR");
        builder.setMessage("Couldn't send answers!");
        builder.setPositiveButton("Retry",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // retry to send answers
                        Log.d(TAG, "Retrying answer send!");
                        // Resends the same model. Each failure opens this dialog again, with no
                        // limit on retries.
                        sendSurveyInfo(answeredAssessmentModel);
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getContext(), "Didn't send answers!", Toast.LENGTH_LONG).show();
                        // The answers are not resent, but they remain in the local ResearchStack
                        // database where processSurveyResult saved them. The status is fetched
                        // again so the buttons reflect the current state.
                        fetchUserStatus();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}

// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.ConsentDocumentStep;
import org.researchstack.backbone.step.ConsentSignatureStep;
import org.researchstack.backbone.step.ConsentVisualStep;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.step.layout.ConsentSignatureStepLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows a task's steps one after another, each with a button to go on. At the end it returns
 * RESULT_OK with the TaskResult under EXTRA_TASK_RESULT; Back cancels.
 */
public class ViewTaskActivity extends AppCompatActivity {

    public static final String EXTRA_TASK = "ViewTaskActivity.ExtraTask";
    public static final String EXTRA_TASK_RESULT = "ViewTaskActivity.ExtraTaskResult";

    private List<Step> steps;
    private TaskResult taskResult;
    private int current;

    public static Intent newIntent(Context context, Task task) {
        return new Intent(context, ViewTaskActivity.class).putExtra(EXTRA_TASK, task);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is ignored here, so after the activity is recreated (for example on
        // rotation) the task restarts at its first step with an empty result; ResearchStack's
        // ViewTaskActivity saves the task result and current step and restores them.
        super.onCreate(savedInstanceState);
        Task task = (Task) getIntent().getSerializableExtra(EXTRA_TASK);
        steps = task.getSteps();
        taskResult = new TaskResult(task.getIdentifier());
        showStep(0);
    }

    private void showStep(int index) {
        current = index;
        Step step = steps.get(index);
        if (step.getStepTitle() != 0) {
            setTitle(step.getStepTitle());
        }

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);
        addText(page, step.getTitle());
        addText(page, step.getText());

        Button next = new Button(this);
        next.setText(index == steps.size() - 1 ? "Done" : "Next");

        if (step instanceof ConsentVisualStep) {
            ConsentVisualStep visual = (ConsentVisualStep) step;
            addText(page, visual.getSection().getTitle());
            addText(page, visual.getSection().getSummary());
            addText(page, visual.getSection().getContent());
            if (visual.getNextButtonString() != null) {
                next.setText(visual.getNextButtonString());
            }
            next.setOnClickListener(v -> goOn(null));
        } else if (step instanceof ConsentDocumentStep) {
            ConsentDocumentStep document = (ConsentDocumentStep) step;
            TextView html = new TextView(this);
            html.setText(Html.fromHtml(document.getConsentHTML(), Html.FROM_HTML_MODE_LEGACY));
            page.addView(html);
            next.setText("Agree");
            next.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setMessage(document.getConfirmMessage())
                    .setPositiveButton("Agree", (dialog, which) -> goOn(answer(step, true)))
                    .setNegativeButton("Cancel", null)
                    .show());
            Button disagree = new Button(this);
            disagree.setText("Disagree");
            disagree.setOnClickListener(v -> {
                taskResult.setStepResultForStepIdentifier(step.getIdentifier(), answer(step, false));
                finishTask();
            });
            page.addView(disagree);
        } else if (step instanceof ConsentSignatureStep) {
            // Only the signature step's view is built from getStepLayoutClass in this stub, and
            // its answers are read straight from the layout; ResearchStack builds every step's
            // StepLayout from that class and gets each result back through the layout's callbacks.
            ConsentSignatureStepLayout signature = (ConsentSignatureStepLayout) newLayout(step);
            page.addView(signature);
            next.setOnClickListener(v -> {
                if (signature.getName().isEmpty() || !signature.isSigned()) {
                    require();
                    return;
                }
                StepResult<String> result = new StepResult<>(step.getIdentifier());
                result.setResultForIdentifier(ConsentSignatureStep.KEY_NAME, signature.getName());
                result.setResultForIdentifier(ConsentSignatureStep.KEY_SIGNATURE, signature.getSignatureBase64());
                result.setResultForIdentifier(ConsentSignatureStep.KEY_SIGNATURE_DATE, new SimpleDateFormat(
                        ((ConsentSignatureStep) step).getSignatureDateFormat(), Locale.getDefault()).format(new Date()));
                goOn(result);
            });
        } else if (step instanceof QuestionStep && ((QuestionStep) step).getAnswerFormat() instanceof ChoiceAnswerFormat) {
            RadioGroup group = new RadioGroup(this);
            for (Choice<?> choice : ((ChoiceAnswerFormat) ((QuestionStep) step).getAnswerFormat()).getChoices()) {
                RadioButton button = new RadioButton(this);
                button.setText(choice.getText());
                button.setTag(choice.getValue());
                group.addView(button);
            }
            page.addView(group);
            next.setOnClickListener(v -> {
                View chosen = group.findViewById(group.getCheckedRadioButtonId());
                answerOrRequire(step, chosen == null ? null : chosen.getTag());
            });
        } else if (step instanceof QuestionStep) {
            TextAnswerFormat format = (TextAnswerFormat) ((QuestionStep) step).getAnswerFormat();
            EditText text = new EditText(this);
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(format.getMaxLength())});
            if (format.isMultipleLines()) {
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }
            page.addView(text);
            next.setOnClickListener(v -> {
                String typed = text.getText().toString().trim();
                answerOrRequire(step, typed.isEmpty() ? null : typed);
            });
        } else {
            next.setOnClickListener(v -> goOn(null));
        }

        page.addView(next);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
    }

    private View newLayout(Step step) {
        try {
            return (View) step.getStepLayoutClass().getConstructor(Context.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't make the layout of step " + step.getIdentifier(), e);
        }
    }

    private void addText(LinearLayout page, String text) {
        if (text != null) {
            TextView view = new TextView(this);
            view.setText(text);
            page.addView(view);
        }
    }

    private static StepResult<Object> answer(Step step, Object value) {
        StepResult<Object> result = new StepResult<>(step.getIdentifier());
        result.setResult(value);
        return result;
    }

    private void answerOrRequire(Step step, Object value) {
        if (value != null) {
            goOn(answer(step, value));
        } else if (step.isOptional()) {
            goOn(null);
        } else {
            require();
        }
    }

    private void require() {
        Toast.makeText(this, "Please answer to go on.", Toast.LENGTH_SHORT).show();
    }

    /** Records the step's result, if it collected one, and shows the next step or ends. */
    private void goOn(StepResult<?> result) {
        if (result != null) {
            taskResult.setStepResultForStepIdentifier(steps.get(current).getIdentifier(), result);
        }
        // Steps only move forward in this stub, and Back leaves the activity with the default
        // cancelled result; in ResearchStack, Back returns to the previous step.
        if (current + 1 < steps.size()) {
            showStep(current + 1);
        } else {
            finishTask();
        }
    }

    private void finishTask() {
        taskResult.setEndDate(new Date());
        setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_TASK_RESULT, taskResult));
        finish();
    }
}

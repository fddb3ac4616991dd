// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.model;

import java.io.Serializable;

/** A choice shown with its text; choosing it answers its value. */
public class Choice<T> implements Serializable {

    private final String text;
    private final T value;

    public Choice(String text, T value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public T getValue() {
        return value;
    }
}

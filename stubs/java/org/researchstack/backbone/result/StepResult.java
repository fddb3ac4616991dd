// Stand-in for ResearchStack backbone (org.researchstack:backbone, not served here): only what the app calls.
package org.researchstack.backbone.result;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A step's answer, and any further values under their own identifiers. */
public class StepResult<T> implements Serializable {

    private final String identifier;
    private final Map<String, Object> results = new LinkedHashMap<>();

    public StepResult(String identifier) {
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public T getResult() {
        return (T) results.get(identifier);
    }

    public void setResult(T result) {
        results.put(identifier, result);
    }

    public Object getResultForIdentifier(String identifier) {
        return results.get(identifier);
    }

    public void setResultForIdentifier(String identifier, Object result) {
        results.put(identifier, result);
    }
}

// Stand-in of the Cumulus form API, written from NormeVik's calls; not the real API.
package org.geysermc.cumulus.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers to a custom form: one per non-label component, in order. Each asDropdown/asInput
 * call takes the next answer.
 */
public final class CustomFormResponse {
    private final List<Object> answers;
    private int next;

    /** answers: an Integer (option index) for each dropdown, a String for each input. */
    public CustomFormResponse(List<?> answers) {
        this.answers = new ArrayList<>(answers);
    }

    /** The next answer, which must be a dropdown's option index. */
    public synchronized int asDropdown() {
        if (!(take() instanceof Integer index)) {
            throw new IllegalStateException("Answer " + next + " is not a dropdown");
        }
        return index;
    }

    /** The next answer, which must be an input's text. */
    public synchronized String asInput() {
        if (!(take() instanceof String text)) {
            throw new IllegalStateException("Answer " + next + " is not an input");
        }
        return text;
    }

    private Object take() {
        if (next >= answers.size()) {
            throw new IllegalStateException("No answer left (there are " + answers.size() + ")");
        }
        return answers.get(next++);
    }
}

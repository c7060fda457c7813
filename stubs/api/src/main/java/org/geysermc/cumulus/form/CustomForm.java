// Stand-in of the Cumulus form API, written from NormeVik's calls; not the real API.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.CustomFormResponse;

/** A Bedrock form of labels, dropdowns and text inputs, answered all at once. */
public final class CustomForm {
    public enum ComponentType {
        LABEL,
        DROPDOWN,
        INPUT
    }

    /**
     * One component. LABEL uses text; DROPDOWN text, options and defaultOption; INPUT text,
     * placeholder and defaultText.
     */
    public record Component(ComponentType type, String text, List<String> options, int defaultOption,
                            String placeholder, String defaultText) {
    }

    private final String title;
    private final List<Component> components;
    private final Consumer<CustomFormResponse> validResultHandler;

    private CustomForm(String title, List<Component> components,
                       Consumer<CustomFormResponse> validResultHandler) {
        this.title = title;
        this.components = List.copyOf(components);
        this.validResultHandler = validResultHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String title() {
        return title;
    }

    public List<Component> components() {
        return components;
    }

    /** Called with the answers when the player submits; null when none was set. */
    public Consumer<CustomFormResponse> validResultHandler() {
        return validResultHandler;
    }

    public static final class Builder {
        private String title = "";
        private final List<Component> components = new ArrayList<>();
        private Consumer<CustomFormResponse> validResultHandler;

        private Builder() {
        }

        public Builder title(String title) {
            this.title = Objects.requireNonNull(title, "title");
            return this;
        }

        public Builder label(String text) {
            components.add(new Component(ComponentType.LABEL, text, List.of(), -1, null, null));
            return this;
        }

        public Builder dropdown(String text, List<String> options, int defaultOption) {
            components.add(new Component(ComponentType.DROPDOWN, text, List.copyOf(options),
                    defaultOption, null, null));
            return this;
        }

        public Builder input(String text, String placeholder, String defaultText) {
            components.add(new Component(ComponentType.INPUT, text, List.of(), -1, placeholder, defaultText));
            return this;
        }

        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            this.validResultHandler = handler;
            return this;
        }

        public CustomForm build() {
            return new CustomForm(title, components, validResultHandler);
        }
    }
}

// Stand-in server for running NormeVik here; not a real Minecraft server.
package com.normevik.standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/** Everything the server prints, one line at a time, colour codes stripped. */
final class Output {
    private static final Pattern COLOR = Pattern.compile("(?s)\u00a7.?");

    private final Consumer<String> sink;
    private final SimpleFormatter formatter = new SimpleFormatter();

    Output(Consumer<String> sink) {
        this.sink = sink;
    }

    static String strip(String text) {
        return COLOR.matcher(text == null ? "null" : text).replaceAll("");
    }

    /** Prints text; each of its lines becomes one output line. */
    synchronized void line(String text) {
        for (String part : strip(text).replace("\r", "").split("\n", -1)) {
            sink.accept(part);
        }
    }

    /** Prints several lines with nothing printed in between. */
    synchronized void lines(List<String> texts) {
        texts.forEach(this::line);
    }

    /** A line of the server's own. */
    void server(String text) {
        line("[servidor] " + text);
    }

    /** A message shown to a player or to the console: "-> who: text", one per line of text. */
    synchronized void message(String who, String text) {
        for (String part : strip(text).replace("\r", "").split("\n", -1)) {
            sink.accept("-> " + who + ": " + part);
        }
    }

    /** A server error line followed by the stack trace. */
    synchronized void error(String text, Throwable error) {
        server(text);
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        line(trace.toString().stripTrailing());
    }

    /**
     * Chat components as plain text; a component with a click event is followed by the event's
     * value in angle brackets.
     */
    static String flatten(BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        if (components != null) {
            for (BaseComponent component : components) {
                flatten(component, text);
            }
        }
        return text.toString();
    }

    private static void flatten(BaseComponent component, StringBuilder text) {
        if (component == null) {
            return;
        }
        if (component instanceof TextComponent plain) {
            text.append(plain.getText());
        } else {
            BaseComponent own = component.duplicate();
            own.setExtra(new ArrayList<>());
            text.append(own.toPlainText());
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                flatten(extra, text);
            }
        }
        if (component.getClickEvent() != null) {
            text.append('<').append(component.getClickEvent().getValue()).append('>');
        }
    }

    /** Prints a plug-in logger's records as "[Name] LEVEL: message". */
    Handler logHandler() {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String text = "[" + record.getLoggerName() + "] " + record.getLevel().getName() + ": "
                        + formatter.formatMessage(record);
                if (record.getThrown() == null) {
                    line(text);
                } else {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    lines(List.of(text, trace.toString().stripTrailing()));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }
}

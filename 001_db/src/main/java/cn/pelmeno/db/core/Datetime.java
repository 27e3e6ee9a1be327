/*
 * An immutable date and time held to whole seconds, written and read as the text "yyyy-MM-dd
 * HH:mm:ss", which is also its JSON form through @JsonValue and @JsonCreator.
 */
package cn.pelmeno.db.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class Datetime implements Serializable {
    private static final long serialVersionUID = 2408349418627226385L;
    private static final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final LocalDateTime value;

    public enum DateType {
        Second, Day
    }

    public Datetime() {
        this(LocalDateTime.now());
    }

    public Datetime(LocalDateTime value) {
        // Dropping fractions keeps toString exact, e.g. 10:00:00.750 becomes 10:00:00.
        this.value = value.truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss", or a date with a 'T' and fractions of a second as JDBC and ISO
     * give them.
     */
    @JsonCreator
    public Datetime(String text) {
        // Each space becomes 'T' so LocalDateTime.parse accepts both forms; any other text throws
        // DateTimeParseException.
        this(LocalDateTime.parse(text.replace(' ', 'T')));
    }

    public Datetime inc(DateType type, int offset) {
        // Returns a new value; a negative offset goes back in time.
        return switch (type) {
        case Second -> new Datetime(value.plusSeconds(offset));
        case Day -> new Datetime(value.plusDays(offset));
        };
    }

    @JsonValue
    @Override
    public String toString() {
        return value.format(format);
    }
}

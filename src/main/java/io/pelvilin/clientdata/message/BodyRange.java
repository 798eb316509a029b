/*
 * A styled or mention span of message text, with conversion of span lists to and from one text
 * column used by the message, canvas and quote tables.
 */
package io.pelvilin.clientdata.message;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public record BodyRange(int start, int length, Style style, String mentionAci) {

    public enum Style {
        BOLD, ITALIC, SPOILER, STRIKETHROUGH, MONOSPACE
    }

    public static BodyRange fromStyle(Style style, int start, int length) {
        return new BodyRange(start, length, style, null);
    }

    public static BodyRange fromMentionAci(String mentionAci, int start, int length) {
        return new BodyRange(start, length, null, mentionAci);
    }

    public boolean isStyled() {
        return style != null;
    }

    public boolean isMention() {
        return mentionAci != null;
    }

    public static String serialize(List<BodyRange> ranges) {
        // Each range becomes start,length,style,mentionAci joined by semicolons, with absent parts
        // written as null; BOLD from 0 for 5 gives 0,5,BOLD,null. A null or empty list gives the
        // empty string.
        return ranges == null ? "" : ranges.stream().map(r -> r.start + "," + r.length + "," + r.style + "," + r.mentionAci)
                .collect(Collectors.joining(";"));
    }

    public static List<BodyRange> deserialize(String text) {
        if (text == null || text.isEmpty()) {
            return List.of();
        }
        // Splits each piece into at most four fields and maps the literal null back to null, so
        // 0,5,BOLD,null yields fromStyle(BOLD, 0, 5).
        return Arrays.stream(text.split(";")).map(s -> s.split(",", 4)).map(p -> new BodyRange(Integer.parseInt(p[0]),
                Integer.parseInt(p[1]), "null".equals(p[2]) ? null : Style.valueOf(p[2]), "null".equals(p[3]) ? null : p[3]))
                .toList();
    }
}

/*
 * Builds one chat transcript string from an optional scenario introduction and a list of lines. It
 * records, for each player line, the character range of the speaker's name and that speaker's
 * slot, so the display can colour names. All text is NFC-normalised with control characters
 * replaced, and spans are computed on the final strings, so offsets stay aligned.
 */
package org.welvitec.androidtest;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/** NFC transcript retaining lobby speaker spans for colour. */
final class GameChat203 {
    final String text;
    private final ArrayList<Span> spans=new ArrayList<>();

    GameChat203(String introduction,String[] scenarioSlotNames,String summary,List<Line> lines) {
        StringBuilder value=new StringBuilder();
        // The per-slot scenario form is used only when all 11 slot names and an 11-character
        // summary are present. Otherwise the introduction becomes one uncoloured block.
        if (introduction.isEmpty()||scenarioSlotNames==null||scenarioSlotNames.length<11||summary==null||summary.length()!=11) {
            value.append(Line.normalize(introduction));
        } else for (int slot=0;slot<11;slot++) {
            if (slot>0) value.append('\n');
            // Summary characters map to slots by subtracting 49, so '1' is slot 0 and '3' is slot
            // 2. Values outside 0 to 7 produce a plain line.
            append(value,Line.scenario(summary.charAt(slot)-49,scenarioSlotNames[slot]));
        }
        for (Line line:lines) {
            // A newline separates lines, but none is added before the first piece of text.
            if (value.length()>0) value.append('\n');
            append(value,line);
        }
        text=value.toString();
    }

    private void append(StringBuilder target,Line line) {
        // Span offsets are shifted by the text already in the builder, so they index into the
        // finished transcript. Lines without a slot, or with an empty range, get no span.
        if (line.slot>=0&&line.start<line.end) spans.add(new Span(line.slot,target.length()+line.start,target.length()+line.end));
        target.append(line.text);
    }

    /**
     * Spans are added in increasing order, so the scan can stop at the first span that starts
     * after the offset. Returns -1 when no name covers that offset.
     */
    int slotAt(int offset) {
        for (Span span:spans) {
            if (offset<span.start) break;
            if (offset<span.end) return span.slot;
        }
        return -1;
    }

    boolean needsColor(int slot) {
        for (Span span:spans) if (span.slot==slot) return true;
        return false;
    }

    static final class Line {
        /**
         * The slot is -1 for uncoloured lines, and start and end give the name range within text,
         * with end exclusive.
         */
        final int slot;
        final String text;
        final int start,end;

        private Line(int slot,String text,int start,int end) {
            this.slot=slot;
            this.text=text;
            this.start=start;
            this.end=end;
        }

        static Line player(int slot,String wire,String name,String message) {
            String limitedWire=literal(wire),limitedName=literal(name);
            // Only slots 0 to 7 with a non-empty name are coloured. An empty name also drops the
            // ": " separator.
            if (slot<0||slot>=8||limitedName.isEmpty())
                return plain(limitedWire+(limitedName.isEmpty()?"":limitedName+": ")+literal(message));
            // With wire "[W] " and name "Bob", the span is 4 to 7, covering just the name.
            return new Line(slot,limitedWire+limitedName+": "+literal(message),limitedWire.length(),
                limitedWire.length()+limitedName.length());
        }

        static Line plain(String text) { return new Line(-1,normalize(text),0,0); }

        static Line scenario(int slot,String message) {
            if (slot<0||slot>=8) return plain(message);
            // The scan finds the first ':' after position 0 that is followed by character code 2
            // or 7 and then a space. Those three characters are copied unchanged, while the name
            // and the message are cleaned.
            for (int colon=1;colon+2<message.length();colon++) {
                if (message.charAt(colon)==':' &&
                    (message.charAt(colon+1)==2 || message.charAt(colon+1)==7) &&
                    message.charAt(colon+2)==' ') {
                    String name=literal(message.substring(0,colon));
                    return new Line(slot,name+message.substring(colon,colon+3)+literal(message.substring(colon+3)),0,name.length());
                }
            }
            return plain(message);
        }

        /**
         * ISO control characters become spaces before normalisation, so no raw control codes reach
         * the transcript.
         */
        private static String literal(String value) {
            StringBuilder result=new StringBuilder(value.length());
            for (int i=0;i<value.length();i++) {
                char character=value.charAt(i);
                result.append(Character.isISOControl(character)?' ':character);
            }
            return normalize(result.toString());
        }

        private static String normalize(String value) {
            // Carriage returns are removed after NFC, so lines are separated only by the '\n'
            // characters that the constructor inserts.
            return Normalizer.normalize(value,Normalizer.Form.NFC).replace("\r","");
        }
    }

    /**
     * Holds a slot and a half-open range of transcript offsets.
     */
    private static final class Span {
        final int slot,start,end;

        Span(int slot,int start,int end) {
            this.slot=slot;
            this.start=start;
            this.end=end;
        }
    }
}

/*
 * Turns the report HTML into an A4 PDF. parseBlocks splits the markup into {class, text} blocks at
 * div, p and br tags, and generatePDF lays the blocks out from top to bottom: bold Helvetica for
 * title and glucose blocks, 16 pt for titles, lines wrapped between the margins, and a new page
 * whenever the next line would cross the bottom margin. Characters the font cannot encode become
 * '?' before the text is measured. IO failures are logged rather than thrown, and the document is
 * closed in the finally block.
 */
package com.lorvevan.gmatesmartplus.com;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the report HTML the screens build (divs of class title, name, date, glucose, event and
 * comment, p and br) as a PDF file, one line per block.
 */
public class PHPDF {
    private static final String TAG = "PHPDF";
    private static final float MARGIN = 50f;
    private static final float BLANK_LINE = 8f;
    /**
     * Group 1 is "/" for a closing tag, group 2 is the tag name and group 3 is the rest of the
     * tag. For example, "<div class='date'>" gives "", "div" and " class='date'".
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<\\s*(/?)\\s*([a-zA-Z0-9]+)([^>]*)>");
    private static final Pattern CLASS_PATTERN = Pattern.compile("class\\s*=\\s*['\"]([^'\"]*)['\"]");

    /** Writes the HTML as a PDF into the file, replacing what it held; done when this returns. */
    public static void generatePDF(File file, String html, Context context) {
        PDFBoxResourceLoader.init(context);
        PDDocument document = new PDDocument();
        try {
            PDRectangle box = PDRectangle.A4;
            // The text width between the two margins: about 595 - 100 = 495 points on A4.
            float width = box.getWidth() - 2 * MARGIN;
            PDPage page = new PDPage(box);
            document.addPage(page);
            PDPageContentStream stream = new PDPageContentStream(document, page);
            // y is the baseline cursor and moves down from the top margin.
            float y = box.getHeight() - MARGIN;

            for (String[] block : parseBlocks(html)) {
                // A br block only lowers the cursor by BLANK_LINE points and draws nothing.
                if (block[1] == null) {
                    y -= BLANK_LINE;
                    continue;
                }
                PDFont font = "title".equals(block[0]) || "glucose".equals(block[0])
                        ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
                float size = "title".equals(block[0]) ? 16f : 12f;
                for (String line : wrap(encodable(block[1], font), font, size, width)) {
                    // Each line takes 1.4 times the font size (16.8 pt for 12 pt text). If that
                    // would go below the bottom margin, the current page's stream is closed and
                    // writing continues at the top of a fresh page.
                    if (y - size * 1.4f < MARGIN) {
                        stream.close();
                        page = new PDPage(box);
                        document.addPage(page);
                        stream = new PDPageContentStream(document, page);
                        y = box.getHeight() - MARGIN;
                    }
                    y -= size * 1.4f;
                    // Each line is its own text object, so newLineAtOffset places it from the page
                    // origin at (MARGIN, y).
                    stream.beginText();
                    stream.setFont(font, size);
                    stream.newLineAtOffset(MARGIN, y);
                    stream.showText(line);
                    stream.endText();
                }
            }
            stream.close();
            // The file is saved only after the last stream is closed, so an IOException during
            // layout leaves the file unwritten.
            document.save(file);
        } catch (IOException e) {
            PHLib.LOGe(TAG, "generatePDF failed: " + e.getMessage());
        } finally {
            try {
                document.close();
            } catch (IOException e) {
                PHLib.LOGe(TAG, "close failed: " + e.getMessage());
            }
        }
    }

    /** The blocks of the HTML in order: {class, text}, text null for a blank line (br). */
    static List<String[]> parseBlocks(String html) {
        List<String[]> blocks = new ArrayList<String[]>();
        StringBuilder text = new StringBuilder();
        String cls = "";
        // A null html is read as empty and yields no blocks.
        Matcher m = TAG_PATTERN.matcher(html == null ? "" : html);
        int pos = 0;
        while (true) {
            boolean found = m.find();
            // The text between the previous tag and this one (or the end) is gathered. Tags are
            // dropped, so other tags such as b or span join their text with no space: "<b>a</b>b"
            // gives "ab".
            text.append(html == null ? "" : html.substring(pos, found ? m.start() : html.length()));
            if (!found) {
                break;
            }
            pos = m.end();
            String name = m.group(2).toLowerCase();
            boolean br = name.equals("br");
            if (br || name.equals("div") || name.equals("p")) {
                // Any div, p or br, whether opening or closing, ends the current block. A br adds
                // a blank line only when no text was pending, so "x<br><br>" gives the block "x"
                // and then one blank line.
                boolean had = flush(blocks, cls, text);
                if (br && !had) {
                    blocks.add(new String[]{cls, null});
                }
                if (name.equals("div")) {
                    Matcher c = CLASS_PATTERN.matcher(m.group(3));
                    // The flush above uses the previous class, so the class is updated afterward.
                    // An opening div sets the class for the text that follows, and a closing div,
                    // or a div without a class, resets it to "".
                    cls = m.group(1).length() == 0 && c.find() ? c.group(1) : "";
                }
            }
        }
        // Text after the last tag becomes the final block.
        flush(blocks, cls, text);
        return blocks;
    }

    private static boolean flush(List<String[]> blocks, String cls, StringBuilder text) {
        // Space-like characters (such as the narrow no-break space before AM/PM) print as a plain space.
        String s = decode(text.toString()).replaceAll("[\\s\\p{Z}]+", " ").trim();
        // The buffer is cleared even when its text was blank.
        text.setLength(0);
        if (s.length() == 0) {
            return false;
        }
        blocks.add(new String[]{cls, s});
        return true;
    }

    private static String decode(String s) {
        // "&amp;" is replaced last, so "&amp;lt;" ends as the text "&lt;" rather than "<".
        return s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    // Characters the font cannot show become '?'.
    private static String encodable(String s, PDFont font) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // One UTF-16 unit is tried at a time. If encode throws, that unit becomes '?'; for
            // example, a Hangul character becomes '?' in Helvetica.
            String c = s.substring(i, i + 1);
            try {
                font.encode(c);
                sb.append(c);
            } catch (IllegalArgumentException | IOException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    // Splits the text at spaces into lines no wider than width (a longer word gets its own line).
    private static List<String> wrap(String s, PDFont font, float size, float width) throws IOException {
        List<String> lines = new ArrayList<String>();
        String line = "";
        // flush has already collapsed whitespace to single spaces, so the words hold no empty runs
        // between them.
        for (String word : s.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            // getStringWidth is in thousandths of the font size, so dividing by 1000 and
            // multiplying by size gives points. The test is skipped while the line is empty, so
            // the first word always goes in.
            if (line.length() > 0 && font.getStringWidth(next) / 1000f * size > width) {
                lines.add(line);
                line = word;
            } else {
                line = next;
            }
        }
        // The line under construction is always added, so one word yields one line.
        lines.add(line);
        return lines;
    }
}

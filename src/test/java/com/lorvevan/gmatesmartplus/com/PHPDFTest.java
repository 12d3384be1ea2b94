package com.lorvevan.gmatesmartplus.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

/** The PDF attachment: the HTML report the screens build becomes a PDF that holds its text. */
@RunWith(RobolectricTestRunner.class)
public class PHPDFTest {

    @Test
    public void reportHtmlBecomesPdfWithTheRecordText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "report.pdf");
        // The callers write the CSV text into the file first; the PDF replaces it.
        FileWriter w = new FileWriter(file);
        w.write("Title,Blood Glucose Report\n");
        w.close();
        StringBuilder html = new StringBuilder("<div class='title'>Blood Glucose Report - Kim &amp; Lee</div><br/><br/>"
                + "<div class='name'>Name : Kim</div><br/>");
        for (int i = 0; i < 40; i++) {  // more records than one page holds
            html.append("<div class='date'>Date : Mar ").append(i + 1).append(", 2024 6:32\u202FPM</div>")
                .append("<div class='glucose'>Result : ").append(100 + i).append(" mg/dL</div>")
                .append("<div class='event'>Event : Before meal</div>")
                .append("<div class='comment'><p>Comment : after walk \uD55C</p></div><br/>");
        }

        PHPDF.generatePDF(file, html.toString(), context);

        byte[] head = new byte[5];
        FileInputStream in = new FileInputStream(file);
        in.read(head);
        in.close();
        assertEquals("%PDF-", new String(head, StandardCharsets.US_ASCII));
        PDDocument doc = PDDocument.load(file);
        String text = new PDFTextStripper().getText(doc);
        int pages = doc.getNumberOfPages();
        doc.close();
        assertTrue(pages > 1);
        assertTrue(text, text.contains("Blood Glucose Report - Kim & Lee"));
        assertTrue(text, text.contains("Result : 100 mg/dL"));
        assertTrue(text, text.contains("Result : 139 mg/dL"));
        assertTrue(text, text.contains("Event : Before meal"));
        assertTrue(text, text.contains("Date : Mar 1, 2024 6:32 PM"));
        // A character the font cannot show is replaced, the rest of the line stays.
        assertTrue(text, text.contains("Comment : after walk ?"));
    }
}

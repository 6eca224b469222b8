/*
 * Runs the started application on a random port and checks each report that a real HTTP GET
 * returns: its content type, the header's values, and each zone followed by its own passages only.
 */
package ru.alnobex.yargtest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

/**
 * The application starts on a random free port, and the injected template resolves relative paths
 * such as "/excel" against it, so each test sends a real HTTP request.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DocumentControllerTest {
  @Autowired
  private TestRestTemplate rest;

  @Test
  void excelShowsHeaderAndEachZoneWithItsOwnPassages() throws Exception {
    final ResponseEntity<byte[]> response = rest.getForEntity("/excel", byte[].class);

    // Exact string match, so a content type with an added charset parameter would fail.
    assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        response.getHeaders().getContentType().toString());

    String sheet = null;
    // An .xlsx body is a zip archive; the loop reads every entry and keeps only the first
    // worksheet's XML, leaving sheet null if that entry is absent.
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getBody()))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (entry.getName().equals("xl/worksheets/sheet1.xml")) {
          sheet = new String(zip.readAllBytes(), "UTF-8");
        }
      }
    }

    final List<String> cells = new ArrayList<>();
    // Captures the text of each <v> value element in document order; empty values are skipped
    // because the group needs at least one character.
    final Matcher matcher = Pattern.compile("<v>([^<]+)</v>").matcher(sheet);
    while (matcher.find()) {
      cells.add(matcher.group(1));
    }

    // Order is checked exactly: each zone name is followed by three cells per passage (vehicle,
    // entered, left), so a passage placed under the wrong zone breaks the match.
    assertEquals(List.of("Zone passages", "Zone passage report", "01.12.2026 - 07.12.2026",
        "North gate",
        "A123BC", "01.12.2026 08:10", "01.12.2026 08:25",
        "E789OX", "03.12.2026 13:05", "03.12.2026 13:20",
        "T321YT", "05.12.2026 17:45", "05.12.2026 18:02",
        "Loading yard",
        "K456MP", "02.12.2026 09:00", "02.12.2026 11:40"), cells);
  }

  @Test
  void pdfShowsHeaderAndEachZoneWithItsOwnPassages() throws Exception {
    final ResponseEntity<byte[]> response = rest.getForEntity("/pdf", byte[].class);

    assertEquals("application/pdf", response.getHeaders().getContentType().toString());

    final PdfReader reader = new PdfReader(response.getBody());

    // A second page would mean the report overflowed, and only page one is read below.
    assertEquals(1, reader.getNumberOfPages());
    // Extracted text puts each row on its own line with fields separated by single spaces, and
    // each zone name is followed by its own column heading row.
    assertEquals(String.join("\n", "Zone passage report", "01.12.2026 - 07.12.2026",
        "North gate", "Vehicle Entered Left",
        "A123BC 01.12.2026 08:10 01.12.2026 08:25",
        "E789OX 03.12.2026 13:05 03.12.2026 13:20",
        "T321YT 05.12.2026 17:45 05.12.2026 18:02",
        "Loading yard", "Vehicle Entered Left",
        "K456MP 02.12.2026 09:00 02.12.2026 11:40"),
        new PdfTextExtractor(reader).getTextFromPage(1));
  }
}

/*
 * Serves two GET endpoints that fill a template with data from a JSON file using YARG and stream
 * the result straight into the HTTP response: one produces an xlsx workbook, the other a PDF
 * rendered from an HTML template. Each request builds everything from scratch: the template read
 * from disk, a band tree whose queries read the JSON text passed as run parameter param1, and a
 * Reporting engine wired with default formatters and a JSON loader. No state is shared between
 * requests, and the data file is reread on every call.
 */
package ru.alnobex.yargtest;

import com.haulmont.yarg.formatters.factory.DefaultFormatterFactory;
import com.haulmont.yarg.loaders.factory.DefaultLoaderFactory;
import com.haulmont.yarg.loaders.impl.JsonDataLoader;
import com.haulmont.yarg.reporting.Reporting;
import com.haulmont.yarg.reporting.RunParams;
import com.haulmont.yarg.structure.Report;
import com.haulmont.yarg.structure.ReportBand;
import com.haulmont.yarg.structure.ReportOutputType;
import com.haulmont.yarg.structure.impl.BandBuilder;
import com.haulmont.yarg.structure.impl.ReportBuilder;
import com.haulmont.yarg.structure.impl.ReportTemplateBuilder;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DocumentController {
  @GetMapping("/excel")
  public void generateExcel(HttpServletResponse response) throws IOException {
    final ReportBuilder reportBuilder = new ReportBuilder();

    // These paths are relative to the process working directory, so the template is found only
    // when the app runs from the project root.
    final ReportTemplateBuilder reportTemplateBuilder = new ReportTemplateBuilder()
        .documentPath("./src/main/resources/zone-passage.xlsx")
        .documentName("zone-passage.xlsx")
        .outputType(ReportOutputType.xlsx)
        .outputNamePattern("zone-passage.xlsx")
        .readFileFromPath();

    reportBuilder.template(reportTemplateBuilder.build());

    final BandBuilder bandBuilder = new BandBuilder();

    // No charset is given, so the platform default encoding decides how the bytes become text; a
    // missing file throws IOException out of the handler.
    final String json = FileUtils.readFileToString(new File("./src/main/resources/Data.json"));

    final ReportBand values = bandBuilder
        .name("Values")
        .query("Values", "parameter=param1 $.values[?(@.geoZoneId==${Groups.id})]", "json")
        .build();

    final ReportBand groups = bandBuilder
        .name("Groups")
        .query("Groups", "parameter=param1 $.groups", "json")
        .child(values)
        .build();

    final ReportBand header = bandBuilder
        .name("Header")
        .query("Header", "parameter=param1 $.header", "json")
        .build();

    // Root has no query of its own and only holds Header and Groups as children.
    final ReportBand root = bandBuilder.name("Root")
        .child(header)
        .child(groups)
        .build();

    reportBuilder.band(root);

    final Report report = reportBuilder.build();

    final Reporting reporting = new Reporting();

    reporting.setFormatterFactory(new DefaultFormatterFactory());
    reporting.setLoaderFactory(new DefaultLoaderFactory()
        .setJsonDataLoader(new JsonDataLoader())
    );

    // The content type is set before runReport writes the body, because headers can't change once
    // output starts.
    response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

    // The JSON string is bound to param1, the name every band query refers to, and the workbook is
    // written directly to the response stream.
    reporting.runReport(new RunParams(report).param("param1", json), response.getOutputStream());
  }

  @GetMapping("/pdf")
  public void generatePdf(HttpServletResponse response) throws IOException {
    final ReportBuilder reportBuilder = new ReportBuilder();

    final ReportTemplateBuilder reportTemplateBuilder = new ReportTemplateBuilder()
        .documentPath("./src/main/resources/zone-passage.html")
        .documentName("zone-passage.html")
        .outputType(ReportOutputType.pdf)
        .outputNamePattern("zone-passage.pdf")
        .readFileFromPath();

    reportBuilder.template(reportTemplateBuilder.build());

    final String json = FileUtils.readFileToString(new File("./src/main/resources/Data.json"));

    // Unlike the Excel handler, each band here gets its own fresh builder.
    final ReportBand values = new BandBuilder()
        .name("Values")
        .query("Values", "parameter=param1 $.values[?(@.geoZoneId==${Groups.id})]", "json")
        .build();

    final ReportBand groups = new BandBuilder()
        .name("Groups")
        .query("Groups", "parameter=param1 $.groups", "json")
        .child(values)
        .build();

    final ReportBand header = new BandBuilder()
        .name("Header")
        .query("Header", "parameter=param1 $.header", "json")
        .build();

    // Header and Groups are top-level bands of the report rather than children of a Root band.
    reportBuilder.band(header);
    reportBuilder.band(groups);

    final Report report = reportBuilder.build();

    final Reporting reporting = new Reporting();

    reporting.setFormatterFactory(new DefaultFormatterFactory());
    reporting.setLoaderFactory(new DefaultLoaderFactory()
        .setJsonDataLoader(new JsonDataLoader())
    );

    response.setContentType("application/pdf");

    reporting.runReport(new RunParams(report).param("param1", json), response.getOutputStream());
  }
}

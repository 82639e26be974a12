/*
 * A command-line driver that plays the servlet container's part for the forms module. main chooses
 * a job from args[0] together with the argument count. It builds mock Spring requests through
 * request and multipart, a Struts mapping through mapping, and, for import, a form bean that holds
 * a FormFile from formFile. It then runs the matching action or static helper and prints the
 * forward, the request attributes or the output. Every request is built by request, so every job
 * runs as the same configured user. An unknown command or a wrong argument count prints the usage
 * and exits with status 2.
 */
package com.torneno.forms.example;

import com.torneno.forms.FileUpload;
import com.torneno.forms.FormsBridge;
import com.torneno.forms.JsonLink;
import com.torneno.forms.export.ExportFormsLocalAction;
import com.torneno.forms.export.FormsExporterImporter;
import com.torneno.forms.export.ImportFormsLocalAction;
import com.torneno.process.common.presentation.JSONSerializerUtil;
import com.torneno.process.design.importexport.ProcessModelImportForm;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.process.forms.FormElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.mock.http.MockHttpOutputMessage;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Does the platform's part for each job of the forms module: builds the request that the platform
 * would hand to an action, or calls the library classes as the platform does, and prints the result.
 */
public final class Example {

  /**
   * Each alternative matches one branch of main, and a bracketed argument is the optional last one
   * that the length checks there accept.
   */
  private static final String USAGE = "usage: upload FILE COMPONENT_ID NAMESPACE [ACTIVITY_ID]"
      + " | export FORM_JSON_FILE PARAMS_JSON_FILE FORM_NAME | import AFF_FILE PARAMS_JSON_FILE true|false"
      + " | translate FORM_JSON_FILE LAYOUT_JSON_FILE VARIABLES_JSON_FILE [design]"
      + " | indexes EXTRA_JSON_FILE PARAM_TYPES_JSON_FILE | link [TITLE] HREF";

  private Example() {}

  public static void main(String[] args) throws Exception {
    // With no arguments the command is an empty string, so every equals check fails and control
    // reaches the usage branch instead of throwing.
    String command = args.length == 0 ? "" : args[0];
    if (command.equals("upload") && (args.length == 4 || args.length == 5)) {
      // With only four arguments the activity id is null, and multipart then leaves that part out
      // entirely rather than sending it empty.
      MockHttpServletRequest request = multipart("$ifu_file", new File(args[1]), "$ifu_componentId", args[2],
          "$ifu_namespace", args[3], "$ifu_activityId", args.length == 5 ? args[4] : null);
      // No form bean is passed here, so the inputs reach the action only through the multipart
      // body built above.
      ActionForward forward = new FileUpload().execute(mapping(), null, request, new MockHttpServletResponse());
      printForwardAndAttributes(forward, request);
    } else if (command.equals("export") && args.length == 4) {
      MockHttpServletRequest request = request("POST");
      request.addParameter("formContent", read(args[1]));
      request.addParameter("modelerParams", read(args[2]));
      request.addParameter("formName", args[3]);
      MockHttpServletResponse response = new MockHttpServletResponse();
      ActionForward forward = new ExportFormsLocalAction().execute(mapping(), null, request, response);
      // A null forward is taken to mean that the action wrote a download straight into the
      // response, so the headers and body are printed instead of a forward name.
      if (forward == null) {
        System.out.println("Content-Type: " + response.getContentType());
        System.out.println("Content-Disposition: " + response.getHeader("Content-Disposition"));
        System.out.println(new String(response.getContentAsByteArray(), StandardCharsets.UTF_8));
      } else {
        printForwardAndAttributes(forward, request);
      }
    } else if (command.equals("import") && args.length == 4) {
      MockHttpServletRequest request = request("POST");
      request.addParameter("modelerParams", read(args[2]));
      // The fourth argument is passed on as the literal text typed, which the usage gives as true
      // or false.
      request.addParameter("createparams", args[3]);
      ProcessModelImportForm form = new ProcessModelImportForm();
      // The .aff file reaches the import action through the form bean rather than the request
      // body.
      form.setFile(formFile(new File(args[1])));
      ActionForward forward = new ImportFormsLocalAction().execute(mapping(), form, request, new MockHttpServletResponse());
      printForwardAndAttributes(forward, request);
    } else if (command.equals("translate") && (args.length == 4 || args.length == 5)) {
      // The service context is derived from a request built by request, so it carries the same
      // user as the other jobs.
      ServiceContext sc = WebServiceContextFactory.getServiceContext(request("GET"));
      // Design mode applies only when a fifth argument is exactly "design"; any other fifth word
      // gives run-time mode.
      boolean design = args.length == 5 && args[4].equals("design");
      ProcessVariable[] variables =
          (ProcessVariable[]) JSONSerializerUtil.unmarshall(read(args[3]), ProcessVariable[].class, sc);
      // The round trip goes from form JSON plus layout JSON to FormElements, and then from those
      // elements with the variables back to form JSON, which is printed with an indent of 2.
      FormElement[] elements = FormsBridge.translate(new JSONObject(read(args[1])), new JSONObject(read(args[2])), sc, design);
      System.out.println("FormElements: " + JSONSerializerUtil.marshall(elements, sc));
      System.out.println("JSON: " + FormsBridge.translate(elements, variables, sc, design).toString(2));
    } else if (command.equals("indexes") && args.length == 3) {
      ServiceContext sc = WebServiceContextFactory.getServiceContext(request("GET"));
      FormElement fe = new FormElement();
      fe.setExtra(read(args[1]));
      JSONObject paramTypes = new JSONObject(read(args[2]));
      // Maps each key of the JSON object to its value read as a long; for example {"order": 1001}
      // gives order mapped to 1001L.
      Map paramDatatypeIds = new HashMap();
      for (Iterator names = paramTypes.keys(); names.hasNext();) {
        String name = (String) names.next();
        paramDatatypeIds.put(name, Long.valueOf(paramTypes.getLong(name)));
      }
      FormsExporterImporter.populateSaveAsNestedPropertyIndexes(fe, paramDatatypeIds, ServiceLocator.getTypeService(sc));
      System.out.println(fe.getExtra());
    } else if (command.equals("link") && (args.length == 2 || args.length == 3)) {
      // With one argument it is the href alone; with two arguments they are the title, then the
      // href.
      JsonLink link = args.length == 2 ? new JsonLink(args[1]) : new JsonLink(args[1], args[2]);
      System.out.println(link.build());
    } else {
      System.err.println(USAGE);
      System.exit(2);
    }
  }

  /** A request as the user named by the user setting: unset, the OS user; blank, anonymous. */
  public static MockHttpServletRequest request(String method) {
    // The path is always "/", since no job here depends on it.
    MockHttpServletRequest request = new MockHttpServletRequest(method, "/");
    String user = ConfigurationFactory.getSetting("user");
    if (user == null) {
      user = System.getProperty("user.name");
    }
    request.setRemoteUser(StringUtils.isBlank(user) ? null : user);
    return request;
  }

  /**
   * A multipart POST with the file (when not null) and the fields, given as name, value pairs; a
   * field whose value is null is left out.
   */
  public static MockHttpServletRequest multipart(String fileField, File file, String... fields) throws IOException {
    // LinkedMultiValueMap keeps insertion order, so the file part comes first in the body,
    // followed by the fields in the order given.
    MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
    if (file != null) {
      parts.add(fileField, new FileSystemResource(file));
    }
    // Fields are read in name, value pairs, so the array must have an even length; with an odd
    // length, fields[i + 1] throws ArrayIndexOutOfBoundsException on the last name.
    for (int i = 0; i < fields.length; i += 2) {
      if (fields[i + 1] != null) {
        parts.add(fields[i], fields[i + 1]);
      }
    }
    MockHttpOutputMessage body = new MockHttpOutputMessage();
    // The converter writes the multipart body and a content type that includes the boundary; that
    // header must be copied onto the request, or the parts cannot be split.
    new FormHttpMessageConverter().write(parts, MediaType.MULTIPART_FORM_DATA, body);
    // The request is built through request so that the multipart POST carries the same user as the
    // other jobs.
    MockHttpServletRequest request = request("POST");
    request.setContentType(body.getHeaders().getContentType().toString());
    request.setContent(body.getBodyAsBytes());
    return request;
  }

  /** Forwards success and error, as the platform's Struts configuration maps them. */
  public static ActionMapping mapping() {
    ActionMapping mapping = new ActionMapping();
    // Both forwards are plain forwards, not redirects; main and the tests check only their names.
    mapping.addForwardConfig(new ActionForward("success", "/success.jsp", false));
    mapping.addForwardConfig(new ActionForward("error", "/error.jsp", false));
    return mapping;
  }

  /** The uploaded file, as Struts hands it to the form bean. */
  public static FormFile formFile(final File file) {
    return new FormFile() {
      public String getContentType() {
        // The content type is fixed whatever the file holds.
        return "application/aff";
      }

      // The setters do nothing, and every getter reads from the file at each call.
      public void setContentType(String contentType) {}

      public int getFileSize() {
        return (int) file.length();
      }

      public void setFileSize(int size) {}

      public String getFileName() {
        return file.getName();
      }

      public void setFileName(String name) {}

      public byte[] getFileData() throws IOException {
        // The whole file is read again on each call.
        return FileUtils.readFileToByteArray(file);
      }

      public InputStream getInputStream() throws IOException {
        // Each call opens a new stream, and the caller must close it.
        return new FileInputStream(file);
      }

      public void destroy() {}
    };
  }

  private static void printForwardAndAttributes(ActionForward forward, MockHttpServletRequest request) {
    System.out.println("forward: " + (forward == null ? "none" : forward.getName()));
    // Collections.list copies the enumeration so it can be looped over; each attribute is printed
    // through its toString.
    for (String name : Collections.list(request.getAttributeNames())) {
      System.out.println(name + ": " + request.getAttribute(name));
    }
  }

  private static String read(String file) throws IOException {
    // The file is always decoded as UTF-8, whatever the platform default is.
    return FileUtils.readFileToString(new File(file), StandardCharsets.UTF_8);
  }
}

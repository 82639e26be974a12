/*
 * Tests form import against process parameters, both through ImportFormsLocalAction and directly
 * through FormsExporterImporter.importForm. importFile writes the JSON to a temporary file and
 * wraps its FormFile so that closing the input stream is recorded. It then posts the file with
 * modelerParams and createparams=true, and returns the request so a test can parse its "response"
 * attribute. The importForm helpers skip the web layer and run as user "alice". The JSON is
 * single-quoted, which org.json accepts. The one test that sets the torneno.datatypes system
 * property clears it again in a finally block.
 */
package com.torneno.forms.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.forms.example.Example;
import com.torneno.process.design.importexport.ProcessModelImportForm;
import com.torneno.services.ServiceContext;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ImportFormsLocalActionTest {

  /**
   * Single-quoted so that it can be spliced in as a string value in the single-quoted JSON below.
   */
  private static final String XS = "'http://www.w3.org/2001/XMLSchema'";

  /**
   * Gives each test a fresh directory, removed after the test; the upload file and types.json are
   * created here.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private MockHttpServletRequest importFile(String aff, String params) throws Exception {
    File file = folder.newFile();
    FileUtils.writeStringToFile(file, aff, StandardCharsets.UTF_8);
    final FormFile formFile = Example.formFile(file);
    // A one-element array because the anonymous stream class can only capture effectively final
    // locals; its close() flips the flag.
    final boolean[] closed = {false};
    ProcessModelImportForm form = new ProcessModelImportForm();
    // The proxy passes every FormFile call through to the real file except getInputStream, which
    // it wraps so that close() sets closed[0] before closing the underlying stream.
    form.setFile((FormFile) Proxy.newProxyInstance(FormFile.class.getClassLoader(), new Class[] {FormFile.class},
        (proxy, method, args) -> !method.getName().equals("getInputStream") ? method.invoke(formFile, args)
            : new FilterInputStream(formFile.getInputStream()) {
              @Override
              public void close() throws IOException {
                closed[0] = true;
                super.close();
              }
            }));
    MockHttpServletRequest request = Example.request("POST");
    request.addParameter("modelerParams", params);
    request.addParameter("createparams", "true");
    // The forward is "success" even when the import fails: anUnreadableFileOrParametersGetError385
    // passes through here and finds its errors in the response attribute.
    assertEquals("success", new ImportFormsLocalAction().execute(Example.mapping(), form, request,
        new MockHttpServletResponse()).getName());
    assertEquals(Boolean.FALSE, request.getAttribute("replaceContents"));
    // The action must close the upload stream on every outcome, since the error cases also reach
    // this check.
    assertTrue(closed[0]);
    return request;
  }

  /**
   * Wraps data in {'data': {...}} and params in braces, so callers pass only the inner members; an
   * empty params string gives "{}".
   */
  private static FormImportResult importForm(String data, String params, boolean createParams, Locale locale)
      throws Exception {
    return FormsExporterImporter.importForm("{'data': {" + data + "}}", "{" + params + "}", createParams,
        new ServiceContext("alice", locale));
  }

  private static FormImportResult importForm(String data, String params, boolean createParams) throws Exception {
    return importForm(data, params, createParams, Locale.ENGLISH);
  }

  /**
   * getJsonForm is cast to JSONObject because the element is read from its "data" object.
   */
  private static JSONObject element(FormImportResult result, String key) {
    return ((JSONObject) result.getJsonForm()).getJSONObject("data").getJSONObject(key);
  }

  @Test
  public void importChecksTheFormAgainstTheProcessParameters() throws Exception {
    // Field1 is typed as string in the XML Schema namespace and bound to the required type-3
    // parameter "name", so its saveAs shrinks to the name and required becomes the string "true".
    // Field2 names the unknown "comments", and since createparams is true a new parameter (type 3,
    // not multiple, not required) is proposed. The umlaut label checks the UTF-8 round trip
    // through the file.
    MockHttpServletRequest request = importFile("{'data': {"
        + "'Field1': {'key': 'Field1', 'label': 'Gr\u00f6\u00dfe', 'saveAs': {'name': 'name', 'typeName': 'string', 'typeNamespace': " + XS + "}},"
        + "'Field2': {'key': 'Field2', 'saveAs': {'name': 'comments', 'type': 3}}}}",
        "{'1': {'key': 'name', 'type': 3, 'multiple': 0, 'required': true}}");
    JSONObject result = new JSONObject((String) request.getAttribute("response")).getJSONObject("result");
    JSONObject field1 = result.getJSONObject("jsonForm").getJSONObject("data").getJSONObject("Field1");
    assertEquals("{\"name\":\"name\"}", field1.getJSONObject("saveAs").toString());
    assertEquals("true", field1.getString("required"));
    assertEquals("Gr\u00f6\u00dfe", field1.getString("label"));
    JSONObject param = result.getJSONObject("newParams").getJSONObject("comments");
    assertEquals("comments", param.getString("key"));
    assertEquals(3, param.getInt("type"));
    assertEquals(0, param.getInt("multiple"));
    assertFalse(param.getBoolean("required"));
    assertEquals(0, result.getJSONArray("importMessages").length());
  }

  @Test
  public void anUnreadableFileOrParametersGetError385() throws Exception {
    // Two failures: a truncated form file, and parameters that are not JSON. Each must yield error
    // code 385 and no result.
    for (String[] input : new String[][] {{"{'data': ", "{}"}, {"{'data': {}}", "[not json"}}) {
      JSONObject response = new JSONObject((String) importFile(input[0], input[1]).getAttribute("response"));
      assertEquals(385, response.getJSONObject("errors").getJSONArray("errors").getJSONObject(0).getInt("code"));
      assertTrue(response.isNull("result"));
    }
  }

  @Test
  public void aNumericTypeIsCheckedAsAListForAMultipleElement() throws Exception {
    // Field1's string 'true' counts as multiple and matches the multiple parameter "tags", so its
    // saveAs is kept. Field2 is multiple against the single "title". Field3 says required false,
    // but the required "title" overrides it.
    FormImportResult result = importForm(
        "'Field1': {'key': 'Field1', 'multiple': 'true', 'saveAs': {'name': 'tags', 'type': 3}},"
        + "'Field2': {'key': 'Field2', 'multiple': 1, 'saveAs': {'name': 'title', 'type': 3}},"
        + "'Field3': {'key': 'Field3', 'required': false, 'saveAs': {'name': 'title', 'type': 3}}",
        "'1': {'key': 'tags', 'type': 3, 'multiple': 1, 'required': false},"
        + "'2': {'key': 'title', 'type': 3, 'multiple': 0, 'required': true}", false);
    assertEquals("{\"name\":\"tags\"}", element(result, "Field1").getJSONObject("saveAs").toString());
    assertFalse(element(result, "Field1").has("required"));
    // a parameter of another type clears the Save Into
    JSONObject field2 = element(result, "Field2");
    assertFalse(field2.has("saveAs"));
    // Clearing the binding also resets the array mapping: no bean array and index -1.
    assertTrue(field2.isNull("mappedToBeanArray"));
    assertEquals(-1, field2.getInt("mappedToArrayIndex"));
    assertEquals("true", element(result, "Field3").getString("required"));
  }

  @Test
  public void aTypeNameBindsToItsLatestVersionAndAMissingOrDeactivatedOneClearsTheSaveInto() throws Exception {
    // Types 1001 and 1005 share the name Order in urn:shop, so 1005 is the latest. Type 1010 is
    // deactivated, and no type is named Gone.
    File registry = folder.newFile("types.json");
    FileUtils.writeStringToFile(registry, "[{'id': 1001, 'name': 'Order', 'namespace': 'urn:shop'},"
        + "{'id': 1005, 'name': 'Order', 'namespace': 'urn:shop'},"
        + "{'id': 1010, 'name': 'Old', 'namespace': 'urn:shop', 'deactivated': true}]", StandardCharsets.UTF_8);
    // A JVM-wide property, so the finally block removes it to keep other tests unaffected.
    System.setProperty("torneno.datatypes", registry.getPath());
    try {
      String data = "'Field1': {'key': 'Field1', 'saveAs': {'name': 'order', 'typeName': 'Order', 'typeNamespace': 'urn:shop'}},"
          + "'Field2': {'key': 'Field2', 'saveAs': {'name': 'order1', 'typeName': 'Order', 'typeNamespace': 'urn:shop'}},"
          + "'Field3': {'key': 'Field3', 'label': 'Gone', 'saveAs': {'name': 'x', 'typeName': 'Gone', 'typeNamespace': 'urn:shop'}},"
          + "'Field4': {'key': 'Field4', 'label': 'Old', 'saveAs': {'name': 'y', 'typeName': 'Old', 'typeNamespace': 'urn:shop'}}";
      // "order" has type 1005, the latest Order, so Field1 keeps its binding. "order1" has the
      // older 1001, so Field2 is cleared. Field3 (missing type) and Field4 (deactivated type) are
      // also cleared and give one warning each, hence two messages and no new parameters.
      String params = "'1': {'key': 'order', 'type': 1005, 'multiple': 0, 'required': false},"
          + "'2': {'key': 'order1', 'type': 1001, 'multiple': 0, 'required': false}";
      FormImportResult result = importForm(data, params, true);
      assertEquals("{\"name\":\"order\"}", element(result, "Field1").getJSONObject("saveAs").toString());
      for (String key : new String[] {"Field2", "Field3", "Field4"}) {
        assertFalse(key, element(result, key).has("saveAs"));
      }
      assertEquals("{}", result.getNewParams().toString());
      assertEquals(2, result.getImportMessages().length);
      assertEquals("warning", result.getImportMessages()[0].getType());
      // The order of the two warnings is not asserted, so Field3's message is picked by its key.
      String message = result.getImportMessages()[0].getKey().equals("Field3")
          ? result.getImportMessages()[0].getMessage() : result.getImportMessages()[1].getMessage();
      assertEquals("The \"Save Into\" of form element \"Gone\" was cleared: parameter x has the type Gone (urn:shop),"
          + " which does not exist here or is deactivated. (FRM-4025)", message);

      // Without createParams the same bindings are cleared, but no messages are produced.
      result = importForm(data, params, false);
      assertFalse(element(result, "Field3").has("saveAs"));
      assertEquals(0, result.getImportMessages().length);
    } finally {
      System.clearProperty("torneno.datatypes");
    }
  }

  @Test
  public void anUnknownParameterIsClearedWhenConfiguringAndCreatedWhenPublishing() throws Exception {
    // No parameters exist. With createParams false the binding is dropped. With true it is kept
    // and "tags" is created: type 3, multiple from the string 'true', required from 'true'.
    String data = "'Field1': {'key': 'Field1', 'multiple': 'true', 'required': 'true', 'saveAs': {'name': 'tags', 'type': 3}}";
    FormImportResult result = importForm(data, "", false);
    assertFalse(element(result, "Field1").has("saveAs"));
    assertEquals("{}", result.getNewParams().toString());

    result = importForm(data, "", true);
    assertEquals("{\"name\":\"tags\"}", element(result, "Field1").getJSONObject("saveAs").toString());
    JSONObject param = ((JSONObject) result.getNewParams()).getJSONObject("tags");
    assertEquals(3, param.getInt("type"));
    assertEquals(1, param.getInt("multiple"));
    assertTrue(param.getBoolean("required"));
  }

  @Test
  public void pickedUsersAndGroupsThatDoNotExistDropOutOfTheDefaultValue() throws Exception {
    // Doubly escaped because defaultValue is itself a JSON string inside the JSON form. Type 4
    // items carry user names as ids, type 5 items carry numeric group ids.
    String picked = "{\\\"type\\\": \\\"%s\\\", \\\"id\\\": %s, \\\"display\\\": \\\"%s\\\"}";
    // Of alice, mallory, group 2 and group 9, only alice and group 2 remain, so two items are
    // left. Locale.GERMANY writes decimals with ',', so the rebuilt display joins the names with
    // ';'.
    FormImportResult result = importForm("'Field1': {'key': 'Field1', 'defaultValue': \"{\\\"pickedItems\\\": ["
        + String.format(picked, 4, "\\\"alice\\\"", "Alice") + ", " + String.format(picked, 4, "\\\"mallory\\\"", "Mallory")
        + ", " + String.format(picked, 5, 2, "Editors") + ", " + String.format(picked, 5, 9, "Gone") + "],"
        + " \\\"display\\\": \\\"all four\\\"}\"},"
        + "'Field2': {'key': 'Field2', 'defaultValue': \"{\\\"pickedItems\\\": [" + String.format(picked, 5, 9, "Gone")
        + "], \\\"display\\\": \\\"Gone\\\"}\"}", "", false, Locale.GERMANY);
    JSONObject field1 = new JSONObject(element(result, "Field1").getString("defaultValue"));
    assertEquals("\"Alice;Editors\"", field1.getString("display"));
    assertEquals(2, field1.getJSONArray("pickedItems").length());
    // Field2's only item is dropped, which leaves an empty list and removes its display.
    JSONObject field2 = new JSONObject(element(result, "Field2").getString("defaultValue"));
    assertEquals(0, field2.getJSONArray("pickedItems").length());
    assertFalse(field2.has("display"));
  }
}

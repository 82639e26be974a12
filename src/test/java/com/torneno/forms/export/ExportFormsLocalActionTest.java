/*
 * Runs the export action on a five-field form and checks the download it writes to the response.
 * export builds the POST from the form, PARAMS and a name, and keeps request and response in
 * fields for the assertions. The tests check that password defaults are blanked and that saveAs
 * types become a type name and namespace only for variables listed in PARAMS. They also check that
 * the file name is cleaned and that malformed JSON gets the error forward with code 65.
 */
package com.torneno.forms.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.torneno.forms.example.Example;

import org.apache.struts.action.ActionForward;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ExportFormsLocalActionTest {

  /**
   * Field4 is bound to a bean array, and Field5 to a name missing from PARAMS; both are expected
   * to keep saveAs unchanged.
   */
  private static final String FORM = "{'data': {"
      + "'Field1': {'key': 'Field1', 'typeName': 'text', 'defaultValue': 'kept', 'saveAs': {'name': 'name', 'type': 3}},"
      + "'Field2': {'key': 'Field2', 'typeName': 'password', 'defaultValue': 'hunter2'},"
      + "'Field3': {'key': 'Field3', 'typeName': 'userpicker', 'saveAs': {'name': 'reviewers', 'type': 104}},"
      + "'Field4': {'key': 'Field4', 'saveAs': {'name': 'amount', 'type': 2}, 'mappedToBeanArray': 'items'},"
      + "'Field5': {'key': 'Field5', 'saveAs': {'name': 'missing', 'type': 3}}}}";

  /**
   * Only the variables name and reviewers are listed, each with its instanceType.
   */
  private static final String PARAMS = "[{'name': 'name', 'instanceType': 3}, {'name': 'reviewers', 'instanceType': 104}]";

  private MockHttpServletRequest request;
  private MockHttpServletResponse response;

  private ActionForward export(String form, String formName) throws Exception {
    request = Example.request("POST");
    request.addParameter("formContent", form);
    request.addParameter("modelerParams", PARAMS);
    request.addParameter("formName", formName);
    response = new MockHttpServletResponse();
    return new ExportFormsLocalAction().execute(Example.mapping(), null, request, response);
  }

  @Test
  public void exportDownloadsTheFormWithTypeNamesAndNoPasswords() throws Exception {
    assertNull(export(FORM, "Leave form"));
    assertEquals("application/aff", response.getContentType());
    assertEquals("attachment;filename=\"Leave form.aff\"", response.getHeader("Content-Disposition"));
    JSONObject data = new JSONObject(response.getContentAsString()).getJSONObject("data");

    assertEquals("", data.getJSONObject("Field2").getString("defaultValue"));
    assertEquals("kept", data.getJSONObject("Field1").getString("defaultValue"));

    JSONObject saveAs = data.getJSONObject("Field1").getJSONObject("saveAs");
    assertEquals("string", saveAs.getString("typeName"));
    assertEquals("http://www.w3.org/2001/XMLSchema", saveAs.getString("typeNamespace"));
    assertFalse(saveAs.has("type"));
    saveAs = data.getJSONObject("Field3").getJSONObject("saveAs");
    // Type 104 is expected to become "User?list" in the torneno types namespace.
    assertEquals("User?list", saveAs.getString("typeName"));
    assertEquals("urn:com:torneno:types", saveAs.getString("typeNamespace"));

    assertEquals("{\"name\":\"amount\",\"type\":2}", data.getJSONObject("Field4").getJSONObject("saveAs").toString());
    assertEquals("{\"name\":\"missing\",\"type\":3}", data.getJSONObject("Field5").getJSONObject("saveAs").toString());
  }

  private String fileName(String formName) throws Exception {
    export(FORM, formName);
    return response.getHeader("Content-Disposition");
  }

  @Test
  public void theFileNameIsCleanedAndEndsInAff() throws Exception {
    // A name starting with "=" or made only of reserved characters falls back to exportForm.
    // Reserved characters are dropped, and an existing .aff is not doubled.
    assertEquals("attachment;filename=\"exportForm.aff\"", fileName("=label"));
    assertEquals("attachment;filename=\"MyForm.aff\"", fileName("My:\"Form\"?"));
    assertEquals("attachment;filename=\"form.aff\"", fileName("form.aff"));
    assertEquals("attachment;filename=\"exportForm.aff\"", fileName("<?*|>"));
  }

  @Test
  public void aMalformedFormGetsError65() throws Exception {
    assertEquals("error", export("{'data': ", "f").getName());
    JSONObject errors = new JSONObject((String) request.getAttribute("exportErrors"));
    assertEquals(65, errors.getJSONArray("errors").getJSONObject(0).getInt("code"));
    // On error, nothing is written to the response.
    assertEquals(0, response.getContentLength());
  }
}

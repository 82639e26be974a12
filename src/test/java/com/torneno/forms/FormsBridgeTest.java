/*
 * Tests both directions of FormsBridge.translate. One direction turns form JSON plus a layout tree
 * into FormElements; toElements does this, always in design mode. The other turns FormElements
 * plus process variables back into form JSON; toJson does this. Most tests chain both directions,
 * so they check the round trip: which properties move into FormElement fields, what stays in
 * extra, binding to variables, expressions, key generation, layout repair and run-time pruning.
 * The JSON inputs use single quotes, which org.json accepts.
 */
package com.torneno.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.process.forms.FormElement;
import com.torneno.suiteapi.process.forms.Option;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FormsBridgeTest {

  private static final ServiceContext SC = new ServiceContext("alice", Locale.ENGLISH);

  /**
   * A form component whose elementCounter of 7 is where generated keys start; the trailing comma
   * lets other entries follow it.
   */
  private static final String FORM0 = "'form0': {'key': 'form0', 'typeName': 'form', 'elementCounter': 7},";

  private static FormElement[] toElements(String form, String children) throws Exception {
    return FormsBridge.translate(new JSONObject("{" + form + "}"),
        new JSONObject("{'key': 'form0', 'typeName': 'tree', 'children': [[" + children + "]]}"), SC, true);
  }

  private static JSONObject toJson(String form, String children, boolean design, ProcessVariable... variables)
      throws Exception {
    return FormsBridge.translate(toElements(form, children), variables, SC, design);
  }

  private static ProcessVariable variable(ProcessVariable variable, String name, long type, String expression,
      String... messages) {
    variable.setName(name);
    variable.setType(type);
    variable.setExpression(expression);
    // With no messages the list is null, which the legacy binding test expects to come out as an
    // empty validationMessages array.
    variable.setValidationMessages(messages.length == 0 ? null : Arrays.asList(messages));
    return variable;
  }

  @Test
  public void jsonBecomesFormElementsWithTheLayoutLast() throws Exception {
    FormElement[] elements = toElements("'Field1': {'key': 'Field1', 'typeName': 'text', 'type': 1, 'label': 'Name',"
        + " 'instructions': 'Your name', 'readOnly': 'true', 'displayField': 'conditional', 'required': 'true',"
        + " 'multiple': 'true', 'name': 'n', 'defaultValue': 'Ann', 'mappedTo': 'm', 'saveAs': {'name': 'name'}}", "");
    // There are two elements: the field first, then the layout tree last.
    assertEquals(2, elements.length);
    FormElement fe = elements[0];
    assertEquals(1, fe.getType());
    assertEquals("Name", fe.getLabel());
    assertEquals("Your name", fe.getInstructions());
    // readOnly "true" gives mutable false, and displayField "conditional" gives hidden true.
    assertFalse(fe.getMutable());
    assertTrue(fe.getHidden());
    assertTrue(fe.getRequired());
    assertTrue(fe.getMultiple());
    assertEquals("n", fe.getName());
    assertEquals("Ann", fe.getValue());
    // mappedTo comes from saveAs.name ("name"), not from the element's own mappedTo value "m".
    assertEquals("name", fe.getMappedTo());
    // After the mapped properties move into fields, extra keeps only key, typeName and saveAs.
    assertEquals(new JSONObject("{'key': 'Field1', 'typeName': 'text', 'saveAs': {'name': 'name'}}").toString(),
        new JSONObject(fe.getExtra()).toString());
    assertEquals("tree", new JSONObject(elements[1].getExtra()).getString("typeName"));

    // The flags need the exact string "true": "yes" and the number 1 do not count, and the numeric
    // default 5 gives a null value.
    fe = toElements("'Field1': {'readOnly': 'yes', 'displayField': 'show', 'required': 1, 'defaultValue': 5}", "")[0];
    assertTrue(fe.getMutable());
    assertFalse(fe.getHidden());
    assertFalse(fe.getRequired());
    assertNull(fe.getValue());
  }

  @Test
  public void formElementsBecomeJsonBoundToTheProcessVariables() throws Exception {
    JSONObject json = toJson(FORM0 + "'Field1': {'key': 'Field1', 'readOnly': 'true', 'displayField': 'hide',"
        + " 'required': 'true', 'saveAs': {'name': 'name'}}", "'Field1'", true,
        variable(new ProcessVariable(), "name", 3, null, "A name is required"));
    JSONObject field1 = json.getJSONObject("data").getJSONObject("Field1");
    // The flags are written back as strings, the absent multiple flag comes out as "false", and id
    // equals the key.
    assertEquals("true", field1.getString("readOnly"));
    assertEquals("hide", field1.getString("displayField"));
    assertEquals("true", field1.getString("required"));
    assertEquals("false", field1.getString("multiple"));
    assertEquals("Field1", field1.getString("id"));
    // The messages come from the variable named by saveAs.name.
    assertEquals("[\"A name is required\"]", field1.getJSONArray("validationMessages").toString());
    assertEquals("[[\"Field1\"]]", json.getJSONObject("tree").getJSONArray("children").toString());
  }

  @Test
  public void activityClassParametersBindALegacyElementCaseInsensitively() throws Exception {
    // mappedTo "NAME" matches the parameter "name" despite the case, and saveAs takes the
    // parameter's spelling.
    JSONObject field1 = FormsBridge.translate(toElements(FORM0 + "'Field1': {'key': 'Field1', 'mappedTo': 'NAME'}", ""),
        new ActivityClassParameter[] {(ActivityClassParameter) variable(new ActivityClassParameter(), "name", 3, null)},
        SC, true).getJSONObject("data").getJSONObject("Field1");
    assertEquals("name", field1.getJSONObject("saveAs").getString("name"));
    assertEquals(0, field1.getJSONArray("validationMessages").length());
  }

  @Test
  public void expressionsAreRestoredAsTextAtDesignTimeAndAsExpressionsAtRunTime() throws Exception {
    // A value that starts with "=" is an expression, so Field1 has two (tip and the first entry of
    // tips), while "a=b" stays plain because its "=" is not at the start.
    String form = FORM0 + "'Field1': {'key': 'Field1', 'tip': '=pv!a', 'tips': ['=pv!b', 'plain', 'a=b']},"
        + "'Grid1': {'key': 'Grid1', 'typeName': 'gridpaging', 'data': '=pv!rows'}";
    FormElement[] elements = toElements(form, "'Field1', 'Grid1'");
    for (FormElement fe : elements) {
      String key = new JSONObject(fe.getExtra()).getString("key");
      assertEquals(key.equals("Field1") ? 2 : key.equals("Grid1") ? 1 : 0, fe.getExpressions().length);
      // In extra, an expression-valued tip is replaced by a placeholder that begins with ###EXPR.
      assertEquals(key.equals("Field1"), fe.getExtra().contains("\"tip\":\"###EXPR"));
    }
    // In design mode the expressions come back as their text.
    JSONObject design = toJson(form, "'Field1', 'Grid1'", true).getJSONObject("data");
    assertEquals("=pv!a", design.getJSONObject("Field1").getString("tip"));
    assertEquals("[\"=pv!b\",\"plain\",\"a=b\"]", design.getJSONObject("Field1").getJSONArray("tips").toString());
    assertEquals("=pv!rows", design.getJSONObject("Grid1").getString("data"));

    // At run time the tip becomes an object that holds the text as value, with type 3.
    JSONObject tip = toJson(form, "'Field1', 'Grid1'", false).getJSONObject("data").getJSONObject("Field1")
        .getJSONObject("tip");
    assertEquals("=pv!a", tip.getString("value"));
    assertEquals(3, tip.getInt("type"));
  }

  @Test
  public void generatedKeysContinueFromTheElementCounter() throws Exception {
    // Elements a and b have no key, so they get Field7 and Field8 from the counter of 7. The
    // counter ends at 9, and both join the single column, which then has 3 entries.
    JSONObject json = toJson(FORM0 + "'a': {'label': 'A'}, 'b': {'label': 'B'}, 'Field1': {'key': 'Field1'}", "'Field1'", true);
    JSONObject data = json.getJSONObject("data");
    assertEquals(data.getJSONObject("Field7").getString("id"), "Field7");
    assertTrue(data.has("Field8"));
    assertEquals(9, data.getJSONObject("form0").getInt("elementCounter"));
    assertEquals(3, json.getJSONObject("tree").getJSONArray("children").getJSONArray(0).length());
  }

  @Test
  public void anElementLeftOutOfTheLayoutJoinsItEvenWhenItsKeyIsPartOfAPlacedKey() throws Exception {
    // Field1 is not placed, and it is appended even though "Field10" contains it, so placement is
    // matched on whole keys.
    JSONObject json = toJson(FORM0 + "'Field1': {'key': 'Field1'}, 'Field10': {'key': 'Field10'}", "'Field10'", true);
    assertEquals("[\"Field10\",\"Field1\"]", json.getJSONObject("tree").getJSONArray("children").getJSONArray(0).toString());
  }

  @Test
  public void aLegacyMappedToBecomesASaveIntoWithItsTypeRewrites() throws Exception {
    // The first entry supplies the yes label and the second the no label.
    String choices = "'choices': {'entries': [{'id': '1', 'label': 'Yes'}, {'id': '0', 'label': 'No'}]}";
    // The test expects element type 15 to become a checkbox and type 14 a radio. It expects
    // variable types 7, 8 and 9 to give the date, time and datetime subtypes.
    JSONObject data = toJson(FORM0 + "'Check': {'key': 'Check', 'type': 15, 'mappedTo': 'ok', " + choices + "},"
        + "'Radio': {'key': 'Radio', 'type': 14, 'mappedTo': 'ok', " + choices + "},"
        + "'Date': {'key': 'Date', 'mappedTo': 'due'}, 'Time': {'key': 'Time', 'mappedTo': 'at'},"
        + "'Stamp': {'key': 'Stamp', 'mappedTo': 'stamp'}", "", true,
        variable(new ProcessVariable(), "ok", 26, "=pv!isManager", "Check it"), variable(new ProcessVariable(), "due", 7, null),
        variable(new ProcessVariable(), "at", 8, null), variable(new ProcessVariable(), "stamp", 9, "literal"))
        .getJSONObject("data");
    JSONObject check = data.getJSONObject("Check");
    assertEquals("ok", check.getJSONObject("saveAs").getString("name"));
    assertEquals("[\"Check it\"]", check.getJSONArray("validationMessages").toString());
    assertEquals("truefalse", check.getString("typeName"));
    assertEquals("checkbox", check.getString("displayType"));
    assertEquals("Yes", check.getString("checkboxLabel"));
    assertFalse(check.has("choices"));
    // isExpression is set from the variable's expression "=pv!isManager"; Stamp's expression
    // "literal" gets none.
    assertEquals("true", check.get("isExpression").toString());
    assertEquals("=pv!isManager", check.getString("expressionValue"));
    JSONObject radio = data.getJSONObject("Radio");
    assertEquals("radio", radio.getString("displayType"));
    assertEquals("Yes", radio.getString("yesLabel"));
    assertEquals("No", radio.getString("noLabel"));
    String[][] dates = {{"Date", "date"}, {"Time", "time"}, {"Stamp", "datetime"}};
    for (String[] date : dates) {
      assertEquals("datetime", data.getJSONObject(date[0]).getString("typeName"));
      assertEquals(date[1], data.getJSONObject(date[0]).getString("subType"));
    }
    assertFalse(data.getJSONObject("Stamp").has("isExpression"));
  }

  @Test
  public void hiddenAndConditionalElementsArePrunedAtRunTimeWithTheChildrenOfHiddenContainers() throws Exception {
    String form = FORM0 + "'Hidden': {'key': 'Hidden', 'displayField': 'hide'},"
        + "'Off': {'key': 'Off', 'displayField': 'conditional', 'displayExpField': {'value': 0}},"
        + "'On': {'key': 'On', 'displayField': 'conditional', 'displayExpField': {'value': 1}},"
        + "'Section': {'key': 'Section', 'displayField': 'hide'}, 'Child': {'key': 'Child'}, 'Shown': {'key': 'Shown'}";
    String children = "'Hidden', 'Off', 'On', {'key': 'Section', 'children': [['Child']]}, 'Shown'";
    // Design mode keeps all 7 entries: the six given plus form0.
    assertEquals(7, toJson(form, children, true).getJSONObject("data").length());
    JSONObject data = toJson(form, children, false).getJSONObject("data");
    // At run time only On, Shown and form0 remain. Hidden is hidden, Off's condition value is 0,
    // and Child goes with its hidden container Section.
    assertEquals(3, data.length());
    assertTrue(data.has("On") && data.has("Shown") && data.has("form0"));
  }

  @Test
  public void aFormWithoutAFormComponentGetsForm0AroundItsLayout() throws Exception {
    // With no form component, form0 is created with elementCounter 1, and the given tree becomes
    // the only entry of its first column.
    JSONObject json = toJson("'Field1': {'key': 'Field1'}", "'Field1'", true);
    JSONObject form0 = json.getJSONObject("data").getJSONObject("form0");
    assertEquals("form", form0.getString("typeName"));
    assertEquals(1, form0.getInt("elementCounter"));
    JSONObject tree = json.getJSONObject("tree");
    assertEquals("form0", tree.getString("key"));
    JSONArray column = tree.getJSONArray("children").getJSONArray(0);
    assertEquals("tree", column.getJSONObject(0).getString("typeName"));
    assertEquals("[[\"Field1\"]]", column.getJSONObject(0).getJSONArray("children").toString());
  }

  @Test
  public void optionsBecomeChoicesAndTheDefaultValue() throws Exception {
    FormElement fe = new FormElement();
    fe.setExtra("{'key': 'Field1'}");
    fe.setValue("replaced");
    // The selected option b becomes defaultValue ["b"] in place of "replaced", and the options
    // become the choice entries in their given order.
    fe.setOptions(new Option[] {new Option("a", "A", false), new Option("b", "B", true)});
    JSONObject field1 = FormsBridge.translate(new FormElement[] {fe}, new ProcessVariable[0], SC, true)
        .getJSONObject("data").getJSONObject("Field1");
    assertEquals("[\"b\"]", field1.getJSONArray("defaultValue").toString());
    assertEquals("{\"entries\":[{\"label\":\"A\",\"id\":\"a\"},{\"label\":\"B\",\"id\":\"b\"}]}",
        field1.getJSONObject("choices").toString());
  }
}

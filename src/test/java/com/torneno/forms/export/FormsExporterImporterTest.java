/*
 * Tests populateSaveAsNestedPropertyIndexes against a small datatype registry. setUp writes the
 * registry and points torneno.datatypes at it, and tearDown clears that property. populate binds
 * the variable order to type 1001 and runs the method on an element with the given extra. The
 * element's label is Email, so the failure test can find it in the message.
 */
package com.torneno.forms.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.forms.FormElement;
import com.torneno.type.InvalidPropertyException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormsExporterImporterTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void setUp() throws Exception {
    File registry = folder.newFile("types.json");
    // Order (1001) has the properties number, note and customer, and customer has type 1002;
    // Customer has the properties name and email.
    FileUtils.writeStringToFile(registry, "[{'id': 3, 'name': 'string', 'namespace': 'xs'},"
        + "{'id': 1001, 'name': 'Order', 'namespace': 'urn:shop', 'properties': [{'name': 'number', 'type': 3},"
        + " {'name': 'note', 'type': 3}, {'name': 'customer', 'type': 1002}]},"
        + "{'id': 1002, 'name': 'Customer', 'namespace': 'urn:shop', 'properties': [{'name': 'name', 'type': 3},"
        + " {'name': 'email', 'type': 3}]}]", StandardCharsets.UTF_8);
    System.setProperty("torneno.datatypes", registry.getPath());
  }

  @After
  public void tearDown() {
    System.clearProperty("torneno.datatypes");
  }

  private static FormElement populate(String extra) throws Exception {
    FormElement fe = new FormElement();
    fe.setLabel("Email");
    fe.setExtra(extra);
    FormsExporterImporter.populateSaveAsNestedPropertyIndexes(fe, Collections.singletonMap("order", 1001L),
        ServiceLocator.getTypeService(new ServiceContext("alice", Locale.ENGLISH)));
    return fe;
  }

  @Test
  public void theIndexesFollowThePropertyPath() throws Exception {
    // customer is Order's third property and gets index 2, and email is Customer's second property
    // and gets index 1; these are zero-based positions along the path.
    FormElement fe = populate("{'key': 'Field1', 'saveAs': {'name': 'order', 'propertyIndex': [{'name': 'customer'}, {'name': 'email'}]}}");
    assertEquals("[{\"name\":\"customer\",\"index\":2},{\"name\":\"email\",\"index\":1}]",
        new JSONObject(fe.getExtra()).getJSONObject("saveAs").getJSONArray("propertyIndex").toString());
  }

  @Test
  public void anElementWithoutSaveIntoOrPropertyIndexIsUnchanged() throws Exception {
    // Exact string comparison shows that such extras are not even rewritten.
    for (String extra : new String[] {"{\"key\":\"Field1\"}", "{\"saveAs\":{\"name\":\"order\"}}",
        "{\"saveAs\":{\"name\":\"order\",\"propertyIndex\":[]}}"}) {
      assertEquals(extra, populate(extra).getExtra());
    }
  }

  @Test
  public void anUnknownPropertyOrAnUnparsableExtraFails() throws Exception {
    try {
      // phone is not a property of Customer, so the exception is expected to name it.
      populate("{'saveAs': {'name': 'order', 'propertyIndex': [{'name': 'customer'}, {'name': 'phone'}]}}");
      fail();
    } catch (InvalidPropertyException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("phone"));
    }
    try {
      // An extra that cannot be parsed is expected to raise IllegalStateException with label=Email
      // in its message.
      populate("{'saveAs': ");
      fail();
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("label=Email"));
    }
  }
}

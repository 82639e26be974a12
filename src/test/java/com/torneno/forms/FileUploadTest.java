/*
 * Tests the upload action against a temporary content directory. setUp points the configuration at
 * that folder through torneno.* system properties and writes a ten-byte file. post builds the
 * multipart request through Example. Each test runs the action and checks the forward, the request
 * attributes and what was stored. tearDown clears every property a test may set, so one test's
 * overrides do not leak into the next. error gathers the checks that all failed uploads share.
 */
package com.torneno.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torneno.forms.example.Example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.ActionForward;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FileUploadTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File contentDir;
  private File file;

  @Before
  public void setUp() throws Exception {
    contentDir = folder.newFolder("content");
    // The action is expected to store its files under this directory, and stored reads from it.
    System.setProperty("torneno.contentDir", contentDir.getPath());
    System.setProperty("torneno.user", "alice");
    // The name has two dots, so it checks that only the last dot separates the extension: the name
    // is report.final and the extension is pdf.
    file = folder.newFile("report.final.pdf");
    // Ten bytes give the size of 10 asserted below, and they exceed the 9-byte limit set in the
    // oversize test.
    FileUtils.writeStringToFile(file, "0123456789", StandardCharsets.UTF_8);
  }

  @After
  public void tearDown() {
    for (String key : new String[] {"contentDir", "user", "maxUploadFileSize", "temporaryDocumentsKcId"}) {
      System.clearProperty("torneno." + key);
    }
  }

  private MockHttpServletRequest post(String activityId) throws Exception {
    return Example.multipart("$ifu_file", file, "$ifu_componentId", "c1", "$ifu_namespace", "ns", "$ifu_activityId", activityId);
  }

  private ActionForward execute(MockHttpServletRequest request) throws Exception {
    return new FileUpload().execute(Example.mapping(), null, request, new MockHttpServletResponse());
  }

  private Properties stored(long id) throws Exception {
    Properties document = new Properties();
    // The metadata is expected at 3/<id>.properties, beside the raw content at 3/<id>.
    document.load(FileUtils.openInputStream(new File(contentDir, "3/" + id + ".properties")));
    return document;
  }

  @Test
  public void uploadStoresTheFileUnderTheNextId() throws Exception {
    MockHttpServletRequest request = post("42");
    assertEquals("success", execute(request).getName());
    assertEquals("report.final.pdf", request.getAttribute("name"));
    assertEquals(10L, request.getAttribute("size"));
    assertEquals(1L, request.getAttribute("id"));
    assertEquals("c1", request.getAttribute("componentId"));
    assertEquals("0123456789", FileUtils.readFileToString(new File(contentDir, "3/1"), StandardCharsets.UTF_8));
    assertEquals("report.final", stored(1).getProperty("name"));
    assertEquals("pdf", stored(1).getProperty("extension"));
    assertEquals("42", stored(1).getProperty("activityId"));

    // A second upload into the same directory gets id 2, so ids count up from 1 with each upload.
    request = post("42");
    execute(request);
    assertEquals(2L, request.getAttribute("id"));
  }

  @Test
  public void aFileWithoutANumericActivityIdIsAStartFormUpload() throws Exception {
    assertEquals("success", execute(post("start")).getName());
    // An activity id that is not a number is stored as the text "null".
    assertEquals("null", stored(1).getProperty("activityId"));
  }

  private String error(MockHttpServletRequest request) throws Exception {
    assertEquals("error", execute(request).getName());
    assertEquals("ns", request.getAttribute("namespace"));
    assertNull(request.getAttribute("id"));
    // An empty content directory shows that a failed upload writes nothing, not even its
    // subdirectory.
    assertEquals(0, contentDir.list().length);
    return (String) request.getAttribute("error");
  }

  @Test
  public void anOversizedFileGetsTheLimitInBinaryUnits() throws Exception {
    System.setProperty("torneno.maxUploadFileSize", "9");
    // The limit of 9 is shown as 9 B, and 1536 is shown as 1.5 KB because 1536 / 1024 = 1.5.
    assertEquals("The file is larger than the maximum upload size of 9 B.", error(post("1")));
    FileUtils.writeByteArrayToFile(file, new byte[2000]);
    System.setProperty("torneno.maxUploadFileSize", "1536");
    // the size is checked before the knowledge center
    System.setProperty("torneno.temporaryDocumentsKcId", "");
    assertEquals("The file is larger than the maximum upload size of 1.5 KB.", error(post("1")));
  }

  @Test
  public void withoutATemporaryDocumentsKcTheUploadFails() throws Exception {
    // An id made only of whitespace counts as not configured.
    System.setProperty("torneno.temporaryDocumentsKcId", " ");
    assertEquals("No knowledge center for temporary documents is configured (SYSTEM_KC_TEMPORARY_DOCS_KC).",
        error(post("1")));
  }

  @Test
  public void anAnonymousUserCannotUpload() throws Exception {
    // An empty user setting makes Example.request leave the remote user null, which is the
    // anonymous case.
    System.setProperty("torneno.user", "");
    assertEquals("You do not have the privileges to upload documents.", error(post("1")));
  }

  @Test
  public void aGetIsRefused() throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    // A GET gets no forward and status 405.
    assertNull(new FileUpload().execute(Example.mapping(), null, Example.request("GET"), response));
    assertEquals(405, response.getStatus());
  }

  @Test
  public void withoutAFilePartNothingIsStoredOrForwarded() throws Exception {
    // The request has no file part and no activity id; the action returns null and sets no
    // attributes.
    MockHttpServletRequest request = Example.multipart("$ifu_file", null, "$ifu_componentId", "c1", "$ifu_namespace", "ns");
    assertNull(execute(request));
    assertTrue(!request.getAttributeNames().hasMoreElements());
    assertEquals(0, contentDir.list().length);
  }
}

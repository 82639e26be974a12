/*
 * Handles a POST that carries a file from the runtime form upload widget. main decodes the request
 * parameters, reads the file item and the component, namespace and optional activity values, and
 * calls upload. upload rejects files over the configured maximum size and fails when no
 * temporary-documents KC id is configured. Otherwise it stores the file through the extended
 * content service and returns the new document id. main turns the outcome into request attributes
 * and forwards to "success" or "error", mapping each declared failure to a localized message.
 */
package com.torneno.forms;

import com.torneno.ac.CollaborationConfiguration;
import com.torneno.common.struts.BaseViewAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.content.ExtendedContentService;
import com.torneno.content.util.ContentUtils;
import com.torneno.services.ServiceContext;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.tempo.api.FileServlet;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for handling file upload via the file upload widget in the runtime forms. It puts the temporary
 * document ID, name and size in request attributes to pass to the JSPs. It uses some of the same exceptions
 * as FileServlet.
 */
@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class FileUpload extends BaseViewAction {

  private static final Logger LOG = Logger.getLogger(FileUpload.class);

  @Override
  public ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    // The casts below show how the decoded map holds its values: the file as a DiskFileItem, and
    // the other fields as String arrays whose first element is used.
    Map parameters = decodeParameters(request);

    DiskFileItem dfi = (DiskFileItem) parameters.get("$ifu_file");
    // Returning null forwards nowhere, so no JSP is rendered for a request without a file.
    if (dfi == null) {
      // nothing to do here
      return null;
    }

    // These two parameters are required: if either is absent, get returns null and indexing it
    // throws a NullPointerException.
    String componentId = ((String[]) parameters.get("$ifu_componentId"))[0];
    String namespace = ((String[]) parameters.get("$ifu_namespace"))[0];
    ServiceContext sc = getServiceContext(request);

    // The activity id may not be set. If it is not there we will assume we are in a start form
    // and leave it null.
    Long activityId = null;
    // Catching Exception covers both a missing parameter and a non-numeric value
    // (NumberFormatException), and either way leaves activityId null.
    try {
      activityId = Long.valueOf(((String[]) parameters.get("$ifu_activityId"))[0]);
    } catch (Exception e) {
      LOG.debug("Couldn't get an activity id, will assume we are in a start form.");
    }

    // These are set before the upload, so both the success and the error JSP receive them.
    request.setAttribute("componentId", componentId);
    request.setAttribute("namespace", namespace);

    String error;
    try {
      Long id = upload(sc, activityId, componentId, namespace, dfi);
      request.setAttribute("name", dfi.getName());
      request.setAttribute("size", dfi.getSize());
      request.setAttribute("id", id);
      return mapping.findForward("success");
    } catch (PrivilegeException e) {
      // Each handled failure becomes a message in the service context's locale, and control falls
      // through to the shared error forward below.
      error = getMessage(ErrorCode.INLINE_FILE_UPLOAD_NO_TEMP_DOCS_KC_PRIVILEGES, sc.getLocale());
    } catch (FileServlet.MaxSizeExceededException e) {
      // The size limit is formatted in binary units using the request's locale rather than the
      // service context's locale.
      error = getMessage(ErrorCode.INLINE_FILE_UPLOAD_MAX_SIZE_EXCEEDED, sc.getLocale(), ContentUtils.toBinaryUnits(
        e.getMaxSize(), request.getLocale()));
    } catch (FileServlet.NoKcIdException e) {
      // The message parameter is the literal setting name, not a resolved value.
      error = getMessage(ErrorCode.INLINE_FILE_UPLOAD_NO_TEMP_DOCS_KC, sc.getLocale(),
        "SYSTEM_KC_TEMPORARY_DOCS_KC");
    } catch (IOException e) {
      error = getMessage(ErrorCode.INLINE_FILE_UPLOAD_FAILED, sc.getLocale());
    }

    LOG.debug(error);
    request.setAttribute("error", error);
    return mapping.findForward("error");
  }

  @VisibleForTesting
  Long upload(ServiceContext sc, Long activityId, String componentId, String namespace, FileItem dfi)
      throws FileServlet.NoKcIdException, PrivilegeException, FileServlet.MaxSizeExceededException, IOException {
    CollaborationConfiguration config =
        (CollaborationConfiguration) ConfigurationFactory.getConfiguration(CollaborationConfiguration.class);
    // The comparison is strict, so a file of exactly the maximum size is accepted: with a limit of
    // 10485760, a 10485760-byte file passes and a 10485761-byte file throws.
    int maxFileSize = config.getMaxUploadFileSize();
    if (dfi.getSize() > maxFileSize) {
      throw new FileServlet.MaxSizeExceededException(maxFileSize);
    }

    // This is checked before the service lookup, so a missing KC id fails without touching the
    // content service.
    Long kcId = ContentUtils.getTemporaryDocumentsKcId();
    if (kcId == null) {
      throw new FileServlet.NoKcIdException();
    }
    ExtendedContentService ecs = (ExtendedContentService) ServiceLocator.getService(sc, "extended-content-service");
    // FilenameUtils splits the client name and drops any path, so "C:\docs\report.pdf" yields base
    // "report" and extension "pdf".
    return ecs.uploadTransientDeactivatedFile(FilenameUtils.getBaseName(dfi.getName()),
        FilenameUtils.getExtension(dfi.getName()), kcId, dfi.getInputStream(), activityId);
  }

  /**
   * The varargs params are passed in order to the error code's message template.
   */
  private static String getMessage(ErrorCode code, Locale locale, Object... params) {
    return code.getMessage(new LocaleFormatter(locale), params);
  }

}

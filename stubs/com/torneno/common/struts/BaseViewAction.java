// Part of the platform stand-in (stubs/): the platform's base Struts action.
package com.torneno.common.struts;

import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.ArrayUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Refuses (405) a request whose method the action's {@link SupportedHttpMethods} doesn't list, and
 * hands any other on to {@link #main}.
 */
public abstract class BaseViewAction extends Action {

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    SupportedHttpMethods supported = getClass().getAnnotation(SupportedHttpMethods.class);
    if (supported != null
        && Arrays.stream(supported.value()).noneMatch(method -> method.name().equals(request.getMethod()))) {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return null;
    }
    return main(mapping, form, request, response);
  }

  public abstract ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response);

  protected ServiceContext getServiceContext(HttpServletRequest request) {
    return WebServiceContextFactory.getServiceContext(request);
  }

  /**
   * A multipart request's parts: files as DiskFileItem, fields as String[]. Any other request's
   * parameter map.
   */
  protected Map decodeParameters(HttpServletRequest request) {
    if (!ServletFileUpload.isMultipartContent(request)) {
      return request.getParameterMap();
    }
    Map parameters = new HashMap();
    try {
      for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
        String name = item.getFieldName();
        parameters.put(name, item.isFormField()
            ? ArrayUtils.add((String[]) parameters.get(name), item.getString("UTF-8")) : item);
      }
    } catch (FileUploadException | UnsupportedEncodingException e) {
      throw new IllegalStateException("Cannot decode the multipart request", e);
    }
    return parameters;
  }
}

/*
 * Contract for producing legacy start forms. One getLegacyStartForm overload builds a
 * LegacyDesignerForm from a DynamicForm, process variables and format details, while the other
 * builds a CanonicalForm from a start-form UI source and UI configuration. populateForm takes one
 * form of each kind.
 */
package com.torneno.forms;

import com.torneno.process.runtime.forms.CanonicalForm;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.process.runtime.forms.mismatchers.RuntimeMismatchException;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.portal.PortalNotificationService;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.process.forms.DynamicForm;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.cdt.UiConfigLike;
import com.torneno.uidesigner.StartFormUiSource;

public interface LegacyFormService {
  /**
   * This deprecated overload declares InvalidTypeException and RuntimeMismatchException, whereas
   * the newer one declares only AppianException.
   */
  @Deprecated
  LegacyDesignerForm getLegacyStartForm(PortalNotificationService notificationService, DynamicForm form, Long userId, String timeZone,
      boolean back, LegacyDesignerForm.FormFormats formatInfo, ProcessVariable[] variables, Long attachmentsKcId) throws InvalidTypeException, RuntimeMismatchException;

  public void populateForm(CanonicalForm canonicalForm, LegacyDesignerForm legacyForm);

  CanonicalForm getLegacyStartForm(StartFormUiSource startFormUiSource, UiConfigLike uiConfig) throws AppianException;
}

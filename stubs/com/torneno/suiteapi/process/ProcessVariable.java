// Part of the platform stand-in (stubs/): a process variable, with its expression and validation messages.
package com.torneno.suiteapi.process;

import java.util.List;

public class ProcessVariable extends TypedVariable {

  private String expression;
  private List validationMessages;

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  public List getValidationMessages() {
    return validationMessages;
  }

  public void setValidationMessages(List validationMessages) {
    this.validationMessages = validationMessages;
  }
}

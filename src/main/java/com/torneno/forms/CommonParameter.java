/*
 * Mutable bean holding a parameter's name, a Long type, a raw list of validation messages, an
 * untyped value and an expression string. Every field starts null, and each setter stores its
 * argument as given, with no checks.
 */
package com.torneno.forms;

import java.util.List;

public class CommonParameter
{

  private String _name;
  private Long _type;
  /**
   * The list is raw, so the element type is not fixed here and readers must cast what they take
   * out.
   */
  private List _validationMessages;
  private Object _value;
  private String _expression;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public Long getType()
  {
    return _type;
  }

  public void setType(Long type)
  {
    _type = type;
  }

  public List getValidationMessages()
  {
    return _validationMessages;
  }

  public void setValidationMessages(List validationMessages)
  {
    _validationMessages = validationMessages;
  }

  public Object getValue()
  {
    return _value;
  }

  public void setValue(Object value)
  {
    _value = value;
  }

  public String getExpression()
  {
    return _expression;
  }

  public void setExpression(String expression)
  {
    _expression = expression;
  }

}

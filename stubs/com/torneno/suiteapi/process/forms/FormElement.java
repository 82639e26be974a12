// Part of the platform stand-in (stubs/): a form element as the process forms store it.
package com.torneno.suiteapi.process.forms;

import com.torneno.suiteapi.process.TypedVariable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class FormElement {

  private int type;
  private String label;
  private String instructions;
  private boolean mutable = true;
  private boolean hidden;
  private boolean required;
  private boolean multiple;
  private String mappedTo;
  private String mappedToBeanArray;
  private int mappedToArrayIndex;
  private String name;
  private String value;
  private String extra;
  private Option[] options;
  private final List<TypedVariable> expressions = new ArrayList<TypedVariable>();

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getInstructions() {
    return instructions;
  }

  public void setInstructions(String instructions) {
    this.instructions = instructions;
  }

  public boolean getMutable() {
    return mutable;
  }

  public void setMutable(boolean mutable) {
    this.mutable = mutable;
  }

  public boolean getHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public boolean getRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public boolean getMultiple() {
    return multiple;
  }

  public void setMultiple(boolean multiple) {
    this.multiple = multiple;
  }

  public String getMappedTo() {
    return mappedTo;
  }

  public void setMappedTo(String mappedTo) {
    this.mappedTo = mappedTo;
  }

  public String getMappedToBeanArray() {
    return mappedToBeanArray;
  }

  public void setMappedToBeanArray(String mappedToBeanArray) {
    this.mappedToBeanArray = mappedToBeanArray;
  }

  public int getMappedToArrayIndex() {
    return mappedToArrayIndex;
  }

  public void setMappedToArrayIndex(int mappedToArrayIndex) {
    this.mappedToArrayIndex = mappedToArrayIndex;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getExtra() {
    return extra;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }

  public Option[] getOptions() {
    return options;
  }

  public void setOptions(Option[] options) {
    this.options = options;
  }

  /** @return the expression's index, which getExpression takes */
  public int addExpression(TypedVariable expression) {
    expressions.add(expression);
    return expressions.size() - 1;
  }

  public TypedVariable getExpression(int index) {
    return expressions.get(index);
  }

  public TypedVariable[] getExpressions() {
    return expressions.toArray(new TypedVariable[0]);
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }
}

/*
 * Callback that is given an account name when an account change is reported.
 */
package com.fenvevan.datamodel.types;

public interface OnAccountChangeListener
{
  public void accountChanged(String name);
}

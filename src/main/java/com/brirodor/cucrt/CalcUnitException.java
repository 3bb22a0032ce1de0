/*
 * Checked base exception for CalcUnit errors, with an optional message.
 */
package com.brirodor.cucrt;

public class CalcUnitException extends Exception {
  private static final long serialVersionUID = 1L;

  public CalcUnitException() {
  }

  public CalcUnitException(String err) {
    super(err);
  }
}

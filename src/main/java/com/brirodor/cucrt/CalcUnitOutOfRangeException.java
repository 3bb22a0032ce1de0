/*
 * Checked CalcUnitException subtype signalling a value outside its allowed range.
 */
package com.brirodor.cucrt;

public class CalcUnitOutOfRangeException extends CalcUnitException {
  private static final long serialVersionUID = 1L;

  public CalcUnitOutOfRangeException() {
  }

  public CalcUnitOutOfRangeException(String err) {
    super(err);
  }
}

/*
 * Bit flags that select which pieces of information CalcUnit.getInfo returns; they can be combined
 * with bitwise OR.
 */
package com.brirodor.cucrt;

public class CalcUnitInfoType {
  private CalcUnitInfoType() {
  }

  public static final String RETURN_UNKNOWN = "<not available>";

  /**
   * The shifts are evaluated as int before widening to long, so a shift of 31 or more would not
   * give a single positive bit.
   */
  public static final long IT_ABOUT = 1 << 0;
  public static final long IT_CODEVERSION = 1 << 1;
  @Deprecated
  public static final long IT_VERSION = 1 << 2;
  @Deprecated
  public static final long IT_COMMENT = 1 << 7;
  public static final long IT_DEVELOPER_NAME = 1 << 3;
  public static final long IT_DEVELOPER_DATE = 1 << 4;
  public static final long IT_BRIRODOR_REL = 1 << 8;
  public static final long IT_BRIRODOR_LIC = 1 << 9;
  public static final long IT_COMPILE_TIMESTAMP = 1 << 10;
  /**
   * All 32 low bits are set, which selects every flag at once.
   */
  public static final long IT_ALL = 0xFFFFFFFFL;
}

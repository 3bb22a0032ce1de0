package com.brirodor.cucrt;

/**
 * These numbers are what CalcUnit.getVarDataType returns. A new type needs its own unused value
 * and a matching case in getTypeName.
 */
public class CalcUnitDataType {
  // data types
  public static final int DT_UNKNOWN = -1;
  public static final int DT_STRING = 0; // returned alphanumeric string
  public static final int DT_DOUBLE = 1; // returned double value
  public static final int DT_U32 = 2; // returned uint32_t value
  public static final int DT_U16 = 3; // returned uint16_t value
  public static final int DT_U16CAT = 4; // returned uint16_t, shows values with categories
  public static final int DT_TIME = 5;
  public static final int DT_DATE = 6; // returned uint16_t, shows values as YYYY-MM-DD
  public static final int DT_DATETIME = 7; // returned uint32_t, values as YYMMDDhhmmss
  public static final int DT_MATRIX = 8; // returned uint32_t value
  public static final int DT_U8 = 9; // returned uint8_t value
  public static final int DT_BOOL = 10; // returned bool value

  private CalcUnitDataType() { }

  /**
   * Translates one of the constant data-type values to its representing name. 
   * 
   * @param dataType data-type (as defined by the DT_-CalcUnitDataType constants)
   * @return the according data-type name
   * */
  public static String getTypeName(int dataType) {
    // Any value without a case, including DT_UNKNOWN itself, yields "DT_UNKNOWN".
    String dtName = "DT_UNKNOWN";

    switch (dataType) {
      case DT_BOOL:
        dtName = "DT_BOOL";
        break;

      case DT_DATE:
        dtName = "DT_DATE";
        break;

      case DT_DATETIME:
        dtName = "DT_DATETIME";
        break;

      case DT_DOUBLE:
        dtName = "DT_DOUBLE";
        break;

      case DT_MATRIX:
        dtName = "DT_MATRIX";
        break;

      case DT_STRING:
        dtName = "DT_STRING";
        break;

      case DT_TIME:
        dtName = "DT_TIME";
        break;

      case DT_U8:
        dtName = "DT_U8";
        break;

      case DT_U16:
        dtName = "DT_U16";
        break;

      case DT_U16CAT:
        dtName = "DT_U16CAT";
        break;

      case DT_U32:
        dtName = "DT_U32";
        break;

      default:
        break;
    }

    return dtName;
  }
}

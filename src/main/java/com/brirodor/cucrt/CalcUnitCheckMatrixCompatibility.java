/*
 * Maps the integer results of a matrix compatibility check to their constant names for display:
 * failure is negative, and success is zero or one depending on whether the base properties were
 * modified.
 */
package com.brirodor.cucrt;

public class CalcUnitCheckMatrixCompatibility {
  public static final int MC_OK = 0;
  public static final int MC_OK_MODIFIED = 1;
  public static final int MC_FAILED = -1;

  private CalcUnitCheckMatrixCompatibility() {}

  public static String getMatrixCompatibility(int matrixCompatibility) {
    // Any code other than the three constants also yields "MC_FAILED", because the default case
    // keeps this initial value.
    String matrixCompatibilityStr = "MC_FAILED";

    switch (matrixCompatibility) {
      case MC_FAILED:
        matrixCompatibilityStr = "MC_FAILED";
        break;

      case MC_OK:
        matrixCompatibilityStr = "MC_OK";
        break;

      case MC_OK_MODIFIED:
        matrixCompatibilityStr = "MC_OK_MODIFIED";
        break;

      default:
        break;
    }

    return matrixCompatibilityStr;
  }
}

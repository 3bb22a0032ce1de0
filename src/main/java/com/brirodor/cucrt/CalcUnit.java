package com.brirodor.cucrt;

/**
 * This is a multi-platform Risk.net CalcUnit.
 */
public interface CalcUnit {
  // CalcUnit constants
  /**
   * Maximum allowed integer value to be used for CalcUnit time values (roughly
   * 49 days).
   */
  public static final long TIME_MAX = 4294967295L;

  /**
   * Maximum allowed integer value to be used for CalcUnit U32 values.
   */
  public static final long U32_MAX = 4294967295L;

  /**
   * Maximum allowed integer value to be used for CalcUnit U16 values.
   */
  public static final int U16_MAX = 65535;

  /**
   * Maximum allowed integer value to be used for CalcUnit U8 values.
   */
  public static final short U8_MAX = 255;

  /**
   * Destructor.
   * 
   * Each CalcUnit must ensure that ALL internally allocated ressources are
   * freed (e.g. alloctated memory).
   */
  public void destroy();

  /**
   * Returns the character set used for the clear text expression data.
   * 
   * Valid values include (among others): "iso_8859-15", "UTF-8".
   * 
   * @return character set used for the clear text expression data, never null
   */
  public String getCharset();

  /**
   * Sets the character set to be used for the clear text expression data.
   * 
   * Valid values include (among others): "iso_8859-15", "UTF-8".
   * 
   * @param charset name of character set to set, never null
   */
  public void setCharset(String charset);

  /**
   * Returns a copy of all CalcUnit properties including the current
   * variable-values.
   * 
   * Note: The returned byte-array is NOT a copy of the actual byte-array
   * hold internally, but we merely return the reference to the currently
   * active byte-array. 
   * 
   * The byte-array can be converted back to a CalcUnit via deSerialize().
   * 
   * @return byte-array representation of CalcUnit
   */
  public byte[] serialize();

  /**
   * Restores all CalcUnit properties including the current variable-values.
   * 
   * @param ba backup-structure
   * @return "true" on success
   */
  public boolean deSerialize(byte[] ba);

  /**
   * Returns a clone of this CalcUnit.
   * 
   * @return always a new(!) CalcUnit with properties identical to this CalcUnit
   */
  public Object clone();

  /**
   * Returns the CalcUnit identifier for this CalcUnit instance.
   * 
   * The CalcUnit identifier is the product_id followed by the CalcUnit type
   * and the representation format version of:
   * <br />
   * <b>product_id:CalcUnitType:productVersion:representationVersion</b>
   * <br />
   * example: "LIQ:net.brirodor.cucrt:140808:14040"
   * with LIQ = product_id, net.brirodor.cucrt = CalcUnitType, 140808 = Product Version, 14040 = Representation Version
   * <br />
   * This is the id that is used in contraluca's XCONFIG file to choose the CalcUnit
   * for evaluation.
   * 
   * @return CalcUnit product_id:CalcUnitType:productVersion:representationVersion
   */
  public String getID();

  /**
   * Returns the name of this CalcUnit instance.
   * 
   * @return name of this CalcUnit instance
   */
  public String getInstanceName();

  /**
   * Returns the total number of available variables.
   * 
   * @return variable count in-/output
   * @see #getVariableCountIn()
   * @see #getVariableCountOut()
   */
  public int getVariableCount();

  /**
   * Returns the number of available input variables.
   * 
   * @return number of available input variables
   * @see #getVariableCount()
   * @see #getVariableCountOut()
   */
  public int getVariableCountIn();

  /**
   * Returns the number of available output variables.
   * 
   * @return number of available output variables
   * @see #getVariableCount()
   * @see #getVariableCountIn()
   */
  public int getVariableCountOut();

  /**
   * Returns information of the specified type as string.
   * 
   * @param selection CalcUnitInfoType flags of the information to return
   * @param inBrackets true to put each piece of information in brackets
   * @return relating information as string
   * @throws CalcUnitOutOfRangeException if <var>selection</var> is not an
   *         unsigned 32 bit value
   * @see CalcUnitInfoType
   */
  public String getInfo(long selection, boolean inBrackets)
      throws CalcUnitOutOfRangeException;

  /**
   * Returns a CalcUnit internal variable identifier used for ID strings in
   * the serialized CalcUnit data (@see CalcUnit#serialize()).
   *
   * @param idx index of the variable to return
   * @return the variable name string
   */
  public String getVarNameID(int idx);

  /**
   * Returns the variable name.
   * 
   * @param idx index of the variable
   * @return the variable name string
   */
  public String getVarName(int idx);

  /**
   * Returns the value range identifier string of the specified variable,
   * internally used for serialization.
   *
   * @param idx index of the variable
   * @return the value range identifier string or null if there is no
   * internal value range definition for the queried variable
   */
  public String getVarRangeIDs(int idx);

  /**
   * Returns a string representation of the allowed input value range.
   * 
   * <p>
   * The range-definition string must follow a general definition scheme:
   * <ul>
   * <li>multiple range definitions must be concatenated with ';' as separator
   * (without any white-space between the definitions).</li>
   * <li>each range-definition must contain one(!) interval boundary
   * checking modifier &lt;modifier&gt; followed by the two(!) limits
   * &lt;lower_limit&gt; and &lt;upper_limit&gt; concatenated with
   * '-' as separator (there must not be any white-spaces in the range-definition).</li>
   * <li>the interval boundary checking modifier string &lt;modifier&gt; can
   * contain following characters (one char MUST be chosen if defined):
   * <ul><li>'<' to indicate that the actual parameter must be larger than
   * &lt;lower_limit&gt;</li>
   * <li>'>' to indicate that the actual parameter must be smaller than
   * &lt;upper_limit&gt;</li></ul>
   *  if the modifier string is left blank (e.g. "1-3") the interval will
   *  be '<'+'>' (inclusive)</li>
   *</ul>
   * 
   * <p>
   * example range definitions:
   * <ul>
   * <li>"-2147483647-2147483647" delivered default value range</li>
   * <li>"<-1-1>0"               accepts values >-1 and <1 but rounds to scale giving only "0"</li>
   * <li>"1-12"                  only numbers 1..12</li>
   * <li>"<185-230><500-535>"    allows values 185..230 OR 500..535</li>
   * <li>">1-1"                  does not exist (<1)</li>
   * </ul></p>
   * 
   * <p>
   * In all of the above example-cases the variable may still be
   * empty (null).
   * </p>
   * 
   * @param idx index of the variable
   * @return the range definition string or null if there are no range
   * restrictions to check
   */
  public String getVarRange(int idx);

  /**
   * Returns the lower limit of the allowed input value range of the specified
   * numerical variable.
   *
   * <p>
   * If no range limits are defined this method returns Double.MIN_VALUE.
   * </p>
   *
   * @param idx index of the variable
   * @return the lower limit of the allowed input value range
   */
  public double getVarRangeMin(int idx);

  /**
   * Returns the upper limit of the allowed input value range of the specified
   * numerical variable.
   *
   * <p>
   * If no range limits are defined this method returns Double.MAX_VALUE.
   * </p>
   * 
   * @param idx index of the variable
   * @return the upper limit of the allowed input value range
   */
  public double getVarRangeMax(int idx);

  /**
   * Returns the default value for CalcUnitDataType types DT_DOUBLE, DT_U32, DT_U16 and DT_U8.
   * 
   * @param idx index of the variable
   * @return default value or 0.0 if the default-value is empty or
   *         not available for the variable
   */
  public double getVarNumericalDefault(int idx);

  /**
   * Returns the default value for the specifed variable. The returned data-type
   * depends on the data-type of the actual variable and has to be converted
   * accordingly to other data-types.<br>If no default value is specified
   * (= null), the returned value is defined by CalcUnitCommon::DEFAULT_SEMVALUE. 
   *
   * @param idx index of the variable
   * @return default value, never null
   */
  public String getVarTextualDefault(int idx);

  /**
   * Returns the data-type of the the specified variable.
   * 
   * @param idx index of the variable
   * @return data-type (see CalcUnitDataType)
   */
  public int getVarDataType(int idx);

  /**
   * Returns the value undistorted (100% accurate) as string.
   * 
   * The returned value is a string representation of the binary (internal)
   * variable data.
   * 
   * This function is like a copy-operator of the content of the given variable
   * into a string.
   * 
   * @param idx index of the variable to read
   * @return the variable's value as string (full resolution)
   */
  public String getValueAsString(int idx);

  /**
   * Returns the value as string.
   * 
   * Note: The returned string may be a rounded value based on the decimal out
   * (number-of-decimals). 
   * 
   * @param idx index of the variable to read
   * @return the variable's value as string
   */
  public String getValueString(int idx);

  /**
   * Returns the specified variable's value as double value.
   * 
   * @param idx index of the variable to read
   * @return the double value
   */
  public double getValueDouble(int idx);

  /**
   * Returns the value as time in [ms].
   * 
   * @param idx index of the variable to read
   * @return time in [ms]
   */
  public long getValueTime(int idx);

  /**
   * Returns the value as 32bit unsigned value.
   * 
   * @param idx index of the variable to read
   * @return 32bit unsigned value
   */
  public long getValueU32(int idx);

  /**
   * Returns the value as 16bit unsigned value.
   * 
   * @param idx index of the variable to read
   * @return 16bit unsigned value
   */
  public int getValueU16(int idx);

  /**
   * Returns the value as 8bit unsigned value.
   * 
   * @param idx index of the variable to read
   * @return 8bit unsigned value 
   */
  public short getValueU8(int idx);

  /**
   * Returns the value as 1bit unsigned value.
   * 
   * @param idx index of the variable to read
   * @return 1bit unsigned value
   */
  public boolean getValueBoolean(int idx);

  /**
   * Checks if the given variable contains the initial value (which may be
   * null).
   * 
   * @param idx index of the variable to check
   * @return "true" if the value is the initial value for this variable,
   *         "false" otherwise
   */
  public boolean isDefault(int idx);

  /**
   * Returns additional information regarding the specified variable, if this
   * is a matrix and the variable was requested in the right format.
   * 
   * For variables of other types null is returned.
   * 
   * @param idx index of the variable
   * @return a string containing matrix properties or null if the variable is
   *         not a matrix or if it was not defined in this format
   */
  public String getMatrixProperties(int idx);

  /**
   * Checks the compatibility of two matrix-properties and possibly alters the
   * properties (Info).
   *
   * <ul><li>If the matrix A has dimension [n x m] the sub matrix B must
   * obviously have dimension <b>n</b> and <b>m</b> too (if the matrix B has
   * more than one dimension at all!). If the matrix B has more than one
   * dimension and the dimensions do not match, CalcUnitCheckMatrixCompatibility::MC_FAILED
   * is returned.
   * <br />
   *
   * If the number of dimensions of matrices A and B match, the low, mid and high
   * values of each dimension of the matrices should be set to the same value.
   * </li>
   * <br />
   * <li>manipulation of properties
   * <ul><li>If the two matrices A and B hold different values in any of its
   * dimensions, the resulting "matrix A" gets fractionated.
   * If the values of the base matrix (A) are all NULL and the matrix B has no
   * fixed dimension (not set or more than one), the fixed dimension of B will
   * be added to matrix A, but the compatibility check always returns
   * CalcUnitCheckMatrixCompatibility::MC_OK.</li>
   * <li>If the matrix A has a fixed dimension and B is a scalar value, the value
   * is added to matrix a to all cases of the specified dimenstion.
   *<pre> e.g. A[4] = "(null) (null) (null) (null)"
   *    B     =  1
   *    A'[4] = "1.000000 1.000000 1.000000 1.000000"</pre>
   * </li>
   * <li>If both matrices A and B have a fixed dimension set, the values of all
   * cases in the specified dimenstion on matrix B will be added.
   *<pre> e.g. A[2] = "1.000000 2.000000"
   *    B[2] = "3.000000 4.000000"
   *    A'[2] = "4.000000 6.000000"</pre>
   * </li>
   * <li>If both matrices A and B have no fixed dimension and each case in the
   * specified location on matrix B will be added to the same case location on
   * matrix A. The larger of the two resulting values per location will be the
   * result.
   * <p>
   * The same logic applies if both matrices have less dimensions, then
   * dimensions all dimensions that are missing on one matrix (compared to the
   * other) will be assumed to be 1.
   * </p>
   *<pre> e.g. A[2] = "1.000000 5.000000"
   *    B[1] = "4.000000"
   *    A'[2] = "5.000000 5.000000"</pre>
   *<pre> e.g. A[2] = "1.000000 5.000000"
   *    B    = "4.000000"
   *    A'[2] = "5.000000 5.000000"</pre>
   * Since the number of dimensions of the matrices does not match, the liquidity
   * calculation will be executed without a fixed dimension.
   * </li>
   * <li>If the dimensions match and A does not have a fixed dimension set, but
   * B does, the higher location in A gets copied into the fixed dimension on B.
   * The case numbers must be equal. If the resulting A matrix has only one case
   * set, this case be a scalar value, and if more than one case is set, the matrix
   * is saved as [x] with x = number of cases.
   *<pre> e.g. A[2] = "1 (null)"
   *    B[2] = "(null) 4"
   *    A'[2] = "1 4"  --  the returned matrix is [2]</pre>
   *<pre> e.g. A[2] = "1 3"
   *    B[2] = "1 4"
   *    A'   = "2"     --  the returned matrix will be a scalar value</pre>
   *<pre> e.g. A[2] = "1 5.000000 1.000000"
   *    B[2] = "3.000000 10.000000 3.000000 4.000000"
   *    A'[2] = "4.000000 15.000000 1.000000 4.000000"</pre>
   * </li>
   * <li>If the dimensions do not match, A frequently does not get manipulated.
   * For instance:
   * <ul><li>If the matrix B has more than one dimension and the numbers of dimensions do not match,
   * CalcUnitCheckMatrixCompatibility::MC_FAILED is returned.</li>
   * <li>If A does not have a dimension set, but B has more than one dimension
   * set, a ValueRef-Exception gets thrown.</li>
   * </ul>
   * </li>
   * </ul>
   * </li>
   * </ul>
   * 
   * <b>remark</b>:
   * For matrix-assignments (value assignment, copying values via the getValue-functions)
   * only Limit-Check-Warnings are produced if the value exceeds the valid matrix-range.
   *
   * \param properties the first matrix properties
   * \param base the matrix that is compared to the properties
   * \return CalcUnitCheckMatrixCompatibility the matrices are either incompatible (MC_FAILED)
   * or they are compatible (MC_OK) or the liability has never been set 
   * and base was added. In the third case, the two matrices might have 
   * different dimensions, but this can be executed anyways, since the old
   * matrix was empty. (MC_OK_MODIFIED)
   */
  public int checkMatrixCompatibility(
      String properties, String base);

  /**
   * Sets all variables to their default values.
   */
  public void setDefaultValues();

  /**
   * Sets the specified variable to the given string value.
   * 
   * @param idx index of the variable to set
   * @param value string containing the value to use
   * @return true on success, false if the passed value is out of bounds or incompatible
   */
  public boolean setValueByString(int idx, String value);

  /**
   * Sets the specified variable to the given string value.
   * 
   * @param idx index of the variable to set
   * @param value string containing the value to use
   * @see setValueByString()
   */
  public void setValueString(int idx, String value);

  /**
   * Sets the specified variable to the given double value.
   * 
   * @param idx index of the variable to set
   * @param value double value to set
   * @see setValueByString()
   */
  public void setValueDouble(int idx, double value);

  /**
   * Sets the specified variable to the given time [ms].
   * 
   * @param idx index of the variable to set
   * @param value time in [ms]
   * @exception CalcUnitOutOfRangeException if the value of the variable with the
   *            index <b>idx</b> could not be set
   * @see setValueByString()
   */
  public void setValueTime(int idx, long value)
      throws CalcUnitOutOfRangeException;

  /**
   * Sets the specified variable to the given 32bit unsigned value.
   * 
   * @param idx index of the variable to set
   * @param value 32bit unsigned value
   * @exception CalcUnitOutOfRangeException if the value of the variable with the
   *            index <b>idx</b> could not be set
   * @see setValueByString()
   */
  public void setValueU32(int idx, long value)
      throws CalcUnitOutOfRangeException;

  /**
   * Sets the specified variable to the given 16bit unsigned value.
   * 
   * @param idx index of the variable to set
   * @param value 16bit unsigned value
   * @exception CalcUnitOutOfRangeException if the value of the variable with the
   *            index <b>idx</b> could not be set
   * @see setValueByString()
   */
  public void setValueU16(int idx, int value)
      throws CalcUnitOutOfRangeException;

  /**
   * Sets the specified variable to the given 8bit unsigned value.
   * 
   * @param idx index of the variable to set
   * @param value 8bit unsigned value
   * @exception CalcUnitOutOfRangeException if the value of the variable with the
   *            index <b>idx</b> could not be set
   * @see setValueByString()
   */
  public void setValueU8(int idx, short value)
      throws CalcUnitOutOfRangeException;

  /**
   * Sets the specified variable to the given 1bit unsigned value.
   * 
   * @param idx index of the variable to set
   * @param value 1bit unsigned value (0 or 1)
   * @see setValueByString()
   */
  public void setValueBoolean(int idx, boolean value);
}

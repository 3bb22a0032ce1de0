package com.brirodor.cucrt.test;

import com.brirodor.cucrt.CalcUnitException;
import com.brirodor.cucrt.CucRtJ;

import java.io.File;

/**
 * Java version of the Decision Engine.  This class also
 * serves as a template which can be used to design a Java implementation
 * of a Decision Engine physical library.
 *<br>
 */
public class DecEng extends CucRtJ
{
  private static final String INFO  = "Info";
  private static final String WARNING  = "Warning";
  private static final String ERROR = "Error";
  private static final String FATAL = "Fatal";
  private static final String DEBUG = "Debug";

  /**
   * <p>This call is needed to make the first
   * call to init which will trigger the loading of the library by
   * the JVM.</p>
   * <br>
   *
   * @exception CalcUnitException
   *            Thrown if problem accessing the specified physical library.
   */

  public static void loadLibrary() throws CalcUnitException {
    // Only UnsatisfiedLinkError is caught, and the library is then loaded by full path from the
    // working directory.
    try {
      // This init is needed to trigger the OS to load the library
      // which can cause a UnsatisfiedLinkError to be thrown
      init();
    } catch (java.lang.UnsatisfiedLinkError e) {
      // If problem then try find the OS shared library in execution directory
      // mapLibraryName adds the platform prefix and suffix, e.g. libcucrtj.so on Linux. If this
      // load also fails, its error propagates to the caller.
      System.load(System.getProperty("user.dir", ".") + File.separator
                + System.mapLibraryName(NAME));
      setLibLoaded();
    }
  }

public DecEng() throws CalcUnitException {
  super();
}
public DecEng(DecEng rtCtx) {
   super(rtCtx);
}

  @Override
  protected void errCallback(int msgType, String vref, String text) {
    String errLevel = FATAL;
    // Codes are not ordered by severity: 0 is Error and 3 is Fatal. Any code outside 0 to 4 is
    // reported as Fatal.
    switch(msgType) {
      case MsgType.MT_ERROR: errLevel = ERROR; break;
      case MsgType.MT_WARNING: errLevel = WARNING; break;
      case MsgType.MT_INFO: errLevel = INFO; break;
      case MsgType.MT_FATALERROR: errLevel = FATAL; break;
      case MsgType.MT_DEBUG: errLevel = DEBUG; break;
    }
    System.err.println("CU-" + errLevel + ": " + vref + "\n" + text);
  }
}

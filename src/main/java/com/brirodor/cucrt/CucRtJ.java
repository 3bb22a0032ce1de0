/*
 * Wraps a native instance, held as an opaque long handle in mCalcUnit, behind a Java API. Each
 * public instance method rejects a zero handle with IllegalStateException, encodes String
 * arguments to bytes in the instance charset, calls the matching private native method with the
 * handle, then decodes byte results or widens unsigned integers. Loading is gated: init loads the
 * library, and setLibLoaded builds a throwaway subclass instance to read the about text and code
 * version, keeping mLibLoaded true only when that version is at least MIN_LIB_VERSION.
 * Constructors refuse to run until then. After destroy zeroes the handle, every handle-checking
 * method throws.
 */
package com.brirodor.cucrt;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;

/**
 * Subclasses must implement errCallback, and clone relies on each concrete subclass declaring a
 * public constructor that takes its own type.
 */
public abstract class CucRtJ implements CalcUnit, Cloneable {
    /**
     * Upper bound checked by setValueTime: 4294967295, the same as U32_MAX.
     */
    private static final long TIME_MAX = 0xffffffffL;
    private static final long U32_MAX = 0xffffffffL;
    private static final long S32_MAX = 0x7fffffff;
    private static final int U16_MAX = 0xffff;
    private static final int S16_MAX = 0x7fff;
    private static final short U8_MAX = 0xff;
    private static final short S8_MAX = 0x7f;
    /**
     * Byte values that setValueBoolean writes through the native U8 setter.
     */
    private static final byte U8_FALSE = 0;
    private static final byte U8_TRUE = 1;
    /**
     * Library code-version thresholds; within this class only VERSION_WITH_DESERIALIZEMATRIXREADER
     * is read, as MIN_LIB_VERSION.
     */
    public static final int VERSION_WITH_CHARSET =            28;
    public static final int VERSION_WITH_INIT =               31;
    public static final int VERSION_WITH_PROPERTIES =         32;
    public static final int VERSION_WITH_GETVALUETIME =       36;
    public static final int VERSION_WITH_GETVARDEFAULT =      41;
    public static final int VERSION_WITH_DESERIALIZEMATRIXUPDATER = 41;
    public static final int VERSION_WITH_DESERIALIZEMATRIXREADER =   41;

    public static final String NAME = "cucrtj";
    protected static final String CONSTRUCTOR_MSG_PREFIX = "Native library '" + NAME + "' ";
    /**
     * Zero handle meaning no native instance: createCucRt reports failure with it, and destroy
     * stores it.
     */
    protected static final long INVALID = 0;
    protected static final String ILLEGAL_STATE_NATIVE_INSTANCE_NULL =
        "Native calculation unit instance pointer is null, the related java object has probably been already destroyed";
    protected static final String NULL_POINTER_ARGUMENT =
        "null Argument";
    /**
     * Charset set by the no-argument constructor; setCharset can replace it later.
     */
    protected static final String DEF_CHARSET = "ISO-8859-15";

    /**
     * Gate read by the constructor; setLibLoaded sets it before probing the library and afterwards
     * keeps it only if a version was accepted.
     */
    protected static boolean mLibLoaded = false;

    private static final int MIN_LIB_VERSION = VERSION_WITH_DESERIALIZEMATRIXREADER;
    /**
     * Zero until initLibraryAbout accepts a library, so zero also means not loaded or rejected.
     */
    private static int sLibVersion = 0;
    private static String sLibAbout = null;

    /**
     * Native instance handle shared by every wrapper method; zero after destroy or before
     * creation.
     */
    protected long mCalcUnit = INVALID;
    /**
     * Encoding used for all String and byte conversions; copied by the copy constructor.
     */
    protected String mCharset = null;

    /**
     * Order matters: the native instance is created before the charset is set, and if setCharset
     * throws, the finally block destroys the new instance before the exception leaves the
     * constructor.
     */
    public CucRtJ() throws CalcUnitException {
        if (!mLibLoaded) {
            throw new CalcUnitException(CONSTRUCTOR_MSG_PREFIX +
                    "not loaded - os.name = '" + System.getProperty("os.name") + "'\n"
                    + " : " + System.getProperty("java.library.path"));
        }

        mCalcUnit = createCucRt();
        if (mCalcUnit == INVALID) {
            throw new CalcUnitException(CONSTRUCTOR_MSG_PREFIX + "failed in 'createCucRt'");
        }
        boolean constructed = false;
        try {
            setCharset(DEF_CHARSET);
            constructed = true;
        } finally {
            if (!constructed) {
                destroy();
            }
        }
    }

    /**
     * Duplicates the native state through the native copy and reuses the original's charset name;
     * a null original raises NullPointerException on the first field access.
     */
    public CucRtJ(CucRtJ original) {
        if (original.mCalcUnit == INVALID) {
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }

        mCalcUnit = copy(original.mCalcUnit);
        mCharset = original.mCharset;
    }

    @Override
    protected void finalize() {
        destroy();
    }

    /**
     * Two wrappers are equal only when they hold the same native handle value; any non-CucRtJ
     * argument or null gives false.
     */
    @Override
    public boolean equals(Object other) {
        boolean ret = false;
        if (null != other) {
            if (other instanceof CucRtJ) {
                ret = (this.mCalcUnit == ((CucRtJ) other).mCalcUnit);
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        String ret = null;
        try {
            ret = getInfo(CalcUnitInfoType.IT_ALL, true);
        } catch (CalcUnitOutOfRangeException ex) {
            ret = getClass().getName() + "@" + Long.toHexString(mCalcUnit);
            ret += ": " + getInstanceName();
        }
        return ret;
    }

    /**
     * Builds the copy through reflection instead of super.clone, looking up a public constructor
     * whose single parameter is the runtime class itself. If lookup or invocation fails, the stack
     * trace is printed and null is returned.
     */
    @Override
    public Object clone() {
        Object ret = null;
        try {
            Class cls = getClass();
            Constructor ctor = cls.getConstructor(cls);
            if (null != ctor) {
                ret = ctor.newInstance(this);
            }
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public String getCharset() {
        return mCharset;
    }

    /**
     * Charset.forName throws IllegalArgumentException for a null, malformed or unsupported name
     * before mCharset changes, so a rejected name leaves the previous charset in place.
     */
    public void setCharset(String charset) {
        Charset.forName(charset);
        mCharset = charset;
    }

    /**
     * Returns null only if the charset name is not supported, which setCharset has already
     * checked; a null byte array raises NullPointerException from the String constructor.
     */
    private String convertBytes2String(byte[] bytes) {
        try {
            return new String(bytes, mCharset);
        } catch (UnsupportedEncodingException ex) {}
        return null;
    }

    /**
     * A null string raises NullPointerException here, which is what happens for null arguments to
     * methods without their own null check.
     */
    private byte[] convertString2Bytes(String string) {
         try {
            return string.getBytes(mCharset);
        } catch (UnsupportedEncodingException ex) {}
        return null;
    }

    /**
     * Reads the static library version, so every instance reports the same number.
     */
    public int getCodeVersion() {
        return sLibVersion;
    }


    /**
     * Message severity codes used in the errCallback switch; the private constructor prevents
     * instances.
     */
    protected static class MsgType {
        public static final int MT_UNKNOWN =    -1;
        public static final int MT_ERROR =       0;
        public static final int MT_WARNING =     1;
        public static final int MT_INFO =        2;
        public static final int MT_FATALERROR =  3;
        public static final int MT_DEBUG =       4;

        private MsgType() {}
    }

    // Temporary instance used to query the native library's version and about info
    private static final class CucRtJStaticHack extends CucRtJ {
        /**
         * Last error or fatal message reported during the version probe; null means none.
         */
        private String msg = null;

        private CucRtJStaticHack() throws CalcUnitException {
            super();
        }

        /**
         * Each MT_ERROR or MT_FATALERROR message overwrites msg, and other types are ignored.
         */
        @Override
        protected void errCallback(int msgType, String vref, String text) {
            switch (msgType) {
                case MsgType.MT_ERROR:
                case MsgType.MT_FATALERROR:
                    msg = vref + ": " + text;
                    break;
            }
        }

        /**
         * Does its work only while sLibVersion is zero, so a successful probe is never repeated.
         * The instance constructor requires mLibLoaded to be true, which setLibLoaded arranges
         * before calling.
         */
        protected static void initLibraryAbout()
                   throws CalcUnitOutOfRangeException, CalcUnitException {
            if (0 == sLibVersion) {
                String about1 = null;
                String about2 = null;

                CucRtJStaticHack aboutCalcUnit = new CucRtJStaticHack();
                try {
                    aboutCalcUnit.msg = null;
                    about1 = aboutCalcUnit.getInfo(CalcUnitInfoType.IT_ABOUT, false);
                    about2 = aboutCalcUnit.getInfo(CalcUnitInfoType.IT_COMPILE_TIMESTAMP, false);

                    // The IT_CODEVERSION selection must yield a decimal integer. Otherwise
                    // Integer.parseInt throws NumberFormatException, which is not caught here; the
                    // finally block still frees the instance.
                    int libVersion = Integer.parseInt(aboutCalcUnit.getInfo(CalcUnitInfoType.IT_CODEVERSION, false));

                    // Checked after all three getInfo calls so that an error reported by any of
                    // them fails the probe.
                    if (null != aboutCalcUnit.msg) {
                        throw new CalcUnitException(aboutCalcUnit.msg);
                    }

                    // For example, a library reporting 40 fails here because MIN_LIB_VERSION is
                    // 41, and sLibVersion stays zero.
                    if (MIN_LIB_VERSION > libVersion) {
                        throw new CalcUnitException(CONSTRUCTOR_MSG_PREFIX
                               + "has version " + libVersion
                               + " - required is at least version " + MIN_LIB_VERSION);
                    }

                    // Stored before sLibAbout is built because the text embeds sLibVersion.
                    sLibVersion = libVersion;
                    sLibAbout = "CUCRT LIBRARY ABOUT\n"
                        + about1
                        + " - version " + sLibVersion + "\n"
                        + "build timestamp: "+ about2 + "\n";

                    // These package values come from the jar manifest and are null when not
                    // present, so the text can then read "null".
                    String impVersion = CucRtJ.class.getPackage().getImplementationVersion();
                    String impVendor = CucRtJ.class.getPackage().getImplementationVendor();
                    sLibAbout += NAME + ".jar, (c) " + impVendor + " - build " + impVersion;

                } finally {
                    // Frees the probe instance on success and on every exception path.
                    aboutCalcUnit.destroy();
                }
            }
        }
    }

    /**
     * System.loadLibrary maps NAME to the platform's library file name and throws
     * UnsatisfiedLinkError if it cannot be found.
     */
    protected static void init() throws CalcUnitException {
        System.loadLibrary(NAME);
        setLibLoaded();
    }

    protected static void setLibLoaded() throws CalcUnitException {
        // Set before reading the version because the constructor refuses to run otherwise. It
        // stays true only when initLibraryAbout has accepted the library.
        mLibLoaded = true;

        try {
            CucRtJStaticHack.initLibraryAbout();
        } finally {
            // If initLibraryAbout threw on a first load, sLibVersion is still zero, so the gate
            // closes again and constructors keep failing.
            mLibLoaded = 0 != sLibVersion;
        }
    }

    /**
     * Zero until a library has been accepted.
     */
    public static int getLibraryVersion() {
        return sLibVersion;
    }

    public static String getLibraryAbout() {
        return sLibAbout;
    }

    /**
     * Puts the prefix before the first line and after every newline; for example, prefix "# " with
     * "A\nB\n" yields "# A\n# B\n# ". A non-null prefix requires sLibAbout to have been set, or
     * replace throws NullPointerException.
     */
    protected static String getLibraryAbout(CucRtJ rt, String prefix) {
        String ret = sLibAbout;
        if (null != prefix) {
            ret = prefix + sLibAbout.replace("\n", "\n" + prefix);
        }
        return ret;
    }

    /**
     * Subclass hook for messages tagged with a MsgType code.
     */
    protected abstract void errCallback(int msgType, String vref, String text);

    /**
     * Native entry points take the handle explicitly, and the public wrappers below pass
     * mCalcUnit; text crosses as bytes in mCharset.
     */
    private native long createCucRt();
    private native long  copy(long calcUnit);
    private native void  destroy(long calcUnit);

    private native byte[] serialize(long calcUnit);
    private native boolean deSerialize(long calcUnit, byte[] serializedCalcUnit);
    private native boolean open(long calcUnit, byte[] CdxaName);
    private native boolean deserializeMatrixUpdater(long calcUnit, byte[] mu);
    private native boolean deserializeMatrixReader(long calcUnit, byte[] mr);

    private native byte[] getID(long calcUnit);
    private native byte[] getInstanceName(long calcUnit);
    private native int  getVariableCount(long calcUnit);
    private native int  getVariableCountIn(long calcUnit);
    private native int  getVariableCountOut(long calcUnit);
    private native byte[] getInfo(long calcUnit, int selection, boolean inBrackets);
    private native byte[] getVarNameID(long calcUnit, int index);
    private native byte[] getVarName(long calcUnit, int index);
    private native byte[] getVarRangeIDs(long calcUnit, int index);
    private native byte[] getVarRange(long calcUnit, int index);
    private native double getVarRangeMin(long calcUnit, int index);
    private native double getVarRangeMax(long calcUnit, int index);
    private native double getVarNumericalDefault(long calcUnit, int index);
    private native byte[] getVarTextualDefault(long calcUnit, int index);
    private native int  getVarDataType(long calcUnit, int index);
    private native byte[] getValueAsString(long calcUnit, int index);
    private native byte[] getValueString(long calcUnit, int index);
    private native double getValueDouble(long calcUnit, int index);
    private native long getValueTime(long calcUnit, int index);
    private native int getValueU32(long calcUnit, int index);
    private native short getValueU16(long calcUnit, int index);
    private native byte getValueU8(long calcUnit, int index);
    private native boolean isDefault(long calcUnit, int index);
    private native byte[] getMatrixProperties(long calcUnit, int index);
    private native int checkMatrixCompatibility(long calcUnit, byte[] strTarget, byte[] strSource);

    private native void setDefaultValues(long calcUnit);
    private native boolean setValueByString(long calcUnit, int index, byte[] value);
    private native void setValueString(long calcUnit, int index, byte[] value);
    private native void setValueDouble(long calcUnit, int index, double value);
    private native void setValueTime(long calcUnit, int index, long value);
    private native void setValueU32(long calcUnit, int index, int value);
    private native void setValueU16(long calcUnit, int index, short value);
    private native void setValueU8(long calcUnit, int index, byte value);

    /**
     * Throws if called twice, because the first call zeroes the handle; every other
     * handle-checking method then throws as well.
     */
    public void destroy() {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        destroy(mCalcUnit);
        mCalcUnit = INVALID;
    }

    /**
     * Returns the native bytes unchanged, with no charset decoding.
     */
    public byte[] serialize() {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return serialize(mCalcUnit);
    }

    /**
     * The byte array goes to the native side unchanged; the boolean comes from the native call.
     */
    public boolean deSerialize(byte[] serializedCalcUnit) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return deSerialize(mCalcUnit, serializedCalcUnit);
    }

    /**
     * Rejects a null name explicitly before encoding it with mCharset.
     */
    public boolean open(String CdxaName) {
       if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        if (null == CdxaName) {
            throw new NullPointerException(NULL_POINTER_ARGUMENT);
        }
        return open(mCalcUnit, convertString2Bytes(CdxaName));
    }

    /**
     * Same checks as open: a live handle first, then a non-null argument, then encoding with
     * mCharset.
     */
    public boolean deserializeMatrixUpdater(String xmlMu) {
        if (mCalcUnit == INVALID) {
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        if (null == xmlMu) {
            throw new NullPointerException(NULL_POINTER_ARGUMENT);
        }
        return deserializeMatrixUpdater(mCalcUnit, convertString2Bytes(xmlMu));
    }

    public boolean deserializeMatrixReader(String xmlMr) {
        if (mCalcUnit == INVALID) {
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        if (null == xmlMr) {
            throw new NullPointerException(NULL_POINTER_ARGUMENT);
        }
        return deserializeMatrixReader(mCalcUnit, convertString2Bytes(xmlMr));
    }

    public String getID() {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return convertBytes2String(getID(mCalcUnit));
    }

    public String getInstanceName() {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return convertBytes2String(getInstanceName(mCalcUnit));
    }

    public int getVariableCount() {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return getVariableCount(mCalcUnit);
    }

    public int getVariableCountIn() {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return getVariableCountIn(mCalcUnit);
    }

    public int getVariableCountOut() {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return getVariableCountOut(mCalcUnit);
    }

    /**
     * Accepts 0 through 4294967295, then keeps the low 32 bits as an int; for example, 0x80000000
     * is passed as -2147483648 with the same bit pattern.
     */
    public String getInfo(long selection, boolean inBrackets) throws CalcUnitOutOfRangeException {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        if (selection < 0 || selection > U32_MAX) {
            throw new CalcUnitOutOfRangeException("mask " + selection + " out of range");
        }
        return convertBytes2String(getInfo(mCalcUnit, (int)(selection & U32_MAX), inBrackets));
    }

    public String getVarNameID(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return convertBytes2String(getVarNameID(mCalcUnit, index));
    }

    public String getVarName(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return convertBytes2String(getVarName(mCalcUnit, index));
    }

    public String getVarRangeIDs(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return convertBytes2String(getVarRangeIDs(mCalcUnit, index));
    }

    public String getVarRange(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return convertBytes2String(getVarRange(mCalcUnit, index));
    }

    public double getVarRangeMin(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return getVarRangeMin(mCalcUnit, index);
    }

    public double getVarRangeMax(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return getVarRangeMax(mCalcUnit, index);
    }

    public double getVarNumericalDefault(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return getVarNumericalDefault(mCalcUnit, index);
    }

    public String getVarTextualDefault(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return convertBytes2String(getVarTextualDefault(mCalcUnit, index));
    }

    public int getVarDataType(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return getVarDataType(mCalcUnit, index);
    }

    public String getValueAsString(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return convertBytes2String(getValueAsString(mCalcUnit, index));
    }

    public String getValueString(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return convertBytes2String(getValueString(mCalcUnit, index));
    }

    public double getValueDouble(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return getValueDouble(mCalcUnit, index);
    }

    /**
     * The native int is widened without sign; for example, -1 becomes 4294967295.
     */
    public long getValueU32(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return getValueU32(mCalcUnit, index) & U32_MAX;
    }

    /**
     * The short is sign-extended to int and then masked; for example, -1 becomes 65535.
     */
    public int getValueU16(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return getValueU16(mCalcUnit, index) & U16_MAX;
    }

    /**
     * Masking undoes sign extension; for example, byte -1 becomes 255.
     */
    public short getValueU8(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return (short)(getValueU8(mCalcUnit, index) & U8_MAX);
    }

    /**
     * Reads the same U8 value, and any non-zero byte counts as true.
     */
    public boolean getValueBoolean(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return 0 != getValueU8(mCalcUnit, index);
    }

    public long getValueTime(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return getValueTime(mCalcUnit, index);
    }

    public boolean isDefault(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return isDefault(mCalcUnit, index);
    }

    public String getMatrixProperties(int index) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return convertBytes2String(getMatrixProperties(mCalcUnit, index));
    }

    /**
     * There is no explicit null check, so a null string fails with NullPointerException during
     * encoding.
     */
    public int checkMatrixCompatibility(String strTarget, String strSource) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return checkMatrixCompatibility(mCalcUnit, convertString2Bytes(strTarget), convertString2Bytes(strSource));
    }

    public void setDefaultValues() {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        setDefaultValues(mCalcUnit);
    }

    /**
     * The value is encoded with mCharset, and the native call's boolean is returned as it is.
     */
    public boolean setValueByString(int index, String value) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        return setValueByString(mCalcUnit, index, convertString2Bytes(value));
    }

    public void setValueString(int index, String value) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        setValueString(mCalcUnit, index, convertString2Bytes(value));
    }

    public void setValueDouble(int index, double value) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        setValueDouble(mCalcUnit, index, value);
    }

    /**
     * Only 0 through TIME_MAX passes, and the long goes to the native side unchanged.
     */
    public void setValueTime(int index, long value) throws CalcUnitOutOfRangeException {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        if (value < 0 || value > TIME_MAX) {
            throw new CalcUnitOutOfRangeException("value " + value + " out of time range");
        }
        setValueTime(mCalcUnit, index, value);
    }

    /**
     * After the range check, the cast keeps the bit pattern; for example, 4000000000 is passed as
     * int -294967296.
     */
    public void setValueU32(int index, long value) throws CalcUnitOutOfRangeException {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        if (value < 0 || U32_MAX < value) {
            throw new CalcUnitOutOfRangeException("value " + value + " out of 32 bit range");
        }
        setValueU32(mCalcUnit, index, (int)(value & U32_MAX));
    }

    /**
     * For example, 65535 passes the check and is passed as short -1.
     */
    public void setValueU16(int index, int value) throws CalcUnitOutOfRangeException {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        if (value < 0 || U16_MAX < value) {
            throw new CalcUnitOutOfRangeException("value " + value + " out of 16 bit range");
        }
        setValueU16(mCalcUnit, index, (short)(value & U16_MAX));
    }

    /**
     * For example, 200 passes the check and is passed as byte -56.
     */
    public void setValueU8(int index, short value) throws CalcUnitOutOfRangeException {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        if (value < 0 || U8_MAX < value) {
            throw new CalcUnitOutOfRangeException("value " + value + " out of 8 bit range");
        }
        setValueU8(mCalcUnit, index, (byte)(value & U8_MAX));
    }

    /**
     * Writes 1 for true and 0 for false through the U8 setter, matching how getValueBoolean reads
     * the value back.
     */
    public void setValueBoolean(int index, boolean value) {
        if (mCalcUnit == INVALID){
            throw new IllegalStateException(ILLEGAL_STATE_NATIVE_INSTANCE_NULL);
        }
        setValueU8(mCalcUnit, index, value ? U8_TRUE : U8_FALSE);
    }

}

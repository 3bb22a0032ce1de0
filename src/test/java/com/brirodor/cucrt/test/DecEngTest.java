/*
 * Drives DecEng over a nine-variable model: before each test MODEL is loaded and setDefaultValues
 * is called, then a test reads the model's description, sets inputs and reads the outputs computed
 * from them, or serializes, clones, reshapes matrices and switches charsets. The native library is
 * loaded once for the class. Messages the runtime prints to System.err are caught in err by setUp,
 * and tearDown puts the real stream back.
 */
package com.brirodor.cucrt.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brirodor.cucrt.CalcUnit;
import com.brirodor.cucrt.CalcUnitCheckMatrixCompatibility;
import com.brirodor.cucrt.CalcUnitDataType;
import com.brirodor.cucrt.CalcUnitInfoType;
import com.brirodor.cucrt.CalcUnitOutOfRangeException;
import com.brirodor.cucrt.CucRtJ;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The library's jobs, through DecEng on the runtime stand-in. */
public class DecEngTest {
    /**
     * Model text in the runtime's line format: an ID, the instance name, two INFO entries, five
     * input and four output VAR lines, and the shape of matrix M; each output's last field is a
     * formula over the inputs, such as X = A * N.
     */
    private static final String MODEL = "ID|LIQ:net.brirodor.cucrt:1:2\n"
            + "NAME|unit\n"
            + "INFO|8|dev\n"
            + "INFO|256|gen\n"
            + "VAR|in|A|Alpha|1|RA|<0-10;20-30|5||\n"
            + "VAR|in|N|Count|2|||3||\n"
            + "VAR|in|D|Day|6|||||\n"
            + "VAR|in|S|Label|0|||abc||\n"
            + "VAR|in|M|Mat|8|||||\n"
            + "VAR|out|X|Product|1||||A * N|\n"
            + "VAR|out|Q|Ratio|9||||N / A|\n"
            + "VAR|out|B|Flag|10||||A - 5|\n"
            + "VAR|out|E|Next|6||||D + 86400 * N|\n"
            + "MATRIX|M|[2][3]\n";
    /**
     * Variable indexes in the order of the VAR lines in MODEL; reordering MODEL means changing
     * these.
     */
    private static final int A = 0, N = 1, D = 2, S = 3, M = 4, X = 5, Q = 6, B = 7, E = 8;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects what the runtime prints to System.err during a test; runtimeErrorsReachTheCallback
     * reads it.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream systemErr;
    private DecEng unit;

    @BeforeClass
    public static void loadLibrary() throws Exception {
        DecEng.loadLibrary();
    }

    @Before
    public void setUp() throws Exception {
        systemErr = System.err;
        // Auto-flushing stream, so every message is already in err when a test reads it.
        System.setErr(new PrintStream(err, true, "UTF-8"));
        unit = new DecEng();
        // The model is passed as ISO-8859-15 bytes, the unit's default charset (see
        // textsPassInTheUnitsCharset).
        assertTrue(unit.deSerialize(MODEL.getBytes("ISO-8859-15")));
        // Defaults are applied after loading, so every test starts from A = 5, N = 3, S = "abc"
        // and an empty D.
        unit.setDefaultValues();
    }

    @After
    public void tearDown() {
        // Restores the real System.err so later tests and the runner print normally.
        System.setErr(systemErr);
    }

    @Test
    public void libraryTellsItsAboutTextAndVersion() throws Exception {
        // A second load is allowed and changes nothing.
        DecEng.loadLibrary();
        assertEquals(41, DecEng.getLibraryVersion());
        assertEquals(41, unit.getCodeVersion());
        String about = DecEng.getLibraryAbout();
        assertTrue(about, about.startsWith("CUCRT LIBRARY ABOUT\n"));
        assertTrue(about, about.contains(" - version 41\nbuild timestamp: "));
        assertTrue(about, about.contains("\ncucrtj.jar, (c) "));
    }

    @Test
    public void startUpKeepsTheRuntimesErrors() throws Exception {
        // The nested start-up class is private, so it is reached by reflection; its msg field
        // holds the error text the runtime reported.
        Class<?> hack = Class.forName(CucRtJ.class.getName() + "$CucRtJStaticHack");
        Constructor<?> constructor = hack.getDeclaredConstructor();
        constructor.setAccessible(true);
        CucRtJ startUp = (CucRtJ) constructor.newInstance();
        Field msg = hack.getDeclaredField("msg");
        msg.setAccessible(true);
        startUp.getVarName(0); // the empty unit has no variable 0: the runtime reports an error
        assertNotNull(msg.get(startUp));
        // The start-up object owns a runtime unit and is destroyed here.
        startUp.destroy();
    }

    @Test
    public void loadsAModelFromBytesAndFromAFile() throws Exception {
        File file = tmp.newFile("model.mdr");
        Files.write(file.toPath(), MODEL.replace("NAME|unit", "NAME|file").getBytes("ISO-8859-15"));
        // Loading from a file replaces the model, so the instance name becomes "file"; a file that
        // does not exist gives false.
        assertTrue(unit.open(file.getPath()));
        assertEquals("file", unit.getInstanceName());
        assertFalse(unit.open(new File(tmp.getRoot(), "none.mdr").getPath()));

        // Each of these three texts is refused: one with an extra variable, one with type number
        // 11, which has no type name, and one whose default fields are one field short.
        assertFalse(unit.deSerialize((MODEL + "VAR|in|Z|Zeta|1|||||\n").getBytes()));
        assertFalse(unit.deSerialize(MODEL.replace("VAR|in|M|Mat|8", "VAR|in|M|Mat|11").getBytes()));
        assertFalse(unit.deSerialize(MODEL.replace("|abc||", "|abc|").getBytes()));
        // The refused loads leave the model from the file as it was, still with nine variables.
        assertEquals("file", unit.getInstanceName());
        assertEquals(9, unit.getVariableCount());
    }

    @Test
    public void describesTheModel() throws Exception {
        assertEquals("LIQ:net.brirodor.cucrt:1:2", unit.getID());
        assertEquals("unit", unit.getInstanceName());
        assertEquals(9, unit.getVariableCount());
        assertEquals(5, unit.getVariableCountIn());
        assertEquals(4, unit.getVariableCountOut());
        assertEquals("Q", unit.getVarNameID(Q));
        assertEquals("Alpha", unit.getVarName(A));
        assertEquals(CalcUnitDataType.DT_U8, unit.getVarDataType(Q));
        assertEquals("RA", unit.getVarRangeIDs(A));
        assertEquals("<0-10;20-30", unit.getVarRange(A));
        assertEquals(0.0, unit.getVarRangeMin(A), 0);
        assertEquals(30.0, unit.getVarRangeMax(A), 0);
        // A variable without a range reports Double.MIN_VALUE and Double.MAX_VALUE as its bounds;
        // MIN_VALUE is the smallest positive double, not a negative one.
        assertEquals(Double.MIN_VALUE, unit.getVarRangeMin(N), 0);
        assertEquals(Double.MAX_VALUE, unit.getVarRangeMax(N), 0);
        assertEquals("abc", unit.getVarTextualDefault(S));
        // D has no default in MODEL and reads as empty text; a text variable has a numerical
        // default of 0.
        assertEquals("", unit.getVarTextualDefault(D));
        assertEquals(3.0, unit.getVarNumericalDefault(N), 0);
        assertEquals(0.0, unit.getVarNumericalDefault(S), 0);
        // Info types are bit flags that can be ORed; with true each value is put in square
        // brackets and the values are joined by a space.
        assertEquals("[dev] [gen]", unit.getInfo(
                CalcUnitInfoType.IT_DEVELOPER_NAME | CalcUnitInfoType.IT_BRIRODOR_REL, true));
        assertEquals("41", unit.getInfo(CalcUnitInfoType.IT_CODEVERSION, false));
        // The model has no INFO line for the developer date, so the unknown marker comes back.
        assertEquals(CalcUnitInfoType.RETURN_UNKNOWN, unit.getInfo(CalcUnitInfoType.IT_DEVELOPER_DATE, false));
        assertTrue(unit.toString(), unit.toString().contains("] [41] [dev] [gen] ["));
    }

    @Test
    public void computesOutputsFromInputs() throws Exception {
        // Defaults: X = A * N = 5 * 3 = 15; Q = N / A = 3 / 5 = 0.6 reads as the U8 value 1; B = A
        // - 5 = 0 is false; E is empty because D has no value.
        assertEquals("15", unit.getValueAsString(X));
        assertEquals(1, unit.getValueU8(Q));
        assertFalse(unit.getValueBoolean(B));
        assertEquals("", unit.getValueAsString(E));
        assertTrue(unit.isDefault(A) && unit.isDefault(D));

        assertTrue(unit.setValueByString(A, "2.5"));
        assertTrue(unit.setValueByString(D, "2024-01-30"));
        assertFalse(unit.isDefault(A));
        // With A = 2.5: X = 7.5, which getValueString shows with six decimals; Q = 3 / 2.5 = 1.2
        // reads as 1; B = -2.5 is true; E = 2024-01-30 plus 86400 * 3 seconds, that is 2024-02-02,
        // or 1706832000 seconds since the epoch.
        assertEquals("7.500000", unit.getValueString(X));
        assertEquals(1, unit.getValueU8(Q));
        assertTrue(unit.getValueBoolean(B));
        assertEquals("2024-02-02", unit.getValueAsString(E));
        assertEquals(1706832000L, unit.getValueTime(E));

        // 15 lies in the gap of A's range <0-10;20-30, and 1.5 is refused for N; both setters
        // return false and keep the old value.
        assertFalse(unit.setValueByString(A, "15"));
        assertFalse(unit.setValueByString(N, "1.5"));
        assertEquals(2.5, unit.getValueDouble(A), 0);

        // Time values are seconds since the epoch: 86400 is 1970-01-02.
        unit.setValueTime(D, 86400);
        assertEquals("1970-01-02", unit.getValueString(D));
        // With A = 0 the ratio N / A has no value, so Q reads as empty.
        unit.setValueDouble(A, 0);
        assertEquals("", unit.getValueAsString(Q));
        // Resetting the defaults brings back A = 5 and X = 15.
        unit.setDefaultValues();
        assertTrue(unit.isDefault(A));
        assertEquals("15", unit.getValueAsString(X));
    }

    @Test
    public void typedValuesKeepTheirUnsignedRange() throws Exception {
        unit.setValueU32(N, CalcUnit.U32_MAX);
        assertEquals(CalcUnit.U32_MAX, unit.getValueU32(N));
        unit.setValueU16(N, CalcUnit.U16_MAX);
        assertEquals(CalcUnit.U16_MAX, unit.getValueU16(N));
        unit.setValueU8(Q, CalcUnit.U8_MAX);
        assertEquals(CalcUnit.U8_MAX, unit.getValueU8(Q));
        unit.setValueBoolean(B, true);
        assertTrue(unit.getValueBoolean(B));

        // One below 0 or one above a type's maximum throws CalcUnitOutOfRangeException instead of
        // wrapping round; getInfo also checks its flags against 0 to IT_ALL.
        assertThrows(CalcUnitOutOfRangeException.class, () -> unit.setValueU32(N, -1));
        assertThrows(CalcUnitOutOfRangeException.class, () -> unit.setValueU32(N, CalcUnit.U32_MAX + 1));
        assertThrows(CalcUnitOutOfRangeException.class, () -> unit.setValueU16(N, CalcUnit.U16_MAX + 1));
        assertThrows(CalcUnitOutOfRangeException.class, () -> unit.setValueU8(Q, (short) (CalcUnit.U8_MAX + 1)));
        assertThrows(CalcUnitOutOfRangeException.class, () -> unit.setValueTime(D, -1));
        assertThrows(CalcUnitOutOfRangeException.class, () -> unit.setValueTime(D, CalcUnit.TIME_MAX + 1));
        assertThrows(CalcUnitOutOfRangeException.class, () -> unit.getInfo(-1, false));
        assertThrows(CalcUnitOutOfRangeException.class, () -> unit.getInfo(CalcUnitInfoType.IT_ALL + 1, false));
        // The refused U8 write left Q at its earlier maximum.
        assertEquals(CalcUnit.U8_MAX, unit.getValueU8(Q));
    }

    @Test
    public void serializesClonesAndDestroys() throws Exception {
        // 0.1 + 0.2 is not exactly 0.3, so exact equality after the copy shows that no digits were
        // lost.
        unit.setValueDouble(A, 0.1 + 0.2);
        unit.setValueByString(S, "x y");
        byte[] bytes = unit.serialize();
        DecEng copy = new DecEng();
        assertTrue(copy.deSerialize(bytes));
        // A copy serializes to the same bytes as its source.
        assertArrayEquals(bytes, copy.serialize());
        assertEquals(0.1 + 0.2, copy.getValueDouble(A), 0);
        for (int i = 0; i < unit.getVariableCount(); i++) {
            assertEquals(unit.getValueAsString(i), copy.getValueAsString(i));
        }

        DecEng clone = (DecEng) unit.clone();
        assertTrue(unit.equals(unit));
        // A clone is a separate unit: it is not equal to its source, and setting A = 3 in it
        // leaves the source's A alone while the clone's X becomes 3 * 3 = 9.
        assertFalse(clone.equals(unit));
        clone.setValueByString(A, "3");
        assertEquals(0.1 + 0.2, unit.getValueDouble(A), 0);
        assertEquals("9", clone.getValueAsString(X));
        clone.destroy();
        // After destroy, calls on the unit throw IllegalStateException, a second destroy included.
        assertThrows(IllegalStateException.class, () -> clone.getID());
        assertThrows(IllegalStateException.class, () -> clone.destroy());
    }

    @Test
    public void matrices() throws Exception {
        assertEquals("[2][3]", unit.getMatrixProperties(M));
        // A variable that is not a matrix has empty properties.
        assertEquals("", unit.getMatrixProperties(A));
        assertEquals(CalcUnitCheckMatrixCompatibility.MC_OK, unit.checkMatrixCompatibility("[2][3]", "[2][3]"));
        // Two one-dimension shapes of different sizes are compatible; two-dimension shapes whose
        // second sizes differ, or shapes with different dimension counts, fail; an empty first
        // shape gives MC_OK_MODIFIED and the malformed "[2" fails.
        assertEquals(CalcUnitCheckMatrixCompatibility.MC_OK, unit.checkMatrixCompatibility("[2]", "[4]"));
        assertEquals(CalcUnitCheckMatrixCompatibility.MC_FAILED, unit.checkMatrixCompatibility("[2][3]", "[2][4]"));
        assertEquals(CalcUnitCheckMatrixCompatibility.MC_FAILED, unit.checkMatrixCompatibility("[2]", "[2][4]"));
        assertEquals(CalcUnitCheckMatrixCompatibility.MC_OK_MODIFIED, unit.checkMatrixCompatibility("", "[2]"));
        assertEquals(CalcUnitCheckMatrixCompatibility.MC_FAILED, unit.checkMatrixCompatibility("[2", ""));
        assertEquals("MC_OK_MODIFIED", CalcUnitCheckMatrixCompatibility.getMatrixCompatibility(1));
        assertEquals("MC_FAILED", CalcUnitCheckMatrixCompatibility.getMatrixCompatibility(7));

        // The reader finds the matrix element inside an enclosing element and sets M's shape to
        // [4]; a matrix element for the non-matrix variable A is refused.
        assertTrue(unit.deserializeMatrixReader("<r><matrix id=\"M\" properties=\"[4]\"/></r>"));
        assertEquals("[4]", unit.getMatrixProperties(M));
        assertFalse(unit.deserializeMatrixReader("<matrix id=\"A\" properties=\"[4]\"/>"));
        // The updater takes the element's text as the matrix values; an id that is not a matrix,
        // or an element with no values, is refused.
        assertTrue(unit.deserializeMatrixUpdater("<matrix id=\"M\">1 2 3 4</matrix>"));
        assertEquals("1 2 3 4", unit.getValueString(M));
        assertFalse(unit.deserializeMatrixUpdater("<matrix id=\"X\">1</matrix>"));
        assertFalse(unit.deserializeMatrixUpdater("<matrix id=\"M\" properties=\"[4]\"/>"));
    }

    @Test
    public void textsPassInTheUnitsCharset() throws Exception {
        // Texts cross to and from the runtime in this charset; ISO-8859-15 has the euro sign, so
        // it survives the round trip and shows in the serialized bytes.
        assertEquals("ISO-8859-15", unit.getCharset());
        unit.setValueByString(S, "5 €");
        assertEquals("5 €", unit.getValueString(S));
        assertTrue(new String(unit.serialize(), "ISO-8859-15").contains("|5 €\n"));
        unit.setCharset("UTF-8");
        // An unknown charset name throws IllegalArgumentException and keeps the charset set before
        // it.
        assertThrows(IllegalArgumentException.class, () -> unit.setCharset("no-such-charset"));
        assertEquals("UTF-8", unit.getCharset());
        unit.setValueByString(S, "5 €");
        assertTrue(new String(unit.serialize(), "UTF-8").contains("|5 €\n"));
    }

    @Test
    public void runtimeErrorsReachTheCallback() throws Exception {
        // Each of these four calls makes the runtime report a message that reaches System.err as
        // "CU-Error:" or "CU-Warning:" with the variable id, or the instance name for a bad index:
        // text that is not a number for N, variable 99, A = 50 outside its range, and A = 0
        // leaving Q without a value.
        assertFalse(unit.setValueByString(N, "x"));
        unit.getVarName(99);
        unit.setValueDouble(A, 50);
        unit.setValueDouble(A, 0);
        String printed = err.toString("UTF-8");
        assertTrue(printed, printed.contains("CU-Error: N\n"));
        assertTrue(printed, printed.contains("CU-Error: unit\n"));
        assertTrue(printed, printed.contains("CU-Warning: A\n"));
        assertTrue(printed, printed.contains("CU-Error: Q\n"));
    }

    @Test
    public void dataTypesHaveNames() {
        assertEquals("DT_U16CAT", CalcUnitDataType.getTypeName(CalcUnitDataType.DT_U16CAT));
        // 11 has no name of its own and maps to DT_UNKNOWN; every variable in MODEL must have a
        // known type.
        assertEquals("DT_UNKNOWN", CalcUnitDataType.getTypeName(11));
        for (int i = 0; i < unit.getVariableCount(); i++) {
            assertFalse(CalcUnitDataType.getTypeName(unit.getVarDataType(i)).equals("DT_UNKNOWN"));
        }
    }
}

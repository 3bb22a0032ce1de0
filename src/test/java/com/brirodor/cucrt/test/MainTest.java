/*
 * Runs the test program Main on the example model and csv from stubs, each time in a java process
 * of its own, and checks what it prints, including the last line "ExitCode: n": 0 when everything
 * matches, 1 for wrong csv values, -1 for usage and bad input. A few private static helpers of
 * Main are also called directly by reflection. runJava is shared with CreateManifestTest.
 */
package com.brirodor.cucrt.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The test program's jobs, each run as its users run it: a java process of its own. */
public class MainTest {
    /**
     * Both paths are relative to the working folder, which run sets to the current one.
     */
    private static final String MDR = "stubs/example.mdr";
    private static final String CSV = "stubs/example.csv";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs a class of the project in a java process of its own in dir; returns what it printed. */
    public static String runJava(File dir, String classPath, String... args) throws Exception {
        // Uses the same java as the running JVM and looks up the native library in target.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.library.path=" + new File("target").getAbsolutePath(), "-cp", classPath));
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("out", ".txt");
        try {
            // Standard error is merged into the output, so error messages land in the returned
            // text in the order they were printed; waitFor blocks until the process ends, and its
            // exit status is not read.
            new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out)
                    .start().waitFor();
            return new String(Files.readAllBytes(out.toPath()), "UTF-8");
        } finally {
            // The temporary file is removed even when starting or reading fails.
            out.delete();
        }
    }

    private static String run(String... args) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList(Main.class.getName()));
        all.addAll(Arrays.asList(args));
        return runJava(new File("."), new File("target/classes").getAbsolutePath(),
                all.toArray(new String[0]));
    }

    private File write(String name, String text, String charset) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(charset));
        return f;
    }

    private String exampleCsv() throws Exception {
        // ISO-8859-1 maps each byte to one char, so the csv text can be edited with replace and
        // written back byte for byte.
        return new String(Files.readAllBytes(new File(CSV).toPath()), "ISO-8859-1");
    }

    /**
     * Calls a private static method of Main and unwraps the exception thrown inside it, so tests
     * see that exception and its message.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Main.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private static String[] parse(String line) throws Exception {
        return (String[]) call("parseCsvLine", new Class<?>[] {String.class}, line);
    }

    private static boolean isEqual(double a, double b) throws Exception {
        return (Boolean) call("isEqual", new Class<?>[] {double.class, double.class}, a, b);
    }

    @Test
    public void computationTestMatchesTheExampleAndReportsAMismatch() throws Exception {
        String out = run(MDR, CSV);
        assertTrue(out, out.contains("CUCRT LIBRARY ABOUT"));
        assertTrue(out, out.contains("developed by:     Example Developer at 2013-05-02"));
        assertTrue(out, out.contains("| o |   6 | MULTI              | Multiple           | BOO|"));
        assertTrue(out, out.contains("COMPUTATION TEST 'LIQ:net.brirodor.cucrt:140808:14040.demo'"));
        assertTrue(out, out.contains("SUMMARY\nRecords: 3\nErrors: 0\n"));
        assertTrue(out, out.endsWith("ExitCode: 0\n"));

        File csv = write("wrong.csv", exampleCsv().replace("2023-12-31,1,100,", "2023-12-31,1,101,"),
                "ISO-8859-1");
        out = run(MDR, csv.getPath());
        assertTrue(out, out.contains("  line: 1 - calcunit output (DBL) 'Total' doesn't match csv values"));
        assertTrue(out, out.contains("Errors: 2 in 1/3"));
        assertTrue(out, out.endsWith("ExitCode: 1\n"));
    }

    @Test
    public void stressLoopPrintsItsProgress() throws Exception {
        String out = run("-S2", MDR, CSV);
        assertTrue(out, out.contains("PROOF OF CONCEPT -- EXPERIMENTAL -- NOT READY YET"));
        // Expects a progress line of four numbers, the last one 0.
        assertTrue(out, out.matches("(?s).*\n\\d+ [0-9.E]+ \\d+ 0\n.*"));
        assertTrue(out, out.endsWith("ExitCode: 0\n"));
    }

    @Test
    public void writesTheQaDataFile() throws Exception {
        File qa = new File(tmp.getRoot(), "qa.txt");
        // The option's value follows -q directly, with no space.
        run("-q" + qa.getPath(), MDR, CSV);
        List<String> lines = Files.readAllLines(qa.toPath(), Charset.forName("US-ASCII"));
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("Application Release=version 41",
                "VariableCountInput=4", "VariableCountOutput=4", "VariableCountTotal=8", "Records=3")));
    }

    @Test
    public void encodingsOfTheCsvFileAndOfTheRuntimeAreSetApart() throws Exception {
        String mdr = new String(Files.readAllBytes(new File(MDR).toPath()), "ISO-8859-1");
        File mdrUtf8 = write("utf8.mdr", mdr.replace("|Days|", "|Länge|"), "UTF-8");
        File csvUtf8 = write("utf8.csv", exampleCsv().replace(",Days,", ",Länge,"), "UTF-8");
        String m = mdrUtf8.getPath();
        String c = csvUtf8.getPath();
        // With both options set to UTF-8 the names agree; with -e alone the model's name comes out
        // as 'LÃ€nge', its UTF-8 bytes read one per character, so no column matches; -x alone
        // fails as well.
        assertTrue(run("-eUTF-8", "-xUTF-8", m, c).endsWith("ExitCode: 0\n"));
        String out = run("-eUTF-8", m, c);
        assertTrue(out, out.contains("Error: Missing column names in the csv file, at least for 'LÃ€nge'."));
        assertTrue(out, out.endsWith("ExitCode: -1\n"));
        assertTrue(run("-xUTF-8", m, c).endsWith("ExitCode: -1\n"));
    }

    @Test
    public void usageAndBadInputEndWithMinusOne() throws Exception {
        String out = run("-?", MDR, CSV);
        assertTrue(out, out.contains("usage:\n  java -jar cucrtj.jar [options] [parameter]"));
        assertTrue(out, out.endsWith("ExitCode: -1\n"));
        out = run(MDR);
        assertTrue(out, out.contains("usage:") && out.endsWith("ExitCode: -1\n"));

        out = run("missing.mdr", CSV);
        assertTrue(out, out.contains("MDR-File 'missing.mdr' not found"));
        assertTrue(out, out.endsWith("ExitCode: -1\n"));

        // Renaming the column Weeks leaves that variable without a column.
        File noColumn = write("nocol.csv", exampleCsv().replace(",Weeks", ",Months"), "ISO-8859-1");
        out = run(MDR, noColumn.getPath());
        assertTrue(out, out.contains("Error: Missing column names in the csv file, at least for 'Weeks'."));
        assertTrue(out, out.endsWith("ExitCode: -1\n"));

        // Dropping the last value of a row makes that row shorter than the header.
        File shortRow = write("short.csv", exampleCsv().replace(",0,0\n", ",0\n"), "ISO-8859-1");
        out = run(MDR, shortRow.getPath());
        assertTrue(out, out.contains("Error: Line 3 contains 7 values"));
        assertTrue(out, out.endsWith("ExitCode: -1\n"));
    }

    @Test
    public void csvFieldsAreSplitWithQuotes() throws Exception {
        // A doubled quote inside a quoted field stands for one quote; unquoted fields are trimmed
        // while quoted ones keep their spaces; trailing commas give empty fields, and an empty
        // line gives one empty field.
        assertArrayEquals(new String[] {"a", "b\"c", "d"}, parse("a,\"b\"\"c\",d"));
        assertArrayEquals(new String[] {"a", " b "}, parse(" a ,\" b \""));
        assertArrayEquals(new String[] {"x", "", ""}, parse("x,,"));
        assertArrayEquals(new String[] {"a,b", "c"}, parse("\"a,b\",c"));
        assertArrayEquals(new String[] {""}, parse(""));
    }

    @Test
    public void columnsAreMatchedByGuiName() throws Exception {
        // match returns, for each name in mGuiName order, the index of the column with exactly
        // that name: "In" is column 2 and "Out" is column 0.
        VarDef def = new VarDef(1, 1);
        def.mGuiName[0] = "In";
        def.mGuiName[1] = "Out";
        Class<?>[] types = {String[].class, VarDef.class};
        int[] map = (int[]) call("match", types, new String[] {"Out", "x", "In"}, def);
        assertArrayEquals(new int[] {2, 0}, map);
        // A name found twice is ambiguous; the match is case-sensitive, so "in" does not find
        // "In".
        assertEquals("Error: Ambiguous column names in the csv file, at least for 'In'.", assertThrows(
                Exception.class, () -> call("match", types, new String[] {"In", "Out", "In"}, def)).getMessage());
        assertEquals("Error: Missing column names in the csv file, at least for 'In'.", assertThrows(
                Exception.class, () -> call("match", types, new String[] {"in", "Out"}, def)).getMessage());
    }

    @Test
    public void doublesCompareRelatively() throws Exception {
        // The next double above 3.0 counts as equal, but 1.0000000000000004, two steps above 1.0,
        // does not, so the tolerance scales with the size of the numbers; -0.0 equals 0.0, while
        // 1e-300 differs from 0.0, so there is no absolute tolerance; opposite signs and NaN are
        // not equal here.
        assertTrue(isEqual(3.0, 3.0000000000000004));
        assertFalse(isEqual(1.0, 1.0000000000000004));
        assertTrue(isEqual(-0.0, 0.0));
        assertFalse(isEqual(1e-300, 0.0));
        assertFalse(isEqual(-2.0, 2.0));
        assertFalse(isEqual(1.0, Double.NaN));
        assertFalse(isEqual(Double.NaN, 0.0));
    }
}

/*
 * Loads a calculation unit from an MDR file and checks it against a CSV file of expected results.
 * The CSV header names one column per unit variable. Each data row's input columns are fed to the
 * unit, and the computed outputs are compared with the row's output columns. main calls startTest,
 * which runs initConfig, then readMdrFile, then openCsvFile, then match, and then either
 * runCsvTest once or runCsvTestEndless for a timed loop. Option values and the unit live in static
 * fields, and readMdrFile must set mCalcUnit before any method that calls it runs. Mismatch counts
 * go into a QualityAssuranceData that is printed and can be written to a file.
 */
package com.brirodor.cucrt.test;

import com.brirodor.cucrt.CalcUnit;
import com.brirodor.cucrt.CalcUnitDataType;
import com.brirodor.cucrt.CalcUnitInfoType;
import com.brirodor.cucrt.CalcUnitOutOfRangeException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Main {
    /**
     * Padding source for align; a LEFT or CENTER request only works while the width fits within
     * the text plus this run of spaces.
     */
    private static final String FILL = "                                                                                ";
    /**
     * Options are the second character after this sign, with the value attached directly, e.g.
     * "-S10" or "-eUTF-8".
     */
    private static final char OPTION_SIGN     = '-';
    private static final char OPTION_ENCODING = 'e';
    private static final char OPTION_CUCRT_ENC = 'x';
    private static final char OPTION_QA_DATA = 'q';
    private static final char OPTION_TIME     = 'S';
    private static final char OPTION_ABOUT    = '?';

    /**
     * Alignment modes understood by align; any other value returns the text unchanged.
     */
    private static final int LEFT   = 1;
    private static final int CENTER = 2;
    private static final int RIGHT  = 3;

    /**
     * Separator and quote characters that parseCsvLine reads through mSepChar and mWrapChar; no
     * command line option changes them.
     */
    private static final char DEF_SEP_CHAR = ',';
    private static final char DEF_WRAP_CHAR = '"';
    private static final int DEF_TIME = 1;    // default stress test time in seconds

    /**
     * Defaults for mFileEncoding and mCucrtEncoding, which the -e and -x options can replace.
     */
    private static final String FILE_ENCODING    = "ISO-8859-1";
    private static final String CUCRT_ENCODING   = "ISO-8859-15";

    private static char mSepChar = DEF_SEP_CHAR;
    private static char mWrapChar = DEF_WRAP_CHAR;

    /**
     * Set by readMdrFile, even on some failure paths; getInfo, runCsvTest and
     * getTimeByCucConversion all call it and need it assigned first.
     */
    private static CalcUnit mCalcUnit = null;
    private static String mFileEncoding = FILE_ENCODING; // CSV file character encoding
    private static String mCucrtEncoding = CUCRT_ENCODING; // native cucrt character encoding
    /**
     * Null means no QA file is written; set by -q.
     */
    private static String mFileNameQAData = null;
    private static boolean mVerbose = true;
    /**
     * Values of 1 or less select a single runCsvTest in startTest; larger values select the timed
     * stress loop.
     */
    private static int  mStressTime = DEF_TIME; // time in seconds 

    /**
     * Used by the two-argument isEqual as a relative tolerance on the ratio of two doubles.
     */
    private static final double DBL_EPSILON = 2.2204460492503131e-016; /* smallest such that 1.0+DBL_EPSILON != 1.0 */

    /**
     * Scientific format with exactly three fraction digits, e.g. 1500 prints as "1.500E3"; used
     * for the range columns of the info table.
     */
    private static final DecimalFormat DF = new DecimalFormat("0.000E0");

    /**
     * Holds the counts from the most recent runCsvTest call, which printSummary prints and
     * writeFile partly writes out.
     */
    private static class QualityAssuranceData {
    	private int  mInputs;
    	private int  mOutputs;
    	private int  mTotal;
    	/**
    	 * mRecords counts data rows, mErrorRecords counts rows with at least one mismatch, and
    	 * mErrors counts every mismatched output in every pass.
    	 */
    	private long mRecords;
    	private long mErrorRecords;
    	private long mErrors;
    	
    	public QualityAssuranceData() {
    		setDefaults();
    	}
    	
    	public void setDefaults() {
    		mInputs = 0;
    		mOutputs = 0;
        	mTotal = 0;
        	mRecords = 0; 
        	mErrorRecords = 0;
        	mErrors = 0;
    	}
    	
    	/**
    	 * Replaces the previous values instead of adding to them, so after the stress loop only
    	 * the last run's counts remain.
    	 */
    	public void setData(VarDef pVarDef, int pRecords, long pErrorRecords, long pErrors) {
    		mInputs = pVarDef.mInCount;
    		mOutputs = pVarDef.mOutCount;
    		mTotal = pVarDef.mTotal;
    		mRecords = pRecords;
    		mErrorRecords = pErrorRecords;
    		mErrors = pErrors;
    	}
    	
    	/**
    	 * Writes key=value lines in US-ASCII; the writer is closed in the finally block even when
    	 * a write fails.
    	 */
    	public void writeFile(String pFileName) throws IOException {
    		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pFileName), "US-ASCII"));
    		try {
    			final String s = "=";
    			String sJavaVersion = System.getProperty("java.version");
    			String sArchitecture = System.getProperty("os.arch");
    			String sLibraryVersion = "version " + DecEng.getLibraryVersion();
    			
    			writer.write("Java Version" + s + sJavaVersion + "\n");
    			writer.write("Application Architecture" + s + sArchitecture + "\n");
    			writer.write("Application Release" + s + sLibraryVersion + "\n");
    			writer.write("VariableCountInput" + s + mInputs + "\n");
    			writer.write("VariableCountOutput" + s + mOutputs + "\n");
    			writer.write("VariableCountTotal" + s + mTotal + "\n");
    			writer.write("Records" + s + mRecords + "\n");
    		} finally {
    			writer.close();
    		}
    	}
    	
    	/**
    	 * Prints the record count; when some rows failed it prints, e.g., "Errors: 5 in 2/10" for
    	 * 5 mismatched outputs spread over 2 of 10 rows.
    	 */
    	public void printSummary() {
    		System.out.println("\nSUMMARY");
    		System.out.println("Records: " + mRecords);
    		if (mErrorRecords == 0) {
    			System.out.println("Errors: " + mErrorRecords);
    		} else {
    			System.out.println("Errors: " + mErrors + " in " + mErrorRecords + "/" + mRecords);        			
    		}
    	}
    }
    
    /**
     * Positional parameters gathered by initConfig: the first non-option argument is the MDR file,
     * the second is the CSV file.
     */
    private static class Config {
        private String mMdrFile = null;
        private String mCsvFile = null;
    }
    
    /** Standard Constructor
     * 
     * private to prevent instantiation
     * 
     */
    private Main() {}

    // OUTPUT the usage statement
    private static void usage() {
        // Shown by startTest whenever either file name is missing, which includes the -? option
        // because it clears the MDR name.
        System.out.println("usage:\n  java -jar cucrtj.jar [options] [parameter]\n\n  options:\n" +
                        "  --------\n" +
                        "    -S<sec>:  Sets the length of time for a computation stress test (default " + DEF_TIME+ ")\n" +
                        "    -e<enc>:  CSV-File character encoding (default " + FILE_ENCODING + ")\n" +
                        "    -x<enc>:  native cucrt character encoding (default " + CUCRT_ENCODING + ")\n" +
                        "    -q< file>: write QA data into the specified file (default off)\n" +
                        "    -?:       show this help\n" + 
                        "\n" +
                        "  parameter:\n" +
                        "  ----------\n" +
                        "    <MDR-File>: MDR-File (required)\n" +
                        "    <CSV-File>: CSV-File (required)\n"
        );
    }
    
    /**
     * Trims surrounding whitespace and turns an empty result into null, e.g. "  UTF-8 " gives
     * "UTF-8" and "   " gives null; a null input stays null.
     */
    private static String trim2Null(String pText) {
        if (pText != null) {
            pText = pText.trim();
            if (pText.length() <= 0) {
                pText = null;
            }
        }
        return pText;
    }
    
    // SET program options
    private static void initConfig(Config pConfig, String args[]) {
        // Starts from the values already in the Config, so positional arguments only fill slots
        // that are still empty.
        String mdrFile = pConfig.mMdrFile;
        String csvFile = pConfig.mCsvFile;
        try {
            if (args != null) {
                for(int i=0; i < args.length; i++) {
                    // Arguments shorter than two characters are skipped, so a lone "-" or a
                    // one-character file name is ignored.
                    if (args[i] != null && args[i].length() > 1) {
                        if (args[i].charAt(0) == OPTION_SIGN) {
                            switch(args[i].charAt(1)) {
                                case OPTION_CUCRT_ENC:
                                    {
                                    	// An empty value after -x or -e keeps the previous
                                    	// encoding rather than clearing it.
                                    	String sCorrect = trim2Null(args[i].substring(2));
                                    	if (sCorrect != null) {
                                    		mCucrtEncoding = sCorrect;
                                    	}
                                    }
                                    break;
                                case OPTION_ENCODING:
                                    {
                                    	String sCorrect = trim2Null(args[i].substring(2));
                                    	if (sCorrect != null) {
                                    		mFileEncoding = sCorrect;
                                    	}
                                    }
                                    break;
                                case OPTION_QA_DATA:
                                    // Unlike the encoding options, an empty -q value sets the name
                                    // back to null, which turns QA output off.
                                    mFileNameQAData = trim2Null(args[i].substring(2));
                                    break;
                                case OPTION_TIME:
                                    // A non-numeric value throws here. The empty catch below then
                                    // ends argument processing, so later arguments are not read,
                                    // but the file names gathered so far are still stored.
                                    mStressTime = Integer.parseInt(args[i].substring(2));
                                    break;
                                case OPTION_ABOUT:
                                    // Clearing the MDR name and jumping past the last argument
                                    // makes startTest print usage, whatever else was given.
                                    mdrFile = null;
                                    i = args.length; // exit loop
                                    break;
                                default:
                                    System.out.println("unknown option: " + args[i] + " ignored");
                                    break;
                            }
                        } else {
                            // A third or later non-option argument is ignored once both names are
                            // set.
                            if (mdrFile == null) {
                                mdrFile = args[i];
                            } else if (csvFile == null) {
                                csvFile = args[i];
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
        // Stored after the try block, so names gathered before a failure in the loop are kept.
        pConfig.mMdrFile = mdrFile;
        pConfig.mCsvFile = csvFile;
    }
    
    // get VarDef string
    private static String getType(int pDataType, int pRow) {
        // Gives each data type code a three-letter tag that fits the four-character Type column of
        // getInfo; unknown codes show as "???".
        String type = "???";
        
        switch (pDataType) {
        case CalcUnitDataType.DT_STRING: type = "STR"; break;
        case CalcUnitDataType.DT_DOUBLE: type = "DBL"; break;
        case CalcUnitDataType.DT_U32: type = "U32"; break;
        case CalcUnitDataType.DT_U16: type = "U16"; break;
        case CalcUnitDataType.DT_U16CAT: type = "CAT"; break;
        case CalcUnitDataType.DT_TIME: type = "TIM"; break;
        case CalcUnitDataType.DT_DATE: type = "DAT"; break;
        case CalcUnitDataType.DT_DATETIME: type = "DTM"; break;
        case CalcUnitDataType.DT_MATRIX: type = "MAT"; break;
        case CalcUnitDataType.DT_U8: type = "U08"; break;
        case CalcUnitDataType.DT_BOOL: type = "BOO"; break;
        }
        
        return type;
    }

    // Align
    private static String align(String pString, int pWidth, int pAlign) {

        // LEFT pads with spaces or truncates to the width. CENTER prefixes half of the spare room
        // and then left-aligns, e.g. "GUI Name" (8 chars) in 18 gets 5 leading spaces. RIGHT keeps
        // the last pWidth characters of the padded text.
        switch(pAlign) {
        case LEFT:
            pString = (pString + FILL).substring(0, pWidth);
            break;
        case CENTER:
            {
                // Concatenating with "" makes a null argument measure as the four characters of
                // "null" instead of throwing.
                int width = pWidth - ("" + pString).length();
                if (width > 0) {
                    String left = FILL.substring(0, width / 2);
                    pString = left + pString;
                }
            }
            pString = (pString  + FILL).substring(0, pWidth);
            break;
        case RIGHT:
            // For align("7", 3, RIGHT) the start index is the padding length minus 2, which yields
            // "  7". Text longer than the width comes back whole, because the start index is
            // capped at the padding length.
            pString = (FILL + pString).substring(Math.min(FILL.length(), (FILL + pString).length() - pWidth));
            break;
        }
        
        return pString;
    }
    
    // GET info
    private static String getInfo(long pItem) {
        // Any failure in the unit yields an empty string, so one missing info item does not stop
        // the header from printing.
        String info = "";
        try {
            info = mCalcUnit.getInfo(pItem, false);
        } catch (Throwable t) {
        }
        return info;
    }

    // GET info
    private static String getInfo(VarDef pVarDef) {
        // Builds a header block and then a table with one row per variable; indices below mInCount
        // are marked 'i' and the rest 'o'.
        StringBuffer info = new StringBuffer();
        String line = "+---+-----+--------------------+--------------------+----+---------------------\n";
        
        info.append("INFO\n" +
                        align("generated with:", 17, LEFT) + " " + getInfo(CalcUnitInfoType.IT_BRIRODOR_REL) + " - " + getInfo(CalcUnitInfoType.IT_BRIRODOR_LIC) + "\n" +
                        align("developed by:", 17, LEFT) + " " + getInfo(CalcUnitInfoType.IT_DEVELOPER_NAME) + " at " + getInfo(CalcUnitInfoType.IT_DEVELOPER_DATE) + "\n" +
                        align("instance name:", 17, LEFT) + " " + mCalcUnit.getInstanceName() + "\n" +
                        align("variable count:", 17, LEFT) + " " + pVarDef.mInCount + " + " + pVarDef.mOutCount + " = " + pVarDef.mTotal + "\n" +
                        "\n" + line + 
                    "|i/o| Idx | " + align("Technical ID",18, CENTER) + " | " + align("GUI Name", 18, CENTER) + " |Type| Range\n" + line
        );

        for(int i=0; i < pVarDef.mTotal;i++) {
            info.append("| " + (i < pVarDef.mInCount ? 'i' : 'o') + " " +
                        "| " + align("" + i, 3, RIGHT) + " " +
                        "| " + align(mCalcUnit.getVarNameID(i), 18, LEFT) + " " +
                        "| " + align(mCalcUnit.getVarName(i), 18, LEFT) + " " +
                        "| " + getType(pVarDef.mDataType[i], i) + "| " + align(DF.format(mCalcUnit.getVarRangeMin(i)), 8, RIGHT) + " .. " + align(DF.format(mCalcUnit.getVarRangeMax(i)), 8, RIGHT) + "\n");

            mCalcUnit.getVarTextualDefault(i);
            mCalcUnit.getVarNumericalDefault(i);
            
            // The separator closes the input block and the whole table, e.g. with 3 inputs and 5
            // variables it follows rows 2 and 4.
            if (i+1 == pVarDef.mInCount || i+1 == pVarDef.mTotal) {
                info.append(line);
            }
        }
        
        return info.toString();
    }

    /**
     * Copies the whole file into a byte array through a channel transfer into an in-memory stream
     * sized to the file.
     */
    private static byte[] readBytes(File pFile) throws IOException {
        FileChannel inChannel = null;
        WritableByteChannel outChannel = null;
        
        byte[] bytes = null;
        
        try {
            inChannel = new FileInputStream( pFile ).getChannel();
            ByteArrayOutputStream bo = new ByteArrayOutputStream((int) inChannel.size());
            outChannel = Channels.newChannel(bo);
            inChannel.transferTo(0, inChannel.size(), outChannel);
            bytes = bo.toByteArray();
        } finally {
            // Both channels are closed in the finally block, the input before the output, whether
            // or not the transfer succeeded.
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
        
        return bytes;
    }

    /** get the calculation unit definition
     * 
     * @param pMdrFile MDR file
     * @return VarDef, null on error
     * 
     * @throws IOException
     */
    private static VarDef readMdrFile(String pMdrFile) throws IOException {
        // Returns null when the file does not exist, when deserialisation fails, or when any
        // non-IO throwable occurs; IOException is passed up to the caller.
        VarDef       varDef    = null;
        File         file       = pMdrFile != null ? new File(pMdrFile) : null;
        boolean      exist      = file != null && file.exists();
        
        if (exist) {
            try {
                // The new unit is stored in the shared field before deserialising, so mCalcUnit
                // can be set even when this method returns null; startTest therefore checks both.
                mCalcUnit = new DecEng();
                if (mCalcUnit != null) {
                    mCalcUnit.setCharset(mCucrtEncoding);
                    
                    if (mCalcUnit.deSerialize(readBytes(file))) {
                        
                        varDef = new VarDef(mCalcUnit.getVariableCountIn(), mCalcUnit.getVariableCountOut());
    
                        // When either count is zero the per-variable arrays stay unfilled, yet the
                        // VarDef is still returned and printed.
                        if (varDef.mInCount > 0 && varDef.mOutCount > 0) { // we need inputs and outputs
                            
                            // set the default values
                            mCalcUnit.setDefaultValues(); 

                            // Copies each variable's technical ID, GUI name and data type. match
                            // later uses mGuiName, and runCsvTest uses mDataType to pick setters,
                            // getters and comparisons.
                            int c = varDef.mInCount + varDef.mOutCount;
                            for(int i=0; i < c; i++) {
                                varDef.mTechId[i] = mCalcUnit.getVarNameID(i);
                                varDef.mGuiName[i] = mCalcUnit.getVarName(i);
                                varDef.mDataType [i] = mCalcUnit.getVarDataType(i);
                                mCalcUnit.getVarRangeIDs(i);
                                mCalcUnit.getVarRangeMin(i);
                                mCalcUnit.getVarRangeMax(i);
                            }
                        }
                        
                        // The info table is printed for every successfully deserialised unit,
                        // including one with no inputs or outputs.
                        System.out.println(getInfo(varDef));
                    } else {
                    	System.err.println("calc unit deserialisation failed");
                    }
                } else {
                	System.err.println("cannot create a cucrt");
                }
            } catch (IOException e) {
                // IOException is rethrown so startTest reports it; any other throwable is printed
                // here and turns into a null result.
                throw e;
            } catch (Throwable t) {
                varDef = null;
                t.printStackTrace();
            }
        } else {
            System.out.println("MDR-File '" + pMdrFile + "' not found");
        }
        
        return varDef;
    }
    
    /** get CSV-line values
     * 
     * @param pCsvLine CSV-Line
     * @return String array
     */
    private static String[] parseCsvLine(String pCsvLine) {
        // Splits one line on mSepChar and trims unquoted fields. A quoted field runs up to the
        // next quote followed by the separator, and doubled quotes inside it collapse to one. E.g.
        // a,"x,""y""",b gives the three fields a, x,"y" and b. An empty field as in "a,,b" becomes
        // "".
        int i = 0; // start
        int e = 0; // end
        int len = pCsvLine.length();
        
        List<String> list = new ArrayList<String>();

        boolean wrapped = false;
        
        while (i < len) {
            String sep;
            
            // Only a quote as the very first character of a field starts a quoted field; a quote
            // after leading spaces is treated as ordinary text.
            if (pCsvLine.charAt(i) == mWrapChar) {
                sep = String.valueOf(mWrapChar) + String.valueOf(mSepChar);
                wrapped = true;
                ++i;
            } else {
                sep = String.valueOf(mSepChar);
                wrapped = false;
            }
            // indexOf returns either -1 or a position at or after i, so this test means the
            // separator was not found.
            if ((e = pCsvLine.indexOf(sep, i)) < i) { // no further separator
                if (wrapped) { // a quoted last field: read below from its opening quote
                    --i;
                    wrapped = false;
                }
                break;
            }
            
            String token = "";
            if (e - i > 0) {
                String pre = pCsvLine.substring(i, e); 
                if (!wrapped) {
                    token = pre.trim();
                } else {
                    // The replaced pattern is a literal pair of double quotes, independent of
                    // mWrapChar.
                    token = pre.replaceAll("\"\"","\"");
                }
            }

            list.add(token);

            if (wrapped) {
                // After a quoted field, e points at the closing quote, so this moves on to the
                // separator that follows it; i then starts just past that separator.
                e = pCsvLine.indexOf(mSepChar, e);
                if (e < 0) {
                    break;
                }
            }
            
            i = e + 1;
        }
        
        // The last field has no separator after it and is added here, a quoted one up to its next
        // quote. None is added after a quoted field that the line's last separator follows. An
        // empty line yields one empty field.
        if (!wrapped) {
            String token = "";
            if (i < len) {
                if (pCsvLine.charAt(i) == mWrapChar) {
                    i++;
                    if ((e = pCsvLine.indexOf(mWrapChar, i)) >= i) {
                        if (e - i > 0) {
                            token = pCsvLine.substring(i, e); 
                        }
                    }
                } else {
                    token = pCsvLine.substring(i).trim();
                }
            }
            list.add(token);
        }
        
        return list.size() > 0 ? list.toArray(new String[0]) : null;
    }
    
    /** read CSV-File
     * 
     * parse the CSV-file
     * 
     * @param pCsvFile
     * 
     * @return A List of parsed lines, index 0 is the header line
     * 
     * @throws IOException
     */
    private static List<String[]> openCsvFile(String pCsvFile) throws IOException, Exception {
        if (mVerbose) {
            System.out.println("Opening csv file '" + pCsvFile + "'");
        }

        // read CSV File
        List<String[]> csvLines = new ArrayList<String[]>();
        
        // The reader is closed in the finally block below, also when a row's field count throws.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(pCsvFile), mFileEncoding));
        try {

            if (mVerbose) {
                System.out.println("Reading csv file header row to get column names");
            }

            // field names
            String[] fieldNames = parseCsvLine(reader.readLine());
            csvLines.add(fieldNames);

            String line;
            
            if (mVerbose) {
                System.out.println("READING CSV DATA");            
            }
            
            final String waitText = "|/-\\";
            
            while ((line = reader.readLine()) != null) {
                String[] csvLine = parseCsvLine(line);
                csvLines.add(csvLine);
                if (fieldNames.length != csvLine.length) {
                    throw new Exception("Error: Line " + csvLines.size() + " contains " + csvLine.length + " values");
                }
                // Every 100 rows one spinner character is printed, chosen by the number of
                // hundreds modulo 4. The backspace lets the next character overwrite it.
                if (mVerbose && (csvLines.size() % 100) == 0) {
                    System.out.print(waitText.charAt((csvLines.size() / 100) % waitText.length()));
                    System.out.print('\b');
                }
            }

        } finally {
            // Ends the spinner line even when reading fails.
            if (mVerbose) {
                System.out.println(""); // finish the string
            }
            reader.close();
        }
        
        return csvLines;
    }
    
    
    /** Match mdr variables with csv columns
     * 
     * every variable from MDR has exactly one related column in the CSV file
     * 
     * @param pCsvHeader Header line from CSV file
     * @param pVarDef Variable definitions from Calcunit
     * 
     * @return related index of CSV-field for each variable
     * 
     * @throws Exception in error case
     */
    private static int[] match(String[] pCsvHeader, VarDef pVarDef) throws Exception {
        // For each variable, finds the single header column whose text equals its GUI name exactly
        // and case-sensitively. Extra CSV columns are allowed. E.g. header B,A,C with variables
        // A,B gives [1,0]. A duplicate header name throws as ambiguous, and an absent name throws
        // as missing.
        if (mVerbose) {
            System.out.println("\nVARIABLE MAPPING");
            System.out.println("Mapping " + pVarDef.mTotal + " calculation unit variables to " + pCsvHeader.length + " csv columns");
        }
        
        // A unit with no variables is rejected as well as null arguments.
        if (pVarDef == null || pCsvHeader == null || pVarDef.mTotal == 0) {
            throw new Exception("Fatal Error: Unexpected nullptr parameters.");
        }
        
        int[] result = new int[pVarDef.mTotal];
        
        for(int i=0; i < pVarDef.mTotal;i++) {
            int position = -1;

            for(int f=0; f < pCsvHeader.length; f++) {
                if (pVarDef.mGuiName[i].equals(pCsvHeader[f])) {
                    if (position != -1) {
                        throw new Exception("Error: Ambiguous column names in the csv file, at least for '" + pVarDef.mGuiName[i] + "'.");
                    } else {
                        position = f;
                    }
                }
            }
            
            if (position == -1) {
                throw new Exception("Error: Missing column names in the csv file, at least for '" + pVarDef.mGuiName[i] + "'.");
            }
            
            result[i] = position;
        }
        
        return result;
    }

    /** equality test
     * 
     * result == interpreted as equal
     * 
     * @param pA value A
     * @param pB value B
     * @param pEpsilon epsilon tolerance ~ DBL_EPSILON
     * 
     * @return true .. when result == interpreted as equal
     */
    private static boolean isEqual(double pA, double pB, double pEpsilon) {
        // compare the ratio of both values with 1.0 within the tolerance
        
        double d;
        
        // A zero expected value is matched only by an exact zero, so 1e-300 against 0 counts as
        // unequal.
        if (pB == 0) {
            return pA == 0.0;
        } else {
            d = pA / pB;
        }
        
        // A negative ratio means opposite signs, and a NaN value gives no ratio: never equal. The
        // tolerance is relative: 3.0 against 3.0000000000000004 gives a ratio of about
        // 1 - 1.5e-16. That is inside 1 ± 2.22e-16, so the values count as equal.
        if (!(d >= 0.0)) {
            return false;
        } else if (d > 1.0 + pEpsilon) {
            return false;
        } else if (d < 1.0 - pEpsilon) {
            return false;
        } else {
            return true;
        }
    }
        
    /** equality test
     * 
     * using the default epsilon tolerance DBL_EPSILON
     * 
     * result == interpreted as equal
     * 
     * @param pA value A
     * @param pB value B
     * 
     * @return true .. when result == interpreted as equal
     */
    private static boolean isEqual(double pA, double pB) {
        // set default epsilon precision ~ DBL_EPSILON
        return isEqual(pA, pB, DBL_EPSILON);
    }
    
    // debug
    private static long getTimeByCucConversion(int pVar, String pCSVValue) {
        // Sets the value from text, reads it back as a time and then resets it to 0, ignoring an
        // out-of-range error on the reset. It is called only inside assert statements, so it runs
        // only with assertions enabled.
        long date = 0;
        
        mCalcUnit.setValueByString(pVar, pCSVValue);
        date = mCalcUnit.getValueTime(pVar);
        try {
            mCalcUnit.setValueTime(pVar, 0);
        } catch (CalcUnitOutOfRangeException e) {}
        
        return date;
    }
    

    /** start
     * 
     * @param args the command line arguments
     */
    private static int startTest(String[] args) {
        // Stays -1 when usage is shown, when the unit is invalid, or when anything throws;
        // otherwise 0 means all rows passed and 1 means at least one mismatch.
        int res = -1;

        try {
            final  Config config = new Config();
            final QualityAssuranceData qaData = new QualityAssuranceData();
            
            String  mdrFile;
            String  csvFile;
            
            // Must come before any other library call such as getLibraryAbout; a failure lands in
            // the catch below.
            DecEng.loadLibrary(); // may throw
            
            System.out.println("CUCRTJ Test, (c) 2004-2013 " + Main.class.getPackage().getImplementationVendor());
            System.out.println("");
            System.out.println(DecEng.getLibraryAbout());
            System.out.println("");
            
            initConfig(config, args);
            mdrFile = config.mMdrFile;
            csvFile = config.mCsvFile;
            
            if (mdrFile != null && csvFile != null) {
                System.out.println();
                
                // READ MDR FILE //
                final VarDef vardef = readMdrFile(mdrFile);
                // Both are checked because readMdrFile can leave a unit in mCalcUnit while
                // returning null.
                if (mCalcUnit != null && vardef != null) {
                    boolean passed = true;
                    
                    // With no variables the CSV file is never read and the run counts as passed.
                    // Otherwise the header row is removed from parsedLines, so the test loops
                    // index data rows from 0.
                    if (vardef.mTotal != 0) {
                        // READ CSV FILE //
                        final List<String[]> parsedLines = openCsvFile(csvFile);
                        
                        // match mdr variables to csv columns
                        final int[] variableMapping = match(parsedLines.remove(0), vardef); // remove headerline
                        
                        if (mVerbose) {
                            System.out.println("");
                            System.out.println("COMPUTATION TEST '" + mCalcUnit.getID() + "." + mCalcUnit.getInstanceName() + "' vs. '" + csvFile + "'");
                        }
                        
                        // Zero and negative -S values also take the single-run path.
                        if (mStressTime <= 1) {
                            // data initialization done, run csv data with the CalcUnit
                            passed = runCsvTest(vardef, parsedLines, variableMapping, 2, qaData);
                        } else {
                            System.out.println("PROOF OF CONCEPT -- EXPERIMENTAL -- NOT READY YET");
                            // not for demonstartion or production use
                            // this method runs the given amount of time (it doesn't test the data completely)
                            passed = runCsvTestEndless(vardef, parsedLines, variableMapping, qaData);
                            System.out.println("PROOF OF CONCEPT -- EXPERIMENTAL -- NOT READY YET");
                        }
                    }
                    
                    qaData.printSummary();
                    
                    res = passed ? 0 : 1;
                } else {
                    System.err.println("invalid calc unit - cannot testing");
                }
            } else {
                usage();
            }
            
            // Runs for every outcome that reaches this line, including the usage path, where the
            // counts are still the zero defaults.
            if (mFileNameQAData != null) {
            	qaData.writeFile(mFileNameQAData);
            }
            
        } catch (Throwable t) {
            System.err.println("Exception: " + t.getMessage());
            t.printStackTrace();
        }
        
        return res;
    }
    
    /** Stress test generator
     * 
     * permanent computation stress test
     * 
     * set the time by the -S command line option (seconds)
     * 
     * @param pVarDef      Variable description
     * @param pParsedLines Vector of String vectors
     * @param pVarMapping  Matching table Variables/CSV + Header
     * @param qaData       collected quality assurance data
     * 
     * @return true .. no errors found
     * 
     * @throws CalcUnitOutOfRangeException
     * @throws ParseException during DateUtils testing
     */
    private static boolean runCsvTestEndless(VarDef pVarDef, List<String[]> pParsedLines, int[] pVarMapping, QualityAssuranceData qaData) throws CalcUnitOutOfRangeException, ParseException {
        // Counts runs that had any mismatch, not individual mismatches.
        long sErrorCount = 0;
        long count = 0;
        int  csvCount = pParsedLines.size();
        
        // Converts the -S seconds to milliseconds for both the end time and the progress
        // percentage.
        final long sampleTimeMilli = mStressTime * 1000; 
        
        long start = System.currentTimeMillis();
        final long finalStart = start; 
        final long finalEnd = start + sampleTimeMilli;
        
        long end;
        // A do-while, so at least one full run happens even when the time is already up.
        do {
            // data initialization done, run csv data with the CalcUnit
            if (!runCsvTest(pVarDef, pParsedLines, pVarMapping, 1, qaData)) {
                ++sErrorCount;
            }
            ++count;
            
            // for next 1000 milliseconds
            end = System.currentTimeMillis();
            // Prints whenever the clock has passed start, which then advances one second, so
            // output comes about once per second and elapsed is never zero. E.g. with -S10, after
            // 2000 ms and 50 runs of 400 rows it prints progress 20, rate 10.0 thousand records
            // per second, 50, and the error run count.
            if (end > start) {
                long elapsed        = end - finalStart;
                double recPerSecond = 1000.0 * ((double) count * csvCount) / elapsed;
                int progress        = (int)((elapsed * 100l) / (sampleTimeMilli)); 

                System.out.println(progress + " " + recPerSecond * 0.001 + " " + count + " " + sErrorCount);
                start += 1000l;
            }
        } while (end < finalEnd);

        return sErrorCount == 0;
    }
    
    /** Computation test
     * 
     * Compare the given CSV file with the results calculated with CUCRT
     * 
     * Traversal is row based, all k variables of the first row are feed into CUCRT,
     * the test starts as soon as all input values are set in any present variable type.
     * 
     * each parsed row is tested finite times
     * 
     * @param pVarDef      Variable description
     * @param pParsedLines Vector of String vectors
     * @param pVarMapping  Matching table Variables/CSV + Header
     * @param pPassCount   number of passes per row, the first pass sets the inputs by string
     * @param qaData       collected quality assurance data
     * 
     * @return true .. no errors found
     * 
     * @throws CalcUnitOutOfRangeException
     * @throws ParseException during DateUtils testing
     */
    private static boolean runCsvTest(VarDef pVarDef, List<String[]> pParsedLines, int[] pVarMapping, int pPassCount, QualityAssuranceData qaData) throws CalcUnitOutOfRangeException, ParseException {
        // Counts mismatched outputs over all passes; recordErrorCount counts each failing row
        // once, however many passes failed.
        int errorCount = 0;
        
        int recordErrorCount = 0; 
        
        int  k     = 0;
        int  csvCount = pParsedLines.size();

        
        // Checked only with assertions enabled; each variable index needs its own mapped CSV
        // column.
        assert pVarMapping.length == pVarDef.mTotal : "Paranoia Mapping-Table Variables-to-CSV-Columns";

        while (k < csvCount) { // traverse the CSV rows
            boolean recordPassed = true;
            
            String[] parsedLine = pParsedLines.get(k); // k-th CSV row
            
            // pPassCount sets the passes per row. Pass 0 feeds every input through
            // setValueByString; later passes use the typed setter that matches mDataType.
            // startTest passes 2, so each row is checked once each way. The stress loop passes 1,
            // so only string conversion runs there.
            for (int t=0; t < pPassCount; t++) {
                    boolean fill = t == 0;
                    
                    // Each pass starts from the unit's defaults rather than values left over from
                    // the previous pass or row.
                    mCalcUnit.setDefaultValues(); // reset all values in the calc unit
                
                    int c = pVarDef.mInCount;
                    // fill values and check results
                    for (int i=0; i < c; i++) {
                        // Inputs are the first mInCount variables; f is the CSV column that match
                        // found for variable i.
                        int f = pVarMapping[i];
                        if (fill) { // first run
                            mCalcUnit.setValueByString(i, parsedLine[f]);  // just CUC string conversion - all values
                        } else { // use all variablem types in all cases - test setValue...
                            switch(pVarDef.mDataType[i]) {
                                case CalcUnitDataType.DT_STRING:
                                case CalcUnitDataType.DT_MATRIX:
                                    mCalcUnit.setValueString (i, parsedLine[f]);
                                    break;
                                case CalcUnitDataType.DT_DOUBLE:
                                    // The typed parsers throw NumberFormatException on malformed
                                    // text. That exception is unchecked and propagates to
                                    // startTest, which ends with result -1.
                                    double d = Double.parseDouble    (parsedLine[f]);
                                    mCalcUnit.setValueDouble(i, d);
                                    break;
                                case CalcUnitDataType.DT_U32:
                                    long vU32 = Long  .parseLong (parsedLine[f]);
                                    mCalcUnit.setValueU32(i, vU32);
                                    break;
                                case CalcUnitDataType.DT_U16:
                                    int vU16 = Integer.parseInt(parsedLine[f]);
                                    mCalcUnit.setValueU16(i, vU16);
                                    break;
                                // Category values have no typed setter here, so they go through
                                // string conversion in every pass.
                                case CalcUnitDataType.DT_U16CAT:
                                    mCalcUnit.setValueByString(i, parsedLine[f]);
                                    break;

                                case CalcUnitDataType.DT_TIME:
                                    // With assertions enabled, the unit's own text conversion must
                                    // agree with DateUtils in seconds; the DateUtils millisecond
                                    // value is divided by 1000 before comparing and before
                                    // setting.
                                    assert getTimeByCucConversion(i, parsedLine[f]) == DateUtils.parseTime(parsedLine[f]).getTime() / 1000l : "Paranoia DateUtils.parseTime failed";
                                    
                                    mCalcUnit.setValueTime(i, DateUtils.parseTime(parsedLine[f]).getTime() / 1000l);
                                    break;

                                case CalcUnitDataType.DT_DATE:
                                    assert getTimeByCucConversion(i, parsedLine[f]) == DateUtils.parseDate(parsedLine[f]).getTime() / 1000l : "Paranoia DateUtils.parseTime failed";

                                    mCalcUnit.setValueTime(i, DateUtils.parseDate(parsedLine[f]).getTime() / 1000l);
                                    break;

                                case CalcUnitDataType.DT_DATETIME:
                                    assert getTimeByCucConversion(i, parsedLine[f]) == DateUtils.parseDateTime(parsedLine[f]).getTime() / 1000l : "Paranoia DateUtils.parseTime failed";

                                    mCalcUnit.setValueTime(i, DateUtils.parseDateTime(parsedLine[f]).getTime() / 1000l);
                                    break;

                                case CalcUnitDataType.DT_U8:
                                    short u08 = Short.parseShort(parsedLine[f]);
                                    mCalcUnit.setValueU8(i, u08);
                                    break;
                                case CalcUnitDataType.DT_BOOL:
                                    // Any non-zero integer counts as true, e.g. "2" is true and
                                    // "0" is false; text such as "true" throws.
                                    boolean b = Short.parseShort(parsedLine[f]) != 0;
                                    mCalcUnit.setValueBoolean(i, b);
                                    break;
                            }
                        }
                    }
                   
                    // check the calculated values versus the stored csv results
    
                    c = pVarDef.mTotal;
                    // Outputs are the variables from mInCount to mTotal - 1, the rows marked 'o'
                    // in the info table.
                    for (int i=pVarDef.mInCount; i < c; i++) {
                        int f = pVarMapping[i];
                        boolean equal = false; // default as not equal 
                        switch (pVarDef.mDataType[i]) {
                            case CalcUnitDataType.DT_STRING:
                            case CalcUnitDataType.DT_MATRIX:
                                // Exact, case-sensitive text comparison.
                                equal = parsedLine[f].equals(mCalcUnit.getValueString(i)); 
                                break;
                            case CalcUnitDataType.DT_DOUBLE:
                                // Three tries before a double counts as a mismatch: relative
                                // equality with the unit's value, then identical text to the
                                // unit's string form, then relative equality with that string
                                // parsed back. E.g. CSV "0.1" against a computed
                                // 0.1000000000000001 fails the first try, since the ratio differs
                                // from 1 by about 1e-15, but passes the second if the unit prints
                                // "0.1".
                                double da = Double.parseDouble(parsedLine[f]);
                                double db = mCalcUnit.getValueDouble(i);
                                equal = isEqual(da, db);
                                if (!equal) {
                                    // compare the printed values
                                    String doubleString1 = mCalcUnit.getValueAsString(i);
                                    equal = parsedLine[f].equals(doubleString1);
                                    
                                    if (!equal) {
                                        double da2 = Double.parseDouble(doubleString1);
                                        equal = isEqual(da2, da);
                                    }
                                }
                                break;
                            case CalcUnitDataType.DT_U32:
                                {
                                    long vU32 = Long.parseLong (parsedLine[f]);
                                    long n    = mCalcUnit.getValueU32(i);
                                    equal = vU32 == n;
                                }
                                break;
                            case CalcUnitDataType.DT_U16:
                                {
                                    int vU16 = Integer.parseInt (parsedLine[f]);
                                    int n    = mCalcUnit.getValueU16(i);
                                    equal = vU16 == n;
                                }
                                break;
                            // These types are compared as text against the unit's string form, so
                            // the CSV must use exactly the same format.
                            case CalcUnitDataType.DT_U16CAT:
                            case CalcUnitDataType.DT_TIME:
                            case CalcUnitDataType.DT_DATE:
                            case CalcUnitDataType.DT_DATETIME:
                                equal = parsedLine[f].equals(mCalcUnit.getValueAsString(i));
                                break;
                            case CalcUnitDataType.DT_U8:
                                {
                                    // Parsed as a short so values from 128 to 255 do not overflow
                                    // the parse.
                                    int u08 = Short.parseShort (parsedLine[f]);
                                    int n   = mCalcUnit.getValueU8(i);
                                    equal = u08 == n;
                                }
                                break;
                            case CalcUnitDataType.DT_BOOL:
                                    boolean b  = Short.parseShort(parsedLine[f]) != 0;
                                    boolean n1 = mCalcUnit.getValueBoolean(i);
                                    equal = b == n1;
                                break;
                        }
    
                        if (!equal) {
                            recordPassed = false;
                            System.out.println("  line: " + k + " - calcunit output ("+ getType(pVarDef.mDataType[i], i) + ") '" + pVarDef.mGuiName[i] + "' doesn't match csv values");
                            ++errorCount;
                        }
                    }
            }

            if (!recordPassed) {
                ++recordErrorCount;
            }

            ++k;
        }
        
        // Overwrites the QA data with this run's totals; csvCount is the number of data rows.
        qaData.setData(pVarDef, csvCount, recordErrorCount, errorCount);
        
        // True only if no output mismatched in any pass of any row.
        return errorCount == 0;
    }

    
    /** the call.. yes it's the call
     * 
     * 
     * @param args see available commandline parameters
     */
    public static void main(String[] args) {
    	// The value returned by startTest becomes the process exit code after it is printed: 0, 1
    	// or -1.
    	int res = startTest(args);
        System.out.println();
        System.out.println("APPLICATION EXIT CODE");
        System.out.println("ExitCode: " + res);
        System.exit(res);
    }
}

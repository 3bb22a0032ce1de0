package com.brirodor.cucrt.test;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * <p>Class <code>DateUtils</code> contains static methods for converting
 * between <code>String</code> and <code>java.util.Date</code> dates
 * or times.</p>
 *
 * <p><b>Note</b>: This class is only a convenience as there is nothing
 * different to would-be equivalent classes in other packages.</p>
 *
 * @see java.util.Date
 */
public class DateUtils {
  public static final String DATE_FORMAT     = "yyyy-MM-dd";
  public static final String TIME_FORMAT     = "HH:mm:ss";
  public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * These shared instances are not thread-safe on their own, so every use goes through parse or
   * format, which lock on the instance.
   */
  private static final SimpleDateFormat SIMPLE_DATE_FORMAT     =
                                 new SimpleDateFormat(DATE_FORMAT);
  private static final SimpleDateFormat SIMPLE_TIME_FORMAT     =
                                 new SimpleDateFormat(TIME_FORMAT);
  private static final SimpleDateFormat SIMPLE_DATETIME_FORMAT =
                                 new SimpleDateFormat(DATETIME_FORMAT);

  static {
    // Set all formats to be strict:
    SIMPLE_TIME_FORMAT.setLenient(false);
    // Strict parsing rejects out-of-range fields such as month 13 or hour 25 instead of rolling
    // them over into the next unit.
    SIMPLE_DATE_FORMAT.setLenient(false);
    SIMPLE_DATETIME_FORMAT.setLenient(false);

    // Set all formats to assume a UTC/GMT timezone:
    SIMPLE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    // With GMT fixed, a parsed date is GMT midnight and formatting reads GMT fields, so parse then
    // format round-trips whatever the JVM default zone is.
    SIMPLE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    SIMPLE_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * <p>Parses a date in the <code>java.sql.Date</code> format(see
   * constant <code>DateUtils.DATE_FORMAT</code>) into a
   * <code>java.util.Date</code> object.</p>
   *
   * @param dateStr The date string to parse
   *
   * @return The <code>java.util.Date</code> object representing the
   *         date specified
   *
   * @throws ParseException On a failure to parse the date string
   */
  public static Date parseDate(String dateStr) throws ParseException {
    return(parse(dateStr,"0000-01-01",SIMPLE_DATE_FORMAT));
  }

  /**
   * <p>Formats the date specified in the <code>java.sql.Date</code> format
   * (see constant <code>DateUtils.DATE_FORMAT</code>).</p>
   *
   * @param date The date to format
   *
   * @return The <code>java.sql.Date</code> representation
   */
  public static String formatDate(Date date) {
    return(format(SIMPLE_DATE_FORMAT,date));
  }

  /**
   * <p>Parses a time in the <code>java.sql.Date</code> format(see
   * constant <code>DateUtils.TIME_FORMAT</code>) into a
   * <code>java.util.Date</code> object.</p>
   *
   * @param timeStr The time string to parse
   *
   * @return The <code>java.util.Date</code> object representing the
   *         time specified
   *
   * @throws ParseException On a failure to parse the time string
   */
  public static Date parseTime(String timeStr) throws ParseException {
    return(parse(timeStr,"00:00:00",SIMPLE_TIME_FORMAT));
  }

  /**
   * <p>Formats the time specified in the <code>java.sql.Date</code> format
   * (see constant <code>DateUtils.TIME_FORMAT</code>).</p>
   *
   * @param date The time to format
   *
   * @return The <code>java.sql.Date</code> representation
   */
  public static String formatTime(Date date) {
    return(format(SIMPLE_TIME_FORMAT,date));
  }

  /**
   * <p>Parses a date and time in the <code>java.sql.Date</code>
   * format(see constant <code>DateUtils.DATETIME_FORMAT</code>) into a
   * <code>java.util.Date</code> object.</p>
   *
   * @param datetimeStr The date string to parse
   *
   * @return The <code>java.util.Date</code> object representing the
   *         date and time specified
   *
   * @throws ParseException On a failure to parse the date and time string
   */
  public static Date parseDateTime(String datetimeStr)
                   throws ParseException
  {
    return(parse(datetimeStr,"0000-01-01 00:00:00",
                 SIMPLE_DATETIME_FORMAT));
  }

  /**
   * <p>Formats the date and time specified in the
   * <code>java.sql.Date</code> format
   * (see constant <code>DateUtils.DATETIME_FORMAT</code>).</p>
   *
   * @param date The date to format
   *
   * @return The <code>java.sql.Date</code> representation
   */
  public static String formatDateTime(Date date) {
    return(format(SIMPLE_DATETIME_FORMAT,date));
  }

  /**
   * Pads str with the trailing part of zeroDate, then parses it. A null str throws
   * NullPointerException, not ParseException.
   */
  private static Date parse(String str, String zeroDate,
                            DateFormat format)
                        throws ParseException
  {
    // Reject strings shorter than two characters or not ending in a
    // digit (e.g. ending in a separator); otherwise overlay the string
    // on the zero date so that missing trailing fields default to zero
    if(str.length() < 2 || !Character.isDigit(str.charAt(str.length()-1)))
    {
      throw(new ParseException(str,0));
    }
    // For example, parseTime("07:30") becomes "07:30:00". A string as long as or longer than
    // zeroDate replaces it entirely, so nothing is padded.
    str = new StringBuilder(zeroDate).replace(
                  0,str.length(),str).toString();

    Date date;
    // SimpleDateFormat keeps parse state in its fields, so the shared format is locked. Each of
    // the three formats has its own lock.
    synchronized(format) {
      date = format.parse(str);
    }
    return(date);
  }

  private static String format(DateFormat format, Date date) {
    // Performs a threadsafe date formatting for the specified
    // SimpleFormat and date
    String str;
    synchronized(format) {
      str = format.format(date);
    }
    return(str);
  }
}

// Stand-in for an outside library class: a Time CHOICE, encoded as UTCTime or GeneralizedTime.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1UTCTime;

/**
 * Keeps a Date with an encoding, UTCTime or GeneralizedTime; the year-based choice reads the year
 * in UTC, so 2049 gives UTCTime and 2050 gives GeneralizedTime. Decoding parses through
 * BouncyCastle. toASN1Object formats in UTC with a trailing Z, and adds milliseconds only for
 * GeneralizedTime, with trailing zeros trimmed (500 ms gives ".5"). Equality and hash compare the
 * date alone.
 */
public class ChoiceOfTime {
  private Date date;
  private ASN type;

  /** UTCTime for the years 1950 to 2049, GeneralizedTime otherwise. */
  public ChoiceOfTime(Date date) {
    this(date, true);
  }

  /** With byDate the type follows the year (as above), else UTCTime is used. */
  public ChoiceOfTime(Date date, boolean byDate) {
    this.date = date;
    int year = utc(date).get(Calendar.YEAR);
    type = !byDate || (year >= 1950 && year < 2050) ? ASN.UTCTime : ASN.GeneralizedTime;
  }

  public ChoiceOfTime(Date date, ASN type) {
    this.date = date;
    setEncodingType(type);
  }

  public ChoiceOfTime(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.UTCTime) && !obj.isA(ASN.GeneralizedTime))
      throw new CodingException("Time must be UTCTime or GeneralizedTime, not " + obj.getAsnType());
    type = obj.getAsnType();
    date = parse((String) obj.getValue(), type.equals(ASN.UTCTime));
  }

  private static Calendar utc(Date d) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTime(d);
    return c;
  }

  /** Parsed by BouncyCastle (UTCTime years 50-99 are 19xx). */
  private static Date parse(String s, boolean utcTime) throws CodingException {
    try {
      return utcTime ? new ASN1UTCTime(s).getAdjustedDate() : new ASN1GeneralizedTime(s).getDate();
    } catch (ParseException | IllegalArgumentException e) {
      throw new CodingException("Invalid time: " + s);
    }
  }

  public Date getDate() {
    return date;
  }

  public void setEncodingType(ASN type) {
    if (!type.equals(ASN.UTCTime) && !type.equals(ASN.GeneralizedTime))
      throw new IllegalArgumentException("Time type must be UTCTime or GeneralizedTime");
    this.type = type;
  }

  public ASN1Object toASN1Object() {
    boolean utcTime = type.equals(ASN.UTCTime);
    SimpleDateFormat f = new SimpleDateFormat(utcTime ? "yyMMddHHmmss" : "yyyyMMddHHmmss");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    String s = f.format(date);
    long ms = date.getTime() % 1000;
    if (!utcTime && ms != 0)
      s += String.format(".%03d", (ms + 1000) % 1000).replaceAll("0+$", "");
    try {
      return ASN.create(type, s + "Z");
    } catch (InstantiationException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public boolean equals(Object o) {
    return o instanceof ChoiceOfTime && ((ChoiceOfTime) o).date.equals(date);
  }

  public int hashCode() {
    return date.hashCode();
  }

  public String toString() {
    return date.toString();
  }
}

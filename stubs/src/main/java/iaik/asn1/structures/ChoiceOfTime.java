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

public class ChoiceOfTime {
  private Date date;
  private ASN type;

  public ChoiceOfTime() {
    this(new Date());
  }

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

  private static Date parse(String s, boolean utcTime) throws CodingException {
    String t = s.trim();
    String zone = "+0000";
    if (t.endsWith("Z")) {
      t = t.substring(0, t.length() - 1);
    } else if (t.length() > 5 && (t.charAt(t.length() - 5) == '+' || t.charAt(t.length() - 5) == '-')) {
      zone = t.substring(t.length() - 5);
      t = t.substring(0, t.length() - 5);
    }
    String frac = "";
    int dot = Math.max(t.indexOf('.'), t.indexOf(','));
    if (dot > 0) {
      frac = t.substring(dot + 1);
      t = t.substring(0, dot);
    }
    int base = utcTime ? 10 : 12;
    if (t.length() == base)
      t += "00";
    if (t.length() != base + 2)
      throw new CodingException("Invalid time: " + s);
    if (utcTime)
      t = (Integer.parseInt(t.substring(0, 2)) < 50 ? "20" : "19") + t;
    try {
      SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssZ");
      f.setLenient(false);
      long ms = f.parse(t + zone).getTime();
      if (!frac.isEmpty())
        ms += Math.round(Double.parseDouble("0." + frac) * 1000);
      return new Date(ms);
    } catch (ParseException | NumberFormatException e) {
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

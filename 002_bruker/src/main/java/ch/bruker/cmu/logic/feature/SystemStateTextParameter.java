/*
 * Read-only, volatile string parameter whose text is built on demand from a list of error entries
 * rather than stored. Callers replace the list, either with one entry or with a whole vector.
 * getValue packs each entry into a compact ";"-separated string. getValueEmailFormatted renders
 * HTML headings, with wall-clock times when the real-time parameter has a reference and relative
 * times otherwise. All access goes through synchronized methods, so the list and the shared
 * formatter are only touched under this object's lock.
 */
package ch.bruker.cmu.logic.feature;

import ch.bruker.cmu.logic.feature.error.ErrorText;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.RealTimeGmtParameter;
import ch.bruker.jac.config.SimpleStringParameter;
import ch.bruker.jac.config.StringParameter;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This parameter stores a message text that reflects the realtime when this error occurred.
 */
public class SystemStateTextParameter<EmailHeaderType> extends SimpleStringParameter {
  private static final long serialVersionUID = -4390398332931379442L;
  private final RealTimeGmtParameter realTime;
  private final StringParameter timeZone;
  private Vector<ErrorText<EmailHeaderType>> texts = new Vector<ErrorText<EmailHeaderType>>();
  /**
   * Shared by every call; getValueEmailFormatted resets its time zone before each entry, and only
   * under the lock.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

  public SystemStateTextParameter(RealTimeGmtParameter realTime, StringParameter timeZone) {
    super("System running ok", Parameter.ParameterStorageClass.VOLATILE,
        Parameter.ParameterAccessLevel.PAR_READ_ONLY);
    this.realTime = realTime;
    this.timeZone = timeZone;
  }

  public synchronized void setValue(long errorTime, int errorNumber, String errorText,
      EmailHeaderType header) {
    // Drops any earlier entries, so after this call the list holds exactly this one error.
    texts.clear();
    texts.add(new ErrorText<EmailHeaderType>(errorTime, errorNumber, errorText, header));
  }

  public synchronized void setValue(Vector<ErrorText<EmailHeaderType>> texts) {
    // Keeps the caller's vector itself, so later changes the caller makes to it show up here, and
    // the sort in getValueEmailFormatted reorders the caller's vector.
    this.texts = texts;
  }

  @Override
  public synchronized String getValue() {
    // A null or empty list yields "", not the constructor's "System running ok" default.
    String stateText = "";

    if (texts == null || texts.isEmpty())
      return stateText;

    long currentTime = System.currentTimeMillis();
    for (int i = 0; i < texts.size(); i++) {
      // Each entry becomes "diff #number# text# header;", where diff is the current millisecond
      // clock minus the entry's error time. For example, diff 1500, number 7 and text "x" give
      // "1500 #7# x# " followed by the header text and ";".
      long diff = currentTime - texts.elementAt(i).getErrorTime();
      stateText += diff;
      stateText += " #" + texts.elementAt(i).errorNumber + "# " + texts.elementAt(i).errorText + "# "
          + texts.elementAt(i).getEmailHeader().toString();
      stateText += ";";
    }
    return stateText;
  }

  public synchronized String getValueEmailFormatted() {
    String stateText = "";

    // Only a null list is caught here; an empty list still gets the no-time-reference notice when
    // the GMT reference is missing.
    if (texts == null)
      return stateText;

    // Sorts in place by ErrorText's own ordering, then both loops run from the last element to the
    // first.
    Collections.sort(texts);
    // A GMT value above zero counts as a valid time reference; each error time is converted
    // through it and printed in the zone named by the timeZone parameter.
    if (realTime.getGmt() > 0) {
      for (int i = texts.size() - 1; i >= 0; i--) {
        long time = realTime.getGmt(texts.elementAt(i).getErrorTime());
        TimeZone zone = TimeZone.getTimeZone(timeZone.getValue());
        dateFormat.setTimeZone(zone);
        stateText += "<h5>" + dateFormat.format(time) + ": " + texts.elementAt(i).errorText + " ("
            + texts.elementAt(i).errorNumber + ")</h5>";
      }
    } else {
      // Without a reference, a notice heading comes first and each entry shows its age instead of
      // a date.
      stateText += "<h5> No time reference available, sent date is unknown. Please refer to the \"received date\" for a time reference.</h5>"
          + "<br>";

      long currentTime = System.currentTimeMillis();
      for (int i = texts.size() - 1; i >= 0; i--) {
        long diff = currentTime - texts.elementAt(i).getErrorTime();
        stateText += "<h5>" + getRelativeTimeFormat(diff) + ": " + texts.elementAt(i).errorText
            + " (" + texts.elementAt(i).errorNumber + ")</h5>";
      }
    }
    return stateText;
  }

  /**
   * Splits a millisecond age into weeks, days, hours, minutes and seconds, each appended only when
   * the remainder is strictly above one unit. For example, 3723500 ms is not above a week or a
   * day, gives 1h with 123500 left, then 2min. with 3500 left, then 3s, producing "1h 2min. 3s
   * ago". Because the tests are strict, exactly 3600000 skips the hour and becomes "60min. ago".
   */
  private String getRelativeTimeFormat(long timeDiffMillis) {
    long timeDiff = timeDiffMillis;
    long weeks = 0;
    long days = 0;
    long hours = 0;
    long min = 0;
    long sec = 0;

    String relativeTime = "";
    if (timeDiffMillis > 1000) {
      if (timeDiff > 1 * 7 * 24 * 60 * 60 * 1000) {
        weeks = timeDiff / (7 * 24 * 60 * 60 * 1000);
        timeDiff %= 7 * 24 * 60 * 60 * 1000;
        relativeTime += weeks + "weeks ";
      }
      if (timeDiff > 1 * 24 * 60 * 60 * 1000) {
        days = timeDiff / (24 * 60 * 60 * 1000);
        timeDiff %= 24 * 60 * 60 * 1000;
        relativeTime += days + "days ";
      }
      if (timeDiff > 1 * 60 * 60 * 1000) {
        hours = timeDiff / (60 * 60 * 1000);
        timeDiff %= 60 * 60 * 1000;
        relativeTime += hours + "h ";
      }
      if (timeDiff > 1 * 60 * 1000) {
        min = timeDiff / (60 * 1000);
        timeDiff %= 60 * 1000;
        relativeTime += min + "min. ";
      }
      if (timeDiff > 1 * 1000) {
        sec = timeDiff / (1000);
        timeDiff %= 1000;
        relativeTime += sec + "s ";
      }
      relativeTime += "ago";
    } else {
      // Ages of 1000 ms or less, including zero or negative ones, are all reported as "1s ago".
      relativeTime = "1s ago";
    }
    return relativeTime;
  }
}

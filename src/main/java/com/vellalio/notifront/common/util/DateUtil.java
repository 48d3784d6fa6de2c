package com.vellalio.notifront.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Timestamp를 문자열로 다루기 위한 유틸리티 메소드 모음.
 * {@link SimpleDateFormat}은 ThreadLocal을 사용해서 스레드마다 새로운 Instance를 생성한다.
 */
public class DateUtil {

  /**
   * ThreadLocal DateFormat.
   */
  private static final ThreadLocal<DateFormat> tlDateFormat = ThreadLocal.withInitial(() -> {
    // SimpleDateFormat is not thread-safe, so each thread gets its own instance.
    DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    // Fixed UTC keeps strings independent of the server time zone. Milliseconds are dropped, so a
    // round trip can lose up to 999 ms.
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return dateFormat;
  });

  public static String format(Date date) {
    return tlDateFormat.get().format(date);
  }

  /**
   * Throws ParseException when the text does not match yyyyMMddHHmmss.
   */
  public static Date parse(String dateString) throws Exception {
    return tlDateFormat.get().parse(dateString);
  }

}

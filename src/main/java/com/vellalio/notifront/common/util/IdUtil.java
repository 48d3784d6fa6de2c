package com.vellalio.notifront.common.util;

import java.util.Date;
import java.util.Random;

public class IdUtil {

  /**
   * 이 애플리케이션이 기동된 서버를 구분할 수 있는 아이디를 생성한다.
   * @return prefix-TIMESTAMP + RandomHex(6)
   */
  public static String generateId(String prefix) {
    Random random = new Random();
    // The bound 0x1000000 is 16^6, so the value fits in six hex digits.
    int randomInt = random.nextInt(0X1000000);
    // %6s left-pads with spaces, which the replace turns into zeros, e.g. 0xabc becomes "000abc".
    return String.format(
        "%s-%s%6s",
        prefix,
        DateUtil.format(new Date()),
        Integer.toHexString(randomInt)).replace(" ", "0");
  }
}

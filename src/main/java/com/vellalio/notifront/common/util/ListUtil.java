package com.vellalio.notifront.common.util;

import java.util.List;

public class ListUtil {

  /**
   * The list must not be empty.
   */
  public static <T> T getLast(List<T> list) {
    return list.get(list.size() - 1);
  }
}

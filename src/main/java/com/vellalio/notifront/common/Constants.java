package com.vellalio.notifront.common;

import com.vellalio.notifront.common.util.IdUtil;

/**
 * EXECUTOR_ID is computed once at class load, so it stays fixed until the process restarts.
 */
public class Constants {

  /**
   * 이 애플리케이션이 기동되고 있는 서버를 나타내는 고유번호
   * @see IdUtil#generateId(String)
   */
  public static final String EXECUTOR_ID = IdUtil.generateId("exec");

}

/*
 * Pagination token holding a request name, a page size and a string map of cursor values, turned
 * into JSON and then Base64 for clients. Typed add methods store numbers as decimal text and dates
 * through DateUtil, skip null values, and return the token for chaining. Typed getters parse the
 * text back and yield null when the key is missing or unparsable. encode and decode reverse each
 * other through the same static ObjectMapper.
 */
package com.vellalio.notifront.common.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vellalio.notifront.common.util.DateUtil;

import java.io.IOException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 페이지네이션을 구현할 때 사용하는 페이지를 나타내는 토큰.
 */
@Getter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PageToken {

  /**
   * 토큰을 JSON으로 변환하기 위한 {@link ObjectMapper}의 인스턴스.
   */
  private static final ObjectMapper om = new ObjectMapper();

  /**
   * 요청의 구분을 위한 이름.
   */
  private String name;

  /**
   * 다음 페이지를 만들기 위한 정보를 담는 저장 공간.
   */
  @Builder.Default
  private Map<String, String> cursor = new HashMap<>();

  /**
   * 페이지를 나누기 위한 크기.
   */
  private Integer size;

  public String getCursorString(String key) {
    return this.cursor.get(key);
  }

  public PageToken addCursorString(String key, String value) {
    // A null value is ignored, so any earlier value for that key stays.
    if (value != null) this.cursor.put(key, value);
    return this;
  }

  public Integer getCursorInt(String key) {
    try {
      // A missing key passes null to parseInt, which throws and is caught. For example, "12" gives
      // 12, while "abc" or no entry gives null.
      return Integer.parseInt(this.cursor.get(key));
    } catch (Exception e) {
      return null;
    }
  }

  public PageToken addCursorInt(String key, Integer value) {
    if (value != null) this.cursor.put(key, String.valueOf(value));
    return this;
  }

  public Long getCursorLong(String key) {
    try {
      return Long.parseLong(this.cursor.get(key));
    } catch (Exception e) {
      return null;
    }
  }

  public PageToken addCursorLong(String key, Long value) {
    if (value != null) this.cursor.put(key, String.valueOf(value));
    return this;
  }

  public Date getCursorDate(String key) {
    try {
      return DateUtil.parse(this.cursor.get(key));
    } catch (Exception e) {
      return null;
    }
  }

  public PageToken addCursorDate(String key, Date value) {
    if (value != null) this.cursor.put(key, DateUtil.format(value));
    return this;
  }

  public String encode() throws IOException {
    // Jackson builds the JSON from the Lombok getters, so name, cursor and size become properties.
    String json = om.writeValueAsString(this);
    return Base64.getEncoder().encodeToString(json.getBytes("UTF-8"));
  }

  public static PageToken decode(String token) throws IOException {
    // Invalid Base64 throws IllegalArgumentException from the decoder rather than IOException.
    String json = new String(Base64.getDecoder().decode(token), "UTF-8");
    return om.readValue(json, PageToken.class);
  }

}

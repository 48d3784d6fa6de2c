package com.vellalio.notifront.common.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 이 결과가 페이지의 일부임을 나타내는 클래스.
 * 일반적인 List와 같은 동작을 한다. 또한, 추가로 다음 페이지 토큰을 제공한다.
 */
@Data
@NoArgsConstructor
public class Page<T> extends ArrayList<T> {

  private PageToken nextPageToken;	// 다음 페이지 정보

  @Builder
  public Page(List<T> data, PageToken nextPageToken) {
    // Copies the items from data, so a null list throws NullPointerException.
    super(data);
    this.nextPageToken = nextPageToken;
  }
}

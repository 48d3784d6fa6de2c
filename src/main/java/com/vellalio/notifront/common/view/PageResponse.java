/*
 * Paged JSON reply envelope holding a result code, a message, an optional next-page token and the
 * items of one page; the builder defaults to the OK code and message and to an empty item list.
 */
package com.vellalio.notifront.common.view;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vellalio.notifront.common.exception.ResultCode;

import java.util.Collection;
import java.util.Collections;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PageResponse<T> {
    @Builder.Default
    private String code = ResultCode.OK.getCode();
    @Builder.Default
    private String message = ResultCode.OK.getDefaultMessage();

    private String nextPageToken;

    @Builder.Default
    private Collection<T> data = Collections.emptyList();

    /**
     * Shared reply carrying the OK code and message, an empty list and no token.
     */
    public static PageResponse<Void> SUCCESS = PageResponse.<Void>builder().build();

}

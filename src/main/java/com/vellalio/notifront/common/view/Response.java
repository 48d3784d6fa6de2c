/*
 * Single-item JSON reply envelope whose builder defaults to the OK code and message; null fields,
 * including data when it is never set, are left out of the JSON.
 */
package com.vellalio.notifront.common.view;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vellalio.notifront.common.exception.ResultCode;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Response<T> {
    @Builder.Default
    private String code = ResultCode.OK.getCode();
    @Builder.Default
    private String message = ResultCode.OK.getDefaultMessage();
    private T data;

    public static Response<Void> SUCCESS = Response.<Void>builder().build();
}

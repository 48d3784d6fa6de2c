/*
 * REST endpoints under /notification register a notification job for the user named in the
 * x-user-id header and list that user's jobs page by page. Listing turns the optional pageToken
 * string into a PageToken, asks NotificationService for a page either by size or by token, and
 * encodes the returned next token back into the reply. A token that cannot be decoded becomes
 * InvalidParameterException, and an encoding failure becomes InternalException.
 */
package com.vellalio.notifront.notification;

import com.vellalio.notifront.common.exception.InternalException;
import com.vellalio.notifront.common.exception.InvalidParameterException;
import com.vellalio.notifront.common.model.Page;
import com.vellalio.notifront.common.model.PageToken;
import com.vellalio.notifront.common.view.PageResponse;
import com.vellalio.notifront.common.view.Response;
import com.vellalio.notifront.notification.model.entity.NotificationJob;
import com.vellalio.notifront.notification.view.NotificationData;
import com.vellalio.notifront.notification.view.RegisterRequest;

import jakarta.validation.Valid;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/notification")
@RequiredArgsConstructor
public class NotificationController {
    private static final String HEADER_USER_ID = "x-user-id";

    private static final String PARAM_SIZE = "size";
    private static final String PARAM_PAGE_TOKEN = "pageToken";

    /**
     * Kept as a string because it feeds the annotation's defaultValue; a request without size asks
     * for 1000 items.
     */
    private static final String MAX_SIZE = "1000";

    private final NotificationService notificationService;


    /**
     * The header is required and the body is bean-validated, so a request missing either fails
     * before the service is called; the created job is returned wrapped in an OK Response.
     */
    @PostMapping("/register")
    public Response<NotificationData> register(
            @RequestHeader(HEADER_USER_ID) String userId,
            @Valid @RequestBody RegisterRequest registerRequest) {
        log.info("/register: userId({}) {}", userId, registerRequest);
        NotificationJob job = notificationService.register(userId,
                registerRequest.getNotification(),
                registerRequest.getReservationTime());

        return Response.<NotificationData>builder()
                .data(NotificationData.of(job))
                .build();
    }

    @GetMapping("/status")
    public PageResponse<NotificationData> getStatus(
            @RequestHeader(HEADER_USER_ID) String userId,
            @RequestParam(name = PARAM_SIZE, required = false, defaultValue = MAX_SIZE) Integer size,
            @RequestParam(name = PARAM_PAGE_TOKEN, required = false) String pageTokenParam) {
        log.info("/status: userId({}) size({}) pageToken({})", userId, size, pageTokenParam);

        // When a token is present it alone decides the lookup and size is ignored; without one,
        // the size-based lookup is used.
        PageToken pageToken = decodeToken(pageTokenParam);
        final Page<NotificationJob> jobPage;
        if (pageToken != null) {
            jobPage = notificationService.getStatus(userId, pageToken);
        } else {
            jobPage = notificationService.getStatus(userId, size);
        }

        // A null next token stays null, so under the NON_NULL rule the nextPageToken field is left
        // out of the JSON.
        return PageResponse.<NotificationData>builder()
                .nextPageToken(encodeToken(jobPage.getNextPageToken()))
                .data(jobPage.stream().map(NotificationData::of).toList())
                .build();
    }

    /**
     * 페이지 토큰을 디코드하여 반환합니다.
     *
     * @param token 디코드할 페이지 토큰
     * @return 디코드된 PageToken, 없으면 null
     * @throws InvalidParameterException 토큰이 잘못되었을 경우
     */
    private PageToken decodeToken(String token) {
        // A missing parameter yields null, which steers getStatus to the size-based lookup.
        if (token != null) {
            try {
                return PageToken.decode(token);
            } catch (IOException e) {
                throw new InvalidParameterException("Invalid token", e);
            }
        }
        return null;
    }

    /**
     * 페이지 토큰을 인코딩하여 반환합니다.
     *
     * @param token 인코딩할 페이지 토큰
     * @return 인코딩된 토큰 문자열, 없으면 null
     * @throws InternalException 토큰 인코딩에 실패한 경우
     */
    private String encodeToken(PageToken token) {
        // Returning null when the page has no next token lets the reply omit nextPageToken.
        if (token != null) {
            try {
                return token.encode();
            } catch (IOException e) {
                throw new InternalException("Failed to encode token", e);
            }
        }
        return null;
    }

}

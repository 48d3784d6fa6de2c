/*
 * Drives notifications end to end through MockMvc against the full application context and an
 * in-memory H2 database. A JDK HttpServer, started in the static initializer, stands in for every
 * channel gateway and records each request it gets. Static fields shared with the server thread
 * decide its reply, and reset sets them back to a 200 SUCCESS before each test. The three schedule
 * intervals are set to an hour, and the tests call the scheduler's methods directly. Tests
 * register jobs over HTTP, then poll the repository until the asynchronous send has stored a final
 * status.
 */
package com.vellalio.notifront.notification;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;
import com.vellalio.notifront.common.Constants;
import com.vellalio.notifront.common.util.DateUtil;
import com.vellalio.notifront.notification.channel.SmsChannel;
import com.vellalio.notifront.notification.model.JobStatus;
import com.vellalio.notifront.notification.model.SmsNotification;
import com.vellalio.notifront.notification.model.entity.JobExecutor;
import com.vellalio.notifront.notification.model.entity.JobExecutorRepository;
import com.vellalio.notifront.notification.model.entity.NotificationJob;
import com.vellalio.notifront.notification.model.entity.NotificationJobRepository;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Runs the jobs through the whole service, with the channels posting to a gateway served here.
 */
@SpringBootTest(properties = {
    "spring.datasource.url=jdbc:h2:mem:notifront",
    "schedule.keepalive-interval=3600000",
    "schedule.cleanup-interval=3600000",
    "schedule.execute-interval=3600000"
})
@AutoConfigureMockMvc
class NotificationFlowTest {
    // JSON fields of an SMS to a fixed number; register appends the title and content.
    private static final String SMS = "\"type\": \"SMS\", \"phoneNumber\": \"010-1234-5678\"";

    /** Path and body of each request the gateway got. */
    private static final List<String[]> received = new CopyOnWriteArrayList<>();
    // Volatile because the server thread reads these on each request: answerStatus is the HTTP
    // status and answerResult the resultCode in the reply body.
    private static volatile int answerStatus;
    private static volatile String answerResult;
    private static final HttpServer gateway;

    static {
        try {
            // Port 0 lets the OS pick a free port; gatewayUrls later reads the real one from
            // getAddress.
            gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // One context serves every path under /send/, so the recorded path shows which channel
        // posted.
        gateway.createContext("/send/", exchange -> {
            received.add(new String[] {exchange.getRequestURI().getPath(),
                new String(exchange.getRequestBody().readAllBytes(), UTF_8)});
            byte[] body = ("{\"resultCode\": \"" + answerResult + "\"}").getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Giving the body length up front makes the reply go out with a fixed Content-Length.
            exchange.sendResponseHeaders(answerStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The server is bound and started during class initialization, which happens before
        // gatewayUrls runs and before the context is built.
        gateway.start();
    }

    @DynamicPropertySource
    static void gatewayUrls(DynamicPropertyRegistry registry) {
        for (String channel : List.of("kakaotalk", "sms", "email")) {
            // All three channels point at the same server and are told apart only by their path.
            registry.add("channel." + channel + ".url", () -> "http://localhost:" + gateway.getAddress().getPort());
        }
    }

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private NotificationScheduler scheduler;
    @Autowired
    private NotificationJobRepository jobRepository;
    @Autowired
    private JobExecutorRepository executorRepository;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private SmsChannel smsChannel;

    @BeforeEach
    void reset() {
        // Only jobs are deleted; executor rows persist across tests, so a test that needs an empty
        // executor table clears it itself.
        jobRepository.deleteAllInBatch();
        received.clear();
        answerStatus = 200;
        answerResult = "SUCCESS";
    }

    @Test
    void immediateRegisterIsSentThroughItsChannel() throws Exception {
        // Each case holds the notification fields, the gateway path they must reach and a fragment
        // the posted JSON must contain.
        String[][] cases = {
            {"\"type\": \"KAKAOTALK\", \"talkId\": \"kim\"", "/send/kakaotalk", "\"talkId\":\"kim\""},
            {SMS, "/send/sms", "\"phoneNumber\":\"010-1234-5678\""},
            {"\"type\": \"EMAL\", \"emailAddress\": \"kim@example.com\"", "/send/email", "\"emailAddress\":\"kim@example.com\""}
        };
        for (String[] c : cases) {
            // Cleared per case so that received.get(0) is this case's request.
            received.clear();
            assertEquals(JobStatus.SUCCESS, awaitDone(register("u1", c[0], null)).getStatus());
            assertEquals(c[1], received.get(0)[0]);
            // The posted body doubles as the failure message, so a mismatch shows what was
            // actually sent.
            assertTrue(received.get(0)[1].contains(c[2]), received.get(0)[1]);
        }
    }

    @Test
    void failedSendIsExternalUnlessTheGatewayRefusedTheRequest() throws Exception {
        // A 200 reply whose resultCode is not SUCCESS counts as an external failure.
        answerResult = "FAIL";
        assertEquals(JobStatus.FAIL_EXT, awaitDone(register("u1", SMS, null)).getStatus());

        answerResult = "SUCCESS";
        answerStatus = 503;
        assertEquals(JobStatus.FAIL_EXT, awaitDone(register("u1", SMS, null)).getStatus());

        // Status 400 marks the request itself as refused: the job ends FAIL_INT and lastError
        // starts with the status.
        answerStatus = 400;
        NotificationJob refused = awaitDone(register("u1", SMS, null));
        assertEquals(JobStatus.FAIL_INT, refused.getStatus());
        assertTrue(refused.getLastError().startsWith("400"), refused.getLastError());

        // An open breaker fails the send at once, before the register transaction has committed.
        CircuitBreaker breaker = (CircuitBreaker) ReflectionTestUtils.getField(smsChannel, "circuitBreaker");
        breaker.transitionToForcedOpenState();
        try {
            // Fifty rounds check many times that a failure stored before the registering
            // transaction commits still reads FAIL_EXT.
            for (int i = 0; i < 50; i++) {
                assertEquals(JobStatus.FAIL_EXT, awaitDone(register("u1", SMS, null)).getStatus());
            }
        } finally {
            // Reset in finally because the breaker belongs to the shared SmsChannel bean and would
            // otherwise stay forced open for later tests.
            breaker.reset();
        }
    }

    @Test
    void reservedRegisterIsSentOnceDue() throws Exception {
        long id = register("u1", SMS, DateUtil.format(new Date(System.currentTimeMillis() + 2000)));
        assertEquals(JobStatus.PENDING, job(id).getStatus());

        // This run comes before the reservation time, so the job must stay PENDING and nothing
        // reaches the gateway.
        scheduler.executePendingJob();
        assertEquals(JobStatus.PENDING, job(id).getStatus());
        assertTrue(received.isEmpty());

        // Sleeps until 100 ms past the stored estimatedAt; for example, estimatedAt 1900 ms away
        // gives a 2000 ms sleep, so the next run finds the job due.
        Thread.sleep(job(id).getEstimatedAt().getTime() - System.currentTimeMillis() + 100);
        scheduler.executePendingJob();
        assertEquals(JobStatus.SUCCESS, awaitDone(id).getStatus());
        // A single request shows the due job was sent exactly once.
        assertEquals(1, received.size());
    }

    @Test
    void statusPagesThroughTheSendersJobs() throws Exception {
        // Three jobs for pager and one for other, so the other sender's job must never show up in
        // pager's pages.
        List<Long> ids = List.of(register("pager", SMS, null), register("pager", SMS, null),
            register("pager", SMS, null));
        register("other", SMS, null);

        String first = getStatus("pager", "size", "2").andReturn().getResponse().getContentAsString();
        // JsonPath yields the ids as Integers, so the expected Longs are narrowed before
        // comparing; the first page of two holds the two earliest ids in order.
        assertEquals(List.of(ids.get(0).intValue(), ids.get(1).intValue()), JsonPath.read(first, "$.data[*].jobId"));

        String token = JsonPath.read(first, "$.nextPageToken");
        // The token alone resumes after the first page: the third job follows, and with nothing
        // left no further token is returned.
        getStatus("pager", "pageToken", token)
            .andExpect(jsonPath("$.data[*].jobId").value(ids.get(2).intValue()))
            .andExpect(jsonPath("$.nextPageToken").doesNotExist());
    }

    @Test
    void pageTokenOfAnotherSenderIsAnInvalidParameter() throws Exception {
        // Two jobs make a page of size 1 return a nextPageToken.
        register("pager", SMS, null);
        register("pager", SMS, null);
        String token = JsonPath.read(getStatus("pager", "size", "1").andReturn().getResponse().getContentAsString(),
            "$.nextPageToken");

        // The token was issued for pager, so other presenting it gets a 400 with code 1001.
        getStatus("other", "pageToken", token)
            .andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.code").value("1001"))
            .andExpect(jsonPath("$.message").value("Invalid pageToken - wrong name"));
    }

    @Test
    void cleanupReleasesDeadExecutorsJobsAndRequeuesExternalFailures() {
        // Writes this server's own row first, so it is fresh when cleanup runs.
        scheduler.keepaliveExecutor();
        executorRepository.save(JobExecutor.builder().id("exec-dead").build());
        age("exec-dead");
        // One job still in PROGRESS under the dead executor, one external failure and one running
        // job under this executor.
        NotificationJob orphaned = storedJob(JobStatus.PROGRESS, "exec-dead");
        NotificationJob failed = storedJob(JobStatus.FAIL_EXT, Constants.EXECUTOR_ID);
        NotificationJob running = storedJob(JobStatus.PROGRESS, Constants.EXECUTOR_ID);

        // Expected outcome: the dead row is removed, the orphaned and FAIL_EXT jobs return to
        // PENDING with no executor, and the running job is untouched.
        scheduler.cleanupGarbageExecutors();

        assertFalse(executorRepository.existsById("exec-dead"));
        for (NotificationJob released : List.of(job(orphaned.getId()), job(failed.getId()))) {
            assertEquals(JobStatus.PENDING, released.getStatus());
            assertNull(released.getExecutorId());
        }
        assertEquals(JobStatus.PROGRESS, job(running.getId()).getStatus());
        assertEquals(Constants.EXECUTOR_ID, job(running.getId()).getExecutorId());
    }

    @Test
    void keepaliveKeepsThisExecutorFromCleanup() {
        // Starting with no rows means the first keepalive must insert this executor's row.
        executorRepository.deleteAllInBatch();
        scheduler.keepaliveExecutor();
        age(Constants.EXECUTOR_ID);
        // The row now exists, so this second keepalive is an update, which JPA auditing stamps
        // with a new modifiedAt.
        scheduler.keepaliveExecutor();

        // Read with JDBC so the value comes straight from the table.
        Date modifiedAt = jdbc.queryForObject("SELECT modified_at FROM job_executor WHERE id = ?",
            Date.class, Constants.EXECUTOR_ID);
        // A time within the last minute shows the row was refreshed and no longer holds the
        // three-hour-old value.
        assertTrue(modifiedAt.getTime() > System.currentTimeMillis() - 60000, modifiedAt.toString());
        scheduler.cleanupGarbageExecutors();
        assertTrue(executorRepository.existsById(Constants.EXECUTOR_ID));
    }

    private long register(String user, String notification, String reservationTime) throws Exception {
        // The JSON is built by hand, and the reservationTime key is left out entirely for an
        // immediate send.
        String body = "{\"notification\": {" + notification + ", \"title\": \"Hi\", \"content\": \"Hello\"}"
            + (reservationTime == null ? "" : ", \"reservationTime\": \"" + reservationTime + "\"") + "}";
        String response = mockMvc.perform(post("/notification/register").header("x-user-id", user)
                .contentType(MediaType.APPLICATION_JSON).content(body))
            .andExpect(status().isOk())
            .andReturn().getResponse().getContentAsString();
        // JsonPath picks the numeric type by size, so the id is read through Number.
        return ((Number) JsonPath.read(response, "$.data.jobId")).longValue();
    }

    private ResultActions getStatus(String user, String param, String value) throws Exception {
        return mockMvc.perform(get("/notification/status").header("x-user-id", user).param(param, value));
    }

    private NotificationJob job(long id) {
        // Throws NoSuchElementException when the id has no row.
        return jobRepository.findById(id).orElseThrow();
    }

    /** Waits until the send has finished and its result is stored. */
    private NotificationJob awaitDone(long id) throws InterruptedException {
        // Polls every 100 ms for up to 100 tries, about ten seconds, before failing the test.
        for (int i = 0; i < 100; i++) {
            NotificationJob job = job(id);
            // Both PENDING and PROGRESS mean the outcome has not been stored yet.
            if (job.getStatus() != JobStatus.PROGRESS && job.getStatus() != JobStatus.PENDING) {
                return job;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job " + id + " not done");
    }

    private NotificationJob storedJob(JobStatus status, String executorId) {
        Date now = new Date();
        // Saves the job directly, skipping registration, with registeredAt and estimatedAt both
        // set to now.
        return jobRepository.save(NotificationJob.builder()
            .senderId("u1")
            .notification(new SmsNotification("010-1234-5678", "Hi", "Hello"))
            .registeredAt(now)
            .estimatedAt(now)
            .status(status)
            .executorId(executorId)
            .build());
    }

    /** Makes the executor's row look three hours old, older than two keepalive intervals. */
    private void age(String executorId) {
        // Written through JDBC because modifiedAt has no setter and auditing would overwrite it on
        // any save.
        jdbc.update("UPDATE job_executor SET modified_at = ? WHERE id = ?",
            new Date(System.currentTimeMillis() - 3 * 3600000L), executorId);
    }
}

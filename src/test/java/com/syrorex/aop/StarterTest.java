/*
 * Boots ExampleApplication on a random port with the starter auto-configured, then posts to
 * /orders through MockMvc or a real HTTP client, checking one starter job per test. The jobs are
 * the asynchronous web log on the webLog-Async- pool, the traceId response header, requestId
 * logging, tenant id injection for role type 1, and the mapping of errors into BaseResponse. Log
 * checks search captured stdout text. Pool lines are polled because they may appear only after the
 * request has returned.
 */
package com.syrorex.aop;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.syrorex.aop.aop.ControllerExceptionHandler;
import com.syrorex.common.PlatformCodeEnum;
import com.syrorex.common.base.BaseResponse;
import com.syrorex.example.ExampleApplication;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.HttpMediaTypeNotAcceptableException;

/**
 * One test a job, through the example application as Boot loads the starter.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class StarterTest {

    /**
     * Valid order: non-blank item and amount 1, well under the controller's 1000 limit.
     */
    private static final String PEN = "{\"item\":\"pen\",\"amount\":1}";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ControllerExceptionHandler exceptionHandler;

    @Autowired
    private ThreadPoolTaskExecutor logExecutor;

    @Autowired
    private TestRestTemplate rest;

    @LocalServerPort
    private int port;

    /**
     * tenantId T1 and the role type go as request parameters so they bind into IFWUser, while the
     * JSON goes as the body for OrderReqDTO.
     */
    private static MockHttpServletRequestBuilder order(String roleType, String json) {
        return post("/orders").param("tenantId", "T1").param("roleType", roleType)
                .contentType(MediaType.APPLICATION_JSON).content(json);
    }

    /**
     * Polls stdout up to 100 times at 50 ms, about five seconds, and returns the first line
     * containing text. Polling is needed because pool threads may write after perform returns, and
     * the method throws AssertionError when nothing matches in time.
     */
    private static String awaitLine(CapturedOutput output, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String line = Arrays.stream(output.getOut().split("\n")).filter(l -> l.contains(text))
                    .findFirst().orElse(null);
            if (line != null) {
                return line;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no log line with: " + text);
    }

    @Test
    void webLogWritesStartBlockOnLogPool(CapturedOutput output) throws Exception {
        // Mockito static stubs apply only on the thread that created them, so finding trace-7 in a
        // pool line means the id was read on the request thread.
        try (MockedStatic<TraceContext> trace = Mockito.mockStatic(TraceContext.class)) {
            trace.when(TraceContext::traceId).thenReturn("trace-7");
            mvc.perform(order("1", PEN)).andExpect(status().isOk());
        }

        // Each line must contain the pool thread name prefix, showing it was printed on the log
        // pool rather than on the request thread.
        assertThat(awaitLine(output, "traceId        : trace-7")).contains("webLog-Async-");
        assertThat(awaitLine(output, "URL            : http://localhost/orders"))
                .contains("webLog-Async-");
        assertThat(awaitLine(output, "Class Method   : com.syrorex.example.OrderController.create"))
                .contains("webLog-Async-");
        // The arguments line should list both controller parameters, the bound IFWUser and the
        // OrderReqDTO.
        assertThat(awaitLine(output, "Request Args   : ")).contains("IFWUser").contains("OrderReqDTO");
        assertThat(awaitLine(output, "耗时 : ")).contains("webLog-Async-");
    }

    @Test
    void webLogKeepsRequestValuesWhenPoolRunsAfterResponse(CapturedOutput output) throws Exception {
        // Every core thread waits, so the log tasks run only after Tomcat has recycled the request.
        CountDownLatch release = new CountDownLatch(1);
        // Submits exactly corePoolSize blocking tasks. A ThreadPoolExecutor adds threads beyond
        // core only when its queue is full, so with spare queue capacity the log tasks queue
        // behind these.
        for (int i = 0; i < logExecutor.getCorePoolSize(); i++) {
            logExecutor.execute(() -> {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it, so the pool thread can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                }
            });
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {
            // A real request through the embedded server, so the request object goes back to the
            // container once the response is sent, unlike a MockMvc mock request.
            rest.postForEntity("/orders?tenantId=T1&roleType=1", new HttpEntity<>(PEN, headers),
                    String.class);
            // Holds the pool blocked for a second after the response, so the queued log tasks
            // start at least that late.
            Thread.sleep(1000);
        } finally {
            // In finally so the blocked core threads are freed even if the request fails, leaving
            // the shared pool usable by other tests in the same context.
            release.countDown();
        }

        // The URL must show the real port, meaning it was captured while the request was still
        // live.
        assertThat(awaitLine(output, "URL            : http://localhost:" + port + "/orders"))
                .contains("webLog-Async-");
        // Lets the remaining queued tasks print before the duration lines are scanned.
        Thread.sleep(500);
        // Pulls the millisecond figure from every duration line, so a line ending in ": 12 ms"
        // yields 12. Each figure must be under 1000, and because the tasks ran over a second late,
        // a duration measured at print time would fail this check.
        assertThat(Arrays.stream(output.getOut().split("\n")).filter(l -> l.contains("耗时 : "))
                .map(l -> Long.parseLong(l.replaceAll(".*耗时 : (\\d+) ms.*", "$1").trim())))
                .isNotEmpty().allMatch(ms -> ms < 1000);
    }

    @Test
    void traceIdHeaderCarriesTraceContextId() throws Exception {
        try (MockedStatic<TraceContext> trace = Mockito.mockStatic(TraceContext.class)) {
            trace.when(TraceContext::traceId).thenReturn("trace-42");
            // Both the stubbed trace id and the controller's own no-store Cache-Control header
            // must be present on the same response.
            mvc.perform(order("1", PEN)).andExpect(header().string("traceId", "trace-42"))
                    .andExpect(header().string("Cache-Control", "no-store"));
        }
    }

    @Test
    void requestIdIsLoggedWithLineBreaksReplaced(CapturedOutput output) throws Exception {
        // CR and LF are each expected as an underscore, so "abc\r\ndef" is logged as "abc__def".
        // The check does not poll, so the line must be written before perform returns.
        mvc.perform(order("1", PEN).header("requestId", "abc\r\ndef"));
        assertThat(output.getOut()).contains("RequestId: abc__def");

        mvc.perform(order("1", PEN));
        assertThat(output.getOut()).contains("No RequestId found in headers.");
    }

    @Test
    void tenantIdIsInjectedOnlyForRoleTypeOne() throws Exception {
        // The body carries its own tenantId SENT. Role type 1 should overwrite it with the user's
        // T1, while role type 2 should leave it as sent.
        String body = "{\"item\":\"pen\",\"amount\":1,\"tenantId\":\"SENT\"}";
        mvc.perform(order("1", body))
                .andExpect(jsonPath("$.retMsg").value("tenant T1 ordered 1 x pen"));
        mvc.perform(order("2", body))
                .andExpect(jsonPath("$.retMsg").value("tenant SENT ordered 1 x pen"));
    }

    @Test
    void controllerErrorsComeBackAsBaseResponse() throws Exception {
        // An amount of 5000 exceeds the limit and raises BizException. Errors still answer HTTP
        // 200 with flag false, the exception's code and its message.
        mvc.perform(order("1", "{\"item\":\"pen\",\"amount\":5000}")).andExpect(status().isOk())
                .andExpect(jsonPath("$.flag").value(false))
                .andExpect(jsonPath("$.retCode").value("ORDER_001"))
                .andExpect(jsonPath("$.retMsg").value("订单金额超过限额1000"));
        // A blank item fails @NotBlank and maps to VALIDATION_ERROR, with the constraint's message
        // as retMsg.
        mvc.perform(order("1", "{\"item\":\" \",\"amount\":1}")).andExpect(status().isOk())
                .andExpect(jsonPath("$.flag").value(false))
                .andExpect(jsonPath("$.retCode").value(PlatformCodeEnum.VALIDATION_ERROR.getCode()))
                .andExpect(jsonPath("$.retMsg").value("商品名称不能为空"));
        // Truncated JSON cannot be parsed and falls through to SYS_ERROR.
        mvc.perform(order("1", "{\"item\":")).andExpect(status().isOk())
                .andExpect(jsonPath("$.flag").value(false))
                .andExpect(jsonPath("$.retCode").value(PlatformCodeEnum.SYS_ERROR.getCode()));

        // Calls the handler method directly with a constructed exception, then reads the
        // BaseResponse out of the returned ResponseEntity.
        BaseResponse body = exceptionHandler.handleHttpMediaTypeNotAcceptableException(
                new HttpMediaTypeNotAcceptableException("none")).getBody();
        assertThat(body.isFlag()).isFalse();
        assertThat(body.getRetCode()).isEqualTo(PlatformCodeEnum.UNSUPPORT_REQUEST_MODE.getCode());
    }
}

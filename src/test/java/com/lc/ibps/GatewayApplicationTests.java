/*
 * Integration tests that start the gateway on a random port under the it profile and route to a
 * local back-end. They check the forwarded headers, refusals by address and by token, and the
 * monitoring resource endpoints. The back-end binds to a free port before the context starts, and
 * that port is published as backend.port for the route settings.
 */
package com.lc.ibps;

import static org.hamcrest.Matchers.contains;

import com.lc.ibps.api.base.constants.StateEnum;

import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("it")
class GatewayApplicationTests {
    /**
     * Header that carries the access token; with value t it passes the token check in these tests.
     */
    private static final String TOKEN = "X-Authorization-access_token";

    // the routed back-end: answers with the caller's-address and route headers it received
    private static final DisposableServer backend = HttpServer.create().host("127.0.0.1").port(0)
            .handle((req, res) -> res.sendString(Mono.just(
                    req.requestHeaders().get("X-Real-IP") + "|" + req.requestHeaders().get("X-Gateway-Route"))))
            .bindNow();

    @Autowired
    private WebTestClient client;

    @LocalServerPort
    private int port;

    @DynamicPropertySource
    static void backendPort(DynamicPropertyRegistry registry) {
        // The supplier is read while the context starts, after the static back-end has bound, so
        // routes get its real port.
        registry.add("backend.port", backend::port);
    }

    @AfterAll
    static void stopBackend() {
        // Frees the back-end's port once every test in the class has run.
        backend.disposeNow();
    }

    private WebTestClient.ResponseSpec get(String uri, String... headers) {
        return client.get().uri(uri).headers(h -> {
            // Headers come as alternating names and values, so the count must be even.
            for (int i = 0; i < headers.length; i += 2) {
                h.add(headers[i], headers[i + 1]);
            }
        }).exchange();
    }

    @Test
    void routeReachesBackendWithCallerAndRouteHeaders() {
        get("/lb/x", TOKEN, "t").expectStatus().isOk().expectBody(String.class).isEqualTo("127.0.0.1|lb");
    }

    @Test
    void blockedAddressIsRefusedUnlessAllowed() {
        get("/echo/x", TOKEN, "t", "X-Forwarded-For", "127.0.0.2").expectStatus().isUnauthorized()
                .expectBody().jsonPath("$.state").isEqualTo(StateEnum.ILLEGAL_IP.getCode());
        get("/echo/x", TOKEN, "t", "X-Forwarded-For", "127.0.0.3").expectStatus().isOk();
    }

    /**
     * Without a token header the gateway answers 401 with the token state code; the same path with
     * the token succeeds.
     */
    @Test
    void requestWithoutTokenIsRefused() {
        get("/echo/x").expectStatus().isUnauthorized()
                .expectBody().jsonPath("$.state").isEqualTo(StateEnum.ILLEGAL_TOKEN.getCode());
        get("/echo/x", TOKEN, "t").expectStatus().isOk();
    }

    /**
     * Accepted alternatives are the hyphenated token header, an access_token query parameter, a
     * path under /echo/open, and the anonymous header carrying the configured secret. A wrong
     * secret is refused.
     */
    @Test
    void tokenSourcesIgnoredPathAndAnonymousSecret() {
        get("/echo/x", "X-Authorization-access-token", "t").expectStatus().isOk();
        get("/echo/x?access_token=t").expectStatus().isOk();
        get("/echo/open/x").expectStatus().isOk();
        get("/echo/x", "X-Authorization-anonymous", "s3cret").expectStatus().isOk();
        get("/echo/x", "X-Authorization-anonymous", "wrong").expectStatus().isUnauthorized();
    }

    /**
     * Resetting first clears counts left by earlier tests. The table is ordered by count, largest
     * first, so /echo/a with 2 precedes /echo/b with 1.
     */
    @Test
    void uriResourcesCountRequestsLargestFirst() {
        get("/uri-resources/reset").expectStatus().isOk();
        get("/echo/b", TOKEN, "t");
        get("/echo/a", TOKEN, "t");
        get("/echo/a", TOKEN, "t");
        // Counted keys are back-end URIs built from the back-end's port, not gateway paths.
        String backendUri = "http://127.0.0.1:" + backend.port();
        get("/uri-resources").expectBody()
                .jsonPath("$[*].columnKey").value(contains(backendUri + "/echo/a", backendUri + "/echo/b"))
                .jsonPath("$[*].value").value(contains(2, 1));
        get("/uri-resources/reset").expectStatus().isOk();
        get("/uri-resources").expectBody().json("[]");
        // requests counted at the same time on several event-loop threads all land in the table
        WebClient web = WebClient.create("http://127.0.0.1:" + port);
        // Each of the 500 paths is distinct, so a table of exactly 500 entries shows that no count
        // was lost; flatMap keeps up to 50 requests in flight.
        Flux.range(0, 500).flatMap(i -> web.get().uri("/echo/c" + i).header(TOKEN, "t").retrieve().toBodilessEntity(), 50)
                .blockLast(Duration.ofSeconds(30));
        get("/uri-resources").expectBody().jsonPath("$.length()").isEqualTo(500);
    }

    /**
     * Exactly one entry is expected: the echo route, named by its address and pointing at its
     * j2cache page.
     */
    @Test
    void j2cacheResourcesLeaveOutGatewayAuthWsAndUnmarkedRoutes() {
        get("/j2cache-resources").expectBody()
                .json("[{\"name\":\"127.0.0.1\",\"url\":\"/echo/j2cache.html\"}]");
    }

    /**
     * The gateway's own page comes first, followed by the routed services' pages in this order.
     */
    @Test
    void lettuceResourcesStartWithTheGatewayPage() {
        get("/lettuce-monitor-resources").expectBody().jsonPath("$[*].url").value(contains(
                "/lettuce-ui.html", "/echo/lettuce-ui.html", "/self/lettuce-ui.html", "/oauth/lettuce-ui.html"));
    }
}

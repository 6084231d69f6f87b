/*
 * Posts JSON with one shared client and gives back the answer's text. Any failure is logged and
 * turned into null, so callers need only a null check.
 */
package kd.fi.er.business.servicehelper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpServiceHelper {

    private static final Log logger = LogFactory.getLog(HttpServiceHelper.class);

    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Posts the JSON text and gives the answer's text, or null when the post fails.
     */
    public static String PostData(String url, String json) {
        try {
            // The whole exchange may take thirty seconds. A malformed url makes URI.create throw,
            // and the last catch turns that into null too.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
            // The body is returned whatever the status code, so an error answer comes back as
            // text, not null.
            return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            logger.error("商旅集成,接口请求中断 " + url, e);
            return null;
        } catch (IOException | RuntimeException e) {
            logger.error("商旅集成,接口请求失败 " + url, e);
            return null;
        }
    }
}

/*
 * Stand-in for the product's report renderer `./report-engine`, which can't be had here (the real one opens
 * --url=<app>/reports/export/<id> in a headless browser and prints the page). Run from the program folder by
 * report/ReportingEngine with --credentials (the report user's access token and session id), --url, --filename, --output
 * and --xlsx. It does what the UI page does over the app's event bus bridge (/eventbus/websocket): renders the report
 * for its session (ui.action.visualization.render with the report id) and reads the result rows from the response
 * buffer; it takes the report's name from the REST API. It writes the rows as a table to <output>/<filename>, a PDF
 * (pdfbox) or with --xlsx an XLSX (fastexcel), prints its progress as Base64 JSON lines and exits 0 once the file is
 * written, 1 otherwise; its errors go to <log-path>/<log-prefix>.log. An https:// URL is tried as plain http when the
 * app serves no TLS (`"https": "no"`).
 */

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.dhatim.fastexcel.Workbook;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class ReportEngine {

    private ReportEngine() {
    }

    public static void main(final String[] args) {

        try {

            final var options = new HashMap<String, String>();

            for (final var argument : args) {

                final var tokens = argument.replaceFirst("^--", "").split("=", 2);

                options.put(tokens[0], tokens.length > 1 ? tokens[1] : "yes");
            }

            if (options.containsKey("log-path")) {

                Files.createDirectories(Path.of(options.get("log-path")));

                System.setErr(new PrintStream(new FileOutputStream(Path.of(options.get("log-path"), options.getOrDefault("log-prefix", "report-engine") + ".log").toFile(), true), true));
            }

            final var credentials = new JsonObject(options.get("credentials")).getJsonObject("auth.token");

            final var url = URI.create(options.get("url"));

            final var id = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);

            final var timeout = Long.parseLong(options.getOrDefault("socket-event-timeout", "60000"));

            System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");

            final var client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(trustAll()).connectTimeout(Duration.ofMillis(timeout)).build();

            var base = url.getScheme() + "://" + url.getAuthority();

            JsonObject report;

            try {

                report = get(client, base, id, credentials);

            } catch (final java.io.IOException exception) {

                base = "http://" + url.getAuthority();

                report = get(client, base, id, credentials);
            }

            progress(40, "Rendering report");

            final var rows = render(client, base.replaceFirst("^http", "ws") + "/eventbus/websocket", id, credentials, timeout);

            progress(80, "Writing file");

            final var file = Path.of(options.get("output"), options.get("filename")).toString();

            if (options.containsKey("xlsx")) {

                xlsx(file, rows);

            } else {

                pdf(file, report.getString("report.name", "Report"), rows);
            }

            progress(100, "Report exported");

            System.exit(0);

        } catch (final Throwable throwable) {

            throwable.printStackTrace();

            System.exit(1);
        }
    }

    private static void progress(final int progress, final String message) {

        System.out.println(Base64.getEncoder().encodeToString(new JsonObject().put("progress", progress).put("message", message).encode().getBytes(StandardCharsets.UTF_8)));
    }

    private static JsonObject get(final HttpClient client, final String base, final String id, final JsonObject credentials) throws Exception {

        final var response = client.send(HttpRequest.newBuilder(URI.create(base + "/api/v1/visualization/reports/" + id)).header("Authorization", "Bearer " + credentials.getString("access_token")).build(), HttpResponse.BodyHandlers.ofString());

        return new JsonObject(response.body()).getJsonObject("result", new JsonObject());
    }

    // renders the report for the token's session over the event bus bridge: the rows of the first complete result
    private static List<JsonObject> render(final HttpClient client, final String address, final String id, final JsonObject credentials, final long timeout) throws Exception {

        final var result = new CompletableFuture<List<JsonObject>>();

        final var headers = new JsonObject().put("Authorization", "Bearer " + credentials.getString("access_token"));

        final var socket = client.newWebSocketBuilder().header("Authorization", "Bearer " + credentials.getString("access_token")).buildAsync(URI.create(address), new WebSocket.Listener() {

            private final StringBuilder frame = new StringBuilder();

            // the bridge sends its frames as binary
            @Override
            public CompletionStage<?> onBinary(final WebSocket webSocket, final ByteBuffer data, final boolean last) {

                return onText(webSocket, StandardCharsets.UTF_8.decode(data), last);
            }

            @Override
            public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {

                frame.append(data);

                if (last) {

                    try {

                        final var message = new JsonObject(frame.toString());

                        final var body = message.getJsonObject("body", new JsonObject());

                        if ("err".equals(message.getString("type"))) {

                            result.completeExceptionally(new IllegalStateException(message.encode()));

                        } else if ("ui.action.visualization.render".equals(body.getString("event.type")) && body.getJsonObject("event.context").containsKey("result")) {

                            final var buffer = Buffer.buffer(body.getJsonObject("event.context").getBinary("result"));

                            if (buffer.length() >= 38 && buffer.getIntLE(34) > 0) {

                                result.completeExceptionally(new IllegalStateException(buffer.getString(38, 38 + buffer.getIntLE(34))));

                            } else if (buffer.getUnsignedByte(16) >= 100) {

                                result.complete(unpack(buffer));
                            }
                        }

                    } catch (final Exception exception) {

                        result.completeExceptionally(exception);
                    }

                    frame.setLength(0);
                }

                webSocket.request(1);

                return null;
            }
        }).get(timeout, TimeUnit.MILLISECONDS);

        socket.sendText(new JsonObject().put("type", "register").put("address", "user.event." + credentials.getString("session_id")).put("headers", headers).encode(), true).join();

        socket.sendText(new JsonObject().put("type", "send").put("address", "ui.action.visualization.render").put("headers", headers)
                .put("body", new JsonObject().put("report.id", Long.parseLong(id)).put("id", -1L).put("ui.event.uuid", "report-engine-" + id)).encode(), true).join();

        // the bridge closes a socket that does not ping
        final var deadline = System.currentTimeMillis() + timeout;

        while (!result.isDone() && System.currentTimeMillis() < deadline) {

            socket.sendText(new JsonObject().put("type", "ping").encode(), true);

            try {

                return result.get(5, TimeUnit.SECONDS);

            } catch (final java.util.concurrent.TimeoutException ignored) {
                // not rendered yet
            }
        }

        socket.abort();

        return result.get(1, TimeUnit.SECONDS);
    }

    // the columns of a response buffer (query.id, sub.query.id, progress, ..., error, instance, prediction index, columns) as rows
    private static List<JsonObject> unpack(final Buffer buffer) {

        final var rows = new ArrayList<JsonObject>();

        var offset = 38 + buffer.getIntLE(34);

        offset += 2 + buffer.getUnsignedShortLE(offset) + 4;

        final var columns = buffer.getUnsignedShortLE(offset);

        offset += 2;

        for (var column = 0; column < columns; column++) {

            final var length = buffer.getUnsignedShortLE(offset);

            final var name = buffer.getString(offset + 2, offset + 2 + length, "UTF-8");

            final var type = buffer.getByte(offset + 2 + length);

            final var count = buffer.getIntLE(offset + 3 + length);

            offset += 7 + length;

            for (var index = 0; index < count; index++) {

                while (rows.size() <= index) {

                    rows.add(new JsonObject());
                }

                Object value;

                switch (type) {

                    case 0x30 -> { value = buffer.getIntLE(offset); offset += 4; value = (int) value == Integer.MIN_VALUE ? null : value; }

                    case 0x70 -> { value = buffer.getLongLE(offset); offset += 8; value = (long) value == Long.MIN_VALUE ? null : value; }

                    case (byte) 0xa0 -> { value = Float.intBitsToFloat(buffer.getIntLE(offset)); offset += 4; value = (float) value == -Float.MAX_VALUE ? null : value; }

                    default -> { value = buffer.getString(offset + 4, offset + 4 + buffer.getIntLE(offset), "UTF-8"); offset += 4 + buffer.getIntLE(offset); }
                }

                rows.get(index).put(name, value);
            }
        }

        return rows;
    }

    private static List<String> columns(final List<JsonObject> rows) {

        final var columns = new LinkedHashSet<String>();

        rows.forEach(row -> columns.addAll(row.fieldNames()));

        return new ArrayList<>(columns);
    }

    private static void xlsx(final String file, final List<JsonObject> rows) throws Exception {

        try (var output = new FileOutputStream(file)) {

            final var workbook = new Workbook(output, "report-engine", "1.0");

            final var sheet = workbook.newWorksheet("Report");

            final var columns = columns(rows);

            for (var column = 0; column < columns.size(); column++) {

                sheet.value(0, column, columns.get(column));

                for (var row = 0; row < rows.size(); row++) {

                    final var value = rows.get(row).getValue(columns.get(column));

                    if (value instanceof Number number) {

                        sheet.value(row + 1, column, number);

                    } else if (value != null) {

                        sheet.value(row + 1, column, String.valueOf(value));
                    }
                }
            }

            workbook.finish();
        }
    }

    private static void pdf(final String file, final String name, final List<JsonObject> rows) throws Exception {

        try (var document = new PDDocument()) {

            final var font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

            final var columns = columns(rows);

            final var lines = new ArrayList<List<String>>();

            lines.add(columns);

            // the text the standard font can show
            rows.forEach(row -> lines.add(columns.stream().map(column -> row.getValue(column) == null ? "" : String.valueOf(row.getValue(column)).replaceAll("[^\\x20-\\x7e]", "?")).toList()));

            final var width = (PDRectangle.A4.getWidth() - 80) / Math.max(1, columns.size());

            PDPageContentStream content = null;

            var y = 0f;

            for (var index = 0; index < lines.size(); index++) {

                if (content == null || y < 50) {

                    if (content != null) {

                        content.close();
                    }

                    final var page = new PDPage(PDRectangle.A4);

                    document.addPage(page);

                    content = new PDPageContentStream(document, page);

                    y = PDRectangle.A4.getHeight() - 50;

                    if (document.getNumberOfPages() == 1) {

                        text(content, font, 14, 40, y, name.replaceAll("[^\\x20-\\x7e]", "?"));

                        y -= 30;
                    }
                }

                for (var column = 0; column < lines.get(index).size(); column++) {

                    var value = lines.get(index).get(column);

                    while (!value.isEmpty() && font.getStringWidth(value) / 1000 * 9 > width - 4) {

                        value = value.substring(0, value.length() - 1);
                    }

                    text(content, font, 9, 40 + column * width, y, value);
                }

                y -= 14;
            }

            content.close();

            document.save(file);
        }
    }

    private static void text(final PDPageContentStream content, final PDType1Font font, final float size, final float x, final float y, final String text) throws Exception {

        content.beginText();

        content.setFont(font, size);

        content.newLineAtOffset(x, y);

        content.showText(text);

        content.endText();
    }

    private static SSLContext trustAll() throws Exception {

        final var context = SSLContext.getInstance("TLS");

        context.init(null, new TrustManager[]{new X509TrustManager() {

            public void checkClientTrusted(final X509Certificate[] chain, final String type) {
            }

            public void checkServerTrusted(final X509Certificate[] chain, final String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {

                return new X509Certificate[0];
            }
        }}, null);

        return context;
    }
}

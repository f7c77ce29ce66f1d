package com.ixnemex.util;

import com.ixnemex.TestApp;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xerial.snappy.Snappy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static com.ixnemex.TestSupport.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LicenseUtilTest {

    @BeforeAll
    static void start() throws Exception {

        TestApp.start();
    }

    // the first start wrote the licence it issued as Snappy compressed JSON; a restart refuses the file once it is altered
    @Test
    void firstStartIssuesTheLicenceFileAndARestartRefusesATamperedOne() throws Exception {

        final var path = Path.of(LicenseUtil.LICENSE_PATH);

        final var bytes = Files.readAllBytes(path);

        final var license = new JsonObject(new String(Snappy.uncompress(bytes)));

        assertEquals(LicenseUtil.getLicenseDetails(), license);

        assertEquals("Observability", license.getString("license.edition"));

        try {

            Files.write(path, CodecUtil.compress(license.copy().put("license.objects", 100000).encode()));

            assertThrows(Exception.class, () -> LicenseUtil.init(false).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS));

        } finally {

            Files.write(path, bytes);
        }

        assertEquals(license, LicenseUtil.init(false).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS));
    }

    @Test
    void licenceAPIRefusesALicenceThisInstallationDidNotIssue() throws Exception {

        final var license = LicenseUtil.getLicenseDetails();

        final var refused = api("PUT", "/api/v1/settings/license", new JsonObject().put("license", license.copy().put("license.expiry.date", license.getLong("license.expiry.date") + TimeUnit.DAYS.toMillis(365))));

        assertEquals(400, refused.statusCode());

        assertEquals("MD022", new JsonObject(refused.body()).getString("error.code"));

        assertEquals(200, api("PUT", "/api/v1/settings/license", new JsonObject().put("license", license)).statusCode());

        assertEquals(license, new JsonObject(new String(Snappy.uncompress(Files.readAllBytes(Path.of(LicenseUtil.LICENSE_PATH))))));
    }
}

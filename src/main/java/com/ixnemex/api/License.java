package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.ErrorMessageConstants;
import com.ixnemex.GlobalConstants;
import com.ixnemex.InfoMessageConstants;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.LicenseUtil;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.xerial.snappy.Snappy;

/**
 * Licence of the installation: GET the licence details, PUT a new licence (the JSON as "license", or the uploaded
 * licence file as "license.file"). A received licence is verified by LicenseUtil and stored only if it is valid;
 * it takes effect after a restart.
 */
public class License extends AbstractAPI {

    private static final Logger LOGGER = new Logger(License.class, "api", "License API");

    public License() {
        super("license", null, LOGGER);
    }

    @Override
    public void init(final Router router) {

        try {

            router.get("/" + endpoint).handler(this::getLicense);

            router.put("/" + endpoint).handler(this::updateLicense);

        } catch (final Exception exception) {

            LOGGER.error(exception);
        }
    }

    private void getLicense(final RoutingContext routingContext) {

        final var license = LicenseUtil.getLicenseDetails();

        if (license != null && !license.isEmpty()) {

            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("result", license));

        } else {

            send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", ErrorMessageConstants.LICENSE_DETAILS_NOT_FOUND));
        }
    }

    private void updateLicense(final RoutingContext routingContext) {

        try {

            final var request = routingContext.body().asJsonObject();

            JsonObject license = null;

            if (request != null && request.getValue("license") instanceof JsonObject) {

                license = request.getJsonObject("license");

            } else if (request != null && request.getString("license.file") != null) {

                final var directory = Path.of(GlobalConstants.CURRENT_DIR, "uploads").toAbsolutePath().normalize();

                final var file = directory.resolve(request.getString("license.file")).normalize();

                if (file.startsWith(directory) && !file.equals(directory) && Bootstrap.vertx().fileSystem().existsBlocking(file.toString())) {

                    license = new JsonObject(new String(Snappy.uncompress(Bootstrap.vertx().fileSystem().readFileBlocking(file.toString()).getBytes()), StandardCharsets.UTF_8));
                }
            }

            if (license == null) {

                send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format(ErrorMessageConstants.FAILED_TO_VALIDATE_LICENSE, "license not found")));

                return;
            }

            LicenseUtil.verify(license).onComplete(result -> {

                if (result.succeeded()) {

                    Bootstrap.vertx().fileSystem().writeFile(LicenseUtil.LICENSE_PATH, Buffer.buffer(CodecUtil.compress(result.result().encode()))).onComplete(asyncResult -> {

                        if (asyncResult.succeeded()) {

                            send(routingContext, new JsonObject().put("response-code", 200).put("status", "succeed").put("message", InfoMessageConstants.RESTART_REQUIRED_TO_UPDATE_LICENSE));

                        } else {

                            APIUtil.sendResponse(new Exception(asyncResult.cause()), routingContext);
                        }
                    });

                } else {

                    LOGGER.warn(String.format(ErrorMessageConstants.FAILED_TO_VALIDATE_LICENSE, result.cause().getMessage()));

                    send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("error.code", "MD022").put("message", String.format(ErrorMessageConstants.FAILED_TO_VALIDATE_LICENSE, result.cause().getMessage())));
                }
            });

        } catch (final Exception exception) {

            APIUtil.sendResponse(exception, routingContext);
        }
    }
}

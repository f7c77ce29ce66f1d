package com.ixnemex.util;

import com.ixnemex.Bootstrap;

import io.vertx.core.net.ProxyOptions;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;

// shared web clients: the plain one (relative requests go to the app over HTTPS when "https" is on; its certificate is self-signed) and the proxied one (ProxyServiceUtil)
public final class WebClientUtil {
    private static final Logger LOGGER = new Logger(WebClientUtil.class, "util", "Web Client Util");

    private static volatile WebClient webClient = null;

    private static volatile WebClient proxyWebClient = null;

    private static volatile ProxyOptions proxyOptions = null;

    private WebClientUtil() {
    }

    public static void init() {
        if (webClient == null) {
            webClient = WebClient.create(Bootstrap.vertx(), new WebClientOptions().setSsl(MotadataConfigUtil.httpsEnabled()).setTrustAll(true).setVerifyHost(false));
        }
    }

    public static void init(final ProxyOptions options) {
        closeProxy();

        proxyOptions = options;

        proxyWebClient = WebClient.create(Bootstrap.vertx(), new WebClientOptions().setProxyOptions(options));

        LOGGER.info(String.format("proxy web client initialized for %s:%s", options.getHost(), options.getPort()));
    }

    public static WebClient getWebClient() {
        return webClient;
    }

    public static WebClient getProxyWebClient() {
        return proxyWebClient;
    }

    public static ProxyOptions getProxyOptions() {
        return proxyOptions;
    }

    public static void close() {
        if (webClient != null) {
            webClient.close();

            webClient = null;
        }
    }

    public static void closeProxy() {
        proxyOptions = null;

        if (proxyWebClient != null) {
            proxyWebClient.close();

            proxyWebClient = null;
        }
    }
}

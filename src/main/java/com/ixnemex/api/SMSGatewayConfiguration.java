/*
 * Exposes SMS gateway configuration through the generic AbstractAPI handlers under the
 * sms-gateway-configuration endpoint, backed by SMSGatewayConfigStore.
 */
package com.ixnemex.api;

import com.ixnemex.store.SMSGatewayConfigStore;
import com.ixnemex.util.Logger;

public class SMSGatewayConfiguration extends AbstractAPI {

    public static final String SMS_SERVER_GATEWAY_URL = "sms.gateway.url";

    public SMSGatewayConfiguration() {
        super("sms-gateway-configuration", SMSGatewayConfigStore.getStore(), new Logger(SMSGatewayConfiguration.class, "api", "SMS Gateway Configuration API"));
    }
}

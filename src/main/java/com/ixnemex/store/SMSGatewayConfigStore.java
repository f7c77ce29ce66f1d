/*
 * Singleton config store for SMS gateway settings, using AbstractConfigStore with the
 * "sms.gateway" prefix and no reference definitions.
 */
package com.ixnemex.store;

import com.ixnemex.util.Logger;

public class SMSGatewayConfigStore extends AbstractConfigStore {

    private static final Logger LOGGER = new Logger(SMSGatewayConfigStore.class, "store", "SMS Gateway Config Store");

    private static final SMSGatewayConfigStore STORE = new SMSGatewayConfigStore();

    private SMSGatewayConfigStore() {

        super("sms.gateway", LOGGER, false);
    }

    public static SMSGatewayConfigStore getStore() {

        return STORE;
    }

}

package com.ixnemex.api;

import com.ixnemex.store.MACScannerConfigStore;
import com.ixnemex.util.Logger;

public class MACScanner extends AbstractAPI {

    private static final Logger LOGGER = new Logger(MACScanner.class, "api", "MAC Scanner API");

    public MACScanner() {
        super("mac-scanners", MACScannerConfigStore.getStore(), LOGGER);
    }
}

/*
 * Serves rebranding settings entirely through the generic AbstractAPI handlers backed by
 * RebrandingConfigStore. It also defines the keys used for the light and dark logos and their
 * names.
 */
package com.ixnemex.api;

import com.ixnemex.store.RebrandingConfigStore;
import com.ixnemex.util.Logger;

import io.vertx.ext.web.Router;

public class Rebranding extends AbstractAPI {

	public static final String REBRANDING_LOGO = "rebranding.logo";

	public static final String REBRANDING_DARK_LOGO = "rebranding.dark.logo";

	public static final String REBRANDING_LOGO_NAME = "rebranding.logo.name";

	public static final String REBRANDING_DARK_LOGO_NAME = "rebranding.dark.logo.name";

	private static final Logger LOGGER = new Logger(Rebranding.class, "api", "Rebranding API");

	public Rebranding() {

		// A separate Logger instance goes to the base class, while failures in init below are
		// logged through LOGGER.
		super("rebranding", RebrandingConfigStore.getStore(), new Logger(Rebranding.class, "api", "Rebranding API"));
	}

	@Override
	public void init(final Router router) {

		try {

			// Every route comes from the base class; a failure there is logged and swallowed.
			super.init(router);

		} catch (final Exception exception) {

			LOGGER.error(exception);
		}
	}
}

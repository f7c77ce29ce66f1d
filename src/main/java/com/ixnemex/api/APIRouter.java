/*
 * Builds the API surface by creating one object per module and passing one of five Vert.x routers
 * to its init. Most configuration, storage, integration and compliance modules get the settings
 * router, while the misc, visualization, system and query routers each get their own modules.
 * Calls run in the written order inside a single try block, so an exception from one module's init
 * is logged and every module after it in the list is left uninitialised. Vert.x matches routes in
 * the order they were added, so moving a line can change which handler wins for overlapping paths.
 */
package com.ixnemex.api;

import com.ixnemex.util.Logger;

import io.vertx.ext.web.Router;

/**
 * Initialize & add the API routers that are responsible for managing each module's configuration.
 * A router is assigned to a particular object to manage its configurations.
 */

class APIRouter {

    /**
     * Shared by all calls to init, and the only place in this class where failures from module
     * initialisation are reported.
     */
    private static final Logger LOGGER = new Logger(APIRouter.class, "api", "API Router");

    /**
     * Private constructor: the class holds only the static init entry point and is not
     * instantiated.
     */
    private APIRouter() {
    }

    /**
     * Each router must be usable by the modules that receive it. Calling this a second time builds
     * fresh module objects and passes the same routers to them again.
     */
    public static void init(Router settingsAPIRouter, Router miscRouter, Router visualizationRouter, Router systemRouter, Router queryRouter) {
        try {

            /*
             *  Configuration modules
             */

            new User().init(settingsAPIRouter);
            new MyAccount().init(settingsAPIRouter);
            new License().init(settingsAPIRouter);
            new UserRole().init(settingsAPIRouter);
            new Group().init(settingsAPIRouter);
            new PasswordPolicy().init(settingsAPIRouter);
            new Discovery().init(settingsAPIRouter);
            new CredentialProfile().init(settingsAPIRouter);
            new LDAPServer().init(settingsAPIRouter);
            new SingleSignOn().init(settingsAPIRouter);
            new RemoteEventProcessor().init(settingsAPIRouter);
            new Agent().init(settingsAPIRouter);
            new SNMPDeviceCatalog().init(settingsAPIRouter);
            new SNMPOIDGroup().init(settingsAPIRouter);
            new AIOpsObject().init(settingsAPIRouter);
            new Metric().init(settingsAPIRouter);
            new ApplicationMapper().init(settingsAPIRouter);
            new ProtocolMapper().init(settingsAPIRouter);
            new MailServerConfiguration().init(settingsAPIRouter);
            new Integration().init(settingsAPIRouter);
            new SystemProcess().init(settingsAPIRouter);
            new SystemService().init(settingsAPIRouter);
            new BusinessHour().init(settingsAPIRouter);
            new MetricPlugin().init(settingsAPIRouter);
            new SNMPTrapProfile().init(settingsAPIRouter);
            new SNMPTrapForwarder().init(settingsAPIRouter);
            new SNMPTrapListenerConfiguration().init(settingsAPIRouter);
            new SMSGatewayConfiguration().init(settingsAPIRouter);
            new CustomMonitoringField().init(settingsAPIRouter);
            new SystemFile().init(settingsAPIRouter);
            new Scheduler().init(settingsAPIRouter);
            new RunbookPlugin().init(settingsAPIRouter);
            new Rebranding().init(settingsAPIRouter);
            // Misc is the only module among the settings-router group that receives the misc
            // router instead.
            new Misc().init(miscRouter);
            new TopologyPlugin().init(settingsAPIRouter);
            new MACScanner().init(settingsAPIRouter);
            new ProxyServer().init(settingsAPIRouter);
            new DependencyMapper().init(settingsAPIRouter);
            new FlowSettings().init(settingsAPIRouter);
            new LogCollector().init(settingsAPIRouter);
            new FlowSamplingRate().init(settingsAPIRouter);
            new Tag().init(settingsAPIRouter);
            new FlowIPGroup().init(settingsAPIRouter);
            new LogParser().init(settingsAPIRouter);
            new LogParserPlugin().init(settingsAPIRouter);
            new EventSource().init(settingsAPIRouter);
            new MetricPolicy().init(settingsAPIRouter);
            new EventPolicy().init(settingsAPIRouter);

            /*
             *  Visualization modules
             */

            new Dashboard().init(visualizationRouter);
            new Widget().init(visualizationRouter);
            new Template().init(visualizationRouter);
            new Report().init(visualizationRouter);

            /*
             * Storage modules
             */

            new DataRetentionPolicy().init(settingsAPIRouter);
            new ConfigTemplate().init(settingsAPIRouter);
            new StorageProfile().init(settingsAPIRouter);
            new Configuration().init(settingsAPIRouter);
            new BackupProfile().init(settingsAPIRouter);

            // The only module given the system router.
            new MotadataApp().init(systemRouter);

            new PersonalAccessToken().init(settingsAPIRouter);

            /*
             * Query module
             */
            new Query().init(queryRouter);

            // The four modules from here on go back to the settings router, even though they
            // follow the query module.
            new LogForwarder().init(settingsAPIRouter);
            new FlowASMapper().init(settingsAPIRouter);
            new FlowGeolocationMapper().init(settingsAPIRouter);
            new FlowIPMapper().init(settingsAPIRouter);

            /*
             * Integration modules
             */

            new IntegrationProfile().init(settingsAPIRouter);

            /*
             * Compliance modules
             */

            new ComplianceRule().init(settingsAPIRouter);
            new ComplianceBenchmark().init(settingsAPIRouter);
            new CompliancePolicy().init(settingsAPIRouter);

            new TwoFactorAuthentication().init(settingsAPIRouter);

            new TagRule().init(settingsAPIRouter);


        } catch (Exception exception) {
            // The exception is not rethrown, so the caller returns normally with only the modules
            // before the failing one set up.
            LOGGER.error(exception);
        }
    }
}

/*
 * Records the outcome of an integration call as a runbook worklog row, and holds the shared
 * lookups used by the integration module. dump turns an event's result and error into strings of
 * bounded length. It fills a default for each missing field and hands the row to
 * DatastoreConstants.write, along with the caller's mapper set and reusable buffer. Each enum
 * pairs its constants with an external name and a static reverse map built once at class load.
 * valueOfName turns a stored name back into a constant, or returns null when none matches.
 */
package com.ixnemex.integration;

import com.ixnemex.datastore.DatastoreConstants;
import com.ixnemex.policy.PolicyEngineConstants;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class IntegrationConstants {
    /**
     * Display names of the integration types treated as notification channels; Set.of makes it
     * immutable, and its one entry is read from the type enum.
     */
    public static final Set<String> NOTIFICATION_INTEGRATIONS = Set.of(IntegrationType.MICROSOFT_TEAMS.getName());

    /**
     * Writes one worklog entry for a finished integration call; buffer is scratch space owned by
     * the caller and is cleared first, and any exception is logged and swallowed, so the caller
     * never sees a failure.
     */
    public static void dump(JsonObject event, Set<String> mappers, StringBuilder buffer, Logger logger) {

        try {

            buffer.setLength(0);

            // A missing or null result leaves the buffer empty, so the stored result is an empty
            // string; arrays and objects are pretty-printed, and anything else goes through
            // getString.
            if (event.containsKey("result") && (event.getValue("result") != null)) {

                if (event.getValue("result") instanceof JsonArray) {

                    buffer.append(event.getJsonArray("result").encodePrettily());

                } else if (event.getValue("result") instanceof JsonObject) {

                    buffer.append(event.getJsonObject("result").encodePrettily());

                } else {

                    buffer.append(event.getString("result"));

                }

            }

            // Caps the stored result at 1,000,000 characters, so a 1,500,000-character result
            // keeps only its first 1,000,000; the error text below gets the same cap.
            if (buffer.length() > 1000000) {

                buffer.setLength(1000000);

            }

            String error = event.getString("error", "");

            if (error.length() > 1000000) {

                error = error.substring(0, 1000000);

            }

            DatastoreConstants.write(new JsonObject().put("runbook.worklog.status", event.getValue("status", "fail"))
                            .put("runbook.worklog.result", buffer.toString())
                            .put("runbook.worklog.id", event.containsKey("id") ? event.getLong("id") : 0L)
                            .put("runbook.worklog.type", PolicyEngineConstants.PolicyTriggerActionType.INTEGRATION.ordinal())
                            .put("policy.id", event.containsKey("policy.id") ? event.getLong("policy.id") : 0L)
                            .put("object.id", event.containsKey("entity.id") ? (long) ObjectConfigStore.getStore().getObjectId(event.getLong("entity.id")) : 0L)
                            .put("plugin.id", DatastoreConstants.PluginId.RUNBOOK_WORKLOG.getName())
                            .put("event.timestamp", event.containsKey("event.timestamp") ?
                                    event.getLong("event.timestamp") : DateTimeUtil.currentSeconds())
                            .put("datastore.type", DatastoreConstants.DatastoreType.RUNBOOK_WORKLOG.ordinal())
                            .put("user.name", "admin")
                            .put("runbook.worklog.error", error)
                            .put("event.source", event.containsKey("object.ip") ? event.getString("object.ip") : "127.0.0.1")
                            .put("instance", event.getString("instance", ""))
                    , VisualizationConstants.VisualizationDataSource.RUNBOOK_WORKLOG.getName(), mappers, buffer);

        } catch (Exception exception) {

            logger.error(exception);

        }

    }

    public enum IntegrationId {

        SERVICEOPS(10000000000001L),

        SERVICENOW(10000000000002L),

        MICROSOFT_TEAMS(10000000000003L);

        /**
         * Reverse lookup keyed by the numeric id; Collectors.toMap fails class initialisation if
         * two constants share an id, and valueOfName autoboxes its long argument, so an unknown id
         * yields null.
         */
        private static final Map<Long, IntegrationId> VALUES = Collections.unmodifiableMap(Arrays.stream(IntegrationId.values()).collect(Collectors.toMap(IntegrationId::getName, e -> e)));
        private final Long name;

        IntegrationId(long name) {

            this.name = name;

        }

        public static IntegrationId valueOfName(long name) {
            return VALUES.get(name);
        }

        public Long getName() {

            return name;

        }

    }

    /**
     * Ticket states by lowercase name; the lookup is an exact map get, so valueOfName("Closed")
     * returns null.
     */
    public enum TicketState {

        CLOSED("closed"), RESOLVED("resolved");

        private static final Map<String, TicketState> VALUES = Collections.unmodifiableMap(Arrays.stream(TicketState.values()).collect(Collectors.toMap(TicketState::getName, e -> e)));
        private final String name;

        TicketState(String name) {

            this.name = name;

        }

        public static TicketState valueOfName(String name) {
            return VALUES.get(name);
        }

        public String getName() {

            return name;

        }

    }

    /**
     * Choices for what to do when an alert recurs, stored under lowercase names; lookup is exact
     * and returns null on no match.
     */
    public enum AlertReoccurrenceAction {

        CREATE("create"), REOPEN("reopen");

        private static final Map<String, AlertReoccurrenceAction> VALUES = Collections.unmodifiableMap(Arrays.stream(AlertReoccurrenceAction.values()).collect(Collectors.toMap(AlertReoccurrenceAction::getName, e -> e)));
        private final String name;

        AlertReoccurrenceAction(String name) {

            this.name = name;

        }

        public static AlertReoccurrenceAction valueOfName(String name) {
            return VALUES.get(name);
        }

        public String getName() {

            return name;

        }

    }

    /**
     * Request kinds addressed by lowercase name; lookup by name is exact and yields null for
     * unknown text.
     */
    public enum RequestType {

        EVENT("event"), INCIDENT("incident");

        private static final Map<String, RequestType> VALUES = Collections.unmodifiableMap(Arrays.stream(RequestType.values()).collect(Collectors.toMap(RequestType::getName, e -> e)));
        private final String name;

        RequestType(String name) {

            this.name = name;

        }

        public static RequestType valueOfName(String name) {
            return VALUES.get(name);
        }

        public String getName() {

            return name;

        }

    }

    /**
     * Integration types by display name; IntegrationEngine builds event bus addresses by appending
     * ".integration" to these names, so renaming a constant's name changes its address.
     */
    public enum IntegrationType {

        SERVICEOPS("ServiceOps"),

        SERVICENOW("ServiceNow"),

        MICROSOFT_TEAMS("Microsoft Teams");

        private static final Map<String, IntegrationType> VALUES = Collections.unmodifiableMap(Arrays.stream(IntegrationType.values()).collect(Collectors.toMap(IntegrationType::getName, e -> e)));
        private final String name;

        IntegrationType(String name) {

            this.name = name;

        }

        public static IntegrationType valueOfName(String name) {
            return VALUES.get(name);
        }

        public String getName() {

            return name;

        }

    }

    /**
     * Integration categories by capitalised name; the lookup map is exact-match and returns null
     * for any other string.
     */
    public enum IntegrationCategory {

        NOTIFICATION("Notification"), INCIDENT("Incident");

        private static final Map<String, IntegrationCategory> VALUES = Collections.unmodifiableMap(Arrays.stream(IntegrationCategory.values()).collect(Collectors.toMap(IntegrationCategory::getName, e -> e)));
        private final String name;

        IntegrationCategory(String name) {

            this.name = name;

        }

        public static IntegrationCategory valueOfName(String name) {
            return VALUES.get(name);
        }

        public String getName() {

            return name;

        }

    }
}

/*
 * Holds the text of error and failure messages as string constants, most of them String.format
 * templates whose %s slots a caller fills in, plus helpers that read error lists carried in Vert.x
 * JSON. The JSON helpers each work on an array of error objects: extract joins one field from
 * every entry, extractError either joins the "error" field or stores the whole array as
 * pretty-printed JSON, and extractMessage maps the first entry's "error.code" to a fixed message.
 * extractErrorCode builds on extractMessage and writes a code and a formatted message back into an
 * output object. getLDAPErrorMessage maps short LDAP code strings to readable text on its own.
 * There is no mutable state; a few constants are computed once at class initialization from values
 * in other classes.
 */
package com.ixnemex;

import com.ixnemex.api.Discovery;
import com.ixnemex.nms.NMSConstants;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Final, with only a private constructor, so it is used purely through static members. Each
 * template's placeholder count is a contract with every String.format call that uses it: adding or
 * removing a %s changes how many arguments callers must pass. Too few arguments throw
 * MissingFormatArgumentException, and surplus arguments are silently ignored.
 */
public final class ErrorMessageConstants {

    /**
     * Constants without a placeholder, like this one, are used as-is. Formatting them with
     * arguments leaves the text unchanged because String.format ignores extra arguments, but a
     * literal % sign added later would break any caller that formats them.
     */
    public final static String API_INVALID_INPUT_PARAMETERS = "Connection failure: Invalid input parameters";

    public final static String API_REQUEST_BODY_MISSING = "Request body missing";
    /**
     * A single slot at the end. For example, String.format(API_ACCESS_FAILED_NOT_AUTHORIZED,
     * "reports") gives "Unauthorized access: Client is not allowed to access API - reports".
     */
    public final static String API_ACCESS_FAILED_NOT_AUTHORIZED = "Unauthorized access: Client is not allowed to access API - %s";

    public final static String INTERNAL_SERVER_EXCEPTION = "Internal server exception, Possible reason: %s";
    /**
     * Two slots in order: first the integration's name, then the reason. Swapping the arguments
     * swaps them in the sentence.
     */
    public final static String INTEGRATION_DOWN = "%s Integration is Down, Possible reason: %s";
    public final static String UNABLE_TO_CONNECT = "Unable to connect with server";

    public final static String API_INVALID_ID = "Invalid id value";

    /**
     * The slot takes the field name. For example, "port" yields "Missing information: port is a
     * required field".
     */
    public final static String API_FIELD_REQUIRED = "Missing information: %s is a required field";

    public final static String API_FIELD_NOT_REQUIRED = "%s is not required";

    /**
     * First slot is the field, second the expected type. For example, ("port", "integer") yields
     * "The value entered for port should be of type integer".
     */
    public final static String API_INVALID_TYPE_VALUE = "The value entered for %s should be of type %s";

    public final static String API_MAXIMUM_VALUE_RULE = "The maximum allowed value for %s is %s";
    public final static String API_MINIMUM_VALUE_RULE = "The minimum allowed value for %s is %s";
    /**
     * The range goes into one slot as a single preformatted string. For example, ("timeout",
     * "1-60") gives "timeout should have a value in the range 1-60".
     */
    public final static String API_RANGE_VALUE_RULE = "%s should have a value in the range %s";
    public final static String API_RANGE_DIVIDE_VALUE_RULE = "%s should be divisible of %s";
    /**
     * Unlike the general range rule above, the bounds are fixed in the text; only the field name
     * is filled in.
     */
    public final static String API_PORT_RULE = "%s should have value in the range 0-65535";
    public final static String API_INVALID_IP_ADDRESS_RULE = "%s is not a valid ip address";
    public final static String API_INVALID_IP_SUBNET_RULE = "%s is not a valid subnet cidr";
    public final static String API_INVALID_IP_ADDRESS_RANGE_RULE = "%s is not a valid ip address range";
    public final static String API_INVALID_CSV_FILE = "Invalid CSV File";

    public final static String API_INVALID_VALUE_RULE = "Value of %s is invalid";
    public final static String API_HOST_ADDRESS_NOT_FOUND = "Failed to find host address";

    public final static String API_FIELD_UNIQUE_RULE = "%s is not unique";

    public final static String API_FIELD_VALUE_NOT_FOUND = "%s does not exist";

    /**
     * The create, update and delete failure templates all take the entity kind first and the
     * reason second.
     */
    public final static String ENTITY_CREATE_FAILED = "Failed to create %s, Possible reason: %s";

    public final static String ENTITY_UPDATE_FAILED = "Failed to update %s, Possible reason: %s";
    public final static String ENTITY_DELETE_FAILED = "Failed to delete %s, Possible reason: %s";
    /**
     * Takes only the entity kind, because the reason is fixed in the text, so callers must pass
     * one argument instead of the two its neighbours take.
     */
    public final static String ENTITY_DELETE_FAILED_IN_USED = "Failed to delete %s, Possible reason: Entity is in use";

    /**
     * Both of these refuse changes to a default entity and take just the entity kind.
     */
    public final static String ENTITY_DELETE_NOT_ALLOWED = "Unable to remove default %s";
    public final static String ENTITY_UPDATE_NOT_ALLOWED = "Default %s is not allowed to update";

    public final static String API_REQUEST_BAD_PARAMETER = "Invalid Parameter: %s";


    public final static String AGENT_NOT_FOUND = "No Agent found with id: %s";

    public final static String REMOTE_EVENT_PROCESSOR_NOT_FOUND = "No Remote Event Processor found with id: %s";
    /**
     * The slot receives the processor's identifier. The retry advice is part of the fixed text.
     */
    public final static String REMOTE_EVENT_PROCESSOR_BUSY = "Remote Event Processor %s is busy. Please wait a few minutes and try again.";

    public final static String REMOTE_EVENT_PROCESSOR_NOT_REACHABLE = "Remote Event Processor %s is not reachable";
    /**
     * Identifier first, then the reason. The agent registration template below has the same shape.
     */
    public final static String REMOTE_EVENT_PROCESSOR_REGISTRATION_FAILED = "Remote event processor %s registration failed. Possible reason : %s";
    public final static String AGENT_BUSY = "Agent %s is busy. Please wait a few minutes and try again.";

    public final static String AGENT_NOT_REACHABLE = "Agent %s is not reachable";
    public final static String AGENT_REGISTRATION_FAILED = "Agent %s registration failed. Possible reason : %s";

    /**
     * Only the agent identifier is filled in, because the cause is fixed in the text.
     */
    public final static String AGENT_REGISTRATION_DUPLICATE_ERROR = "Agent %s registration failed because it is already registered";


    public final static String PASSWORD_POLICY_NOT_SATISFIED = "Password Policy Violation";
     public final static String PASSWORD_POLICY_NOT_FOUND = "Password Policy Not Found";
    public final static String INCORRECT_OLD_PASSWORD = "Old Password You Entered Was Incorrect";

    public final static String USER_NOT_FOUND = "User not found";

    public final static String USER_DISABLED = "Account Disabled. Please contact your Examplesoft Administrator.";

    public final static String USER_EMAIL_NOT_SET = "Email address is not updated in the user profile";

    public final static String TWO_FACTOR_NOT_ENABLED = "Two-factor authentication is not enabled";

    public final static String TEMPORARY_PASSWORD_EXPIRED = "Temporary password expired";

    public final static String OTP_EXPIRED = "Your One-Time Password (OTP) has expired. Please request a new code to continue";

    public final static String TOTP_INVALID = "Your Time Based One-Time Password is invalid";

    /**
     * The reset-failure templates each take a single reason string.
     */
    public final static String RESET_PASSWORD_FAILED = "Password Reset Failed. Possible reason: %s";
    public final static String RESET_MFA_FAILED = "Two Factor Authentication Reset Failed. Possible reason: %s";
    /**
     * The slot takes the user who attempted the reset.
     */
    public final static String RESET_PASSWORD_USER_NOT_AUTHORIZED = "User %s is not authorized to reset password";
    public final static String RESET_PASSWORD_SYSTEM_USER_ERROR = "You can not reset a password of system admin";
    public final static String RESET_PASSWORD_LDAP_USER_ERROR = "LDAP user Password Reset Denied. Please contact your LDAP Administrator";


    public final static String FILE_NOT_FOUND = "File %s not found";
    public final static String SCHEMA_FILE_NOT_FOUND = "Schema file not found for %s";

    public final static String LICENSE_DETAILS_NOT_FOUND = "License Details Retrieval Failed";

    public final static String CREDENTIAL_PROFILE_NOT_FOUND = "Credential profile not found";

    public final static String LOGIN_FAILED_USER_NOT_FOUND = "Login Failed: Invalid Credentials";

    public final static String LOGIN_FAILED_TOKEN_FETCH_FAILED = "Login failed, reason: Token not found in the store";

    public final static String LOGIN_FAILED_TOKEN_SAVE_FAILED = "Login failed, reason: Failed to save the token in the store";

    public final static String LOGIN_FAILED_TOKEN_CREATE_FAILED = "Login failed, reason: Failed to create the token in the store";

    public final static String LOGIN_FAILED_INVALID_REFRESH_TOKEN = "Login failed, reason: Invalid refresh token";

    public final static String LOGIN_FAILED_INVALID_SESSION_ID = "Login failed, reason: Invalid session id for sso user";

    public final static String LOGIN_FAILED_USER_NOT_CONFIGURED = "Login failed. Reason: User is authenticated but not configured properly to access the system";

    public final static String LOGIN_FAILED_SSO_NOT_CONFIGURED = "Login failed. Reason: Unable to send saml authentication request please validate sso configuration";

    public final static String LOGOUT_FAILED_FAILED_TO_DELETE_REFRESH_TOKEN = "Logout failed, reason: Failed to delete refresh token";

    public final static String LOGIN_FAILED_INVALID_SAML_RESPONSE = "Login failed. Reason: Invalid SAML response received from the IDP";
    public final static String LOGIN_FAILED_SSO_USER_NOT_CONFIGURED = "Login failed. Reason: SSO User is authenticated but not configured properly to access the system";
    public final static String LOGIN_FAILED_USER_NOT_ALLOWED = "Login failed. Reason: User is authenticated but does not belong to 'examplesoft users' group";

    /**
     * The slot lands inside the parentheses. It can take getLDAPErrorMessage's output; for
     * example, "Password expired" gives "Login failed. Reason: failed to validate LDAP user
     * (Password expired)".
     */
    public final static String LOGIN_FAILED_INVALID_LDAP_USER = "Login failed. Reason: failed to validate LDAP user (%s)";

    public final static String LOGIN_FAILED_USER_DISABLED = "Login Failed : Account Disabled. Please contact your Examplesoft Administrator";

    /**
     * A generic login failure whose only slot is the reason.
     */
    public final static String LOGIN_FAILED = "Login Failed. Possible reason: %s";

    public final static String LOGIN_FAILED_FQDN_IS_EMPTY_OR_NULL = "Login failed, reason: FQDN is empty or null";

    public final static String LOGIN_FAILED_MISSING_OR_INVALID_LDAP_CONNECTION = "Login Failed: Missing or Invalid LDAP Connection";

    /**
     * The slot names the group that must exist on the LDAP server. The same shape is reused by the
     * LDAP sync message further down.
     */
    public final static String LOGIN_FAILED_MOTADATA_USERS_GROUP_NOT_FOUND = "Login Failed: Ensure that  the %s group is properly configured on the LDAP server";

    public final static String LOGIN_FAILED_LDAP_SERVER_ERROR = "Login failed due to LDAP server error: %s";
    public final static String LOGIN_FAILED_INVALID_CREDENTIALS = "Login Failed: Invalid Credentials";

    public final static String LOGIN_FAILED_USER_NAME_MISSING = "Login failed, reason: Username is missing";
    public final static String LOGIN_FAILED_PASSWORD_MISSING = "Login failed, reason: Password is missing";
    public final static String LDAP_SERVER_TEST_FAILED_INVALID_EVENT_PARAMETERS = "LDAP Test Failed: Required Fields Missing";
    public final static String LDAP_SERVER_TEST_FAILED = "LDAP test failed. Possible reason: %s";
    public final static String MY_ACCOUNT_UPDATE_ACTION_NOT_ALLOWED = "Action not allowed, reason: User can only modify their own account";

    /**
     * The slot takes the session identifier whose context could not be found.
     */
    public final static String OAUTH_CONTEXT_NOT_FOUND_ERROR = "Context not found for Session %s";
    public final static String OAUTH_ACCESS_TOKEN_FETCH_ERROR = "Failed to get an access token. Possible Reason: %s";

    public final static String LDAP_SERVER_ALREADY_EXISTS = "LDAP server: %s already exists";

    public final static String INVALID_AUTHENTICATION_PROTOCOL = "Invalid Authentication Protocol";

    public final static String MISSING_AUTHENTICATION_PROTOCOL_AUTHENTICATION_CONTEXT = "Authentication protocol/context missing";


    public final static String MAIL_SERVER_TEST_FAILED = "Email server test failed. Possible reason: %s";

    public final static String MAIL_SERVICE_FAILED = "Email Service Unavailable: Email Notifications will not be sent";

    public final static String SMS_SERVICE_FAILED = "SMS Service Unavailable: SMS Notifications will not be sent";

    public final static String TEAMS_SERVICE_FAILED = "Teams Service Unavailable";

    public final static String OTP_INVALID = "Provided OTP is invalid";

    public final static String PROXY_SERVICE_FAILED = "Proxy Service Unavailable";

    public final static String EVENT_INVALID_CONTEXT = "Invalid event body";

    public final static String SMS_GATEWAY_TEST_FAILED = "SMS Gateway Test Failed. Possible reason: %s";

    public final static String PROXY_SERVER_TEST_FAILED = "Proxy Server Test Failed. Possible reason: %s";

    public final static String MAIL_SEVER_NOT_CONFIGURED = "The mail server settings are not configured. Please ensure they are set up correctly.";

    public final static String CREDENTIAL_PROFILE_TEST_FAILED_INVALID = "Credential profile test failed, reason: Invalid credentials,Please check and try again";

    public final static String CREDENTIAL_PROFILE_TEST_FAILED = "Credential profile test failed, reason: %s";

    /**
     * The trailing space after the slot is part of the resulting text.
     */
    public final static String OAUTH_CREDENTIAL_PROFILE_TEST_FAILED = "Credential profile test failed, reason: Context not found for session %s ";

    /**
     * Computed once at class initialization by filling the generic test-failure template with
     * CREDENTIAL_PROFILE_NOT_FOUND. The result is "Credential profile test failed, reason:
     * Credential profile not found", and it has no slots left.
     */
    public final static String CREDENTIAL_PROFILE_TEST_FAILED_NOT_FOUND = String.format(CREDENTIAL_PROFILE_TEST_FAILED, CREDENTIAL_PROFILE_NOT_FOUND);

    public final static String INTEGRATION_PROFILE_TEST_FAILED = "Integration profile test failed, reason: %s";

    public final static String INTEGRATION_IS_NOT_CONFIGURED = "Invalid configurations";

    /**
     * Like the credential case above, these two are preformatted at class initialization and need
     * no arguments. For example, this one reads "Integration profile test failed, reason:
     * Integration profile not found".
     */
    public final static String INTEGRATION_PROFILE_TEST_FAILED_NOT_FOUND = String.format(INTEGRATION_PROFILE_TEST_FAILED, "Integration profile not found");
    public final static String INTEGRATION_PROFILE_TEST_FAILED_INTEGRATION_NOT_CONFIGURED = String.format(INTEGRATION_PROFILE_TEST_FAILED, "Invalid configurations");

    /**
     * Integration name first, then the reason.
     */
    public final static String INTEGRATION_ATTRIBUTE_SYNC_FAILED = "Failed to sync %s integration's attributes. reason: %s";

    /**
     * Can be formatted first and then passed as that reason. For example, 401 gives "Invalid
     * status code 401.", which ends the sync message.
     */
    public final static String INTEGRATION_ATTRIBUTE_SYNC_FAILED_INVALID_STATUS_CODE = "Invalid status code %s.";

    public final static String INTEGRATION_ATTRIBUTE_SYNC_FAILED_INVALID_TOKEN_GENERATION = "Error while generating new token.";

    public final static String INTEGRATION_ATTRIBUTE_SYNC_JOB_ALREADY_RUNNING = "Job is already running.";

    public final static String MICROSOFT_TEAMS_NOT_FOUNT = "Invalid account";

    public final static String PING_FAILED = "Host/IP Unreachable: %s";

    public final static String PORT_CONNECTION_FAILED = "Connection to port %s failed";

    public final static String LOG_FORWARDER_CONNECTION_FAILED = "Log Forwarder Connection Failed. Possible reason: %s";

    public final static String DNS_SERVER_TEST_FAILED = "DNS server test failed, reason: %s";

    public final static String METRIC_POLL_FAILED = "Metric polling failed. Possible reason: %s";
    public final static String LIVE_STREAMING_FAILED = "Live Streaming failed. Possible reason: %s";

    public final static String SNMP_OID_GROUP_TEST_FAILED = "SNMP OID Group test failed, Possible reason: %s";

    public final static String METRIC_PLUGIN_TEST_FAILED = "Metric Plugin test failed, Possible reason: %s";

    public final static String METRIC_PLUGIN_UPDATE_FAILED = "Metric Plugin update failed, Possible reason: %s";

    public final static String RUNBOOK_PLUGIN_FAILED = "Runbook Plugin failed, Possible reason: %s";

    public final static String METRIC_PLUGIN_TEST_FAILED_AGENT_NOT_AVAILABLE = "Metric Plugin test failed, reason: No agent is available";

    public final static String PARSING_SCRIPT_FAILED = "Failed to parse script";

    public final static String INVALID_JSON = "Invalid JSON format";

    /**
     * Same wording as the integration status-code message but without the closing period.
     */
    public final static String INVALID_STATUS_CODE = "Invalid status code %s";

    public final static String TOPOLOGY_PLUGIN_TEST_FAILED = "Topology Plugin test failed, Possible reason: %s";


    /**
     * The discovery-stage messages from here to PROCESS_TIMED_OUT have no slots and are used
     * verbatim.
     */
    public final static String DISCOVERY_PING_FAILED = "Ping failed";
    public final static String DISCOVERY_INTERNET_CONNECTION_FAILED = "Internet connection failed";
    public final static String DISCOVERY_PORT_NOT_REACHABLE = "Port is not reachable";
    public final static String CONNECTION_FAILED = "Connection failed";
    public final static String CREDENTIAL_ERROR = "Invalid credentials";
    public final static String URL_ERROR = "Invalid URL";
    public final static String DATABASE_ACCESS_ERROR = "Insufficient database permissions";
    public final static String INTERNAL_ERROR = "Internal error";
    public final static String TIMED_OUT = "Timed out";
    public final static String PROCESS_TIMED_OUT = "Timed out: Process was killed";

    public final static String STREAM_CLOSED = "Stream closed";

    /**
     * Its text equals CREDENTIAL_ERROR. This is the constant extractMessage returns for the
     * credential error codes it recognises.
     */
    public final static String INVALID_CREDENTIALS = "Invalid credentials";

    public final static String INVALID_URL = "Invalid URL";

    /**
     * Says "privileges", whereas extractMessage's database error codes return
     * DATABASE_ACCESS_ERROR, which says "permissions".
     */
    public final static String INSUFFICIENT_DATABASE_PERMISSIONS = "Insufficient database privileges";

    /**
     * Built once when this class initializes, by inserting Discovery.DISCOVERY_CSV_MAX_PROBE_LIMIT
     * into the sentence. The stored text carries the number and takes no further arguments.
     */
    public final static String DISCOVERY_CSV_MAX_PROBE_LIMIT_EXCEEDED = String.format("Discovery can have a maximum of %s probes", Discovery.DISCOVERY_CSV_MAX_PROBE_LIMIT);

    public final static String DISCOVERY_PROGRESS_DB_RESULT_SAVE_FAILED = "Failed to save the discovery result in the database, Possible reason: %s";

    public final static String OBJECT_PROVISIONING_FAILED = "Object provisioning failed, Possible reason: %s";

    public final static String DISCOVERY_START_FAILED = "Failed to start the discovery, Possible reason: %s";

    public final static String DISCOVERY_RESULT_UPDATE_FAILED = "Failed to update discovery %s result";

    public final static String DISCOVERY_OBJECT_NOT_FOUND = "Monitor is already provisioned";
    public final static String OBJECT_NOT_FOUND = "Monitor not found";
    public final static String METRIC_UPDATE_FAILED = "Failed to update metric settings. Possible reason: %s";

    /**
     * The metric-state failures take the metric first and the object second.
     */
    public final static String METRIC_SUSPEND_STATE_FAILED = "Failed to suspend metric %s of object %s";
    public final static String METRIC_ENABLE_STATE_FAILED = "Failed to enable metric %s of object %s";
    public final static String METRIC_DISABLE_STATE_FAILED = "Failed to disable metric %s of object %s";

    public final static String OBJECT_ENABLE_STATE_FAILED = "Failed to enable monitor %s";
    public final static String OBJECT_DISABLE_STATE_FAILED = "Failed to disable monitor %s";
    public final static String OBJECT_MAINTENANCE_STATE_FAILED = "Failed to on maintenance mode of monitor %s";
    /**
     * Monitor first, then reason.
     */
    public final static String OBJECT_PROVISION_FAILED = "Failed to provision monitor %s, Possible reason: %s";
    public final static String OBJECT_METRIC_UPDATE_FAILED = "Failed to update metric %s of monitor %s";
    /**
     * Three slots in order: metric, monitor, reason. The VM, instance and access point variants
     * below follow the same three-slot order.
     */
    public final static String METRIC_PROVISION_FAILED = "Failed to provision metric %s of monitor %s, Possible reason: %s";
    public final static String METRIC_PROVISION_VM_FAILED = "Failed to provision vm %s of monitor %s, Possible reason: %s";
    public final static String METRIC_INSTANCES_UNPROVISION_FAILED = "Failed to unprovision instances %s of monitor %s, Possible reason: %s";

    public final static String METRIC_PROVISION_ACCESS_POINT_FAILED = "Failed to provision access point %s of controller %s, Possible reason: %s";

    public final static String DISCOVERY_ABORT_FAILED_NOT_RUNNING = "Failed to abort discovery %s because it is not running";

    /**
     * The slot takes what the discovery runs for. The rediscovery variant next to it takes no
     * arguments.
     */
    public final static String DISCOVERY_RUN_FAILED_ALREADY_RUNNING = "Discovery for %s is already running";
    public final static String REDISCOVERY_RUN_FAILED_ALREADY_RUNNING = "Rediscovery is already running";

    public final static String RUNBOOK_EXECUTION_FAILED = "Failed to execute runbook. Possible reason: %s";

    public final static String NO_MONITOR_AVAILABLE = "%s is not available";

    public final static String GROUP_DUPLICATE_CHILD_GROUP = "Group name must be unique within the same parent group";
    public final static String GROUP_MAXIMUM_HIERARCHICAL_DEPTH = "A group can have a maximum of three levels of hierarchy";

    /**
     * The two leading slots are filled in before the fixed explanation. Both must be supplied.
     */
    public final static String UPGRADE_FAILED_OLD_ARTIFACTS = "The upgrade for %s %s failed as the current version exceeds the specified version for the upgrade";

    public final static String UPGRADE_FAILED_ARTIFACTS_NOT_FOUND = "%s upgrade failed, Reason: artifacts %s not found";

    public final static String UPGRADE_FAILED_INVALID_ARTIFACT_NAME = "%s upgrade failed, Reason: artifact name is invalid";

    /**
     * Two slots precede "upgrade failed", like UPGRADE_FAILED near the end of the constants.
     */
    public final static String UPGRADE_FAILED_VERSION_NOT_FOUND = "%s %s upgrade failed, Reason: version not found";

    public final static String AGENT_INVALID_CONFIG = "Invalid Agent Config File";

    public final static String AGENT_CONFIG_UPDATE_FAILED = "Failed to update the configuration for agent %s. Possible Reason: %s";

    public final static String LDAP_SYNC_FAILED = "LDAP server sync failed. Possible Reason: %s";

    public final static String LDAP_SYNC_FAILED_ALREADY_RUNNING = "LDAP server sync failed as it is already running";

    public final static String LDAP_SYNC_FAILED_NOT_CONFIGURED = "LDAP server sync failed as the server is not configured";

    public final static String LDAP_SYNC_MOTADATA_USERS_GROUP_NOT_FOUND = "LDAP Sync Failed: Ensure that  the %s group is properly configured on the LDAP server";

    public final static String LDAP_SYNC_MISSING_OR_INVALID_LDAP_CONNECTION = "LDAP Sync Failed: Missing or Invalid LDAP Connection";

    public final static String LDAP_SYNC_FQDN_IS_EMPTY_OR_NULL = "LDAP Sync Failed: FQDN Empty or Null";

    /**
     * The slot is the group that was searched and found empty.
     */
    public final static String LDAP_SYNC_MOTADATA_USERS_GROUP_NO_USER_FOUND = "LDAP Sync Failed: No users found in the %s group";

    public final static String LDAP_AUTH_DISABLED = "LDAP authentication is disabled";

    public final static String LDAP_SECURE_CONNECTION_FAILED = "Failed to create a secure connection";

    public final static String ITEM_NOT_FOUND_IN_STORE = "Item %s not found";

    public final static String ITEM_NOT_FOUND = "Item not found";

    public final static String SNMP_DEVICE_CATALOG_ASSIGN_FAILED = "Failed to assign SNMP Device Catalog, Reason: %s";

    /**
     * The group name goes in the first slot and the type in the second.
     */
    public final static  String SNMP_OID_GROUP_UNIQUE_ERROR = "SNMP OID Group %s is not unique for type %s";

    public final static String NETWORK_OBJECT_NOT_FOUND = "No 'Network' monitor found";

    /**
     * Built at class initialization from getName() of three NMSConstants.Type entries, joined with
     * "/" in the order HYPER_V, VMWARE_ESXI, CITRIX_XEN.
     */
    public final static String VIRTUAL_MACHINE_OBJECT_NOT_FOUND = String.format("No %s/%s/%s type monitor found", NMSConstants.Type.HYPER_V.getName(), NMSConstants.Type.VMWARE_ESXI.getName(), NMSConstants.Type.CITRIX_XEN.getName());

    public final static String SERVER_OBJECT_NOT_FOUND = "No 'Server' monitor found";

    public final static String WINDOWS_SERVER_OBJECT_NOT_FOUND = "No 'Windows Server' monitor found";

    public final static String CLOUD_OBJECT_NOT_FOUND = "No 'AWS/Azure/Office365' monitor found";


    public final static String PROVISION_OBJECT_FAILED_PARENT_OBJECT_NOT_FOUND = "Failed to provision %s, reason: Parent monitor not found";

    public final static String PROVISION_OBJECT_FAILED_DUPLICATE_OBJECT = "Provision Failure: %s is already provisioned";

    public final static String PROVISION_OBJECT_FAILED_CREDENTIAL_PROFILE_NOT_FOUND = "Failed to provision %s: Credential profile not found";

    public final static String PROVISION_OBJECT_FAILED_INTERNAL_ERROR = "Failed to provision %s. Possible Reason: %s";

    /**
     * Spans two lines split by GlobalConstants.NEW_LINE. The first slot, the monitor, is on the
     * first line, and the second slot, the system OID, is on the second line.
     */
    public final static String PROVISION_OBJECT_FAILED_NO_SNMP_DEVICE_CATALOG_FOUND = "Failed to provision %s, reason: No SNMP Device Catalog found" + GlobalConstants.NEW_LINE + "Please create SNMP Device catalog for the System OID %s";

    public final static String OBJECT_ARCHIVED_FAILED = "Failed to archive object";

    public final static String SNMP_OID_GROUP_INVALID = "Invalid SNMP OID group.";
    public final static String REDISCOVER_JOB_OBJECT_ERROR = "Failed to rediscover %s, reason: Either Monitor is disabled or down";

    public final static String REDISCOVER_FAILED = "Failed to rediscover, Possible reason: %s";

    public final static String PLUGIN_ENGINE_FAILED = "Failed to discover %s plugin engine, reason: %s";

    public final static String DISCOVERY_FAILED = "Failed to discover. Possible reason: %s";

    public final static String DISCOVERY_APP_FAILED = "Failed to discover %s on %s, Possible reason: %s";

    /**
     * The process comes first, then the time it was terminated.
     */
    public final static String EVENT_TRACKER_PROCESS_KILLED = "The process %s was terminated at %s due to a timeout";

    /**
     * Expects a count in seconds, while the acknowledge timeout below expects milliseconds. The
     * caller must pass the value in the unit each sentence states.
     */
    public final static String EVENT_TRACKER_EVENT_TIMED_OUT = "Event timed out after %s seconds. Retrying with new collector";

    /**
     * Same shape as the timeout above, but the unit in the text is milliseconds.
     */
    public final static String EVENT_TRACKER_EVENT_ACKNOWLEDGE_TIMED_OUT = "Failed to acknowledge event after %s milli seconds. Retrying with new collector";

    public final static String EVENT_ROUTER_ATTEMPT_EXCEEDED = "Attempt limit exceeded";
    public final static String EVENT_ROUTER_COLLECTOR_NOT_AVAILABLE = "no valid collector available";
    /**
     * The slot takes a type name, followed by " (s)" with a space. For example, "monitor" gives
     * "No valid monitor (s) found".
     */
    public final static String METRIC_POLLER_NO_OBJECT_FOUND = "Metric polling aborted, No valid %s (s) found";
    public final static String NO_OBJECTS_FOUND = "No objects found";
    public final static String NO_APPLICATIONS_FOUND = "No Applications found";
    public final static String OBJECT_ERROR = "Either Monitor is disabled or down";

    /**
     * The slot takes the state the monitor is already in.
     */
    public final static String OBJECT_STATE_IS_SAME_ERROR = "Monitor is in %s state";

    public final static String ENTITY_ASSIGN_FAILED = "Failed to assign source to %s. Possible reason: %s";
    public final static String ENTITY_UNASSIGN_FAILED = "Failed to unassign source from %s. Possible reason: %s";

    public final static String LOG_FILE_SIZE_LIMIT_EXCEEDED = "Failed to read the log file: File size limit has been exceeded";
    public final static String LOG_FAILED_TO_PARSE = "Failed to parse logs: no valid parser/pattern found";

    public final static String MOTADATA_ENGINE_RESTART_FAILED = "Failed to restart examplesoft engine %s";

    public final static String TOPOLOGY_RUN_ERROR = "Failed to run topology, Possible reason: %s";
    /**
     * Three slots in order: topology, monitor, reason.
     */
    public final static String TOPOLOGY_CREATE_ERROR = "Failed to create topology %s for monitor %s, Possible reason: %s";
    public final static String TOPOLOGY_ABORT_FAILED_NOT_RUNNING = "Failed to abort topology, reason: topology is not running";

    public final static String TOPOLOGY_ENTRY_POINT_MISSING = "Seed IP is missing";

    public final static String CORRELATION_FAILED = "Failed to run correlation for monitor %s, Possible reason: %s";

    public final static String DEPENDENCY_MAPPER_FAILED = "Failed to build dependency, Possible reason: %s";
    public final static String DEPENDENCY_MAPPER_FAILED_DUPLICATE_ERROR = "Failed to build dependency: Duplicate connection error";
    public final static String DEPENDENCY_MAPPER_FAILED_CYCLIC_ERROR = "Failed to build dependency: Cyclic connection error";

    public final static String LICENSE_LIMIT_EXCEEDED = "License limit exceeded";

    public final static String VISUALIZATION_QUERY_FAILED = "Failed to execute query for widget %s, Possible reason: %s";

    public final static String NO_ENTITY_QUALIFIED = "No entity qualified";

    public final static String DATA_POINT_LIMIT_EXCEEDED = "Data points selection limit exceeded";

    public final static String INVALID_DATA_SOURCE = "Invalid data source";

    public final static String INVALID_NO_DATA_FOUND = "No data found";

    public final static String INVALID_TIMELINE = "Invalid time line";

    public final static String INVALID_DATA_POINTS = "Invalid data points";

    public final static String VISUALIZATION_QUERY_ABORTED = "Query aborted. Possible reason: %s";

    public final static String REPORT_GENERATION_FAILED = "Failed to generate report %s. Possible reason: %s";

    public final static String FAILED_TO_DELETE_REPORT = "Failed to delete report. Possible reason: %s";

    public final static String INSUFFICIENT_DISK_SPACE_ERROR = "Insufficient disk space";
    public final static String INVALID_DATA_RECEIVED = "Invalid data received";

    public final static String LOG_PARSER_INVALID_PLUGIN_METHOD = "Failed to find parse method in the script";

    public final static String LOG_PARSER_INVALID_PLUGIN_CLASS = "Failed to compile java class";

    public final static String LOG_PARSER_TYPE_NOT_AVAILABLE = "Log parser type not selected";

    public final static String LOG_PARSING_FAILED = "Failed to parse event";

    public final static String LOG_TAIL_SESSION_LIMIT_EXCEEDED = "Log tail sessions limit exceeded";

    public final static String TRAP_TAIL_SESSION_LIMIT_EXCEEDED = "Trap tail sessions limit exceeded";

    /**
     * The second slot is %d, so it needs an integer argument; a String there throws
     * IllegalFormatConversionException. For example, ("event", 1024) gives "event trimmed to 1024
     * bytes, reason: log size is too big". The trap variant below has the same rule.
     */
    public final static String LOG_MESSAGE_TOO_BIG_ERROR = "%s trimmed to %d bytes, reason: log size is too big";

    public final static String TRAP_MESSAGE_TOO_BIG_ERROR = "%s trimmed to %d bytes, reason: trap size is too big";

    public final static String REPORT_EXPORT_FAILED_ALREADY_RUNNING = "Failed to export report, reason: export job for report %s is already running";

    public final static String POLLING_FAILED = "Failed to poll %s, reason: %s";
    public final static String FAILED_TO_VALIDATE_LICENSE = "failed to validate license, reason: %s";
    public final static String CONFIG_REQUEST_FAILED = "Failed to execute config operation, reason: %s";

    public final static String CONFIG_CREATE_FAILED = "Failed to create configuration %s. Possible Reason: %s";

    /**
     * Three slots: operation, object, reason. The trailing space is kept in the output.
     */
    public final static String CONFIG_SENDING_REQUEST_FAILED = "Failed to send config operation : %s , for the object : %s, reason : %s ";

    /**
     * Three slots: the kind being discovered, its name, and the reason.
     */
    public final static String CONFIG_DISCOVERY_FAILED = "Failed to discover %s : %s , Possible reason : %s";

    /**
     * Four slots. The first two form the verb phrase and its object, followed by a name and the
     * reason. For example, ("backup", "config", "router1", "timeout") gives "Failed to backup
     * config : router1 , Possible reason : timeout".
     */
    public final static String CONFIG_OPERATION_FAILED = "Failed to %s %s : %s , Possible reason : %s";

    public final static String CONFIG_UPDATE_FAILED = "Failed to update configuration by the request : %s , for the object : %s, reason : %s";

    public final static String STORAGE_PROFILE_TEST_FAILED = "Storage profile test failed, reason : %s";

    public final static String CONFIG_BACKUP_FILE_NOT_FOUND = "Config backup file not found : %s, for the object : %s";

    public final static String CONFIG_BASELINE_ASSIGN_FAILED = "Failed to assign baseline version, reason : %s";

    public final static String CONFIG_OBJECT_NOT_FOUND = "Config not found";

    public final static String CONFIG_BASELINE_REMOVE_FAILED = "Failed to unassign baseline version, reason : %s";

    /**
     * Four slots in order: object, file type, version, reason.
     */
    public final static String CONFIG_CONFIG_BACKUP_RESULT_DELETE_FAILED = "Failed to delete configuration config backup result, object : %s, file type : %s, version : %s, reason : %s";

    public final static String CONFIG_BACKUP_RESULT_ERROR = "Enable to get file content, reason : %s";

    public final static String CONFIG_CREDENTIAL_NOT_ASSIGNED = "Credential profile not assigned";

    public final static String CONFIG_INIT_SESSION_FAILED = "Failed to start session";

    public final static String CONFIG_ENABLE_COMMAND_FAILED = "Enable command not valid";

    public final static String CONFIG_ENABLE_USER_FAILED = "Enable user not valid";

    public final static String CONFIG_ENABLE_PASSWORD_FAILED = "Enable password not valid";

    public final static String CONFIG_ENABLE_MODE_FAILED = "Failed to start Enable mode";

    public final static String CONFIG_ENABLE_PASSWORD_NOT_PROVIDED = "Enable password not provided";

    public final static String CONFIG_ENABLE_TEMPLATE_NOT_PROVIDED = "Config Template not provided";

    public final static String CONFIG_ENABLE_OPERATION_NOT_PROVIDED = "Operation not added in Config Template";

    public final static String CONFIG_MANAGE_STATUS_OFF = "Manage config flag is OFF";

    public final static String CONFIG_DEVICE_NOT_AVAILABLE = "No config device available";

    public final static String CONFIG_DEVICE_OBJECT_ID_NOT_AVAILABLE = "Object id not available";

    public final static String CONFIG_RESULT_ADD_FAILED = "Failed to add configuration result for file type : %s , for the object : %s, reason : %s ";

    public final static String STORAGE_SRC_FILE_NOT_FOUND = "Source File/Dir not found";

    public final static String STORAGE_FILE_UPLOAD_PARAM_MISSING = "Missing required parameters to upload file";

    public final static String CREDENTIAL_PROFILE_NOT_PROVIDED = "Credential profile not provided";

    public final static String CONFIG_CONTENT_BLANK = "Content is blank";

    public final static String CONFIG_UPGRADE_FAILED = "Failed to upgrade configurations, reason: %s";

    public final static String RESTORE_FAILED = "Failed to restore the database, reason : %s";

    /**
     * The embedded "\n" splits this subject across two lines. The single slot takes the backup
     * job's name.
     */
    public final static String DATABASE_BACKUP_FAILED_NOTIFICATION_SUBJECT = "Examplesoft Notification \n Backup Job : %s Failed";

    public final static String UPGRADE_FAILED = "%s %s upgrade failed";

    public final static String INTEGRATION_FAILED_NOTIFICATION_SUBJECT = "Examplesoft %s Integration – Failed";

    /**
     * Five slots, filled in order into the sentence: two before "server", one after, then the "in"
     * location, the value, and the threshold.
     */
    public final static String DISK_UTILIZATION_EXCEED = "Examplesoft %s server %s is experiencing high disk utilization in %s with value %s above the %s threshold";

    //------ SSH Error  -----
    public final static String SSH_SESSION_LIMIT_EXCEED = "Session limit exceeded";

    /**
     * The SSH session messages have no slots and are used as-is.
     */
    public final static String SSH_SESSION_INVALID_INPUT = "Invalid hostname or credentials";

    public final static String SSH_SESSION_EXECUTION_FAILED = "Failed to execute command, reason: SSH session expired";

    public final static String SSH_SESSION_EXPIRED = "SSH session expired";

    public final static String FILE_ALREADY_EXIST = "File already exist";

    /**
     * Private so the class can never be instantiated.
     */
    private ErrorMessageConstants() {
    }

    /**
     * Maps a short LDAP error code string to readable text. The result is never null, because any
     * unlisted code falls to the default.
     */
    public static String getLDAPErrorMessage(String errorCode) {
        String errorMessage;
        // A switch on a String compares with equals, so matching is case-sensitive: "52E" misses
        // the "52e" case and gets the default message. A null argument throws NullPointerException
        // before any case is tried.
        switch (errorCode) {
            case "525":
                errorMessage = "User not found";
                break;
            case "52e":
                errorMessage = "Invalid credentials, verify Username, Password and FQDN";
                break;
            case "530":
                errorMessage = "Access denied at this time";
                break;
            case "531":
                errorMessage = "Access denied at the workstation";
                break;
            case "532":
                errorMessage = "Password expired";
                break;
            case "533":
                errorMessage = "Account disabled";
                break;
            case "534":
                errorMessage = "Access denied at this machine";
                break;
            case "701":
                errorMessage = "Account expired";
                break;
            case "773":
                errorMessage = "Password reset required";
                break;
            case "775":
                errorMessage = "User account locked";
                break;
            // Any code not listed above, including an empty string, ends up here.
            default:
                errorMessage = "Couldn't validate user";
                break;
        }
        return errorMessage;
    }

    /**
     * Returns the given field from each object in the array, each followed by
     * GlobalConstants.NEW_LINE, so a non-empty result always ends with that separator. A null or
     * empty array returns "".
     */
    public static String extract(final JsonArray errors, final String field) {
        final var result = new StringBuilder();
        if (errors != null && !errors.isEmpty()) {
            for (int index = 0; index < errors.size(); index++) {
                final var error = errors.getJsonObject(index);
                // Null entries and entries lacking the field are skipped rather than failing the
                // whole call. For example, [{"error":"a"},{"x":1},{"error":"b"}] gives "a",
                // NEW_LINE, "b", NEW_LINE.
                if (error != null && error.getString(field) != null) {
                    result.append(error.getString(field)).append(GlobalConstants.NEW_LINE);
                }
            }
        }
        return result.toString();
    }

    /**
     * Joins the "error" field of every entry, one per line, through extract.
     */
    public static String extractError(final JsonArray errors) {
        return extract(errors, "error");
    }

    /**
     * Mutates the given object in place instead of returning text. When "errors" holds at least
     * one element, the whole array is written as pretty-printed JSON under "error", replacing any
     * earlier value. A missing or empty array leaves the object untouched.
     */
    public static void extractError(final JsonObject context) {
        if (context.getJsonArray("errors") != null && !context.getJsonArray("errors").isEmpty()) {
            context.put("error", context.getJsonArray("errors").encodePrettily());
        }
    }

    /**
     * Writes "error.code" and "message" into output, overwriting existing values, on one of two
     * paths. The full path is taken when the first error carries a code. Otherwise a fallback path
     * is used. An explicit errorCode or errorMessage overrides what the array supplies.
     */
    public static void extractErrorCode(final JsonObject output, final String prefix, final String errorCode, final String errorMessage, final String eventType) {
        final var errors = output.getJsonArray("errors");
        // Only the first element's "error.code" decides the path. Later errors never influence the
        // code or the message.
        if (errors != null && !errors.isEmpty() && errors.getJsonObject(0).getString("error.code") != null) {
            // A caller-supplied message wins. Otherwise extractMessage turns the first error's
            // code into text.
            var message = errorMessage != null ? errorMessage : extractMessage(errors);
            // If prefix is null, the bare message is stored. With eventType present, the prefix is
            // formatted as (eventType, message); otherwise as (message). For example, prefix
            // POLLING_FAILED, eventType "x" and code "MD047" store "Failed to poll x, reason:
            // Connection failed". A two-slot prefix without eventType throws
            // MissingFormatArgumentException.
            output.put("error.code", errorCode != null ? errorCode : errors.getJsonObject(0).getString("error.code")).put("message", prefix != null ? eventType != null ? String.format(prefix, eventType, message) : String.format(prefix, message) : message);
        } else {
            // The fallback uses "MD031" unless errorCode is given, and puts "Unknown" through the
            // same prefix rules. errorMessage is ignored on this path. For example, prefix
            // METRIC_POLL_FAILED gives "Metric polling failed. Possible reason: Unknown".
            output.put("error.code", errorCode != null ? errorCode : "MD031").put("message", prefix != null ? eventType != null ? String.format(prefix, eventType, "Unknown") : String.format(prefix, "Unknown") : "Unknown");
        }
    }

    /**
     * Turns the first error's code into a message. It returns "" when the array is null or empty,
     * or when its first element has no "error.code".
     */
    public static String extractMessage(final JsonArray errors) {
        var message = "";
        // The guard ensures errorCode is non-null, so the string switch below cannot throw for a
        // missing code.
        if (errors != null && !errors.isEmpty() && errors.getJsonObject(0).getString("error.code") != null) {
            var errorCode = errors.getJsonObject(0).getString("error.code");
            message = switch (errorCode) {
                // Seven codes share the generic credentials text. For example, "MD011" returns
                // "Invalid credentials".
                case "MD003", "MD009", "MD012", "MD008", "MD011", "MD010", "MD007" -> ErrorMessageConstants.INVALID_CREDENTIALS;
                // These return DATABASE_ACCESS_ERROR ("permissions"), not
                // INSUFFICIENT_DATABASE_PERMISSIONS.
                case "MD006", "MD013" -> ErrorMessageConstants.DATABASE_ACCESS_ERROR;
                case "MD047", "MD056" -> ErrorMessageConstants.CONNECTION_FAILED;
                case "MD083" -> ErrorMessageConstants.INVALID_URL;

                // The session and enable-mode codes map one-to-one onto the CONFIG_* constants
                // defined above.
                case "MD129" -> ErrorMessageConstants.CONFIG_INIT_SESSION_FAILED;
                case "MD130" -> ErrorMessageConstants.CONFIG_ENABLE_COMMAND_FAILED;
                case "MD131" -> ErrorMessageConstants.CONFIG_ENABLE_USER_FAILED;
                case "MD132" -> ErrorMessageConstants.CONFIG_ENABLE_PASSWORD_FAILED;
                case "MD133" -> ErrorMessageConstants.CONFIG_ENABLE_MODE_FAILED;
                case "MD134" -> ErrorMessageConstants.CONFIG_ENABLE_PASSWORD_NOT_PROVIDED;
                case "MD135" -> ErrorMessageConstants.CONFIG_ENABLE_TEMPLATE_NOT_PROVIDED;
                case "MD136" -> ErrorMessageConstants.CONFIG_ENABLE_OPERATION_NOT_PROVIDED;
                // Any other code yields the first error's own "message" field. This is null when
                // that field is absent, so the method can return null only through this branch.
                default -> errors.getJsonObject(0).getString("message");
            };
        }
        // Either "", one of the mapped constants, or the first error's message as described above.
        return message;
    }
}

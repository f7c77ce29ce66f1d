/*
 * Answers the templates list request with the visualization template id to show for one monitored
 * object, rather than a list of stored templates. getAll reads a JSON filter from the query, loads
 * the object named by entity.id and branches on its category. It builds a template name from the
 * object's type, vendor, model or agent, or from a requested application or sub-view, and resolves
 * that name to an id through VisualizationConstants.Template.getTemplate. For most categories,
 * getTemplateTabs adds tabs for the object's log, trap and flow event sources and, for servers,
 * one tab per discovered application. A delete is answered with the deleted object.
 */
package com.ixnemex.api;

import com.ixnemex.nms.NMSConstants;
import com.ixnemex.store.AgentConfigStore;
import com.ixnemex.store.EventSourceConfigStore;
import com.ixnemex.store.MetricConfigStore;
import com.ixnemex.store.MetricPluginConfigStore;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.store.TemplateConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.visualization.VisualizationConstants;

import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.apache.commons.lang3.StringUtils;

public class Template extends AbstractAPI {

    public static final String TEMPLATE_NAME = "template.name";
    public static final String TEMPLATE_TABS = "template.tabs";
    /**
     * TEMPLATE_TEXT and TEMPLATE_TAB_ID are the label and id keys of each tab entry that
     * getTemplateTabs builds.
     */
    public static final String TEMPLATE_TAB_ID = "tab.id";

    public static final String TEMPLATE_TEXT = "text";

    private static final Logger LOGGER = new Logger(Template.class, "api", "Template API");


    public Template() {
        super("templates", TemplateConfigStore.getStore(), LOGGER);
    }

    /**
     * The filter query parameter must be JSON whose entity.id names a stored object. Any exception
     * while parsing it or building the answer is sent back through APIUtil. Each category branch
     * sends exactly one response. Extra filter keys pick a narrower template, such as one
     * application, the access point view or the virtual machine view.
     */
    @Override
    protected void getAll(final RoutingContext routingContext) {

        try {
            // Json.decodeValue parses the raw parameter, and mapFrom turns the result into a
            // JsonObject so keys can be read with typed getters.
            JsonObject filter = JsonObject.mapFrom(Json.decodeValue(routingContext.request().getParam("filter")));

            JsonObject object = ObjectConfigStore.getStore().getItem(filter.getLong("entity.id"));

            switch (NMSConstants.Category.valueOfName(object.getString("object.category"))) {

                // For servers, an application key in the filter returns only that application's
                // template, with no tabs. Otherwise the tabs include one entry per server
                // application.
                case SERVER -> {
                    if (filter.containsKey("application")) {
                        var application = filter.getString("application");
                        send(routingContext, new JsonObject()
                                .put("response-code", 200)
                                .put("status", "succeed")
                                .put("result", new JsonObject().put("template.id", CommonUtil.getLong(VisualizationConstants.Template.getTemplate(application)))));
                    } else if (object.containsKey("object.agent") && object.getLong("object.agent") != null && AgentConfigStore.getStore().getItemByValue("id", object.getLong("object.agent")) != null) {
                        // An agent id that is set and found in the agent store selects the
                        // template named after the object type plus " Agent". An agent id with no
                        // matching agent falls through to the plain type template.
                        send(routingContext, new JsonObject().put("response-code", 200)
                                .put("status", "succeed")
                                .put("result", new JsonObject().put(Template.TEMPLATE_TABS, getTemplateTabs(object, true)).put("template.id", CommonUtil.getLong(VisualizationConstants.Template.getTemplate(object.getString("object.type") + " Agent")))));
                    } else {
                        send(routingContext, new JsonObject()
                                .put("response-code", 200)
                                .put("status", "succeed")
                                .put("result", new JsonObject().put(Template.TEMPLATE_TABS, getTemplateTabs(object, true)).put("template.id", CommonUtil.getLong(VisualizationConstants.Template.getTemplate(object.getString("object.type"))))));
                    }

                }

                case NETWORK -> {

                    String objectType = object.getString("object.type");

                    // The three wireless controller types share this path. The access point filter
                    // key picks that type's access point template, with the third constant used
                    // for any type other than the first two. Without the key, the type's own
                    // template is used.
                    if (objectType.equalsIgnoreCase(NMSConstants.Type.CISCO_WIRELESS.getName()) ||
                            objectType.equalsIgnoreCase(NMSConstants.Type.ARUBA_WIRELESS.getName()) ||
                            objectType.equalsIgnoreCase(NMSConstants.Type.RUCKUS_WIRELESS.getName())) {

                        long templateId = 0;

                        // access point metrics tab
                        if (filter.containsKey(NMSConstants.Type.ACCESS_POINT.getName())) {

                            if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.CISCO_WIRELESS.getName())) {
                                templateId = CommonUtil.getLong(VisualizationConstants.Template.getTemplate(VisualizationConstants.Template.CISCO_WIRELESS_ACCESS_POINT.getName()));
                            } else if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.ARUBA_WIRELESS.getName())) {
                                templateId = CommonUtil.getLong(VisualizationConstants.Template.getTemplate(VisualizationConstants.Template.ARUBA_WIRELESS_ACCESS_POINT.getName()));
                            } else {
                                templateId = CommonUtil.getLong(VisualizationConstants.Template.getTemplate(VisualizationConstants.Template.RUCKUS_WIRELESS_ACCESS_POINT.getName()));
                            }
                        } else {
                            templateId = CommonUtil.getLong(VisualizationConstants.Template.getTemplate(objectType));
                        }

                        send(routingContext, new JsonObject().put("response-code", 200)
                                .put("status", "succeed")
                                .put("result", new JsonObject().put("template.id", templateId).put(Template.TEMPLATE_TABS, getTemplateTabs(object, false))));
                    } else {

                        // These are the metric names already configured for this object. They
                        // decide the name suffix below and which custom plugins are skipped.
                        JsonArray metricPlugins = MetricConfigStore.getStore().getMetricNamesByObject(filter.getLong("entity.id"));
                        String templateName = object.getString("object.vendor") + " " + object.getString("object.type") +
                                " " + object.getString("object.make.model");


                        // The first lookup uses vendor, type and model. When it returns
                        // 10000000000155L, the model is dropped and, except for hardware sensors
                        // and email gateways, a suffix is taken from the metric names. For vendor
                        // X, type Switch and model M: after "X Switch M" the name becomes "X
                        // Switch Stack" if any metric name contains Stack, else "X Switch L3" if a
                        // metric is named Routing Protocol, else "X Switch".
                        if (CommonUtil.getLong(VisualizationConstants.Template.getTemplate(templateName)) == 10000000000155L) {
                            templateName = object.getString("object.vendor") + " " + object.getString("object.type");
                            if (!objectType.equalsIgnoreCase(NMSConstants.Type.HARDWARE_SENSOR.getName()) &&
                                    !objectType.equalsIgnoreCase(NMSConstants.Type.EMAIL_GATEWAY.getName())) {
                                templateName += metricPlugins.stream().map(Object::toString).anyMatch(metric -> metric.contains("Stack")) ? " Stack" : metricPlugins.contains("Routing Protocol") ? " L3" : "";
                            }
                        }

                        JsonObject item = new JsonObject().put("template.id", CommonUtil.getLong(VisualizationConstants.Template.getTemplate(templateName)));

                        //custom metric plugin
                        JsonObject metricPluginObject = filterMetrics(MetricPluginConfigStore.getStore().getItemsByValue("metric.plugin.protocol", NMSConstants.Protocol.CUSTOM.getName()), object);

                        // The first custom-protocol plugin for this vendor and type that the
                        // object does not already have sets metric.plugin.protocol to its script
                        // protocol. Later ones are ignored because the key is then present.
                        metricPluginObject.forEach(metricPlugin -> {
                            if (!item.containsKey("metric.plugin.protocol") && !metricPlugins.contains(metricPlugin.getKey())) {
                                item.put("metric.plugin.protocol", metricPlugin.getValue());
                            }
                        });
                        send(routingContext, new JsonObject()
                                .put("response-code", 200)
                                .put("status", "succeed")
                                .put("result", item.put(Template.TEMPLATE_TABS, getTemplateTabs(object, false))));
                    }

                }
                // For virtualization, the virtual machine filter key selects a VM template by
                // hypervisor type. The first two types checked each have their own template, and
                // any other type gets the last one. Without the key, the type template is used.
                case VIRTUALIZATION -> {
                    // VM tab
                    if (filter.containsKey(NMSConstants.Type.VIRTUAL_MACHINE.getName())) {
                        long templateId = 0;
                        if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.VMWARE_ESXI.getName())) {
                            templateId = CommonUtil.getLong(VisualizationConstants.Template.getTemplate(VisualizationConstants.Template.VMWARE_ESXI_VM.getName()));
                        } else if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.CITRIX_XEN.getName())) {
                            templateId = CommonUtil.getLong(VisualizationConstants.Template.getTemplate(VisualizationConstants.Template.CITRIX_XEN_VM.getName()));
                        } else {
                            templateId = CommonUtil.getLong(VisualizationConstants.Template.getTemplate(VisualizationConstants.Template.HYPER_V_VM.getName()));
                        }
                        send(routingContext, new JsonObject().
                                put("response-code", 200)
                                .put("status", "succeed")
                                .put("result", new JsonObject().put(Template.TEMPLATE_TABS, getTemplateTabs(object, false)).put("template.id", templateId)));
                    } else {
                        send(routingContext, new JsonObject()
                                .put("response-code", 200)
                                .put("status", "succeed")
                                .put("result", new JsonObject().put(Template.TEMPLATE_TABS, getTemplateTabs(object, false)).put("template.id", CommonUtil.getLong(VisualizationConstants.Template.getTemplate(object.getString("object.type")))))
                        );
                    }
                }

                // Cloud objects get no tabs. The ELB type appends its model in capitalised lower
                // case, so the model NETWORK gives "<type> Network".
                case CLOUD -> {
                    if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.AWS_ELB.getName())) {
                        var templateName = object.getString("object.type") + " " + StringUtils.capitalize(object.getString("object.make.model").toLowerCase());
                        send(routingContext, new JsonObject()
                                .put("response-code", 200)
                                .put("status", "succeed")
                                .put("result", new JsonObject().put("template.id", CommonUtil.getLong(VisualizationConstants.Template.getTemplate(templateName)))));
                    } else {
                        send(routingContext, new JsonObject()
                                .put("response-code", 200)
                                .put("status", "succeed")
                                .put("result", new JsonObject().put("template.id", CommonUtil.getLong(VisualizationConstants.Template.getTemplate(object.getString("object.type"))))));
                    }
                }

                // These categories receive only the type template, with no tabs.
                case STORAGE, OTHER, SERVICE_CHECK -> send(routingContext, new JsonObject()
                        .put("response-code", 200)
                        .put("status", "succeed")
                        .put("result", new JsonObject().put("template.id", CommonUtil.getLong(VisualizationConstants.Template.getTemplate(object.getString("object.type"))))));

                case SDN -> send(routingContext, new JsonObject()
                        .put("response-code", 200)
                        .put("status", "succeed")
                        .put("result", new JsonObject().put(Template.TEMPLATE_TABS, getTemplateTabs(object, false)).put("template.id", CommonUtil.getLong(VisualizationConstants.Template.getTemplate(object.getString("object.type"))))));

                // In the virtual machine view only one HCI type has a VM template; any other type
                // is answered with template id 0.
                case HCI -> {

                    // VM tab
                    if (filter.containsKey(NMSConstants.Type.VIRTUAL_MACHINE.getName())) {
                        long templateId = 0;
                        if (object.getString("object.type").equalsIgnoreCase(NMSConstants.Type.NUTANIX.getName())) {
                            templateId = CommonUtil.getLong(VisualizationConstants.Template.getTemplate(VisualizationConstants.Template.NUTANIX_VM.getName()));
                        }
                        send(routingContext, new JsonObject().
                                put("response-code", 200)
                                .put("status", "succeed")
                                .put("result", new JsonObject().put(Template.TEMPLATE_TABS, getTemplateTabs(object, false)).put("template.id", templateId)));
                    } else {
                        send(routingContext, new JsonObject()
                                .put("response-code", 200)
                                .put("status", "succeed")
                                .put("result", new JsonObject().put(Template.TEMPLATE_TABS, getTemplateTabs(object, false)).put("template.id", CommonUtil.getLong(VisualizationConstants.Template.getTemplate(object.getString("object.type")))))
                        );
                    }
                }

            }

        } catch (final Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Maps each plugin name to the script.protocol in its metric.plugin.context. Only plugins
     * whose vendor and type equal the object's, ignoring case, are kept. Plugins without a vendor
     * key are skipped, and a repeated name keeps the last plugin's protocol.
     */
    private JsonObject filterMetrics(final JsonArray source, final JsonObject object) {
        JsonObject result = new JsonObject();
        for (int index = 0; index < source.size(); index++) {
            JsonObject item = source.getJsonObject(index);
            if (item.containsKey("metric.plugin.vendor") && (item.getString("metric.plugin.vendor")).equalsIgnoreCase(object.getString("object.vendor")) && item.getString("metric.plugin.type").equalsIgnoreCase(object.getString("object.type"))) {
                result.put(item.getString("metric.plugin.name"), item.getJsonObject("metric.plugin.context").getString("script.protocol"));
            }
        }

        return result;
    }

    /**
     * Builds the tab list in a fixed order: log, trap and flow analytics tabs first, then, when
     * app is true, one tab per server application. If no event source is found for the object's
     * IP, or its event.type list is empty, no analytics tabs are added, but application tabs still
     * can be.
     */
    private JsonArray getTemplateTabs(final JsonObject object, final boolean app) {

        JsonArray templateTabs = new JsonArray();

        // The event source is matched by the object's IP address.
        JsonObject eventSource = EventSourceConfigStore.getStore().getItemByHost(object.getString("object.ip"), false);

        if (eventSource != null && eventSource.containsKey("event.type") && !eventSource.getJsonArray("event.type").isEmpty()) {

            JsonArray eventTypes = eventSource.getJsonArray("event.type");

            if (eventTypes.contains("log")) {
                // The log tab needs either _type "1" or a non-empty event.category list on the
                // event source.
                if ("1".equalsIgnoreCase(eventSource.getString("_type")) || (eventSource.getJsonArray("event.category") != null && !eventSource.getJsonArray("event.category").isEmpty())) {
                    templateTabs.add(new JsonObject().put(Template.TEMPLATE_TEXT, VisualizationConstants.Template.LOG_ANALYTICS.getName()).put(Template.TEMPLATE_TAB_ID, CommonUtil.getLong(VisualizationConstants.Template.getTemplate(VisualizationConstants.Template.LOG_ANALYTICS.getName()))));
                }
            }

            if (eventTypes.contains("trap")) {
                templateTabs.add(new JsonObject().put(Template.TEMPLATE_TEXT, VisualizationConstants.Template.TRAP_ANALYTICS.getName()).put(Template.TEMPLATE_TAB_ID, CommonUtil.getLong(VisualizationConstants.Template.getTemplate(VisualizationConstants.Template.TRAP_ANALYTICS.getName()))));
            }

            if (eventTypes.contains("flow")) {
                // The flow tab takes the stored flow template's own id and, when that template has
                // tabs, nests them under template.tabs.
                var template = TemplateConfigStore.getStore().getItem(CommonUtil.getLong(VisualizationConstants.Template.getTemplate(VisualizationConstants.Template.FLOW_ANALYTICS.getName())));
                var templateTab = new JsonObject().put(Template.TEMPLATE_TEXT, VisualizationConstants.Template.FLOW_ANALYTICS.getName()).put(Template.TEMPLATE_TAB_ID, template.getLong("id"));
                if (template.containsKey(Template.TEMPLATE_TABS) && !template.getJsonArray(Template.TEMPLATE_TABS).isEmpty()) {
                    templateTab.put(Template.TEMPLATE_TABS, template.getJsonArray(Template.TEMPLATE_TABS));
                }
                templateTabs.add(templateTab);
            }
        }

        if (app) {
            // Applications come from the object's metrics through NMSConstants.getServerApps, each
            // named by its metric.type, which also names its template.
            var metrics = MetricConfigStore.getStore().getItemsByObject(object.getLong("id"));
            JsonArray apps = NMSConstants.getServerApps(metrics).getJsonArray("apps");
            if (!apps.isEmpty()) {
                for (int index = 0; index < apps.size(); index++) {
                    var item = new JsonObject();
                    var application = apps.getJsonObject(index);
                    long templateId = VisualizationConstants.Template.getTemplate(application.getString("metric.type"));
                    JsonArray appTemplateTabs = TemplateConfigStore.getStore().getItem(templateId).getJsonArray(Template.TEMPLATE_TABS, new JsonArray());
                    item.put(Template.TEMPLATE_TEXT, application.getString("metric.type")).put(Template.TEMPLATE_TAB_ID, templateId);
                    // When an application template's only tab points back to the template itself,
                    // that tab is removed so the entry ends with an empty tab list. For example,
                    // template 42 with tabs [{tab.id:42}] ends with []. A template without tabs
                    // also gives [].
                    if (appTemplateTabs.size() == 1 && appTemplateTabs.getJsonObject(0).getLong("tab.id").equals(templateId)) {
                        appTemplateTabs.remove(0);
                    }
                    item.put(Template.TEMPLATE_TABS, appTemplateTabs);
                    templateTabs.add(item);
                }

            }
        }

        return templateTabs;
    }


    /**
     * Sends the deleted object back as the response body.
     */
    @Override
    protected Future<Void> afterDelete(final JsonObject object, final RoutingContext routingContext) {
        send(routingContext, object);
        return Future.succeededFuture();
    }
}

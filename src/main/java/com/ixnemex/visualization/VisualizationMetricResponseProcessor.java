/*
 * Registers a local consumer for metric query results. Events carrying a child.query key are the
 * first stage of a two-stage query: their rows give the set of entities (monitors, groups or tags)
 * and entity/instance keys. For histograms, these are written into the context's data sources and
 * re-sent to "visualization.render" with the same query id. Other events go straight to
 * VisualizationConstants.composeQueryResponse. A child result without rows produces a "No Data
 * Found" failure message. Exceptions are logged per message.
 */
package com.ixnemex.visualization;

import com.ixnemex.Bootstrap;
import com.ixnemex.store.ObjectConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class VisualizationMetricResponseProcessor extends AbstractVerticle {

    private static final Logger LOGGER = new Logger(VisualizationMetricResponseProcessor.class, "visualization", "Visualization Metric Response Processor");

    /**
     * The promise is completed even if registration throws, so deployment does not fail; the error
     * is only logged.
     */
    @Override
    public void start(Promise<Void> promise) throws Exception{

        try {

            Bootstrap.vertx().eventBus().localConsumer("visualization.metric.response.processor",message ->{

                // The body is cast before the emptiness check, so a non-JsonObject body throws
                // outside the inner try.
                JsonObject event = (JsonObject)message.body();

                if(!event.isEmpty()){

                    try{

                        JsonObject context = event.getJsonObject("query.context");

                        // The presence of the child.query key, not its value, selects the
                        // two-stage path.
                        if(event.containsKey("child.query")){

                            composeSubQueryResponse(event.getLong("query.id"),context, event.getJsonObject("result"),event.getString("visualization.category"));

                        }else{
                            VisualizationConstants.composeQueryResponse(event.getJsonObject("column.mappers", new JsonObject()),
                                    event.getInteger("query.progress"),
                                    event.getJsonObject("result"),
                                    event.getString("visualization.category", VisualizationConstants.VisualizationCategory.GRID.getName()),
                                    event.getLong("query.id"),
                                    event.getLong("sub.query.id"),
                                    context,
                                    LOGGER,
                                    event.getJsonObject("query.context").containsKey("dummy.fields") ? event.getJsonObject("query.context").getBoolean("dummy.fields") : false);

                        }

                    }catch(Exception exception){
                        LOGGER.error(exception);
                    }
                }
            });

        }catch(Exception exception){
            LOGGER.error(exception);
        }

        promise.complete();
    }

    /**
     * Rewrites the data sources inside context in place. Only the histogram category builds a
     * render request; for other categories the entities are collected but nothing further is sent.
     */
    private void composeSubQueryResponse(final long queryId, final JsonObject context, final JsonObject response, final String category){

        try{
            JsonObject visualizationContext = null;

            // instance names the row column holding the instance value. An empty name turns off
            // entity key collection.
            String instance = response.getString("instance");

            boolean desc = true;

            if(response.containsKey("result") && !response.getJsonArray("result").isEmpty()){

                JsonArray rows = response.getJsonArray("result");

                JsonObject visualizationProperties = context.getJsonObject("visualization.properties");

                // Every property object holding a sorting entry is read, so when several have one,
                // the last one iterated decides. Without any, the order stays descending.
                for(Object visualizationProperty:visualizationProperties.getMap().values()) {

                    JsonObject value = JsonObject.mapFrom(visualizationProperty);

                    if (value.containsKey("sorting")) {
                        desc = value.getJsonObject("sorting").getString("order").equalsIgnoreCase("desc") ? true : false;
                    }
                }

                if(category.equalsIgnoreCase(VisualizationConstants.VisualizationCategory.HISTOGRAM.getName())){
                    // A fixed chart render context is used as the template for the second-stage
                    // request.
                    visualizationContext = new JsonObject("{\"visualization.timeline\":{\"relative.timeline\":\"today\",\"visualization.time.range.inclusive\":\"no\"},\"visualization.granularity\":\"5 m\",\"visualization.properties\":{\"chart\":{\"vertical.legend\":\"no\",\"highchart.settings\":{},\"chart.legend\":\"yes\",\"sorting\":{\"limit\":10,\"order\":\"desc\"},\"chart.label\":\"no\",\"rotation.angle\":0}},\"granularity\":{\"unit\":\"m\",\"value\":5},\"ui.event.uuid\":\"5cefd2d9-69c2-43ab-8d85-12b2ef29cfa5\",\"user.name\":\"admin\",\"id\":-1,\"visualization.category\":\"Chart\",\"visualization.data.sources\":[],\"visualization.type\":\"Area\",\"session-id\":\"3bb9c217-5c87-4652-81e6-5797be89f0a1\"}");

                    visualizationContext.getJsonObject("visualization.properties")
                            .getJsonObject(VisualizationConstants.VisualizationCategory.HISTOGRAM.getName().toLowerCase())
                            .getJsonObject("sorting").put("order", desc ? "desc":"asc");

                    // mergeIn is shallow here. A property key the widget also defines replaces the
                    // template's whole sub-object, including the sort order just set.
                    visualizationContext.getJsonObject("visualization.properties").mergeIn(context.getJsonObject("visualization.properties"));

                }

                // Monitor is the default grouping. Group wins over tag when both appear, and an
                // empty result.by is removed from the context altogether.
                String entityType = VisualizationConstants.VisualizationGrouping.MONITOR.getName();

                if(context.getJsonArray("visualization.result.by").isEmpty()){
                    context.remove("visualization.result.by");
                } else if(context.getJsonArray("visualization.result.by").contains(VisualizationConstants.VisualizationGrouping.GROUP.getName())){
                    entityType = VisualizationConstants.VisualizationGrouping.GROUP.getName();
                } else if(context.getJsonArray("visualization.result.by").contains(VisualizationConstants.VisualizationGrouping.TAG.getName())) {
                    entityType = VisualizationConstants.VisualizationGrouping.TAG.getName();
                }

                HashSet<Object> entities = new HashSet<>();

                HashSet<String> entityKeys = new HashSet<>();

                for(int i = 0; i < rows.size();i++){

                    JsonObject row = rows.getJsonObject(i);

                    // for each row group by entity and instance column

                    if(!instance.isEmpty() && row.getValue(instance) != null){
                        // Keys join the entity and instance values with "^". For example, monitor
                        // 12 with instance eth0 gives "12^eth0".
                        entityKeys.add(row.getValue(entityType) + "^" + row.getValue(instance));
                    }

                    if(entityType.equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.MONITOR.getName())){
                        // Monitor rows carry an object id that is mapped to a config id. A result
                        // of -1 means no match, and that monitor is left out.
                        long id = ObjectConfigStore.getStore().getIdByObjectId(CommonUtil.getInteger(row.getValue("monitor")));

                        if(id != -1){
                            entities.add(id);
                        }

                    }else{
                        entities.add(row.getValue(entityType));
                    }
                }

                if(visualizationContext != null){

                    JsonArray dataSources = context.getJsonArray("visualization.data.sources");

                    for(int i = 0; i < dataSources.size();i++){

                        JsonObject visualizationDataSource = dataSources.getJsonObject(i);

                        // Existing entity lists are dropped; each data point gets its own list
                        // below.
                        visualizationDataSource.remove("entities");

                        JsonArray dataPoints = visualizationDataSource.getJsonArray("data.points");

                        JsonObject externalGrouping = null;

                        if(!entityType.equalsIgnoreCase(VisualizationConstants.VisualizationGrouping.MONITOR.getName())){

                            // For group or tag grouping, the original mapping is removed and
                            // rebuilt below with only the entities seen in the rows.
                            externalGrouping = (JsonObject) visualizationDataSource.remove(entityType);

                            visualizationDataSource.put(entityType, new JsonObject());
                        }

                        for(int j = 0; j < dataPoints.size(); j++){

                            JsonObject dataPoint = dataPoints.getJsonObject(j);

                            dataPoint.remove("entity.keys");

                            if(externalGrouping != null){

                                HashSet<Object> externalEntities = new HashSet<>();

                                for(Object entity:entities){
                                    // Each entity's mapped object ids are resolved to items and
                                    // unioned; the HashSet removes duplicates shared between
                                    // groups or tags.
                                    externalEntities.addAll(ObjectConfigStore.getStore().getItemsByObjectIds(externalGrouping.getJsonArray(CommonUtil.getString(entity)).getList()).getList());

                                    visualizationDataSource.getJsonObject(entityType).put(CommonUtil.getString(entity), externalGrouping.getJsonArray(CommonUtil.getString(entity)));

                                }

                                dataPoint.put("entities", new ArrayList<>(externalEntities));

                            }else {
                                dataPoint.put("entities", new ArrayList<>(entities));
                            }

                            // The entity type is always monitor, because group and tag entities
                            // have already been expanded to their members.
                            dataPoint.put("entity.type", VisualizationConstants.VisualizationGrouping.MONITOR.getName());

                            // add entity keys

                            if(!entityKeys.isEmpty()) {
                                Map<String,String> keys = new HashMap<>();

                                for(Object plugin:visualizationDataSource.getJsonArray("plugins")){
                                    for(String key:entityKeys){
                                        // The key is entityKey^dataPoint, for example
                                        // "12^eth0^cpu". With several plugins the same key is
                                        // written repeatedly, so the last plugin in the array is
                                        // the one kept.
                                        keys.put(key + "^" + dataPoint.getString("data.point"),CommonUtil.getString(plugin));
                                    }
                                }

                                dataPoint.put("entity.keys",keys);
                            }
                        }

                        // Plugins are removed only after every data point has used them to build
                        // its entity keys.
                        visualizationDataSource.remove("plugins");
                    }

                    // send delivers to a single consumer. The timeline, child visualization, UI
                    // event id, rewritten data sources and original query id are copied onto the
                    // template.
                    Bootstrap.vertx().eventBus().send("visualization.render",visualizationContext.put("visualization.timeline", context.getValue("visualization.timeline")).
                                                                                                         put("child.visualization",context.getString("child.visualization")).put("ui.event.uuid",context.getString("ui.event.uuid")).
                                                                                                         put("visualization.data.sources",context.getJsonArray("visualization.data.sources")).put("query.id",queryId));
                }
            }else{
                // The widget name is used only when the context id is positive; otherwise the
                // message names a preview widget.
                VisualizationConstants.send(context.getString("visualization.category"),context.getString("visualization.type"),null,String.format("Failed to execute query for widget %s, Possible reason: %s",context.getLong("id") > 0 ? context.getString("visualization.name") : "Preview Widget","No Data Found"),queryId,response.getLong("sub.query.id"),LOGGER,"visualization.response");
            }
        }catch(Exception exception){
            LOGGER.error(exception);
        }
    }
}

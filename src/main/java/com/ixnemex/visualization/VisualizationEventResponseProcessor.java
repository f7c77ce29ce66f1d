/*
 * Registers a local event-bus consumer that turns query results into visualization responses. For
 * map widgets, each result row gets latitude and longitude (and sometimes a country code) looked
 * up by city or country name. The rows that survive are folded together by
 * VisualizationConstants.compose, packed as a grid result, compressed and published to
 * "datastore.query.response". An empty map result sends a failure message instead. Every other
 * category is handed to VisualizationConstants.composeQueryResponse. A failing message is logged
 * and dropped, so the consumer keeps running.
 */
package com.ixnemex.visualization;

import com.ixnemex.Bootstrap;
import com.ixnemex.util.CodecUtil;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.GeoDBUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public class VisualizationEventResponseProcessor extends AbstractVerticle {


    private static final Logger LOGGER = new Logger(VisualizationEventResponseProcessor.class, "visualization", "Visualization Event Response Processor");

    /**
     * The promise is completed even when registering the consumer throws, so deployment of this
     * verticle never fails; the error is only logged.
     */
    @Override
    public void start(Promise<Void> promise) throws Exception{
        try{

            // A local consumer only receives messages sent within this Vert.x instance, not from
            // other cluster nodes.
            Bootstrap.vertx().eventBus().localConsumer("visualization.event.response.processor",message ->{

                // Empty bodies are ignored without any reply or failure message.
                if (!((JsonObject)message.body()).isEmpty()) {

                    JsonObject event = (JsonObject) message.body();

                    try {
                        JsonObject context = event.getJsonObject("query.context");

                        // The category is compared case-insensitively with the map category name;
                        // any other category takes the generic path below.
                        if(context.getString("visualization.category").equalsIgnoreCase(VisualizationConstants.VisualizationCategory.MAP.getName())){
                            // The result object is keyed by the sub query id as a string, so a
                            // sub.query.id of 7 reads result["7"].
                            JsonObject result = composeGeoMapResponse(event.getJsonObject("result").getJsonObject(CommonUtil.getString(event.getValue("sub.query.id"))),context);

                            // An empty result covers three cases: no rows, every row skipped, or
                            // an exception inside composeGeoMapResponse, because that method
                            // returns its empty starting object on failure.
                            if(!result.isEmpty()){
                                // The packed grid string is turned into bytes and compressed
                                // before publishing; publish delivers to every consumer of the
                                // address.
                                vertx.eventBus().publish("datastore.query.response",CodecUtil.compress(VisualizationConstants.packGridResult(result,VisualizationConstants.VisualizationCategoryOrdinal.VISUALIZATION_GRID.ordinal(), event.getLong("query.id"),event.getLong("sub.query.id")).getBytes()));
                        }else{
                                VisualizationConstants.send(event.getString("visualization.category"),VisualizationConstants.VisualizationCategory.GRID.getName(),null,String.format("Failed to execute query for widget %s, Possible reason: %s","Preview Widget","Invalid data source"),event.getLong("query.id"),event.getLong("sub.query.id"),LOGGER,"visualization.response");
                            }
                        }else{

                            // A missing column.mappers becomes an empty object. dummy.fields
                            // defaults to false when the query context lacks it.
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
     * Mutates each row of visualizationResult in place by adding coordinate fields, and merges
     * kept rows into a new object with VisualizationConstants.compose. If an exception occurs
     * partway, the rows composed so far are still returned.
     */
    private JsonObject composeGeoMapResponse(JsonObject visualizationResult,JsonObject context){

        JsonObject result = new JsonObject();

        try{
            // Only the first data source's type decides between the flow layout and the
            // grouping-column layout.
            String groupType = context.getJsonArray("visualization.data.sources").getJsonObject(0).getString("type");

            JsonArray rows = visualizationResult.getJsonArray("result");

            if(rows != null){


                // Flow rows use fixed column names. City lookups run first, then country lookups
                // fill any side that still has no coordinates.
                if(groupType.equalsIgnoreCase(VisualizationConstants.VisualizationDataSource.FLOW.getName())){
                    for(int i = 0;i < rows.size();i++){

                        boolean skip = false;

                        JsonObject row = rows.getJsonObject(i);

                        if(row.containsKey("source.city")){
                            // A city equal to "unknown" in any letter case drops the whole row.
                            if(!row.getString("source.city").equalsIgnoreCase("Unknown".toLowerCase())){
                                JsonObject geoLocation = GeoDBUtil.getCityGeoLocation(row.getString("source.city"));

                                if(geoLocation != null){
                                    row.put("source.latitude", CommonUtil.getString(geoLocation.getValue("latitude"))).put("source.longitude", CommonUtil.getString(geoLocation.getValue("longitude")));
                                }else{
                                    // Empty strings mark a failed city lookup, which lets the
                                    // country fallback below try again for the same side.
                                    row.put("source.latitude","").put("source.longitude","");
                                }
                            }else{
                                skip = true;
                            }
                        }

                        if(!skip && row.containsKey("destination.city")){
                            if(!row.getString("destination.city").equalsIgnoreCase("Unknown".toLowerCase())){
                                JsonObject geoLocation = GeoDBUtil.getCityGeoLocation(row.getString("destination.city"));

                                if(geoLocation != null){
                                    row.put("destination.latitude", CommonUtil.getString(geoLocation.getValue("latitude"))).put("destination.longitude", CommonUtil.getString(geoLocation.getValue("longitude")));
                                }else{
                                    row.put("destination.latitude","").put("destination.longitude","");
                                }
                            }else{
                                skip = true;
                            }
                        }

                        // The country fallback runs only when the city produced no usable
                        // latitude. For example, a source.city not in the geo database leaves
                        // source.latitude as "", so source.country is looked up next.
                        if(!skip && row.containsKey("source.country") && (!row.containsKey("source.latitude") || row.getString("source.latitude").isEmpty())) {
                            if(!row.getString("source.country").equalsIgnoreCase("Unknown".toLowerCase())) {
                                JsonObject geoLocation = GeoDBUtil.getCountryGeoLocation(row.getString("source.country"));

                                if (geoLocation != null) {
                                    // country.code is a single shared field; a later destination
                                    // country lookup overwrites the value written here.
                                    row.put("country.code", CommonUtil.getString(geoLocation.getValue("country.code", ""))).put("source.latitude", CommonUtil.getString(geoLocation.getValue("latitude"))).put("source.longitude", CommonUtil.getString(geoLocation.getValue("longitude")));
                                } else {
                                    row.put("country.code", "").put("source.latitude", "").put("source.longitude", "");
                                }
                            }else{
                                skip = true;
                            }
                        }

                        if(!skip && row.containsKey("destination.country") && (!row.containsKey("destination.latitude") || row.getString("destination.latitude").isEmpty())) {
                            if(!row.getString("destination.country").equalsIgnoreCase("Unknown".toLowerCase())) {
                                JsonObject geoLocation = GeoDBUtil.getCountryGeoLocation(row.getString("destination.country"));

                                if (geoLocation != null) {
                                    row.put("country.code", CommonUtil.getString(geoLocation.getValue("country.code", ""))).put("destination.latitude", CommonUtil.getString(geoLocation.getValue("latitude"))).put("destination.longitude", CommonUtil.getString(geoLocation.getValue("longitude")));
                                } else {
                                    row.put("country.code", "").put("destination.latitude", "").put("destination.longitude", "");
                                }
                            }else{
                                skip = true;
                            }
                        }

                        // In this branch, rows whose lookups failed are still kept with empty
                        // coordinates. The grouping branch below drops such rows.
                        if(!skip) {
                            VisualizationConstants.compose(row, result);
                        }
                    }

                }else {
                    // Each grouping column is classified by its name: a name containing
                    // "destination" targets the destination side, and a name ending in ".city"
                    // uses a city lookup instead of a country lookup.
                    JsonArray columns = context.getJsonArray("visualization.result.by");

                    for(int i = 0;i < rows.size();i++){


                        boolean skip = false;

                        JsonObject row = rows.getJsonObject(i);

                        for(int j = 0; j < columns.size();j++){
                            String column = columns.getString(j);

                            boolean destination = column.contains("destination");

                            boolean city = column.endsWith(".city");

                            // A row missing any grouping value, or holding an empty one, is
                            // dropped and no further columns are processed.
                            if(!row.containsKey(column) || row.getString(column).isEmpty()){
                                skip = true;
                                break;
                            }

                            // City lookups overwrite coordinates unconditionally. If a country
                            // column comes before a city column, the country coordinates are
                            // replaced by the city ones.
                            if(!destination && city){
                                JsonObject location = GeoDBUtil.getCityGeoLocation(row.getString(column));

                                if(location != null){
                                    row.put("source.latitude",CommonUtil.getString(location.getValue("latitude"))).put("source.longitude",CommonUtil.getString(location.getValue("longitude")));
                                }else{
                                    row.put("source.latitude","").put("source.longitude","");
                                }
                            }

                            if(destination && city){
                                JsonObject location = GeoDBUtil.getCityGeoLocation(row.getString(column));

                                if(location != null){
                                    row.put("destination.latitude",CommonUtil.getString(location.getValue("latitude"))).put("destination.longitude",CommonUtil.getString(location.getValue("longitude")));
                                }else{
                                    row.put("destination.latitude","").put("destination.longitude","");
                                }
                            }

                            // A column such as "source.country" is neither city nor destination,
                            // so it uses a country lookup, but only when no source latitude has
                            // been set yet.
                            if(!city && !destination && (!row.containsKey("source.latitude") || row.getString("source.latitude").isEmpty())){
                                JsonObject location = GeoDBUtil.getCountryGeoLocation(row.getString(column));

                                if(location != null){
                                    row.put("country.code",CommonUtil.getString(location.getValue("country.code", ""))).put("source.latitude",CommonUtil.getString(location.getValue("latitude"))).put("source.longitude",CommonUtil.getString(location.getValue("longitude")));
                                }else{
                                    row.put("country.code", "").put("source.latitude","").put("source.longitude","");
                                }
                            }

                            // "destination.country" takes this path. Its country.code overwrites
                            // any code set from the source side.
                            if(!city && destination && (!row.containsKey("destination.latitude") || row.getString("destination.latitude").isEmpty())){
                                JsonObject location = GeoDBUtil.getCountryGeoLocation(row.getString(column));

                                if(location != null){
                                    row.put("country.code",CommonUtil.getString(location.getValue("country.code", ""))).put("destination.latitude",CommonUtil.getString(location.getValue("latitude"))).put("destination.longitude",CommonUtil.getString(location.getValue("longitude")));
                                }else{
                                    row.put("country.code","").put("destination.latitude","").put("destination.longitude","");
                                }
                            }
                        }

                        // Any coordinate field that is present but empty, from a failed lookup,
                        // drops the row, so only fully located rows reach the map.
                        if(!skip && ((row.containsKey("source.latitude") && row.getString("source.latitude").isEmpty()) ||
                                     (row.containsKey("source.longitude") && row.getString("source.longitude").isEmpty()) ||
                                     (row.containsKey("destination.latitude") && row.getString("destination.latitude").isEmpty()) ||
                                     (row.containsKey("destination.longitude") && row.getString("destination.longitude").isEmpty())
                        )){
                            skip = true;
                        }

                        if(!skip) {
                            VisualizationConstants.compose(row, result);
                        }
                    }
                }
            }

        }catch(Exception exception){
            LOGGER.error(exception);
        }

        return result;
    }
}

/*
 * Keeps application mapper records in memory, indexed by id and by port, and announces adds,
 * changes and deletes on the change.notification event bus address. initStore loads every row
 * straight from the config database and rebuilds both indexes. addItem, updateItem and deleteItem
 * let the base store handle the record, then refresh the port index through update or a direct
 * removal. When an update changes a mapper's port or name, network service metrics whose objects
 * carry the old "port (name)" label are renamed, saved and handed to the metric store.
 */
package com.ixnemex.store;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationMapperConfigStore extends AbstractConfigStore {

  private static final Logger LOGGER = new Logger(ApplicationMapperConfigStore.class, "store", "Application Mapper Config Store");

  private static final ApplicationMapperConfigStore STORE = new ApplicationMapperConfigStore();

  /**
   * Maps port to mapper id; if two mappers share a port, the one indexed last wins, and
   * getItemByPort reads it.
   */
  private final Map<Integer,Long> itemsByPort = new ConcurrentHashMap<>();

  private ApplicationMapperConfigStore(){
    super("application.mapper",LOGGER,true);
  }

  public static ApplicationMapperConfigStore getStore(){
    return STORE;
  }

  @Override
  public Future<Void> initStore() {

    Promise<Void> promise = Promise.promise();

    try {
      
      // Queries the table directly instead of using the base initStore, then clears both maps so a
      // re-init drops records that no longer exist.
      Bootstrap.configDBService().getAll("application.mapper", result->{

        if(result.succeeded()){

          items.clear();
          
          itemsByPort.clear();

          if(result.result()!= null && !result.result().isEmpty()){

            for(int i=0;i< result.result().size();++i){
              
              var item = result.result().getJsonObject(i);
  
              items.put(item.getLong("id"),item);
  
              if(CommonUtil.debugEnabled()) {
                LOGGER.debug(String.format("item added %s into the store", CommonUtil.removeSensitiveFields(item, false).encodePrettily()));
              }

              itemsByPort.put(item.getInteger("application.mapper.port"),item.getLong("id"));
            }
          }

          promise.complete();

          LOGGER.info(String.format("store %s initialized...", getClass().getSimpleName()));

        } else{

          LOGGER.fatal(String.format("failed to init store %s , reason : %s...",
          getClass().getSimpleName(),result.cause()));

          promise.fail(result.cause());

        } 
      });


    }catch(Exception e){

      LOGGER.error(e);

      promise.fail(e.getMessage());
    }

    return promise.future();
  }

  @Override
  public Future<Void> addItem(long id) {

    // The handler runs whether or not the base add succeeded, and update ignores a null item, so
    // nothing is indexed or published when the record is absent.
    return super.addItem(id).onComplete(event->{

      update(this.getItem(id),EventBusConstants.ChangeNotificationType.ADD_APPLICATION_MAPPER);

    });
  }

  @Override
  public Future<Void> updateItem(long id) {

    // get old application mapper item from the store

    var item = this.getItem(id);

    // The copy read just before this call is the old state that the comparison below measures the
    // refreshed record against.
    return super.updateItem(id).onComplete(event->{

      var updatedItem = this.getItem(id);

      // find name or port is changed

      if(!(item.getString("application.mapper.name").equalsIgnoreCase(updatedItem.getString("application.mapper.name"))) ||
        !(item.getInteger("application.mapper.port").equals(updatedItem.getInteger("application.mapper.port")))){

        // Index and notification change only when the name differs ignoring case or the port
        // differs, so renaming "web" to "WEB" triggers nothing.
        update(updatedItem,EventBusConstants.ChangeNotificationType.UPDATE_APPLICATION_MAPPER);
          
        // Labels follow "port (name)": port 8080 named web gives "8080 (web)", and renaming it to
        // http gives "8080 (http)", the value written into matching metric objects.
        var oldObjectName = item.getInteger("application.mapper.port") + " ("+item.getString("application.mapper.name")+")";
        
        var newObjectName = updatedItem.getInteger("application.mapper.port") + " ("+updatedItem.getString("application.mapper.name")+")";

        if(!oldObjectName.equalsIgnoreCase(newObjectName)){
          
          // find the network service metrics

          var metrics = MetricConfigStore.getStore().getItemsByValue("metric.plugin",NMSConstants.MetricPlugin.NETWORK_SERVICE.getName());

          ArrayList<Future<Long>> futures = new ArrayList<>();

          JsonArray items = new JsonArray();

          for(int i=0;i<metrics.size();++i){

            var metricObject = metrics.getJsonObject(i);

            var metricContext = metricObject.getJsonObject("metric.context");

            if(metricContext!=null && metricContext.getJsonArray("objects")!=null){

              var objects = metricContext.getJsonArray("objects");

              boolean found = false;

              // rename the first object carrying the old name

              for(int j=0;j<objects.size();++j){

                var object = objects.getJsonObject(j);

                // Only the first object per metric whose name matches the old label ignoring case
                // is renamed; later duplicates keep it.
                if(object.getString("object.name").equalsIgnoreCase(oldObjectName)){

                  found = true;
                  
                  object.put("object.name",newObjectName);

                  break;
                }
              }
            
              if(found){

                var metricId = metricObject.getLong("id");

                Promise<Long> promise = Promise.promise();

                futures.add(promise.future());

                // The edited objects array is also put at the top level of the metric record sent
                // as the update; the callback records the id and completes the promise once the
                // database answers.
                Bootstrap.configDBService().update("metric",new JsonObject().put("field","id").put("value",metricId),metricObject.put("objects",objects),"admin","127.0.0.1",result->{

                  items.add(metricId);

                  promise.complete(metricId);

               });

              }

            } 
          } 


          // join waits for every database call; with no matching metrics the list is empty, join
          // succeeds at once and the empty id list skips updateItems.
          Future.join(futures).onComplete(handler->{

            if(handler.succeeded() && !items.isEmpty()){

              MetricConfigStore.getStore().updateItems(items);
              
            }

          });

        }
      }
    });
  }

  @Override
  public void deleteItem(long id) {

    // Read before the base deletion so the port and the notification payload reflect the record as
    // it was.
    var item = items.get(id);

    super.deleteItem(id);

    if(item!= null) {

      itemsByPort.remove(item.getInteger("application.mapper.port"));

      Bootstrap.vertx().eventBus().publish("change.notification",new JsonObject()
        .put("change.notification.type",EventBusConstants.ChangeNotificationType.DELETE_APPLICATION_MAPPER)
        .mergeIn(item));
    }
  }

  /**
   * Moves a mapper to its current port: for id 5 going from port 80 to 8080, the 80 entry is
   * removed first and 8080 added, so the old port stops resolving; then the record is published
   * merged with the given type.
   */
  private void update(JsonObject item,EventBusConstants.ChangeNotificationType type){

    if(item!= null) {

      itemsByPort.values().removeIf(value -> value.equals(item.getLong("id")));

      itemsByPort.put(item.getInteger("application.mapper.port"),item.getLong("id"));

      Bootstrap.vertx().eventBus().publish("change.notification",new JsonObject()
        .put("change.notification.type",type).mergeIn(item));
    }
  }

  public long getItemByPort(Integer port){
    // Unknown ports give GlobalConstants.DUMMY_ID rather than null.
    return itemsByPort.getOrDefault(port,GlobalConstants.DUMMY_ID);
  }

  public JsonArray getPorts(){
    // Copies the key set, so callers get a snapshot that later index changes do not alter.
    return new JsonArray(new ArrayList<>(itemsByPort.keySet()));
  }
}

/*
 * Caches object records from the object table and answers lookups by IP, target, type, category,
 * state and plugin. Two maps beside the base store's items link the numeric object.id and the
 * store id in both directions. initStore fills them after the base load succeeds, and addItem
 * extends them after each successful add. Nothing here removes entries on delete, so
 * getIdByObjectId drops a mapping the first time it finds its store id gone.
 */
package com.ixnemex.store;

import com.ixnemex.GlobalConstants;
import com.ixnemex.nms.NMSConstants;
import com.ixnemex.util.Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ArchivedObjectConfigStore extends AbstractConfigStore {
  
  private static final Logger LOGGER = new Logger(ArchivedObjectConfigStore.class, "store", "Archived Object Config Store");

  private static final ArchivedObjectConfigStore STORE = new ArchivedObjectConfigStore();

  /**
   * object.id to store id; getItemsByPlugin and getIdByObjectId read it.
   */
  private final Map<Integer,Long> itemsByObjectId = new ConcurrentHashMap<>();

  /**
   * Reverse of itemsByObjectId, store id to object.id, kept in step with it.
   */
  private final Map<Long,Integer> itemsById = new ConcurrentHashMap<>();


  private ArchivedObjectConfigStore(){
    // Passes the object table name, an explicit list of object fields and an empty list to the
    // base store.
    super("object",LOGGER,false, new JsonArray().add("id").add("object.groups").add("object.ip").add("object.target").add("object.name").add("object.host").add("object.type").add("object.category").add("object.agent")
      .add("object.id").add("object.vendor").add("object.state").add("object.tags"),new ArrayList<>());
  }

  public static ArchivedObjectConfigStore getStore(){
    return STORE;
  }

  @Override
  public Future<Void> initStore() {

    Promise<Void> promise = Promise.promise();

    super.initStore().onComplete(handler -> {

      if(handler.succeeded()){

        try {

          // Runs only after the base store has loaded its items; an exception here fails the
          // returned future instead of escaping the callback.
          if(!items.isEmpty()){

            for(var item : items.entrySet()) {
              this.itemsByObjectId.put(item.getValue().getInteger("object.id"),item.getValue().getLong("id"));
              this.itemsById.put(item.getValue().getLong("id"),item.getValue().getInteger("object.id"));
            }
          }

          promise.complete();

        } catch(Exception exception){
          promise.fail(exception);
          LOGGER.warn("failed to init Archived config store...");
          LOGGER.error(exception);
        }

      } else{
        promise.fail(handler.cause());
      }

    });


    return promise.future();
  }

  @Override
  public Future<Void> addItem(long id) {

    return super.addItem(id).onComplete(event->{
      // Indexed only when the base add succeeded, so a failed add leaves both maps unchanged.
      if(event.succeeded()){
        itemsByObjectId.put(items.get(id).getInteger("object.id"),id);
        itemsById.put(id,items.get(id).getInteger("object.id"));
      }
    });
  }

  public int getNextObjectId(){
    // One above the highest object.id in use: with 3 and 7 stored it returns 8, and an empty store
    // gives 1.
    return items.values().stream().mapToInt(value -> value.getInteger("object.id")).max().orElse(0)+1;
  }

  public String getObjectName(long id){
    return items.containsKey(id)?items.get(id).getString("object.name"):"";
  }

  public JsonObject getItemByIP(String ip, NMSConstants.Type type){

    // Matches the IP ignoring case in a parallel pass, collects the ids in encounter order, then
    // returns the first whose type name matches, or null; the result is the map's own entry, not a
    // copy.
    return items.values().parallelStream().filter(value -> (value.getString("object.ip")!= null && value.getString("object.ip").equalsIgnoreCase(ip)))
      .map(item -> item.getLong("id")).toList().stream()
      .filter(value -> items.get(value).getString("object.type").equalsIgnoreCase(type.getName()))
      .map(items::get)
      .findFirst().orElse(null);
  }

  public JsonObject getItemByIP(String ip){

    // Same IP match without a type filter, so any object holding that IP may come back.
    return items.values().parallelStream().filter(value -> (value.getString("object.ip")!= null && value.getString("object.ip").equalsIgnoreCase(ip)))
      .map(item -> item.getLong("id")).toList().stream()
      .map(items::get)
      .findFirst().orElse(null);
  }

  public int getObjectIdByIP(String ip,NMSConstants.Type type){

    // Stays -1 for a null IP or when nothing matches, since the null lookup result makes the call
    // throw and the exception is ignored.
    int objectId = -1;

    try {

      if(ip != null) {
        objectId = getItemByIP(ip, type).getInteger("object.id");
      }
    } catch(Exception ignored){}

    return objectId;
  }

  public JsonObject getItemByIP(String ip, String category){

    return items.values().parallelStream().filter(value -> (value.getString("object.ip")!= null && value.getString("object.ip").equalsIgnoreCase(ip)))
      .map(item -> item.getLong("id")).toList().stream()
      .filter(value -> items.get(value).getString("object.category").equalsIgnoreCase(category))
      .map(items::get)
      .findFirst().orElse(null);
  }

  public JsonObject getItemByTarget(String target, NMSConstants.Type type){

    // Target lookups mirror the IP ones, matching object.target ignoring case and skipping objects
    // without a target.
    return items.values().parallelStream().filter(value -> (value.getString("object.target")!= null && value.getString("object.target").equalsIgnoreCase(target)))
      .map(item -> item.getLong("id")).toList().stream()
      .filter(value -> items.get(value).getString("object.type").equalsIgnoreCase(type.getName()))
      .map(items::get)
      .findFirst().orElse(null);
  }

  public JsonObject getItemByTarget(String target, String category){

    return items.values().parallelStream().filter(value -> (value.getString("object.target")!= null && value.getString("object.target").equalsIgnoreCase(target)))
      .map(item -> item.getLong("id")).toList().stream()
      .filter(value -> items.get(value).getString("object.category").equalsIgnoreCase(category))
      .map(items::get)
      .findFirst().orElse(null);
  }

  public JsonObject getItemByTarget(String target){

    return items.values().parallelStream().filter(value -> (value.getString("object.target")!= null && value.getString("object.target").equalsIgnoreCase(target)))
      .map(item -> item.getLong("id")).toList().stream()
      .map(items::get)
      .findFirst().orElse(null);
  }

  @Override
  public JsonArray getItems(JsonArray ids) {
    // The local array hides the field, hence this.items below; ids not in the store are skipped
    // and each hit is copied, and null or empty ids yield an empty array.
    final JsonArray items = new JsonArray();
    if (null != ids && !ids.isEmpty()) {
      items.addAll(new JsonArray(ids.stream()
        .filter(this.items::containsKey)
        .map(this.items::get)
        .map(JsonObject::copy)
        .collect(Collectors.toList())));
    }

    return items;
  }

  public List<JsonObject> getItemsByType(NMSConstants.Type type, String discoveryMethod) {

    // Type name and discovery method both compare ignoring case; results are copies.
    return items.values().parallelStream()
      .filter(value -> value.getString("object.type").equalsIgnoreCase(type.getName()) && value.getString("object.discovery.method").equalsIgnoreCase(discoveryMethod))
      .map(JsonObject::copy)
      .collect(Collectors.toList());
  }

  public int getObjectIdByTarget(String target, NMSConstants.Type type){

    // Same -1 rule as getObjectIdByIP, applied to the target lookup.
    int objectId = -1;

    try {

      if(target != null) {
        objectId = getItemByTarget(target, type).getInteger("object.id");
      }
    } catch(Exception ignored){}

    return objectId;
  }

  public JsonArray getObjectIdsByIds(JsonArray ids) {

    var objectIds = new JsonArray();

    for (int i = 0; i < ids.size(); ++i) {
      // Expects every id to be in the store; the output keeps the input order, one object.id per
      // id.
      objectIds.add(items.get(ids.getLong(i)).getInteger("object.id"));
    }


    return objectIds;

  }

  public JsonArray getArchiveObjectIds(){

    var objectIds =  new JsonArray();

    for(var item : items.entrySet()){
      
      if(item.getValue().getString("object.state").equalsIgnoreCase(NMSConstants.State.ARCHIVE.name())){
      
        objectIds.add(item.getValue().getInteger("object.id"));
      }
    }

    return objectIds;
  }

  public JsonArray getArchivedObjects(){

    var items  = new JsonArray();

    for(var item :this.items.entrySet()){

      if(item.getValue().getString("object.state").equalsIgnoreCase(NMSConstants.State.ARCHIVE.name())){

        // Adds the stored records themselves, unlike getItems, which copies.
        items.add(item.getValue());
      }

    }

    return items;
    
  }


  /**
   * Takes object.id values, not store ids, and keeps those whose record's plugins array holds the
   * plugin: for ids {4, 9} where only 9's plugins contain 12, the result is [9]; ids without a
   * record are skipped.
   */
  public List<Integer> getItemsByPlugin(Set<Integer> ids,int plugin) {

    var items = new ArrayList<Integer>();

    for(var id : ids){

      // store item looked up by its object id

      var object = this.items.get(itemsByObjectId.get(id));

      if(object == null){
        continue;
      }

      var plugins = object.getJsonArray("plugins");

      if(plugins.contains(plugin)){
        items.add(id);  
      }
    }

    return items;
  }

  public long getIdByObjectId(int objectId){
    var id = itemsByObjectId.get(objectId);

    // A mapping whose store id has left items is removed from both maps, and the call then answers
    // DUMMY_ID as for an unknown object.
    if(id != null && !items.containsKey(id)){
      itemsByObjectId.remove(objectId, id);
      itemsById.remove(id, objectId);
      id = null;
    }

    return id != null ? id : GlobalConstants.DUMMY_ID;
  }
}

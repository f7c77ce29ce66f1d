/*
 * Provides the base CRUD API for IP mapper profiles and adds a route that reads the CSV file a
 * profile points to. It returns that file's IP-to-username pairs as JSON. The file name comes from
 * the profile's flow.ip.mapper.target field and is resolved under the uploads directory.
 * isInsideUploads rejects any path that normalizes to a location outside that directory before the
 * file is read.
 */
package com.ixnemex.api;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.FlowIPMapperConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FlowIPMapper extends AbstractAPI {

    public static final String FLOW_IP_MAPPER_PROFILE_NAME = "flow.ip.mapper.profile.name";

    public static final String FLOW_IP_MAPPER_SOURCE = "flow.ip.mapper.source";

    public static final String FLOW_IP_MAPPER_DESCRIPTION = "flow.ip.mapper.description";

    public static final String MANUAL_MAPPING = "Manual Mapping";

    public static final String FLOW_IP_MAPPER_TARGET = "flow.ip.mapper.target";

    private static final Logger LOGGER = new Logger(FlowIPMapper.class,"api","Flow IP Mapper API");

    public FlowIPMapper() {
        super("flow-ip-mappers", FlowIPMapperConfigStore.getStore(), LOGGER);
    }

    @Override
    public void init(final Router router) {

        try {
            // An exception while registering routes is only logged, so the users route may be
            // missing while the base routes still work.
            super.init(router);
            router.get("/" + this.endpoint + "/:id/users").handler(this::getUsers);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    private void getUsers(final RoutingContext routingContext) {

        try {

            JsonObject users = new JsonObject();

            // A null profile makes the getString call below throw. The catch then turns that into
            // an error response.
            JsonObject mapper = FlowIPMapperConfigStore.getStore().getItem(CommonUtil.getLong(routingContext.request().getParam("id")));

            String filePath = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + mapper.getString("flow.ip.mapper.target");

            // The directory check runs before the existence check, so a target such as ../x is
            // reported as not found without touching the file system outside uploads.
            if (isInsideUploads(filePath) && Bootstrap.vertx().fileSystem().existsBlocking(filePath)) {

                Bootstrap.vertx().fileSystem().readFile(filePath).onComplete(fileReadResponse -> {
                    if (fileReadResponse.succeeded()) {

                        String content = CommonUtil.getString(fileReadResponse.result());

                        if(CommonUtil.isNotNullOrEmpty(content)){
                            String[] lines = content.trim().split("\\n");

                            // Only the first line is used as the header. The loop below splits the
                            // whole content again and walks every line, the header included.
                            String header = lines[0];

                            if (CommonUtil.isNotNullOrEmpty(header)) {

                                int position = -1;

                                // locate the IP column in the header, then map each row's IP to the following username column
                                for (final String fieldValue : header.trim().split(",")) {
                                    position++;
                                    if (fieldValue.trim().equalsIgnoreCase("IP")) {

                                        for (final String csvValue : content.trim().split("\\n")) {

                                            if(csvValue.trim().split(",").length > 0){
                                                String[] values = csvValue.trim().split(",");

                                                String ip = values.length > position ? values[position].trim() : "";

                                                String username = values.length > position + 1 ? values[position +1].trim() : "";

                                                // Rows with a blank IP or username are skipped. The
                                                // header row itself is skipped because its cells
                                                // read IP and Username. A repeated IP keeps the last
                                                // row's username.
                                                if(CommonUtil.isNotNullOrEmpty(ip) && CommonUtil.isNotNullOrEmpty(username) && !ip.equalsIgnoreCase("IP") && !username.equalsIgnoreCase("Username")){
                                                    users.put(ip,username);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // This is sent even when the file is empty or has no IP column, in which
                        // case result is an empty object.
                        send(routingContext,new JsonObject().put("response-code",200).put("status","succeed").put("result",users));

                    } else {
                        LOGGER.error(fileReadResponse.cause());
                        send(routingContext, new JsonObject().put("response-code", 400).put("status", "fail").put("message", String.format("%s is not readable", filePath)));
                    }
                });
            }
            else{
                send(routingContext,new JsonObject().put("response-code",400).put("status","fail").put("message",String.format("%s file not found",filePath)));
            }
        } catch (Exception exception) {
            APIUtil.sendResponse(exception, routingContext);
        }
    }

    /**
     * Both paths are made absolute and normalized before comparing, so "." and ".." segments
     * cannot escape the base. The base directory itself also returns false, so the target must
     * name something inside it.
     */
    private static boolean isInsideUploads(final String filePath) {

        Path base = Paths.get(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads").toAbsolutePath().normalize();

        Path path = Paths.get(filePath).toAbsolutePath().normalize();

        return !path.equals(base) && path.startsWith(base);
    }
}

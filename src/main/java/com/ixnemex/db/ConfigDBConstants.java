package com.ixnemex.db;

import com.ixnemex.GlobalConstants;

import java.util.Set;

public final class ConfigDBConstants {

    // folder where the config db backup archives are written before the manager moves them to the storage profile
    public static final String CONFIG_DB_BACKUP_PATH = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "config-db-backups";

    // folder where the datastore writes its backups (source of the report db backup transfer)
    public static final String DATASTORE_BACKUP_PATH = GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "datastore-backups";

    // files of config/ that are not copied into a config db backup: the live store (written afresh from its maps) and the node's own settings
    public static final Set<String> BACKUP_EXCLUSION_FILES = Set.of("motadata", "motadata.json", "motadata-datastore.json", "registration.json");

    private ConfigDBConstants() {

    }
}

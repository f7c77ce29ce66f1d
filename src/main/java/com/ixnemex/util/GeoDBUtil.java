/*
 * Resolves IPv4 addresses to country, city, domain, ISP, ASN, ASO and a blacklist flag by reading
 * read-only MapDB B-tree stores memory-mapped from the db-files/geo-location folder, and also
 * serves country and city coordinates. init opens every store on a worker thread and loads
 * countries.json into an in-memory map, and it has to finish before any lookup, because until then
 * the store fields are null and lookups throw. Both resolveIP overloads consult a process-wide
 * cache, fall back to get on a miss, and cache only hits. get turns the address into a long and
 * combines floor lookups in the range stores with an exact blacklist lookup.
 */
package com.ixnemex.util;

import com.ixnemex.GlobalConstants;

import inet.ipaddr.IPAddressString;

import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.mapdb.serializer.SerializerArray;
import org.mapdb.volume.MappedFileVol;
import org.mapdb.volume.Volume;

public class GeoDBUtil {

    private static final Logger LOGGER = new Logger(GeoDBUtil.class, "util", "GeoDB Util");
    /**
     * Keyed by the IP string exactly as passed in and never pruned; misses are not stored, so an
     * unknown or IPv6 address is looked up again on every call.
     */
    private static final Map<String, Object[]> cacheEntries = new ConcurrentHashMap<>();
    /**
     * Filled once by init from the top-level keys of countries.json and read by
     * getCountryGeoLocation and getCountries.
     */
    private static final Map<String, JsonObject> coordinates = new ConcurrentHashMap<>();
    private static Volume cityIndexVolume;
    private static Volume cityVolume;
    private static Volume domainVolume;
    private static Volume ispVolume;
    private static Volume blackIPVolume;
    private static Volume cityGeoLocationVolume;
    private static DB cityIndexDB;
    private static DB cityDB;
    private static DB domainDB;
    private static DB ispDB;
    private static DB blackIPDB;
    private static DB cityGeoLocationDB;
    /**
     * Keys are range-start addresses as unsigned IPv4 values in a long; values are ids into
     * cityItems, reached through a floor lookup.
     */
    private static BTreeMap<Long, Integer> cityIndexItems;
    /**
     * City id to a string array whose first two elements get reads as country and city.
     */
    private static BTreeMap<Integer, Object[]> cityItems;
    private static BTreeMap<Long, String> domainItems;
    /**
     * Range-start address to a string array read as ISP, ASN and ASO, in that order.
     */
    private static BTreeMap<Long, Object[]> ispItems;
    /**
     * Queried with an exact key rather than a floor, so only individually listed addresses match.
     */
    private static BTreeMap<Long, String> blackIPItems;
    /**
     * City name to a double array holding latitude, then longitude.
     */
    private static BTreeMap<String, Object[]> cityGeoLocationItems;

    public static void init(final Vertx vertx) {

        // Mapping files and reading the JSON both block, so the work runs on a worker thread
        // instead of the event loop.
        vertx.executeBlocking(future -> {

            try {

                cityIndexVolume = MappedFileVol.FACTORY.makeVolume(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "geo-location" + GlobalConstants.PATH_SEPARATOR + "city.idx", true);

                cityIndexDB = DBMaker.volumeDB(cityIndexVolume, true).readOnly().make();

                // Each store holds one tree named "map", and the key and value serializers decide
                // how its bytes are read back, so they must match the file's contents.
                cityIndexItems = cityIndexDB.treeMap("map").keySerializer(Serializer.LONG).valueSerializer(Serializer.INTEGER).open();

                cityVolume = MappedFileVol.FACTORY.makeVolume(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "geo-location" + GlobalConstants.PATH_SEPARATOR + "city.dat", true);

                cityDB = DBMaker.volumeDB(cityVolume, true).readOnly().make();

                cityItems = cityDB.treeMap("map").keySerializer(Serializer.INTEGER).valueSerializer(new SerializerArray(Serializer.STRING)).open();

                domainVolume = MappedFileVol.FACTORY.makeVolume(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "geo-location" + GlobalConstants.PATH_SEPARATOR + "domain.dat", true);

                domainDB = DBMaker.volumeDB(domainVolume, true).readOnly().make();

                domainItems = domainDB.treeMap("map").keySerializer(Serializer.LONG).valueSerializer(Serializer.STRING).open();

                ispVolume = MappedFileVol.FACTORY.makeVolume(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "geo-location" + GlobalConstants.PATH_SEPARATOR + "isp.dat", true);

                ispDB = DBMaker.volumeDB(ispVolume, true).readOnly().make();

                ispItems = ispDB.treeMap("map").keySerializer(Serializer.LONG).valueSerializer(new SerializerArray(Serializer.STRING)).open();

                blackIPVolume = MappedFileVol.FACTORY.makeVolume(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "geo-location" + GlobalConstants.PATH_SEPARATOR + "black-ip.dat", true);

                blackIPDB = DBMaker.volumeDB(blackIPVolume, true).readOnly().make();

                blackIPItems = blackIPDB.treeMap("map").keySerializer(Serializer.LONG).valueSerializer(Serializer.STRING).open();

                // Each top-level value of countries.json is turned into its own JsonObject and
                // stored under its key.
                final var countriesJson = new JsonObject(CommonUtil.getString(vertx.fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "countries.json"))).getMap();

                countriesJson.forEach((key, value) -> {
                    coordinates.put(key, JsonObject.mapFrom(value));
                });

                cityGeoLocationVolume = MappedFileVol.FACTORY.makeVolume(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "db-files" + GlobalConstants.PATH_SEPARATOR + "geo-location" + GlobalConstants.PATH_SEPARATOR + "coordinate.dat", true);

                cityGeoLocationDB = DBMaker.volumeDB(cityGeoLocationVolume, true).readOnly().make();

                cityGeoLocationItems = cityGeoLocationDB.treeMap("map").keySerializer(Serializer.STRING).valueSerializer(new SerializerArray(Serializer.DOUBLE)).open();

                LOGGER.info("GeoDB Stores initialized successfully.");

            } catch (Exception exception) {

                // A failure ends the sequence, so stores opened after the failing one stay null.
                future.fail(exception.getCause());

                LOGGER.error(exception);

            }


        });

    }

    /**
     * Writes seven keys prefixed with field into the caller's data; for example, field "source"
     * gives "source.country" through "source.threat". Returns true only when the cache or get
     * supplied a result; otherwise data is left untouched, including when the lookup throws.
     */
    public static boolean resolveIP(final String ip, final String field, final JsonObject data) {

        var resolved = false;

        try {

            if (CommonUtil.isNotNullOrEmpty(ip)) {

                var value = cacheEntries.get(ip);

                if (value == null) {

                    value = get(ip); // lookup for new IP

                    if (value != null) {

                        cacheEntries.put(ip, value);

                    }

                }

                if (value != null) {

                    data.put(field + ".country", value[0]).put(field + ".city", value[1]).put(field + ".domain", value[2]).put(field + ".isp", value[3]).put(field + ".asn", value[4]).put(field + ".aso", value[5]).put(field + ".threat", value[6]);

                    resolved = true;
                }

            }

        } catch (Exception exception) {

            LOGGER.error(exception);

        }

        return resolved;

    }


    /**
     * Same lookup as the overload above, but builds a new object keyed by entity and returns null
     * when the address is empty, unresolved or the lookup throws.
     */
    public static JsonObject resolveIP(final String ip, String entity) {

        JsonObject result = null;

        try {

            if (CommonUtil.isNotNullOrEmpty(ip)) {

                var value = cacheEntries.get(ip);

                if (value == null) {

                    value = get(ip); // lookup for new IP

                    if (value != null) {

                        cacheEntries.put(ip, value);

                    }

                }

                if (value != null) {

                    result = new JsonObject();

                    result.put(entity + ".country", value[0]).put(entity + ".city", value[1]).put(entity + ".domain", value[2]).put(entity + ".isp", value[3]).put(entity + ".asn", value[4]).put(entity + ".aso", value[5]).put(entity + ".threat", value[6]);
                }

            }

        } catch (Exception exception) {

            LOGGER.error(exception);

        }

        return result;

    }

    /**
     * Result layout is country, city, domain, ISP, ASN, ASO, threat; any slot without a match
     * keeps "unknown", and threat stays "no" unless the blacklist holds the address.
     */
    public static Object[] get(String ip) {

        var value = new Object[]{"unknown", "unknown", "unknown", "unknown", "unknown", "unknown", "no"};

        // getAddress yields null for a string that is not a valid address, so the next line then
        // throws; the resolveIP callers catch and log that.
        var address = new IPAddressString(ip).getAddress();

        if (!address.isIPv4()) {

            // Returning null also keeps IPv6 addresses out of the cache.
            return null;

        }

        var longAddress = address.getValue().longValue();

        var city = getCity(longAddress);

        if (city != null) {

            value[0] = city[0];

            value[1] = city[1];

        }

        var domain = getDomain(longAddress);

        if (domain != null) {

            value[2] = domain;

        }

        var isp = getISP(longAddress);

        if (isp != null) {

            value[3] = isp[0]; // ISP

            value[4] = isp[1]; //ASN

            value[5] = isp[2]; // ASO

        }

        var threat = blackIPItems.get(longAddress);

        var blackIP = false;

        if (!CommonUtil.isNullOrEmpty(threat)) {

            blackIP = true;

            value[6] = "Black IP";

        }

        // A city match alone does not count as resolved: with no ISP, domain or blacklist hit the
        // method returns null even if country and city were filled.
        if (isp == null && domain == null && !blackIP) {

            return null;

        } else {

            return value;

        }

    }

    /**
     * floorEntry picks the index entry with the largest range start not above the address; with
     * starts 16909056 and 16909312, address 16909060 maps to the first. The id found is then
     * fetched from cityItems, and an empty array counts as no match.
     */
    private static Object[] getCity(long ip) {

        var entry = cityIndexItems.floorEntry(ip);

        if (entry != null) {

            var city = cityItems.get(entry.getValue());

            if (city != null && city.length != 0) {

                return city;
            }

        }

        return null;
    }

    /**
     * Same floor lookup over domain ranges; an empty stored name is treated as no match.
     */
    private static String getDomain(long ip) {

        var entry = domainItems.floorEntry(ip);

        if (entry != null && !entry.getValue().isEmpty()) {

            return entry.getValue();

        }

        return null;
    }

    /**
     * Floor lookup over ISP ranges; a null or empty array is treated as no match.
     */
    private static Object[] getISP(long ip) {

        var entry = ispItems.floorEntry(ip);

        if (entry != null && entry.getValue() != null && entry.getValue().length != 0) {

            return entry.getValue();

        }

        return null;
    }

    /**
     * Exact, case-sensitive match on the city name, returning a new object with latitude and
     * longitude, or null when the city is absent.
     */
    public static JsonObject getCityGeoLocation(String city) {

        var entry = cityGeoLocationItems.get(city);

        if (entry != null) {

            return new JsonObject().put("latitude", entry[0]).put("longitude", entry[1]);
        }

        return null;

    }

    /**
     * Returns the stored object itself, so a caller that changes it also changes what later calls
     * receive; null for an unknown country.
     */
    public static JsonObject getCountryGeoLocation(String country) {

        return coordinates.getOrDefault(country, null);

    }

    /**
     * Closes each handle that was opened and is still open; errors are logged here rather than
     * passed to the caller.
     */
    public static void close() throws IOException {

        try {

            if (cityIndexVolume != null && !cityIndexVolume.isClosed()) {

                cityIndexVolume.close();
            }

            if (cityDB != null && !cityDB.isClosed()) {

                cityDB.close();

            }

            if (domainVolume != null && !domainVolume.isClosed()) {

                domainVolume.close();

            }

            if (domainDB != null && !domainDB.isClosed()) {

                domainDB.close();

            }

            if (ispVolume != null && !ispVolume.isClosed()) {

                ispVolume.close();

            }

            if (ispDB != null && !ispDB.isClosed()) {

                ispDB.close();

            }

            if (blackIPVolume != null && !blackIPVolume.isClosed()) {

                blackIPVolume.close();

            }

            if (cityGeoLocationDB != null && !cityGeoLocationDB.isClosed()) {

                cityGeoLocationDB.close();

            }

            if (cityGeoLocationVolume != null && !cityGeoLocationVolume.isClosed()) {

                cityGeoLocationVolume.close();

            }

            LOGGER.info("GeoDB Stores closed successfully.");

        } catch (Exception exception) {

            LOGGER.error(exception);

        }

    }

    /**
     * Country keys come out in the map's iteration order, which is not sorted; the array is empty
     * until init has loaded countries.json.
     */
    public static JsonArray getCountries() {

        var countries = new JsonArray();

        try {

            for (final var country : coordinates.keySet()) {

                countries.add(country);

            }

        } catch (Exception exception) {

            LOGGER.error(exception);

        }

        return countries;

    }

}

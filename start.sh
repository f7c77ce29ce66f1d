#!/bin/bash
# Builds ixnemex when needed and starts it in this folder (config/motadata.json, VERSION, db-files).
#   ./start.sh [APP|MANAGER|OBSERVER|AGENT|COLLECTOR|EVENT_COLLECTOR|EVENT_PROCESSOR|FLOW_COLLECTOR]   (default APP)
# APP runs the datastore stand-in (stubs/motadatadb) beside the app and stops it with the app; MANAGER starts the app
# (./motadata APP), the datastore (./motadatadb DATASTORE) and the agent (./motadata-agent AGENT) itself.
set -euo pipefail
cd "$(dirname "$0")"

if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-* 2>/dev/null | sort -V | tail -1)
    export JAVA_HOME
fi

[ -d target/lib ] && [ -d target/classes ] && [ -f target/diagnostic-utils.jar ] || mvn -B -q package -DskipTests

mode="${1:-APP}"

# the stand-ins of the outside programs the program runs from its folder (stubs/, see README), and the agent's launcher
for stub in motadatadb pluginengine goengine report-engine/report-engine sshutils/sshutils; do
    if [ -e "stubs/$stub" ] && [ ! -e "${stub##*/}" ]; then ln -s "stubs/$stub" "${stub##*/}"; fi
done
# the program folder's JDK (jdk/bin/java, jdk/bin/javac), libraries (lib/) and diagnostic utility, as the program runs them
[ -e jdk ] || ln -s "$JAVA_HOME" jdk
[ -e lib ] || ln -s target/lib lib
[ -e diagnostic-utils.jar ] || ln -s target/diagnostic-utils.jar diagnostic-utils.jar
mkdir -p plugin-scripts/plugins
[ -e motadata-agent ] || ln -s motadata motadata-agent
# the key pair the HTTP servers read from this folder (the API server with "https" yes, MANAGER's upgrade server always)
[ -e server-key.pem ] && [ -e server-cert.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -keyout server-key.pem -out server-cert.pem -days 365 -subj "/CN=localhost" 2>/dev/null

if [ "$mode" != APP ]; then
    exec ./motadata "$mode"
fi

stubs/motadatadb DATASTORE &
datastore=$!

./motadata APP &
app=$!

trap 'kill $app 2>/dev/null' TERM INT

status=0
while kill -0 $app 2>/dev/null; do
    status=0
    wait $app || status=$?
done

kill $datastore 2>/dev/null || true
wait $datastore || true

exit $status

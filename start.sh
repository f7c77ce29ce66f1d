#!/bin/bash
# Builds ixnemex when needed and starts it in this folder (config/motadata.json, VERSION, db-files).
#   ./start.sh [APP|MANAGER|OBSERVER|AGENT|COLLECTOR|EVENT_COLLECTOR|EVENT_PROCESSOR|FLOW_COLLECTOR]   (default APP)
set -euo pipefail
cd "$(dirname "$0")"

if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-* 2>/dev/null | sort -V | tail -1)
    export JAVA_HOME
fi

[ -d target/lib ] && [ -d target/classes ] || mvn -B -q package -DskipTests

# the stand-ins of the outside programs the program runs from its folder (stubs/, see README)
for stub in motadatadb pluginengine goengine; do
    if [ -e "stubs/$stub" ] && [ ! -e "$stub" ]; then ln -s "stubs/$stub" "$stub"; fi
done

exec "$JAVA_HOME/bin/java" -cp "target/classes:target/lib/*" com.ixnemex.Bootstrap "${1:-APP}"

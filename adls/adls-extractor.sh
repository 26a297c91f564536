#!/usr/bin/env bash
# Starts the Azure Data Lake Storage extractor (build first: mvn -B package -DskipTests).
#   adls-extractor.sh -e BULK|INCREMENTAL -c <adls.conf> [-f]   |   adls-extractor.sh -h
# ATLAS_CONF     folder of atlas-application.properties (default: conf/ beside this script); it is
#                also on the classpath, where a core-site.xml naming an IDBroker is looked up
# ATLAS_LOG_DIR  folder of the progress file (default: ./logs)
# JAVA_OPTS      more JVM options, e.g. for a local Azurite (see the README):
#                -Djdk.net.hosts.file=<hosts> -Djavax.net.ssl.trustStore=<truststore.p12>
DIR=$(cd "$(dirname "$0")" && pwd)
CONF="${ATLAS_CONF:-$DIR/conf}"
LOG_DIR="${ATLAS_LOG_DIR:-$PWD/logs}"
mkdir -p "$LOG_DIR"
# shellcheck disable=SC2086
exec java -Datlas.conf="$CONF" -Datlas.log.dir="$LOG_DIR" $JAVA_OPTS \
     -cp "$CONF:$DIR/target/classes:$(cat "$DIR/target/classpath.txt")" org.apache.atlas.adls.cli.ADLSExtractorMain "$@"

#!/usr/bin/env bash
# Starts the AWS S3 extractor (build first: mvn -B package -DskipTests).
#   s3-extractor.sh -e BULK|INCREMENTAL -c <aws-s3.conf> [-f]   |   s3-extractor.sh -h
# ATLAS_CONF     folder of atlas-application.properties (default: conf/ beside this script); it is
#                also on the classpath, where a core-site.xml naming an IDBroker is looked up
# ATLAS_LOG_DIR  folder of the progress file (default: ./logs)
# JAVA_OPTS      more JVM options, e.g. for local s3rver and ElasticMQ (see the README):
#                -Daws.endpointUrlS3=http://127.0.0.1:4568 -Daws.endpointUrlSqs=http://127.0.0.1:9324
DIR=$(cd "$(dirname "$0")" && pwd)
CONF="${ATLAS_CONF:-$DIR/conf}"
LOG_DIR="${ATLAS_LOG_DIR:-$PWD/logs}"
mkdir -p "$LOG_DIR"
# shellcheck disable=SC2086
exec java -Datlas.conf="$CONF" -Datlas.log.dir="$LOG_DIR" $JAVA_OPTS \
     -cp "$CONF:$DIR/target/classes:$(cat "$DIR/target/classpath.txt")" org.apache.atlas.s3.cli.S3ExtractorMain "$@"

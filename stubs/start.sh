#!/bin/bash
# Starts the program on the device stand-in (Robolectric): bash stubs/start.sh [SCRIPT]
# Device commands come from SCRIPT, or from standard input without one.
set -e
cd "$(dirname "$0")/.."
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stdout --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    device.StartSession "$@"

#!/usr/bin/env bash
# Starts the server stand-in and the app under Robolectric. Steps (one a line) come as arguments or on
# standard input, e.g.: ./start.sh "click mainBtnAdvantages" "item 0" back
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false ${JAVA_OPTS:-} \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/test.classpath)" \
    cc.catalysts.eeuro.android.Launcher "$@"

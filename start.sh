#!/usr/bin/env bash
# Starts the server stand-in and the app under Robolectric. Steps (one a line) come as arguments or on
# standard input, e.g.: ./start.sh back "click mainBtnAdvantages" "item 0"
set -euo pipefail
cd "$(dirname "$0")"
build=${BUILD_DIR:-$PWD/target}
mvn -q -Dbuild.dir="$build" test-compile dependency:build-classpath -Dmdep.outputFile="$build/test.classpath" -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false ${JAVA_OPTS:-} \
    -cp "$build/test-classes:$build/classes:$build/aar/monitor/classes.jar:$(cat "$build/test.classpath")" \
    cc.catalysts.eeuro.android.Launcher "$@"

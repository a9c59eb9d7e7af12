#!/usr/bin/env bash
# Starts the server stand-in and the app under Robolectric. Steps (one a line) come as arguments or on
# standard input, e.g.: ./start.sh back "click mainBtnAdvantages" "item 0"
set -euo pipefail
cd "$(dirname "$0")"
build=${BUILD_DIR:-$PWD/target}
# real pictures (png step) need Robolectric's native graphics, which it has for Linux x86_64 and macOS
case "$(uname -sm)" in "Linux x86_64"|Darwin*) graphics=-Drobolectric.graphicsMode=NATIVE ;; *) graphics= ;; esac
mvn -q -Dbuild.dir="$build" test-compile dependency:build-classpath -Dmdep.outputFile="$build/test.classpath" -Dmdep.includeScope=test >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false $graphics ${JAVA_OPTS:-} \
    -cp "$build/test-classes:$build/classes:$build/aar/monitor/classes.jar:$(cat "$build/test.classpath")" \
    cc.catalysts.eeuro.android.Launcher "$@"

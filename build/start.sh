#!/usr/bin/env bash
# The README's start command: builds, then runs the app's launcher screen under Robolectric (StartApp).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=9 -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=9 \
  -cp "target/test-classes:target/classes:$(cat target/test.cp)" norravio.android.markdown.StartApp

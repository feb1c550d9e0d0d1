#!/bin/bash
# The start: runs the app under Robolectric from its launcher activity with the stand-in TVs, one
# action per line on standard input (see the README; host/com/jallaza/remotec/host/Start.java).
# Builds first when a source is newer than the last build.
set -e
cd "$(dirname "$0")/.."
start=target/test-classes/com/jallaza/remotec/host/Start.class
if [ ! -e $start ] || [ -n "$(find pom.xml src stubs host -newer $start -print -quit)" ]; then
  mvn -q -DskipTests test-compile </dev/null >&2
fi
if [ ! -s target/test.classpath ] || [ pom.xml -nt target/test.classpath ]; then
  mvn -q dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test </dev/null >&2
fi
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
  org.junit.runner.JUnitCore com.jallaza.remotec.host.Start

#!/usr/bin/env bash
# Developer helper: one build at a time in this tree (several people share it). Usage: build/check.sh [maven goals...]
# Prints the compiler errors (Kotlin first; javac's only once Kotlin is clean) and Maven's failures.
cd "$(dirname "$0")/.."
goals=${*:-compile}
exec 9>/tmp/norravio-build.lock
flock 9
log=/tmp/norravio-build-$$.log
mvn -o -B -q $goals > "$log" 2>&1; rc=$?
grep -E "error:|ERROR|FAIL|Tests run" "$log" | grep -v "^\[ERROR\] *$" | head -400
echo "exit=$rc (full log: $log)"
exit $rc

#!/usr/bin/env bash
# Compiles the Kotlin sources with the Kotlin 1.7.21 compiler (run by Maven before javac): "main" or "test".
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
# the AARs' classes were unpacked into target/classes by build/android.sh: the .aar files stay off the class path,
# and so does a test library whose Kotlin metadata this compiler cannot read
jars() { tr ':' '\n' < "$target/$1" | grep -v -e '\.aar$' -e test-parameter-injector | paste -sd:; }
flags=(-no-stdlib -no-reflect -jvm-target 11 -nowarn -Xskip-metadata-version-check
       -Xnullability-annotations=@android.annotation:warn)
if [ "$1" = main ]; then
  flags+=(-Xplugin="$target/kotlin-android-extensions.jar"
          -P plugin:org.jetbrains.kotlin.android:package=norravio.android.markdown
          -P "plugin:org.jetbrains.kotlin.android:variant=main;$base/src/main/res"
          -module-name markdown -cp "$target/classes:$(jars compile.cp)" -d "$target/kotlin-classes"
          "$base/src/main/java" "$base/stubs" "$target/generated-sources/r")
else
  [ -n "$(find "$base/src/test" -name '*.kt' 2>/dev/null)" ] || exit 0
  mkdir -p "$target/test-classes"
  flags+=(-module-name markdown-test -Xfriend-paths="$target/classes"
          -cp "$target/test-classes:$target/classes:$(jars test.cp)" -d "$target/kotlin-test-classes" "$base/src/test/java")
fi
# kotlinc writes beside target/classes (it fails to read nested classes from its own output folder), then they join
out=$target/kotlin-classes
[ "$1" = main ] || out=$target/kotlin-test-classes
rm -rf "$out"
java -Xmx3g -cp "$target/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler "${flags[@]}"
if [ "$1" = main ]; then cp -a "$out/." "$target/classes/"; else cp -a "$out/." "$target/test-classes/"; fi

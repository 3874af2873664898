#!/bin/sh
# Rebuilds the placeholder assets of src/main/assets from tools/spec/*.txt (format: tools/README.md).
# Needs a JDK 17, sox (only for .ogg files not made yet) and the gdx 1.11.0 jar in ~/.m2 (its font).
set -e
cd "$(dirname "$0")/.."
classes=$(mktemp -d)
trap 'rm -rf "$classes"' EXIT
javac -d "$classes" tools/gen/*.java
java -Djava.awt.headless=true -cp "$classes" Gen tools/spec src/main/assets \
    "$HOME/.m2/repository/com/badlogicgames/gdx/gdx/1.11.0/gdx-1.11.0.jar"

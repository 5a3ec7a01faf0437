#!/usr/bin/env bash
# Compiles the example against the built jar (mvn -B package) and runs its structure test, then its
# functional test, with JUnit's console launcher.
set -e
cd "$(dirname "$0")/.."
out=target/example
launcher=$out/junit-platform-console-standalone-1.14.5.jar
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=org.junit.platform:junit-platform-console-standalone:1.14.5 -DoutputDirectory=$out
javac -d $out/classes -cp target/check-1.0.jar:$launcher example/zoo/*.java
java -jar $launcher execute -cp $out/classes:target/check-1.0.jar --scan-class-path $out/classes \
    --config='junit.jupiter.testclass.order.default=org.junit.jupiter.api.ClassOrderer$ClassName'

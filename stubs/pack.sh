#!/bin/sh
# Packs the stand-in patch payload (stubs/payload) into the archives the installer takes, in folder $1.
set -e
src=$(cd "$(dirname "$0")/payload" && pwd)
mkdir -p "$1"
out=$(cd "$1" && pwd)
jar cfM "$out/webinf.jar" -C "$src/webinf" .
jar cfM "$out/apache.zip" -C "$src/apache" .
jar cfM "$out/apache-nt.zip" -C "$src/apache-nt" .
tar --format=ustar -czf "$out/tomcat.tar.gz" -C "$src/tomcat" bin conf util
tar --format=ustar -czf "$out/fp1.tar.gz" -C "$src/fp1" index.jsp same.jsp added
jar cfM "$out/fp2.zip" -C "$src/fp2" .
jar cfM "$out/fp3.zip" -C "$src/fp3" .
cp "$src/conf.txt" "$out/conf.txt"

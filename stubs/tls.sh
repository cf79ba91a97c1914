#!/bin/sh
# Makes a throw-away key pair for the server stand-in's HTTPS hosts (images.example,
# api.twitter.com, update.example) and a trust store holding its certificate, in the directory
# given, unless they are there already and newer than this script.
set -e
dir=$1
[ "$dir/trust.jks" -nt "$0" ] && exit 0
rm -f "$dir/server.jks" "$dir/trust.jks"
mkdir -p "$dir"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=images.example \
  -ext SAN=dns:images.example,dns:api.twitter.com,dns:update.example -keystore "$dir/server.jks" -storepass changeit -keypass changeit -noprompt
keytool -exportcert -rfc -alias stub -keystore "$dir/server.jks" -storepass changeit -file "$dir/stub.pem"
keytool -importcert -noprompt -alias stub -file "$dir/stub.pem" -keystore "$dir/trust.jks" -storepass changeit

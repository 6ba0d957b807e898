#!/usr/bin/env bash
# Installs Debian's real DRMAA Java binding (libdrmaa1.0-java) and puts its jar into the
# local Maven repository as org.ggf:drmaa:1.0, the coordinates 001_server/pom.xml asks for.
set -euo pipefail
if [ ! -f /usr/share/java/drmaa.jar ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends libdrmaa1.0-java
fi
cd "$(mktemp -d)"
mvn -q install:install-file -Dfile=/usr/share/java/drmaa.jar -DgroupId=org.ggf -DartifactId=drmaa \
  -Dversion=1.0 -Dpackaging=jar

#!/usr/bin/env bash
# STAND-IN: this script builds a stand-in for the runtime distribution (the host's XVM runtime,
# not part of the controller): nvx-rumi-3.16.0-jre-17-linux-x86_64-dist.tar.gz, written into the
# folder given (the controller home). The archive has no enclosing folder: bin/xvm (the stand-in
# launcher) and lib/*.jar (the stand-in XVM and the controller classes and libraries it uses).
#
# usage: stubs/make-dist.sh <controllerHome> <classpath>
#   classpath: the controller's compiled classes and runtime libraries, ':' separated
#   (the Maven build passes its runtime classpath; see the pom's exec plugin).
set -euo pipefail
if [ $# -lt 2 ]; then
    echo "usage: $0 <controllerHome> <classpath>" >&2
    exit 2
fi
stubs="$(cd "$(dirname "$0")" && pwd)"
home="$1"
classpath="$2"
mkdir -p "$home"
home="$(cd "$home" && pwd)"
work="$(mktemp -d)"
trap 'rm -rf "$work"' EXIT
mkdir -p "$work/dist/bin" "$work/dist/lib" "$work/classes"
IFS=':' read -r -a entries <<< "$classpath"
for entry in "${entries[@]}"; do
    if [ -d "$entry" ]; then
        jar cf "$work/dist/lib/rumi-controller-$(basename "$entry").jar" -C "$entry" .
    elif [ -f "$entry" ]; then
        cp "$entry" "$work/dist/lib/"
    fi
done
javac -nowarn -d "$work/classes" -cp "$classpath" "$stubs"/xvm/*.java
jar cf "$work/dist/lib/standin-xvm.jar" -C "$work/classes" .
cp "$stubs/bin/xvm" "$work/dist/bin/xvm"
chmod +x "$work/dist/bin/xvm"
tar -czf "$home/nvx-rumi-3.16.0-jre-17-linux-x86_64-dist.tar.gz" -C "$work/dist" bin lib
echo "wrote $home/nvx-rumi-3.16.0-jre-17-linux-x86_64-dist.tar.gz"

#!/usr/bin/env bash
# Prepares an XVM's run dir: wipes it and unpacks the runtime distribution (tar.gz or zip) into it.
# usage: rucprep.sh sh|ssh <distDir> <distName> <runDir> [<user@host> <keyFile> <sshPort>]
set -e
mode=$1 distDir=$2 distName=$3 runDir=$4
if [ "$mode" = ssh ]; then
    . "$(dirname "$0")/rucssh.sh" "$5" "$6" "$7"
    tmp=$(remote mktemp -d)
    put "$tmp" "$distDir/$distName"
    rc=0
    remote_script "$0" sh "$tmp" "$distName" "$runDir" || rc=$?
    remote rm -rf "$tmp"
    exit $rc
fi
echo "......preparing run dir '$runDir' from '$distName'"
rm -rf "$runDir"
mkdir -p "$runDir"
case "$distName" in
    *.zip) unzip -q -o "$distDir/$distName" -d "$runDir" ;;
    *) tar -xzf "$distDir/$distName" -C "$runDir" ;;
esac

#!/usr/bin/env bash
# Deploys a system into an XVM's run dir: its jars into <runDir>/jars (with those of the
# <jarsDir>/<platform> folder, when there is one) and its resources into <runDir>/resources.
# When the jars are fully provided they are the whole set: the run dir's jars are cleared first;
# otherwise they are added over those already deployed.
# usage: rucdeploy.sh sh|ssh <runDir> <jarsDir> <resourcesDir>|none <platform> true|false [<user@host> <keyFile> <sshPort>]
set -e
mode=$1 runDir=$2 jarsDir=$3 resourcesDir=$4 platform=$5 fullyProvided=$6
if [ "$mode" = ssh ]; then
    . "$(dirname "$0")/rucssh.sh" "$7" "$8" "$9"
    tmp=$(remote mktemp -d)
    remote mkdir -p "$tmp/jars" "$tmp/resources"
    if [ -d "$jarsDir" ] && [ -n "$(ls -A "$jarsDir")" ]; then
        put "$tmp/jars" "$jarsDir"/*
    fi
    remoteResources=none
    if [ "$resourcesDir" != none ]; then
        [ -z "$(ls -A "$resourcesDir")" ] || put "$tmp/resources" "$resourcesDir"/*
        remoteResources=$tmp/resources
    fi
    rc=0
    remote_script "$0" sh "$runDir" "$tmp/jars" "$remoteResources" "$platform" "$fullyProvided" || rc=$?
    remote rm -rf "$tmp"
    exit $rc
fi
echo "......deploying '$jarsDir' to run dir '$runDir'"
if [ "$fullyProvided" = true ]; then
    rm -rf "$runDir/jars"
fi
mkdir -p "$runDir/jars"
if [ -d "$jarsDir" ]; then
    find "$jarsDir" -maxdepth 1 -type f -exec cp {} "$runDir/jars/" \;
    if [ -d "$jarsDir/$platform" ]; then
        cp -r "$jarsDir/$platform/." "$runDir/jars/"
    fi
fi
if [ "$resourcesDir" != none ]; then
    mkdir -p "$runDir/resources"
    cp -r "$resourcesDir/." "$runDir/resources/"
fi

#!/usr/bin/env bash
# Puts an XVM's config file, env file and jvm params where the distribution's launcher reads
# them: <runDir>/conf/<configTarget>, <runDir>/conf/xvm.env and <runDir>/conf/jvm.params
# (removed when the jvm params are 'default').
# usage: rucconfig.sh <configTarget> sh|ssh <runDir> <configDir> <configName> <envFile> <jvmParamsFile>|default [<user@host> <keyFile> <sshPort>]
set -e
target=$1 mode=$2 runDir=$3 configDir=$4 configName=$5 envFile=$6 jvmParams=$7
if [ "$mode" = ssh ]; then
    . "$(dirname "$0")/rucssh.sh" "$8" "$9" "${10}"
    tmp=$(remote mktemp -d)
    files=("$configDir/$configName" "$envFile")
    remoteJvmParams=default
    if [ "$jvmParams" != default ]; then
        files+=("$jvmParams")
        remoteJvmParams=$tmp/$(basename "$jvmParams")
    fi
    put "$tmp" "${files[@]}"
    rc=0
    remote_script "$(dirname "$0")/rucconfig.sh" "$target" sh "$runDir" "$tmp" "$configName" "$tmp/$(basename "$envFile")" "$remoteJvmParams" || rc=$?
    remote rm -rf "$tmp"
    exit $rc
fi
echo "......configuring run dir '$runDir' with '$configName'"
mkdir -p "$runDir/conf"
cp "$configDir/$configName" "$runDir/conf/$target"
cp "$envFile" "$runDir/conf/xvm.env"
if [ "$jvmParams" = default ]; then
    rm -f "$runDir/conf/jvm.params"
else
    cp "$jvmParams" "$runDir/conf/jvm.params"
fi

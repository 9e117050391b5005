#!/usr/bin/env bash
# Starts an XVM from its run dir in the background, detached, its output in
# <traceLogsDir>/<xvmName>.out, bound to a numa node unless the node is 'default'.
# usage: ruclaunch.sh sh|ssh <runDir> <traceLogsDir> <xvmName> <numaNode>|default [<user@host> <keyFile> <sshPort>]
set -e
mode=$1 runDir=$2 traceLogsDir=$3 xvmName=$4 numaNode=$5
if [ "$mode" = ssh ]; then
    . "$(dirname "$0")/rucssh.sh" "$6" "$7" "$8"
    remote_script "$0" sh "$runDir" "$traceLogsDir" "$xvmName" "$numaNode"
    exit $?
fi
mkdir -p "$traceLogsDir"
cd "$runDir"
bind=()
if [ "$numaNode" != default ]; then
    bind=(numactl "--cpunodebind=$numaNode" "--membind=$numaNode")
fi
setsid nohup "${bind[@]}" bin/xvm "$xvmName" > "$traceLogsDir/$xvmName.out" 2>&1 < /dev/null &
echo "......launched '$xvmName' from '$runDir' (pid $!)"

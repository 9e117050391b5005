#!/usr/bin/env bash
# Sourced by the ruc*.sh scripts for their ssh form: the last three arguments of the sourcing
# script name the target (user@host), the key file and the port. Defines:
#   remote CMD ARGS...          runs a command on the target
#   put DEST FILE...            copies files to a folder on the target
#   remote_script SCRIPT ARGS... runs a local script on the target, with ARGS
_ruc_target=$1
_ruc_ssh_opts=(-i "$2" -o BatchMode=yes -o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -o LogLevel=ERROR)
_ruc_port=$3

remote() {
    ssh "${_ruc_ssh_opts[@]}" -p "$_ruc_port" "$_ruc_target" "$(printf '%q ' "$@")"
}

put() {
    local dest=$1
    shift
    scp -q -r "${_ruc_ssh_opts[@]}" -P "$_ruc_port" "$@" "$_ruc_target:$dest/"
}

remote_script() {
    local script=$1
    shift
    ssh "${_ruc_ssh_opts[@]}" -p "$_ruc_port" "$_ruc_target" "bash -s -- $(printf '%q ' "$@")" < "$script"
}

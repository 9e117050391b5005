#!/usr/bin/env bash
# Configures an XVM with its DDL config (distributions from 3.14). Arguments as rucconfig.sh's after its first.
exec "$(dirname "$0")/rucconfig.sh" config.xml "$@"

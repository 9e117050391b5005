#!/usr/bin/env bash
# Configures an XVM with its XCS config (distributions up to 3.13). Arguments as rucconfig.sh's after its first.
exec "$(dirname "$0")/rucconfig.sh" config.xcs "$@"

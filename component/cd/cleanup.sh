#!/usr/bin/env bash
# Removes media session $1: $TMP/mediasession/mediasession_$1. Run with HOME only; the other
# settings come from $HOME/etc/imenv.sh (so TMP is the one of the site IM_VAR defaults to).
. "$HOME/etc/imenv.sh"
rm -rf "$TMP/mediasession/mediasession_$1"

#!/usr/bin/env bash
# Builds the project and runs all its tests.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B test

# Settings of Back end. Source this file (bash): ". etc/imenv.sh".
# IM_HOME is the checkout (product files), IM_VAR the site data (default $IM_HOME/var).
# Keys below IM_VAR are set anew on every sourcing, so sourcing it again with another IM_VAR
# gives the settings of another site (another hub) on the same machine.
IM_HOME=${IM_HOME:-$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)}
IM_VAR=${IM_VAR:-$IM_HOME/var}
export IM_HOME IM_VAR

export CONF=$IM_VAR/conf
export TMP=$IM_VAR/tmp
export LOG=$IM_VAR/log
export MAIN_DATA=$IM_VAR/main/data
export USERS_DATA=$IM_VAR/users
export DOWNLOAD_HOME=$IM_VAR/download
export DICOM_VAR=$IM_VAR/dicom
export ARCHIVE_VAR=$IM_VAR/archive
export DATA_HOME=$IM_VAR/data
export CACHE_HOME=$IM_VAR/cache
export DRWATSON_ERROR_FILE=$IM_VAR/log/drwatson.txt
export TASKD_DIR=$IM_VAR/taskd

# Product files. The last path segment of CASES_HOME is the Java package of the task classes.
export CASES_HOME=$IM_HOME/cases
export MAIN_HOME=$IM_HOME/main
# The product's home (component/...); programs started by the product get it as HOME.
export HOME=$IM_HOME
export DCMTK_HOME=${DCMTK_HOME:-/usr}

export STUDYTBL=${STUDYTBL:-Dcstudy}
export SESSIONTBL=${SESSIONTBL:-Dcsession}
export DB_URL=${DB_URL:-jdbc:mariadb://localhost:3306/imdb}
export DB_USER=${DB_USER:-im}
export DB_PASSWORD=${DB_PASSWORD:-im}

export LOG_FACILITY=${LOG_FACILITY:-backend}
export LOG_OPER_FACILITY=${LOG_OPER_FACILITY:-oper}
export DEBUG_LOG=${DEBUG_LOG:-false}
export SERVERIP=${SERVERIP:-127.0.0.1}
export AE_TITLE=${AE_TITLE:-BACKEND}
export JAVA_SERVER_PORT=${JAVA_SERVER_PORT:-5555}
export WEB_ADDRESS=${WEB_ADDRESS:-127.0.0.1}
export WEB_PORT=${WEB_PORT:-8080}

mkdir -p "$CONF" "$TMP" "$LOG"

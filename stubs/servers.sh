#!/usr/bin/env bash
# Starts on loopback the stand-in servers that the example Oracle home (stubs/oraclehome) names:
# this machine's PostgreSQL 15, with the user, password and database of its PORTAL schema, and
# Debian's slapd as the infrastructure directory on its OIDPort. Run as root; installs what is missing.
set -eu
settings="$(dirname "$0")/oraclehome/repository.properties"
get() { sed -n "s/^$1=//p" "$settings"; }
if ! command -v pg_ctlcluster >/dev/null || ! [ -x /usr/sbin/slapd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql slapd
fi
pg_ctlcluster 15 main status >/dev/null || pg_ctlcluster 15 main start
connect=$(get PORTAL.DBConnect)
su postgres -c "psql -q -v ON_ERROR_STOP=1 -v user=$(get PORTAL.Schema) -v password=$(get PORTAL.DBPassword) -v db=${connect#*/}" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'password')
  WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
  WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = :'db') \gexec
SQL
host=$(get OIDHost) port=$(get OIDPort)
(: <"/dev/tcp/$host/$port") 2>/dev/null || /usr/sbin/slapd -h "ldap://$host:$port/" -u openldap -g openldap

#!/usr/bin/env bash
# Installs (apt-get) and starts on this machine the servers that the tests use, with the users and
# passwords that 001_db/src/test/resources/application.properties names.
set -euo pipefail
cd "$(dirname "$0")"
props=001_db/src/test/resources/application.properties
prop() { sed -n "s/^$1=//p" "$props"; }

need=()
for pkg in redis-server mosquitto mariadb-server rabbitmq-server; do
    dpkg -s "$pkg" >/dev/null 2>&1 || need+=("$pkg")
done
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi

redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --save ''

conf=/tmp/pelmeno-mosquitto
mkdir -p $conf
rm -f $conf/passwd
mosquitto_passwd -c -b $conf/passwd "$(prop knowall.mqtt.username)" "$(prop knowall.mqtt.password)"
chmod 644 $conf/passwd
printf 'listener 1883 127.0.0.1\nallow_anonymous false\npassword_file %s/passwd\n' $conf > $conf/mosquitto.conf
pkill -x mosquitto || true
sleep 0.5
mosquitto -d -c $conf/mosquitto.conf

# MariaDB with the database and user of mysql.sqlmq.*, and the sqlmq tables
mysqladmin ping >/dev/null 2>&1 || service mariadb start
database=$(prop mysql.sqlmq.url | sed 's|.*/||')
mariadb -e "create database if not exists \`$database\`;
    create user if not exists '$(prop mysql.sqlmq.username)'@'localhost' identified by '$(prop mysql.sqlmq.password)';
    create user if not exists '$(prop mysql.sqlmq.username)'@'127.0.0.1' identified by '$(prop mysql.sqlmq.password)';
    grant all on \`$database\`.* to '$(prop mysql.sqlmq.username)'@'localhost';
    grant all on \`$database\`.* to '$(prop mysql.sqlmq.username)'@'127.0.0.1';"
mariadb "$database" < 001_db/src/main/resources/sqlmq.sql

# RabbitMQ, with its guest user on loopback
rabbitmqctl status >/dev/null 2>&1 || service rabbitmq-server start
rabbitmqctl await_startup >/dev/null

# the stand-in of the cloud service, on the port of summer.mq.host
port=$(prop summer.mq.host | sed 's/.*://')
pkill -f stubs/SummerService.java || true
while pgrep -f stubs/SummerService.java >/dev/null; do sleep 0.2; done
nohup java stubs/SummerService.java "$port" "$(prop summer.mq.token)" cloud=cloud-host:8080 > /tmp/summer-service.log 2>&1 &
for i in $(seq 1 50); do
    (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
    sleep 0.2
done

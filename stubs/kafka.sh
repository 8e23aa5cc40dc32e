#!/usr/bin/env bash
# Stand-in tooling, not part of the service: starts a real Apache Kafka broker (Maven Central jars, KRaft,
# single node broker+controller) on 127.0.0.1:9092 in the background. Returns at once if 9092 is already open.
# Data, jars and log live under $KAFKA_STUB_DIR (default /tmp/jt809-kafka). Stop: kill "$(cat $KAFKA_STUB_DIR/kafka.pid)"
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
DIR="${KAFKA_STUB_DIR:-/tmp/jt809-kafka}"
open() { (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; }

if open; then
    echo "kafka: 127.0.0.1:9092 already open"
    exit 0
fi
mkdir -p "$DIR/data"
if [ ! -f "$DIR/libs/.done" ]; then
    mvn -q -B -f "$HERE/kafka-pom.xml" dependency:copy-dependencies -DoutputDirectory="$DIR/libs"
    touch "$DIR/libs/.done"
fi
CP="$DIR/libs/*"

cat > "$DIR/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$DIR/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
cat > "$DIR/log4j.properties" <<PROPS
log4j.rootLogger=INFO, file
log4j.appender.file=org.apache.log4j.FileAppender
log4j.appender.file.File=$DIR/kafka.log
log4j.appender.file.layout=org.apache.log4j.PatternLayout
log4j.appender.file.layout.ConversionPattern=[%d] %p %m (%c)%n
PROPS
JAVA_OPTS=(-Xms256m -Xmx1g -Dlog4j.configuration="file:$DIR/log4j.properties")

if [ ! -f "$DIR/data/meta.properties" ]; then
    CLUSTER_ID="$(java -cp "$CP" "${JAVA_OPTS[@]}" kafka.tools.StorageTool random-uuid)"
    java -cp "$CP" "${JAVA_OPTS[@]}" kafka.tools.StorageTool format -t "$CLUSTER_ID" -c "$DIR/server.properties" --ignore-formatted
fi

nohup java -cp "$CP" "${JAVA_OPTS[@]}" kafka.Kafka "$DIR/server.properties" > "$DIR/kafka.out" 2>&1 < /dev/null &
echo $! > "$DIR/kafka.pid"
for _ in $(seq 1 120); do
    if open; then
        echo "kafka: up on 127.0.0.1:9092 (pid $(cat "$DIR/kafka.pid")), log $DIR/kafka.log, stdout $DIR/kafka.out"
        exit 0
    fi
    if ! kill -0 "$(cat "$DIR/kafka.pid")" 2>/dev/null; then
        echo "kafka: broker exited, see $DIR/kafka.log and $DIR/kafka.out" >&2
        tail -20 "$DIR/kafka.out" >&2
        exit 1
    fi
    sleep 0.5
done
echo "kafka: 9092 not open after 60 s, see $DIR/kafka.log" >&2
exit 1

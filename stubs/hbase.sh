#!/usr/bin/env bash
# Stand-in for the shop's HBase cluster and HDFS order files. From the checkout's root:
#   bash stubs/hbase.sh start   builds, starts a standalone HBase (ZooKeeper on localhost:2181),
#                               loads stubs/tables and puts stubs/orders where the jobs read them
#   bash stubs/hbase.sh stop    stops that HBase
#   bash stubs/hbase.sh test    start, mvn test, stop; exits with the tests' status
set -u
cd "$(dirname "$0")/.."
case "${1:-}" in
  start)
    mvn -q -B test-compile || exit 1
    mkdir -p .hbase
    setsid mvn -q -B exec:exec -Dmain="org.apache.hadoop.hbase.master.HMaster -conf stubs/hbase-site.xml start" \
      > .hbase/hbase.log 2>&1 &
    echo $! > .hbase/pid
    for _ in $(seq 120); do (echo > /dev/tcp/localhost/2181) 2>/dev/null && break; sleep 1; done
    mvn -q -B exec:exec -Dexec.classpathScope=test -Dmain=stubs.LoadSamples || { bash "$0" stop; exit 1; }
    mkdir -p /user/hadoop/shop /data/ghs_order
    cp stubs/orders/order0307 /user/hadoop/shop/order0307
    cp stubs/orders/2019-03-12.csv /data/ghs_order/2019-03-12.csv
    ;;
  stop)
    [ -f .hbase/pid ] && kill -- -"$(cat .hbase/pid)" 2>/dev/null
    rm -f .hbase/pid
    ;;
  test)
    bash "$0" start || exit 1
    mvn -B test; status=$?
    bash "$0" stop
    exit $status
    ;;
  *) echo "usage: bash stubs/hbase.sh start|stop|test"; exit 2 ;;
esac

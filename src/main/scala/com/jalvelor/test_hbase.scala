/*
 * Checks whether a per-day HBase table exists and, if so, scans it into a Spark RDD and writes it
 * out as text; otherwise it writes an empty RDD to a different directory. One HBase configuration
 * serves both the admin existence check and the Spark scan, so the ZooKeeper settings must be
 * applied before either uses it.
 */
package com.jalvelor

import java.util.Date

import org.apache.hadoop.hbase.client.{ConnectionFactory, Result}
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel

object test_hbase {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession
      .builder()
      .appName("SparkHBaseRDD")
      .getOrCreate()
    val sc = spark.sparkContext
    import spark.implicits._

    // Fixed day string; it alone decides which per-day table is read.
    val time = "20190312"
    val date = new Date()
    val hour = date.getHours - 1
    val cluster_address = "localhost"
    val port = "2181"
    val tb_cart = "tb_cart_time"
    val tb_res = "recom_response_result"
    val tb_click = "recom_click_result"
    val order_path="/user/jdoe/data/retail/order0312"
    // Per-day table name, e.g. "tb_cart_time-20190312".
    val tb_name = "tb_cart_time"+"-"+time

    val hbaseConf = HBaseConfiguration.create()
    hbaseConf.set("hbase.zookeeper.quorum", cluster_address)
    hbaseConf.set("hbase.zookeeper.property.clientPort", port)
    val connection = ConnectionFactory.createConnection(hbaseConf)
    val admin = connection.getAdmin()

    if(admin.tableExists(TableName.valueOf(tb_name))) {
      // Must be set before newAPIHadoopRDD, which reads the configuration when the RDD is built.
      hbaseConf.set(TableInputFormat.INPUT_TABLE, tb_name)

      // Each record is a (row key, Result) pair for one table row.
      val hBaseRDD = sc.newAPIHadoopRDD(hbaseConf, classOf[TableInputFormat],
        classOf[ImmutableBytesWritable], classOf[Result]).persist(StorageLevel.MEMORY_AND_DISK)

      // Writes each pair's toString form, one line per row.
      hBaseRDD.saveAsTextFile("/user/hadoop/test0313")
    }else{
      // table missing: write an empty RDD instead
      val test=sc.makeRDD(Array[(String, String)]())
      // saveAsTextFile fails if this directory already exists.
      test.saveAsTextFile("/user/hadoop/test")
    }
    // Admin is closed before the connection it was obtained from.
    admin.close()
    connection.close()

  }

}

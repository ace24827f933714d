/*
 * Spark batch job that reads one day's HBase tables of cart events, recommendation responses and
 * clicks, plus order lines from text files, and computes ratio metrics for each recommendation
 * group. main builds the table RDDs through CreateRDD and passes them to the metric methods. Each
 * metric method decodes columns with Bytes.toString, takes the rid field from the JSON held in the
 * response's recom_ID_MD5 column, joins or intersects on that id, and divides counts. The metric
 * methods run their Spark actions eagerly and return a small RDD of "metric_group:value" strings.
 * The hourly variants keep only rows whose epoch-millisecond timestamp falls in the given local
 * hour.
 */
package com.jalvelor

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import com.google.gson.{JsonArray, JsonObject, JsonParser}
import org.apache.hadoop.hbase.client.{Admin, Connection, ConnectionFactory}

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.apache.spark.SparkContext
import org.apache.spark.storage.StorageLevel

object performance_wal {
  /**
   * Does nothing on null. Only IOException is caught and printed, so a failed close does not abort
   * the caller, but other exceptions still propagate.
   */
  def close(connection: Connection): Unit = {
    if (connection != null) {
      try {
        connection.close()
        println("Success!")
      } catch {
        case e: IOException=>println("Failed!")
      }
    }
  }

  /**
   * Opens a connection only to check that the table exists. The RDD itself is lazy and is read
   * later by TableInputFormat from hbaseConf, not through this connection, so closing the
   * connection before returning leaves the RDD usable.
   */
  def CreateRDD(tb_name: String, cluster_address: String, port: String, sc: SparkContext): RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)] = {
    val hbaseConf: Configuration = HBaseConfiguration.create()
    hbaseConf.set("hbase.zookeeper.quorum", cluster_address)
    hbaseConf.set("hbase.zookeeper.property.clientPort", port)
    val connection: Connection = ConnectionFactory.createConnection(hbaseConf)
    val admin: Admin = connection.getAdmin()
    if (admin.tableExists(TableName.valueOf(tb_name))) {
      // INPUT_TABLE is set only after the existence check, because this configuration is what
      // tells TableInputFormat which table to scan.
      hbaseConf.set(TableInputFormat.INPUT_TABLE, tb_name)
      // MEMORY_AND_DISK persistence lets the several metric methods that reuse one table avoid
      // rescanning HBase after the first action computes it.
      val hBaseRDD: RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)] = sc.newAPIHadoopRDD(hbaseConf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[org.apache.hadoop.hbase.client.Result]).persist(StorageLevel.MEMORY_AND_DISK)
      admin.close()
      close(connection)
      hBaseRDD
    }
    else {
      // missing table: fall back to an empty RDD
      admin.close()
      close(connection)
      // An empty RDD keeps the unions and joins downstream working with zero rows. A ratio whose
      // Double denominator counts zero rows then comes out as NaN or Infinity rather than
      // throwing.
      sc.makeRDD(Array[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)]())
    }
  }

  def main(args: Array[String]): Unit = {
    val spark =SparkSession.builder().appName("SparkHBaseRDD").getOrCreate()
    val sc = spark.sparkContext
    // Day suffix in yyyyMMdd form. Every table name is the base name, a hyphen and this suffix.
    val time = "20190312"
    val date = new Date()
    val hour = date.getHours-1
    val cluster_address = "localhost"
    val port = "2181"
    val tb_cart = "tb_cart_time"
    val tb_res = "recom_response_result"
    val tb_click = "recom_click_result"
    // The glob picks up every order file whose name starts with the day; sales_contrib still
    // filters rows by the date column.
    val order_path = "/data/ghs_order/2019-03-12*"
    val hBaseCartRDD = CreateRDD(tb_cart+"-"+time, cluster_address, port, sc)
    val hBaseRespRDD = CreateRDD(tb_res+"-"+time, cluster_address, port, sc)
    val hBaseClickRDD = CreateRDD(tb_click+"-"+time, cluster_address, port, sc)
    // This is a separate newAPIHadoopRDD over the same day's cart table as hBaseCartRDD. It is a
    // var because the loop below replaces it with a union.
    var hBaseCart7dRDD = CreateRDD(tb_cart+"-"+time, cluster_address, port, sc)
    // time is yyyyMMdd; this rebuilds it as yyyy-MM-dd, the date part of LongToDateStr and the
    // form the order file's date column is compared against.
    val standard_date = time.substring(0,4)+"-"+time.substring(4,6)+"-"+time.substring(6)
    // Range(1,2) yields only i = 1, so exactly one earlier day's cart table is unioned in. Trace:
    // midnight of standard_date is parsed to epoch millis, i*86,400,000 is subtracted, and the
    // result is formatted back. The date part is kept and its hyphens are removed to give the
    // yyyyMMdd suffix. The product is Int arithmetic and stays in Int range only for i up to 24.
    Range(1,2).foreach{ i =>
      val tmpTime = LongToDateStr(StringToDate(standard_date+" 00:00:00").getTime()-i*24*60*60*1000).split(" ")(0)
      val tmpDate = tmpTime.split("-")(0)+tmpTime.split("-")(1)+tmpTime.split("-")(2)
      hBaseCart7dRDD = hBaseCart7dRDD.union(CreateRDD(tb_cart+"-"+tmpDate, cluster_address, port, sc))
    }
    // Writes each (ImmutableBytesWritable, Result) pair via its toString.
    hBaseCart7dRDD.saveAsTextFile("/user/hadoop/storeco/hbase2d")
    // The period argument only labels the output keys; the day window comes from which cart RDD is
    // passed in.
    val sales_contrib_1d = sales_contrib(standard_date, hBaseCartRDD, hBaseRespRDD, order_path, sc, "1d")
    sales_contrib_1d.saveAsTextFile("/user/hadoop/storeco/contrib_test1d")
    val sales_contrib_7d = sales_contrib(standard_date, hBaseCart7dRDD, hBaseRespRDD, order_path, sc, "2d")
    // sales_contrib_1d is parallelized from a local array, so reusing it here does not rerun the
    // HBase or order-file jobs.
    sales_contrib_1d.union(sales_contrib_7d).saveAsTextFile("/user/hadoop/storeco/sales_contrib_test2d")
    // Each metric method has already run its count actions before returning; saveAsTextFile only
    // writes the few result strings.
    val cvr_click_day_all = cvr_click_day(hBaseClickRDD, hBaseRespRDD, sc)
    cvr_click_day_all.saveAsTextFile("/user/hadoop/storeco/cvr_click")
    val cvr_cart_day_all = cvr_cart_day(hBaseCartRDD, hBaseRespRDD, sc)
    cvr_cart_day_all.saveAsTextFile("/user/hadoop/storeco/cvr_cart")
    val click_ratio_day_all = click_ratio_day(hBaseCartRDD, hBaseRespRDD, hBaseClickRDD, sc)
    click_ratio_day_all.saveAsTextFile("/user/hadoop/storeco/click_ratio")
    spark.stop()
  }

  /**
   * Sales share of recommendation-linked cart rows for one day. The numerator sums order amounts
   * (or quantities) whose key col1|col6 matches a cart row's openid|id. That cart row's rec_ID
   * must also appear among the group's responses. The denominator is the day's total over all
   * orders. Example: if the day's amounts total 200.0 and the joined amounts sum to 50.0, the
   * amount contribution is 0.25.
   */
  def sales_contrib(date:String, hBaseCartRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], hBaseRespRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], order_path:String, sc:SparkContext, period:String):RDD[String] = {
    // Keyed by rec_ID so it can join with response rids; the value openid|id is later matched
    // against the order key.
    val cart = hBaseCartRDD.map{ r => (
      Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("rec_ID"))),
      Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("openid"))) + "|"
        + Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("id"))))
    }
    // Persisted because the same file feeds four separate filter passes below.
    val order = sc.textFile(order_path).persist(StorageLevel.MEMORY_AND_DISK)
    // Split on commas. Column 4 holds a timestamp whose part before the space must equal date. A
    // row with fewer than ten columns throws ArrayIndexOutOfBoundsException inside the task.
    val order_amount = order.filter(x => x.split("\\,")(4).split(" ")(0) == date ).map(row => (row.split("\\,")(1) + "|" + row.split("\\,")(6), row.split("\\,")(9)))//amount
    val order_quantity = order.filter(x => x.split("\\,")(4).split(" ")(0) == date ).map(row => (row.split("\\,")(1) + "|" + row.split("\\,")(6), row.split("\\,")(7)))//quantity
    // reduce needs at least one order row for the date, or Spark throws on the empty RDD. The fold
    // calls below return 0 on an empty join instead.
    val order_amount_all = order.filter(x => x.split("\\,")(4).split(" ")(0) == date ).map(row => row.split("\\,")(9).toDouble).reduce(_ + _)
    val order_quantity_all = order.filter(x => x.split("\\,")(4).split(" ")(0) == date ).map(row => row.split("\\,")(7).toInt).reduce(_ + _)
    // Group ids matched against recom_groupID. Each output array has one slot per entry, filled in
    // list order through index.
    val group = List("static")
    val amount_array = new Array[String](group.length)
    val quantity_array = new Array[String](group.length)
    var index = 0
    group.foreach{ i =>
      // JsonElement.toString returns the JSON form with surrounding quotes, which replaceAll
      // strips so the rid compares equal to plain rec_ID strings.
      val rec_id = hBaseRespRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_ID_MD5"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_groupID"))))
      }.map(x => (toJson(x._1).get("rid").toString().replaceAll("\"",""), x._2)).filter(x => x._2 == i)
      // Re-keyed by openid|id for the order join. A rid that appears in several responses
      // multiplies the matching cart rows, and each copy is summed again below.
      val cart_filter = cart.join(rec_id).map(x => (x._2._1, x._1))
      val sales_amount = order_amount.join(cart_filter).map(x => x._2._1.toDouble).fold(0.0)(_ + _)//销售额贡献amount
      val sales_amount_contrib = sales_amount/order_amount_all
      val sales_quantity = order_quantity.join(cart_filter).map(x => x._2._1.toInt).fold(0)(_ + _)//销量贡献
      val sales_items_contrib = sales_quantity.toDouble/order_quantity_all
      // Produces entries such as sales_amount_contrib_1d_static:0.25.
      amount_array(index) = "sales_amount_contrib" + "_" + period + "_" + i +":"+sales_amount_contrib
      quantity_array(index) = "sales_items_contrib" + "_" + period + "_" + i +":"+sales_items_contrib
      index += 1
    }
    return sc.parallelize(amount_array).union(sc.parallelize(quantity_array))
  }

  /**
   * For one local hour, distinct cart users of responded rids plus distinct rc users of clicked
   * rids, divided by distinct rc users among the group's responses. A user counted on both sides
   * adds twice, so the ratio can exceed 1. Example: 10 response users, 3 cart users and 4 click
   * users give 0.7.
   */
  def click_ratio_hour(hour:Int, hBaseCartRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], hBaseRespRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], hBaseClickRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], sc:SparkContext):RDD[String] = {
    val group = List("static")
    val click_ratio_arrays = new Array[String](group.length)
    var index = 0
    group.foreach{ i =>
      // The hour comes from the sixth "~"-separated piece of recom_ID_MD5, read as epoch millis.
      // The user is the first "~" piece of the JSON field rc.
      val user_res = hBaseRespRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_ID_MD5"))),Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_groupID"))))
      }.filter(x => x._2 == i).filter(x => StringToDate(LongToDateStr(x._1.split("\\~")(5).toLong)).getHours == hour).map(x => (toJson(x._1).get("rid").toString().replaceAll("\"",""), toJson(x._1).get("rc").toString().replaceAll("\"","").split("\\~")(0)))
      val user_cart = hBaseCartRDD.map{ r => (
      Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("openid"))),
      Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("rec_ID"))),
      Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("ts"))))
      }.filter(x => StringToDate(LongToDateStr(x._3.toLong)).getHours == hour).map(x => (x._2, x._1))
      // Join value is (rc user, openid); the openid is kept.
      val user_cart_all = user_res.join(user_cart).map(x => x._2._2).distinct()
      val user_click = hBaseClickRDD.map{ r => (
      Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("rec_ID"))),
      Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("ts"))))
      }.filter(x => StringToDate(LongToDateStr(x._2.toLong)).getHours == hour)
      // Here the rc user from the response side is kept, not an id from the click row.
      val user_click_all = user_res.join(user_click).map(x => x._2._1).distinct()
      val user_all = user_res.map(x => x._2).distinct()
      val total_user = user_all.count()
      var click_ratio:Double = 0
      // With no responses in the hour the ratio stays 0.0 instead of dividing by zero.
      if(total_user != 0){
        click_ratio = (user_cart_all.count()+user_click_all.count()).toDouble/total_user
      }
      click_ratio_arrays(index) = "click_ratio"+"_"+i+":"+click_ratio
      index+=1
    }
    sc.parallelize(click_ratio_arrays)
  }

  /**
   * Same ratio as click_ratio_hour over every row passed in, with no hour filter; the ts columns
   * are read but unused.
   */
  def click_ratio_day(hBaseCartRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], hBaseRespRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], hBaseClickRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], sc:SparkContext):RDD[String] = {
    val group = List("static")
    val click_ratio_arrays = new Array[String](group.length)
    var index = 0
    group.foreach{ i =>
      val user_res = hBaseRespRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_ID_MD5"))),Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_groupID"))))
      }.filter(x => x._2 == i).map(x => (toJson(x._1).get("rid").toString().replaceAll("\"",""), toJson(x._1).get("rc").toString().replaceAll("\"","").split("\\~")(0)))
      val user_cart = hBaseCartRDD.map{ r => (
      Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("openid"))),
      Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("rec_ID"))),
      Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("ts"))))
      }.map(x => (x._2, x._1))
      val user_cart_all = user_res.join(user_cart).map(x => x._2._2).distinct()
      val user_click = hBaseClickRDD.map{ r => (
      Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("rec_ID"))),
      Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("ts"))))
      }
      val user_click_all = user_res.join(user_click).map(x => x._2._1).distinct()
      val user_all = user_res.map(x => x._2).distinct().count()
      var click_ratio:Double = 0
      if(user_all != 0){
        click_ratio = (user_cart_all.count()+user_click_all.count()).toDouble/user_all
      }
      click_ratio_arrays(index) = "click_ratio"+"_"+i+":"+click_ratio
      index+=1
    }
    sc.parallelize(click_ratio_arrays)
  }

  /**
   * Cart conversion for one local hour, computed at two levels and for three event filters. The
   * first filter takes all events, the second event == direct and the third event == indirect. The
   * rid level counts distinct (rid, openid) pairs over the number of the group's response rows in
   * the hour. The item level counts distinct (rid, openid, id) triples over the total recommended
   * items expanded from the responses.
   */
  def cvr_cart_hour(hour:Int, hBaseCartRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], hBaseRespRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], sc:SparkContext):RDD[String] = {
    val group = List("static")
    val items_cart0_arrays = new Array[String](group.length)
    val items_cart1_arrays = new Array[String](group.length)
    val items_cart2_arrays = new Array[String](group.length)
    val rids_cart0_arrays = new Array[String](group.length)
    val rids_cart1_arrays = new Array[String](group.length)
    val rids_cart2_arrays = new Array[String](group.length)
    var index = 0
    val direct = "22"
    val indirect = "11"
    group.foreach{ i =>
      val rec_id = hBaseRespRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_ID_MD5"))),Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_groupID"))))
      }.filter(x => StringToDate(LongToDateStr(x._1.split("\\~")(5).toLong)).getHours==hour).filter(x => x._2 == i).map(x => (toJson(x._1).get("rid").toString().replaceAll("\"",""),x._2))
      val cvr_cart = hBaseCartRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("openid"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("id"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("rec_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("event"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("ts"))))
      }.filter(x => StringToDate(LongToDateStr(x._5.toLong)).getHours == hour).persist(StorageLevel.MEMORY_AND_DISK)
      // Counts response rows, not distinct rids, so repeated rids enlarge the denominator. Zero
      // rows make each ratio NaN or Infinity.
      val rec_id_total = rec_id.count()
      // Example: 50 response rows and 5 distinct (rid, openid) matches give 0.1.
      val cvr_cart0_rid = cvr_cart.map(x => (x._3, x._1)).join(rec_id).map(x => (x._1, x._2._1)).distinct()
      val cvr_cart0_rid_res = cvr_cart0_rid.count().toDouble/rec_id_total
      rids_cart0_arrays(index) = "cvr_cart0_rid"+"_"+i+":"+cvr_cart0_rid_res
      val cvr_cart1_rid = cvr_cart.filter(x => x._4 == direct).map(x => (x._3, x._1)).join(rec_id).map(x => (x._1, x._2._1)).distinct()
      val cvr_cart1_rid_res = cvr_cart1_rid.count().toDouble/rec_id_total
      rids_cart1_arrays(index) = "cvr_cart1_rid"+"_"+i+":"+cvr_cart1_rid_res
      val cvr_cart2_rid = cvr_cart.filter(x => x._4 == indirect).map(x => (x._3, x._1)).join(rec_id).map(x => (x._1, x._2._1)).distinct()
      val cvr_cart2_rid_res = cvr_cart2_rid.count().toDouble/rec_id_total
      rids_cart2_arrays(index) = "cvr_cart2_rid"+"_"+i+":"+cvr_cart2_rid_res
      val rec_items_all = hBaseRespRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_ID_MD5"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("response"))), Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_groupID")))
        )}.filter(x => x._3 == i).map(x => JsonConvert(toJson(x._2), toJson(x._1).get("rid").toString().replaceAll("\"",""), toJson(toJson(x._2).get("pagination").toString().replaceAll("\"","")).get("count").toString().replaceAll("\"","").toInt)).flatMap(x => x.iterator)
      val rec_items_total = rec_items_all.count()
      val cvr_cart0_item = cvr_cart.map(x => (x._3, (x._1,x._2))).join(rec_id).map(x => (x._1, x._2._1._1, x._2._1._2)).distinct()
      val cvr_cart0_item_res = cvr_cart0_item.count().toDouble/rec_items_total
      items_cart0_arrays(index) = "cvr_cart0_item"+"_"+i+":"+cvr_cart0_item_res
      val cvr_cart1_item = cvr_cart.filter(x => x._4 == direct).map(x => (x._3, (x._1,x._2))).join(rec_id).map(x => (x._1, x._2._1._1, x._2._1._2)).distinct()
      val cvr_cart1_item_res = cvr_cart1_item.count().toDouble/rec_items_total
      items_cart1_arrays(index) = "cvr_cart1_item"+"_"+i+":"+cvr_cart1_item_res
      val cvr_cart2_item = cvr_cart.filter(x => x._4 == indirect).map(x => (x._3, (x._1,x._2))).join(rec_id).map(x => (x._1, x._2._1._1, x._2._1._2)).distinct()
      val cvr_cart2_item_res = cvr_cart2_item.count().toDouble/rec_items_total
      items_cart2_arrays(index) = "cvr_cart2_item"+"_"+i+":"+cvr_cart2_item_res
      index += 1
    }
    // Output order is rid then item for each event filter in turn: all, direct, indirect.
    sc.parallelize(rids_cart0_arrays).union(sc.parallelize(items_cart0_arrays)).union(sc.parallelize(rids_cart1_arrays)).union(sc.parallelize(items_cart1_arrays)).union(sc.parallelize(rids_cart2_arrays)).union(sc.parallelize(items_cart2_arrays))
  }

  /**
   * Same metrics as cvr_cart_hour over all rows passed in, without any hour filter.
   */
  def cvr_cart_day(hBaseCartRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], hBaseRespRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], sc:SparkContext):RDD[String] = {
    val group = List("static")
    val items_cart0_arrays = new Array[String](group.length)
    val items_cart1_arrays = new Array[String](group.length)
    val items_cart2_arrays = new Array[String](group.length)
    val rids_cart0_arrays = new Array[String](group.length)
    val rids_cart1_arrays = new Array[String](group.length)
    val rids_cart2_arrays = new Array[String](group.length)
    var index = 0
    val direct = "22"
    val indirect = "11"
    group.foreach{ i =>
      val rec_id = hBaseRespRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_ID_MD5"))),Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_groupID"))))
      }.filter(x => x._2 == i).map(x => (toJson(x._1).get("rid").toString().replaceAll("\"",""),x._2))
      val cvr_cart = hBaseCartRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("openid"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("id"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("rec_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("event")))
        )}.persist(StorageLevel.MEMORY_AND_DISK)
      val rec_id_total = rec_id.count()
      val cvr_cart0_rid = cvr_cart.map(x => (x._3, x._1)).join(rec_id).map(x => (x._1, x._2._1)).distinct()
      val cvr_cart0_rid_res = cvr_cart0_rid.count().toDouble/rec_id_total
      rids_cart0_arrays(index) = "cvr_cart0_rid"+"_"+i+":"+cvr_cart0_rid_res
      val cvr_cart1_rid = cvr_cart.filter(x => x._4 == direct).map(x => (x._3, x._1)).join(rec_id).map(x => (x._1, x._2._1)).distinct()
      val cvr_cart1_rid_res = cvr_cart1_rid.count().toDouble/rec_id_total
      rids_cart1_arrays(index) = "cvr_cart1_rid"+"_"+i+":"+cvr_cart1_rid_res
      val cvr_cart2_rid = cvr_cart.filter(x => x._4 == indirect).map(x => (x._3, x._1)).join(rec_id).map(x => (x._1, x._2._1)).distinct()
      val cvr_cart2_rid_res = cvr_cart2_rid.count().toDouble/rec_id_total
      rids_cart2_arrays(index) = "cvr_cart2_rid"+"_"+i+":"+cvr_cart2_rid_res
      val rec_items_all = hBaseRespRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_ID_MD5"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("response"))), Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_groupID")))
      )}.filter(x => x._3 == i).map(x => JsonConvert(toJson(x._2), toJson(x._1).get("rid").toString().replaceAll("\"",""), toJson(toJson(x._2).get("pagination").toString().replaceAll("\"","")).get("count").toString().replaceAll("\"","").toInt)).flatMap(x => x.iterator)
      val rec_items_total = rec_items_all.count()
      val cvr_cart0_item = cvr_cart.map(x => (x._3, (x._1,x._2))).join(rec_id).map(x => (x._1, x._2._1._1, x._2._1._2)).distinct()
      val cvr_cart0_item_res = cvr_cart0_item.count().toDouble/rec_items_total
      items_cart0_arrays(index) = "cvr_cart0_item"+"_"+i+":"+cvr_cart0_item_res
      val cvr_cart1_item = cvr_cart.filter(x => x._4 == direct).map(x => (x._3, (x._1,x._2))).join(rec_id).map(x => (x._1, x._2._1._1, x._2._1._2)).distinct()
      val cvr_cart1_item_res = cvr_cart1_item.count().toDouble/rec_items_total
      items_cart1_arrays(index) = "cvr_cart1_item"+"_"+i+":"+cvr_cart1_item_res
      val cvr_cart2_item = cvr_cart.filter(x => x._4 == indirect).map(x => (x._3, (x._1,x._2))).join(rec_id).map(x => (x._1, x._2._1._1, x._2._1._2)).distinct()
      val cvr_cart2_item_res = cvr_cart2_item.count().toDouble/rec_items_total
      items_cart2_arrays(index) = "cvr_cart2_item"+"_"+i+":"+cvr_cart2_item_res
      index += 1
    }
    sc.parallelize(rids_cart0_arrays).union(sc.parallelize(items_cart0_arrays)).union(sc.parallelize(rids_cart1_arrays)).union(sc.parallelize(items_cart1_arrays)).union(sc.parallelize(rids_cart2_arrays)).union(sc.parallelize(items_cart2_arrays))
  }

  /**
   * Click conversion per group. The rid level is distinct clicked rec_IDs that are also response
   * rids, over the count of response rows. The item level is distinct (rec_ID, upc) clicks on
   * response rids, over all items expanded from the responses. Example: 100 response rows with 20
   * distinct clicked rids give 0.2.
   */
  def cvr_click_day(hBaseClickRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], hBaseRespRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], sc:SparkContext):RDD[String] = {
    val group = List("static")
    val items_arrays = new Array[String](group.length)
    val rids_arrays = new Array[String](group.length)
    var index = 0
    group.foreach{ i =>
      val rec_id = hBaseRespRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_ID_MD5"))),Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_groupID"))))
      }.filter(x => x._2 == i).map(x => toJson(x._1).get("rid").toString().replaceAll("\"",""))
      val click_id = hBaseClickRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("rec_ID")))
      )}
      // intersection also removes duplicates, so a rid clicked many times counts once.
      val cvr_click_rid = click_id.intersection(rec_id).count().toDouble/rec_id.count()
      rids_arrays(index) = "cvr_click_rid"+"_"+i+":"+cvr_click_rid
      val rec_items_all = hBaseRespRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_ID_MD5"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("response"))), Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_groupID")))
      )}.filter(x => x._3 == i).map(x => JsonConvert(toJson(x._2), toJson(x._1).get("rid").toString().replaceAll("\"",""), toJson(toJson(x._2).get("pagination").toString().replaceAll("\"","")).get("count").toString().replaceAll("\"","").toInt)).flatMap(x => x.iterator)
      val click_rec_items = hBaseClickRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("rec_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("upc")))
        )}.join(rec_id.map(x => (x, i))).map(x => (x._1, x._2._1)).distinct()
      val cvr_click_item = click_rec_items.count().toDouble/rec_items_all.count()
      items_arrays(index) = "cvr_click_items"+"_"+i+":"+cvr_click_item
      index += 1
    }
    sc.parallelize(rids_arrays).union(sc.parallelize(items_arrays))
  }

  /**
   * Hourly form of cvr_click_day. Responses use the hour from the sixth "~" piece of recom_ID_MD5,
   * and clicks use their ts column.
   */
  def cvr_click_hour(hour:Int, hBaseClickRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], hBaseRespRDD:RDD[(ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result)], sc:SparkContext):RDD[String] = {
    val group = List("static")
    val rids_arrays = new Array[String](group.length)
    val items_arrays = new Array[String](group.length)
    var index = 0
    group.foreach{ i =>
      val rec_id = hBaseRespRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_ID_MD5"))),Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_groupID"))))
      }.filter(x => StringToDate(LongToDateStr(x._1.split("\\~")(5).toLong)).getHours==hour).filter(x => x._2 == i).map(x => toJson(x._1).get("rid").toString().replaceAll("\"",""))
      val click_id = hBaseClickRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("rec_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("ts")))
      )}.filter(x => StringToDate(LongToDateStr(x._2.toLong)).getHours == hour).map(x => x._1)
      val cvr_click_rid = click_id.intersection(rec_id).count().toDouble/rec_id.count()
      rids_arrays(index) = "cvr_click_rid"+"_"+i+":"+cvr_click_rid
      val rec_items_all = hBaseRespRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_ID_MD5"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("response"))), Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_groupID")))
        )}.filter(x => x._3 == i).filter(x => StringToDate(LongToDateStr(x._1.split("\\~")(5).toLong)).getHours==hour).map(x => JsonConvert(toJson(x._2), toJson(x._1).get("rid").toString().replaceAll("\"",""), toJson(toJson(x._2).get("pagination").toString().replaceAll("\"","")).get("count").toString().replaceAll("\"","").toInt)).flatMap(x => x.iterator)
      val click_rec_items = hBaseClickRDD.map{ r => (
        Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("rec_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("upc"))), Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("ts")))
      )}.filter(x => StringToDate(LongToDateStr(x._3.toLong)).getHours == hour).map(x => (x._1, x._2)).join(rec_id.map(x => (x, i))).map(x => (x._1, x._2._1)).distinct()
      val cvr_click_item = click_rec_items.count().toDouble/rec_items_all.count()
      items_arrays(index) = "cvr_click_items"+"_"+i+":"+cvr_click_item
      index += 1
    }
    sc.parallelize(rids_arrays).union(sc.parallelize(items_arrays))
  }

  /**
   * A new SimpleDateFormat per call, because that class keeps mutable state and this runs inside
   * concurrent Spark tasks. It parses in the JVM default time zone and throws ParseException on
   * text not in this pattern.
   */
  def StringToDate(x: String): Date = {
    val date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(x)
    return date
  }

  /**
   * Pairs rec_id with the JSON text of each of the first total elements of the result array. total
   * 0 yields an empty array, and a total larger than the array throws from res.get.
   */
  def JsonConvert(x: JsonObject, rec_id:String, total: Int): Array[(String, String)] = {
    val res: JsonArray = x.get("result").asInstanceOf[JsonArray]
    val arrays = new Array[(String, String)](total)
    // 0 to total-1 is inclusive, giving exactly total iterations.
    for(i <- 0 to total-1){
      arrays(i) = (rec_id, res.get(i).toString())
    }
    return arrays
  }

  /**
   * Throws ClassCastException when the top-level JSON value is not an object.
   */
  def toJson(x: String): JsonObject = {
    val json: JsonParser = new JsonParser()  //创建json解析器
    val obj: JsonObject= json.parse(x).asInstanceOf[JsonObject]
    return obj
  }

  /**
   * DateFormat.format accepts a Number as epoch milliseconds; the result carries the date and the
   * time, the form StringToDate parses.
   */
  def LongToDateStr(x:Long): String = {
    // A fresh formatter per call, as in StringToDate. It formats in the JVM default zone, so the
    // getHours round trip through StringToDate gives the local hour. Example: 3,600,000 ms on a
    // UTC JVM gives hour 1.
    val df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val date = df.format(x)
    return date
  }
}

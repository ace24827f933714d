/*
 * Computes daily and hourly recommendation metrics with Spark, reading cart,
 * recommendation-response and click rows from HBase tables and order lines from a text file.
 * CreateRDD opens an HBase connection only to check that the table exists, then returns either a
 * persisted TableInputFormat scan or an empty RDD. Each metric method loops over the two group
 * names, runs several Spark jobs per group, and writes one "name_group:value" string per group
 * into fixed-size arrays at a shared index. Those arrays are then unioned into an RDD of strings.
 * main builds the cart and response RDDs for one date suffix and saves the sales contribution
 * result. The helpers parse Gson objects and turn epoch milliseconds into local date text.
 */
package com.jalvelor

import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.storage.StorageLevel
import org.apache.spark.sql.SparkSession
import java.text.SimpleDateFormat
import java.util.Date

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.{HBaseConfiguration, HConstants, TableName}
import org.apache.hadoop.hbase.client.{Connection, ConnectionFactory, Result}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import java.io.IOException

import com.google.gson.{JsonArray, JsonObject, JsonParser}

import scala.collection.JavaConversions._

object performance_test {

  /**
   * Closes the connection only when it is non-null and prints "Success!". An IOException is caught
   * and reported as "Failed!" without being rethrown, so the caller carries on either way.
   */
  def close(connection: Connection): Unit = {
    if (connection != null) {
      try
        {
          connection.close()
          println("Success!")
        }
      catch {
        case e :IOException => println("Failed!")
      }
    }
  }

  def CreateRDD(tb_name: String, cluster_address: String, port: String, sc:SparkContext): RDD[(ImmutableBytesWritable, Result)] = {
    // The quorum host and client port are passed in as plain strings and copied into the config
    // unchanged, so main's "localhost" and "2181" go straight to the HBase client.
    val hbaseConf: Configuration = HBaseConfiguration.create()
    hbaseConf.set(HConstants.ZOOKEEPER_QUORUM, cluster_address)
    hbaseConf.set(HConstants.ZOOKEEPER_CLIENT_PORT, port)
    // This connection and its admin serve only the tableExists check. The scan below reads through
    // TableInputFormat from hbaseConf when its partitions are computed, which is why both can be
    // closed before the RDD is used.
    val connection = ConnectionFactory.createConnection(hbaseConf)
    val admin = connection.getAdmin
    if (admin.tableExists(TableName.valueOf(tb_name))) {
      // INPUT_TABLE must be set on the same hbaseConf before newAPIHadoopRDD is called, because
      // that configuration is what the input format reads to pick the table.
      hbaseConf.set(TableInputFormat.INPUT_TABLE, tb_name)

      // Persisted with MEMORY_AND_DISK because each metric method scans the same RDD many times.
      // The HBase rows are read once, on the first action, and then reused.
      val hBaseRDD = sc.newAPIHadoopRDD(hbaseConf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result]).persist(StorageLevel.MEMORY_AND_DISK)
      admin.close()
      close(connection)
      return hBaseRDD
    }
    else
      {
        admin.close()
        close(connection)
        // A missing table yields an empty RDD of the same type instead of an exception, so joins
        // and counts downstream see zero rows.
        return sc.makeRDD(Array[(ImmutableBytesWritable, Result)]())
      }
  }

  def main(args: Array[String]): Unit = {
    // getOrCreate returns the session already active in this JVM, if there is one, otherwise it
    // builds a new one.
    val spark = SparkSession.builder()
      .appName("SparkHBaseRDD")
      .getOrCreate()

    val sc = spark.sparkContext

    // Replace time with whatever you want

    val time = "20190305"
    val date : Date = new Date
    val hour : Int = date.getHours-1

    val cluster_address = "localhost"
    val port = "2181"

    val tb_cart = "tb_cart_time"
    val tb_res = "recom_response_result"
    val tb_click = "recom_click_result"


    val order_path = "/user/hadoop/shop/order0307"

    // Table names are the base name, a dash and the date string, e.g. "tb_cart_time" with
    // "20190305" gives "tb_cart_time-20190305".
    var hBaseCartRDD = CreateRDD(tb_cart + '-' + time, cluster_address, port, sc)
    var hBaseRespRDD = CreateRDD(tb_res + '-' + time, cluster_address, port, sc)


    // Turns yyyyMMdd into yyyy-MM-dd, e.g. "20190305" becomes "2019-03-05", which is the form
    // sales_contrib compares with the date part of each order timestamp.
    var standard_date = time.substring(0, 4) + '-' + time.substring(4, 6) + '-' + time.substring(6)

    val sales_contrib_1d = sales_contrib(standard_date, hBaseCartRDD, hBaseRespRDD, order_path, sc, "1d")
    // saveAsTextFile writes one part file per partition and fails if the output directory already
    // exists.
    sales_contrib_1d.saveAsTextFile("/user/hadoop/shop/sales_contrib_test")

    spark.stop()

  }

  /**
   * Writes the cart pairs and the homepage-AR response keys to two fixed paths. The returned union
   * is built from the two arrays as allocated, each with group.length elements.
   */
  def test(date:String, hBaseCartRDD: RDD[(ImmutableBytesWritable, Result)], hBaseRespRDD: RDD[(ImmutableBytesWritable, Result)],
                     order_path: String, sc:SparkContext, period: String) = {

    // Keys each cart row by its ct:rec_id column, with openid and id joined by "|" as the value,
    // e.g. openid "u1" and id "p9" give "u1|p9".
    val cart = hBaseCartRDD.map(
      r => (Bytes.toString(r._2.getValue(Bytes.toBytes("ct"), Bytes.toBytes("rec_id"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("ct"), Bytes.toBytes("openid"))) + "|"
          + Bytes.toString(r._2.getValue(Bytes.toBytes("ct"), Bytes.toBytes("id")))
        ))
    cart.saveAsTextFile("/user/hadoop/shop/test1")
    val group = List("homepage-AR", "itempage-CF")
    val amount_array = new Array[String](group.length)
    val quantity_array = new Array[String](group.length)
      val i = "homepage-AR"
      // The response key is the text after the first '&' with its first four characters dropped,
      // e.g. "abc&wxyzR1" gives "wxyzR1" and then "R1". A recom_ID with no '&', or one with fewer
      // than four characters after it, throws inside the task.
      val rec_id = hBaseRespRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_groupID")))))
        .map(x => (x._1.split("\\&")(1).substring(4), x._2))
        .filter(x => x._2 == i)
      rec_id.saveAsTextFile("/user/hadoop/shop/test2")
    // return
    sc.parallelize(amount_array) union sc.parallelize(quantity_array)
  }

  /**
   * For each group, computes what share of the day's order amount and order quantity matches cart
   * entries tied to that group's recommendations. It returns the two amount entries followed by
   * the two quantity entries.
   */
  def sales_contrib(date:String, hBaseCartRDD: RDD[(ImmutableBytesWritable, Result)], hBaseRespRDD: RDD[(ImmutableBytesWritable, Result)],
                    order_path: String, sc:SparkContext, period: String) = {

    // list of columns: 0 sid,1 uid,2 pid,3 price,4 time,5 amount,6 pay_id,7 count,8 period,9 sales
    // calculate total sales amount/quantity for a day

    val cart = hBaseCartRDD.map(
      r => (Bytes.toString(r._2.getValue(Bytes.toBytes("ct"), Bytes.toBytes("rec_id"))),
      Bytes.toString(r._2.getValue(Bytes.toBytes("ct"), Bytes.toBytes("openid"))) + "|"
        + Bytes.toString(r._2.getValue(Bytes.toBytes("ct"), Bytes.toBytes("id")))
        ))
    // Persisted because four separate filters and actions read this file, and the per-group joins
    // read it again.
    val order = sc.textFile(order_path).persist(StorageLevel.MEMORY_AND_DISK)

    // The date check takes field 4 up to its first space, e.g. "2019-03-05 10:00:00" gives
    // "2019-03-05". The key joins fields 1 and 6 with "|", the same layout as the cart value, so
    // the later join pairs them.
    val order_amount = order.filter(x => x.split("\\,")(4).split(" ")(0) == date)
      .map(row => (row.split("\\,")(1) + "|" + row.split("\\,")(6), row.split("\\,")(9)))
    val order_quantity = order.filter(x => x.split("\\,")(4).split(" ")(0) == date)
      .map(row => (row.split("\\,")(1) + "|" + row.split("\\,")(6), row.split("\\,")(7)))

    // The day totals are summed as strings, like the per-group sums. Unlike the fold below, reduce
    // throws when no order line falls on the date.
    val order_amount_all = order.filter(x => x.split("\\,")(4).split(" ")(0) == date)
      .map(x => x.split("\\,")(9)).reduce((x, y) => (x.toDouble + y.toDouble).toString)
    val order_quantity_all = order.filter(x => x.split("\\,")(4).split(" ")(0) == date)
      .map(x => x.split("\\,")(7)).reduce((x, y) => (x.toDouble + y.toDouble).toString)

    val group = List("homepage-AR", "itempage-CF")
    val amount_array = new Array[String](group.length)
    val quantity_array = new Array[String](group.length)
    var index = 0
    // index follows the position in group, so homepage-AR fills slot 0 and itempage-CF fills slot
    // 1 of each array.
    for (i <- group) {
      val rec_id = hBaseRespRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_groupID")))))
        .map(x => (x._1.split("\\&")(1).substring(4), x._2))
        .filter(x => x._2 == i)
      // Joins cart and response rows on the response key, then flips each pair to ("openid|id",
      // key) so it can be joined against the order keys. Repeated keys on either side multiply the
      // matching rows.
      val cart_filter = cart.join(rec_id).map(x=>(x._2._1,x._1))
      // The sum is carried as a string and reparsed at each step: "3" and "4.5" sum to "7.5". A
      // group with no joined sales folds to "0".
      val sales_amount = order_amount.join(cart_filter).map(x=>x._2._1).fold("0")((x, y) => (x.toDouble + y.toDouble).toString)
      // Divided as Double, so 30 out of a day total of 120 gives 0.25.
      val sales_amount_contrib = sales_amount.toDouble / order_amount_all.toDouble
      val sales_quantity = order_quantity.join(cart_filter).map(x=>x._2._1).fold("0")((x, y) => (x.toDouble + y.toDouble).toString)
      val sales_items_contrib = sales_quantity.toDouble / order_quantity_all.toDouble
      // Produces entries such as "sales_amount_contrib_1d_homepage-AR:0.25".
      amount_array(index) = "sales_amount_contrib_" + period + '_' + i + ":" + sales_amount_contrib
      quantity_array(index) = "sales_items_contrib_" + period + '_' + i +":" + sales_items_contrib
      index += 1

    }
    // return
    sc.parallelize(amount_array) union sc.parallelize(quantity_array)
  }

  /**
   * Per group, counts distinct cart users and distinct click identities tied to that group's
   * responses within one clock hour, and divides their sum by the distinct identities in those
   * responses.
   */
  def click_ratio_hour(hour: Int,hBaseCartRDD: RDD[(ImmutableBytesWritable, Result)], hBaseRespRDD: RDD[(ImmutableBytesWritable, Result)], hBaseClickRDD: RDD[(ImmutableBytesWritable, Result)],sc:SparkContext)={
    // click ratio for an hour
    val group = List("homepage-AR", "itempage-CF")
    val click_ratio_arrays = new Array[String](group.length)
    var index = 0
    for (i <- group){
      // The hour check formats field 5 of the '~'-split recom_ID as local time and parses it back
      // to read the hour. For example, milliseconds that fall at 14:05 local time give 14. The
      // value kept is field 0 of the same split.
      val user_res = hBaseRespRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_groupID")))))
        .filter(x=>x._2 == i).filter(x=>StringToDate(LongToDateStr(x._1.split("\\~")(5).toLong)).getHours == hour)
        .map(x=>(x._1.split("\\&")(1).substring(4),x._1.split("\\~")(0)))

      // Cart rows are kept only when their ts column falls in the same local hour, and are keyed
      // by rec_id with openid as the value.
      val user_cart = hBaseCartRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("ct"), Bytes.toBytes("openid"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("ct"), Bytes.toBytes("rec_id"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("ct"), Bytes.toBytes("ts")))))
        .filter(x=>StringToDate(LongToDateStr(x._3.toLong)).getHours == hour).map(x=>(x._2,x._1))
      // distinct counts each openid once, however many of its cart rows match.
      val user_cart_all = user_res.join(user_cart).map(x=>x._2._2).distinct()

      val user_click = hBaseClickRDD
        .map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("clr"), Bytes.toBytes("rec_id"))),
         Bytes.toString(r._2.getValue(Bytes.toBytes("clr"), Bytes.toBytes("ts")))))
        .filter(x=>StringToDate(LongToDateStr(x._2.toLong)).getHours == hour)
      // The join keeps the field-0 identity from the response side, so the clicks are counted by
      // those identities.
      val user_click_all = user_res.join(user_click).map(x=>x._2._1).distinct()

      val user_all = user_res.map(x=>x._2).distinct()
      // count runs a Spark job. The response RDD is scanned again for each of these counts unless
      // it was persisted upstream.
      val total_user = user_all.count()
      var click_ratio = 0.0
      if (total_user != 0){
        // Divided as Double: 3 carts plus 4 clicks over 5 users gives 1.4. The guard
        // keeps the ratio at 0 when no user is seen in this hour.
        click_ratio = (user_cart_all.count()+user_click_all.count()).toDouble/total_user
      }
      // Produces entries such as "click_ratio_homepage-AR:1.4".
      click_ratio_arrays(index) = "click_ratio_"+i+":"+click_ratio
      index+=1
    }
    sc.parallelize(click_ratio_arrays)

  }

  /**
   * The same calculation as click_ratio_hour with every hour filter removed, so all rows in the
   * tables count.
   */
  def click_ratio_day(hBaseCartRDD: RDD[(ImmutableBytesWritable, Result)], hBaseRespRDD: RDD[(ImmutableBytesWritable, Result)], hBaseClickRDD: RDD[(ImmutableBytesWritable, Result)], sc:SparkContext)={
    val group = List("homepage-AR", "itempage-CF")
    val click_ratio_arrays = new Array[String](group.length)
    var index = 0
    for(i <- group){
      val user_res = hBaseRespRDD.map(r=>(Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"),Bytes.toBytes("recom_groupID")))))
        .filter(x=>x._2 == i)
        .map(x =>(x._1.split("\\&")(1).substring(4),x._1.split("\\~")(0)))

      // The ts column is read but dropped by the second map, so cart rows are not filtered by time
      // here.
      val user_cart = hBaseCartRDD
        .map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("openid"))),
          Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("rec_id"))),
          Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("ts")))))
              .map(x=>(x._2,x._1))
      val user_cart_all = user_res.join(user_cart).map(x=>x._2._2).distinct()

      val user_click = hBaseClickRDD
        .map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("rec_id"))),
          Bytes.toString(r._2.getValue(Bytes.toBytes("clr"),Bytes.toBytes("ts")))))
      val user_click_all = user_res.join(user_click).map(x=>x._2._1).distinct()
      val user_all = user_res.map(x=>x._2).distinct().count()
      var click_ratio = 0.0
      if(user_all != 0L)
        // Same Double division as the hourly version; the guard leaves 0 when the group
        // has no users.
        click_ratio = (user_cart_all.count()+user_click_all.count()).toDouble/user_all
      click_ratio_arrays(index) = "click_ratio_"+i+":"+click_ratio
      index+=1
    }
    sc.parallelize(click_ratio_arrays)
  }
  /**
   * For one hour, computes three cart filters per group: all events, events equal to direct, and
   * events equal to indirect. Each is measured by distinct (key, openid) pairs over response rows
   * and by distinct (key, openid, id) triples over recommended items.
   */
  def cvr_cart_hour(hour: Int, hBaseCartRDD: RDD[(ImmutableBytesWritable, Result)], hBaseRespRDD: RDD[(ImmutableBytesWritable, Result)], sc:SparkContext)={
    val group = List("homepage-AR", "itempage-CF")
    val items_cart0_arrays = new Array[String](group.length)
    val items_cart1_arrays = new Array[String](group.length)
    val items_cart2_arrays = new Array[String](group.length)
    val rids_cart0_arrays = new Array[String](group.length)
    val rids_cart1_arrays = new Array[String](group.length)
    val rids_cart2_arrays = new Array[String](group.length)

    var index = 0

    // Cart events are compared as exact strings against these two values.
    val direct = "22"
    val indirect = "11"

    for (i <- group){
      val rec_id = hBaseRespRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_groupID")))))
        .filter(x=>StringToDate(LongToDateStr(x._1.split("\\~")(5).toLong)).getHours == hour).filter(x => x._2 == i)
        .map(x => (x._1.split("\\&")(1).substring(4), x._2))

      // Persisted because six joins per group reuse it. A new persisted RDD is created on each
      // pass of the loop.
      val cvr_cart = hBaseCartRDD
        .map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("openid"))),
          Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("id"))),
          Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("rec_id"))),
          Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("event"))),
          Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("ts")))))
        .filter(x=>StringToDate(LongToDateStr(x._5.toLong)).getHours == hour)
        .persist(StorageLevel.MEMORY_AND_DISK)
      // cart with rid
      val rec_id_total = rec_id.count()
      val cvr_cart0_rid = cvr_cart.map(x=>(x._3,x._1)).join(rec_id).map(x=>(x._1,x._2._1)).distinct()
      // Divided as Double: 3 matches over 5 responses gives 0.6.
      // When no response falls in this group and hour, rec_id_total and the matches are both 0,
      // and the division gives NaN.
      val cvr_cart0_rid_res = cvr_cart0_rid.count().toDouble/rec_id_total
      rids_cart0_arrays(index) = "cvr_cart0_rid_" + i + ":" + cvr_cart0_rid_res

      // Same pairs as above, but only for cart rows whose event text equals direct.
      val cvr_cart1_rid = cvr_cart.filter(x=>x._4==direct).map(x=>(x._3,x._1)).join(rec_id).map(x=>(x._1,x._2._1)).distinct()
      val cvr_cart1_rid_res = cvr_cart1_rid.count().toDouble/rec_id_total
      rids_cart1_arrays(index) = "cvr_cart1_rid_" + i + ":" + cvr_cart1_rid_res

      val cvr_cart2_rid = cvr_cart.filter(x=>x._4==indirect).map(x=>(x._3,x._1)).join(rec_id).map(x=>(x._1,x._2._1)).distinct()
      val cvr_cart2_rid_res = cvr_cart2_rid.count().toDouble/rec_id_total
      rids_cart2_arrays(index) = "cvr_cart2_rid_" + i + ":" + cvr_cart2_rid_res

      // cart with items
      val rec_items_all = hBaseRespRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("response"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_groupID")))))
        .filter(x => x._3 == i)
        .map(x=>JsonConvert(toJson(x._2),x._1.split("\\&")(1),toJson(toJson(x._2).get("pagination").toString).get("count").toString().toInt))
        .flatMap{x=>x.iterator}
      val rec_items_total = rec_items_all.count()
      //list of columns: 0 openid 1 id 2 recom_id 3 event 4 ts
      //result: jsonarray of product id
      val cvr_cart0_item = cvr_cart.map(x=>(x._3,(x._1,x._2))).join(rec_id).map(x=>(x._1,x._2._1._1,x._2._1._2)).distinct()

      // rec_items_total counts every (rec_id, item) pair of the group; when it is 0 this division
      // gives NaN or Infinity.
      val cvr_cart0_item_res = cvr_cart0_item.count().toDouble/rec_items_total
      items_cart0_arrays(index) = "cvr_cart0_item_" + i + ":" + cvr_cart0_item_res

      val cvr_cart1_item = cvr_cart.filter(x=>x._4==direct).map(x=>(x._3,(x._1,x._2))).join(rec_id).map(x=>(x._1,x._2._1._1,x._2._1._2)).distinct()
      val cvr_cart1_item_res = cvr_cart1_item.count().toDouble/rec_items_total
      items_cart1_arrays(index) = "cvr_cart1_item_" + i + ":" + cvr_cart1_item_res

      val cvr_cart2_item = cvr_cart.filter(x=>x._4==indirect).map(x=>(x._3,(x._1,x._2))).join(rec_id).map(x=>(x._1,x._2._1._1,x._2._1._2)).distinct()
      val cvr_cart2_item_res = cvr_cart2_item.count().toDouble/rec_items_total
      items_cart2_arrays(index) = "cvr_cart2_item_" + i + ":" + cvr_cart2_item_res
      index += 1
    }

    // The output order is: rid ratios for all events, item ratios for all events, then the direct
    // pair, then the indirect pair, with two group entries in each.
    sc.parallelize(rids_cart0_arrays)
      .union(sc.parallelize(items_cart0_arrays))
      .union(sc.parallelize(rids_cart1_arrays))
      .union(sc.parallelize(items_cart1_arrays))
      .union(sc.parallelize(rids_cart2_arrays))
      .union(sc.parallelize(items_cart2_arrays))
  }

  /**
   * The same six ratios as cvr_cart_hour, but no hour filter is applied to responses, cart rows or
   * items.
   */
  def cvr_cart_day(hBaseCartRDD: RDD[(ImmutableBytesWritable, Result)], hBaseRespRDD: RDD[(ImmutableBytesWritable, Result)], sc:SparkContext)={
    // conversion ratio for cart

    val group = List("homepage-AR", "itempage-CF")
    val items_cart0_arrays = new Array[String](group.length)
    val items_cart1_arrays = new Array[String](group.length)
    val items_cart2_arrays = new Array[String](group.length)
    val rids_cart0_arrays = new Array[String](group.length)
    val rids_cart1_arrays = new Array[String](group.length)
    val rids_cart2_arrays = new Array[String](group.length)

    var index = 0

    val direct = "22"
    val indirect = "11"

    for (i <- group){
      val rec_id = hBaseRespRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_groupID")))))
        .filter(x => x._2 == i)
        .map(x => (x._1.split("\\&")(1).substring(4), x._2))

      // The cart tuple has no ts column here, so the fields are openid, id, rec_id and event.
      val cvr_cart = hBaseCartRDD
        .map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("openid"))),
          Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("id"))),
          Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("rec_id"))),
          Bytes.toString(r._2.getValue(Bytes.toBytes("ct"),Bytes.toBytes("event")))))
        .persist(StorageLevel.MEMORY_AND_DISK)
      // cart with rid
      val rec_id_total = rec_id.count()
      val cvr_cart0_rid = cvr_cart.map(x=>(x._3,x._1)).join(rec_id).map(x=>(x._1,x._2._1)).distinct()
      // Divided as Double, e.g. 3 over 5 gives 0.6, and a group with no responses has no matches
      // either, so 0 over 0 gives NaN.
      val cvr_cart0_rid_res = cvr_cart0_rid.count().toDouble/rec_id_total
      rids_cart0_arrays(index) = "cvr_cart0_rid_" + i + ":" + cvr_cart0_rid_res

      val cvr_cart1_rid = cvr_cart.filter(x=>x._4==direct).map(x=>(x._3,x._1)).join(rec_id).map(x=>(x._1,x._2._1)).distinct()
      val cvr_cart1_rid_res = cvr_cart1_rid.count().toDouble/rec_id_total
      rids_cart1_arrays(index) = "cvr_cart1_rid_" + i + ":" + cvr_cart1_rid_res

      val cvr_cart2_rid = cvr_cart.filter(x=>x._4==indirect).map(x=>(x._3,x._1)).join(rec_id).map(x=>(x._1,x._2._1)).distinct()
      val cvr_cart2_rid_res = cvr_cart2_rid.count().toDouble/rec_id_total
      rids_cart2_arrays(index) = "cvr_cart2_rid_" + i + ":" + cvr_cart2_rid_res

      // cart with items
      val rec_items_all = hBaseRespRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("response"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_groupID")))))
        .filter(x => x._3 == i)
        .map(x=>JsonConvert(toJson(x._2),x._1.split("\\&")(1),toJson(toJson(x._2).get("pagination").toString).get("count").toString().toInt))
        .flatMap{x=>x.iterator}
      val rec_items_total = rec_items_all.count()
      //list of columns: 0 openid 1 id 2 recom_id 3 event
      //result: jsonarray of product id
      val cvr_cart0_item = cvr_cart.map(x=>(x._3,(x._1,x._2))).join(rec_id).map(x=>(x._1,x._2._1._1,x._2._1._2)).distinct()

      // An empty rec_items_total gives NaN when nothing matched and Infinity when something did.
      val cvr_cart0_item_res = cvr_cart0_item.count().toDouble/rec_items_total
      items_cart0_arrays(index) = "cvr_cart0_item_" + i + ":" + cvr_cart0_item_res

      val cvr_cart1_item = cvr_cart.filter(x=>x._4==direct).map(x=>(x._3,(x._1,x._2))).join(rec_id).map(x=>(x._1,x._2._1._1,x._2._1._2)).distinct()
      val cvr_cart1_item_res = cvr_cart1_item.count().toDouble/rec_items_total
      items_cart1_arrays(index) = "cvr_cart1_item_" + i + ":" + cvr_cart1_item_res

      val cvr_cart2_item = cvr_cart.filter(x=>x._4==indirect).map(x=>(x._3,(x._1,x._2))).join(rec_id).map(x=>(x._1,x._2._1._1,x._2._1._2)).distinct()
      val cvr_cart2_item_res = cvr_cart2_item.count().toDouble/rec_items_total
      items_cart2_arrays(index) = "cvr_cart2_item_" + i + ":" + cvr_cart2_item_res
      index += 1
    }

    sc.parallelize(rids_cart0_arrays)
      .union(sc.parallelize(items_cart0_arrays))
      .union(sc.parallelize(rids_cart1_arrays))
      .union(sc.parallelize(items_cart1_arrays))
      .union(sc.parallelize(rids_cart2_arrays))
      .union(sc.parallelize(items_cart2_arrays))
  }

  /**
   * Per group, gives the share of response keys that have a click, and the ratio of distinct
   * clicked (key, upc) pairs to all recommended items.
   */
  def cvr_click_day(hBaseClickRDD: RDD[(ImmutableBytesWritable, Result)], hBaseRespRDD: RDD[(ImmutableBytesWritable, Result)],sc:SparkContext): RDD[String] ={
    val group = List("homepage-AR", "itempage-CF")
    val items_arrays = new Array[String](group.length)
    val rids_arrays = new Array[String](group.length)
    var index = 0
    for (i <- group){
      // conversion ratio for clicks over a day
      val rec_id = hBaseRespRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_groupID")))))
        .filter(x => x._2 == i)
        .map(x => x._1.split("\\&")(1).substring(4))

      // Takes the clr:rec_id of every click row, across the whole day.
      val click_id = hBaseClickRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("clr"), Bytes.toBytes("rec_id")))))

      // click through rate with rid
      val cvr_click_rid = click_id.intersection(rec_id).count().toDouble / rec_id.count()
      rids_arrays(index) = "cvr_click_rid_" + i + ":" + cvr_click_rid

      // click through rate with items
      val rec_items_all = hBaseRespRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("response"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_groupID")))))
        .filter(x => x._3 == i)
        .map(x=>JsonConvert(toJson(x._2),x._1.split("\\&")(1),toJson(toJson(x._2).get("pagination").toString).get("count").toString().toInt))
        .flatMap{x=>x.iterator}

      // return: recommendation id + item id
      val click_rec_items = hBaseClickRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("clr"), Bytes.toBytes("rec_id")))
        , Bytes.toString(r._2.getValue(Bytes.toBytes("clr"), Bytes.toBytes("upc")))))
        .join(rec_id.map(x => (x, i))).map(x => (x._1, x._2._1))
        .distinct()

      // Only clicks on the group's recommendations count; distinct counts each (rec_id, upc) pair
      // once; the ratio is divided as Double.
      val cvr_click_item = click_rec_items.count().toDouble/rec_items_all.count()
      items_arrays(index) = "cvr_click_items_" + i + ":" + cvr_click_item
      index += 1
    }
    sc.parallelize(rids_arrays).union(sc.parallelize(items_arrays))
  }
  /**
   * The hourly form of cvr_click_day: responses, clicks and items are all filtered to the given
   * local hour before the counts are taken.
   */
  def cvr_click_hour(hour: Int, hBaseClickRDD: RDD[(ImmutableBytesWritable, Result)], hBaseRespRDD: RDD[(ImmutableBytesWritable, Result)],sc:SparkContext)={
    val group = List("homepage-AR", "itempage-CF")
    val rids_arrays = new Array[String](group.length)
    val items_arrays = new Array[String](group.length)
    var index = 0
    for (i <- group){
      // conversion ratio for clicks over an hour
      val rec_id = hBaseRespRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_groupID")))))
        .filter(x=>StringToDate(LongToDateStr(x._1.split("\\~")(5).toLong)).getHours == hour).filter(x => x._2 == i)
        .map(x => x._1.split("\\&")(1).substring(4))

      // Click rows are kept when their ts falls in the hour, and only their rec_id is kept for the
      // intersection.
      val click_id = hBaseClickRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("clr"), Bytes.toBytes("rec_id"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("clr"), Bytes.toBytes("ts")))))
        .filter(x => StringToDate(LongToDateStr(x._2.toLong)).getHours == hour)
        .map(x => x._1)

      // click through rate with rid
      val cvr_click_rid = click_id.intersection(rec_id).count().toDouble / rec_id.count()
      rids_arrays(index) = "cvr_click_rid_" + i + ":" + cvr_click_rid

      // click through rate with items
      val rec_items_all = hBaseRespRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_ID"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("response"))),
        Bytes.toString(r._2.getValue(Bytes.toBytes("r"), Bytes.toBytes("recom_groupID")))))
        .filter(x => x._3 == i)
        .filter(x=>StringToDate(LongToDateStr(x._1.split("\\~")(5).toLong)).getHours == hour)
        .map(x=>JsonConvert(toJson(x._2),x._1.split("\\&")(1),toJson(toJson(x._2).get("pagination").toString).get("count").toString().toInt))
        .flatMap{x=>x.iterator}

      // return: recommendation id + item id
      val click_rec_items = hBaseClickRDD.map(r => (Bytes.toString(r._2.getValue(Bytes.toBytes("clr"), Bytes.toBytes("rec_id")))
        , Bytes.toString(r._2.getValue(Bytes.toBytes("clr"), Bytes.toBytes("upc")))
        , Bytes.toString(r._2.getValue(Bytes.toBytes("clr"), Bytes.toBytes("ts")))))
        .filter(x=>StringToDate(LongToDateStr(x._3.toLong)).getHours == hour)
        .map(x=>(x._1,x._2))
        .join(rec_id.map(x => (x, i))).map(x => (x._1, x._2._1))
        .distinct()

      // Division by zero items gives NaN or Infinity, as in the daily version.
      val cvr_click_item = click_rec_items.count().toDouble/rec_items_all.count()
      items_arrays(index) = "cvr_click_items_" + i + ":" + cvr_click_item
      index += 1
    }
    sc.parallelize(rids_arrays).union(sc.parallelize(items_arrays))
  }

  // The following are assistant functions
  def StringToDate(x:String): Date ={
    // A new SimpleDateFormat is built for each call, so no formatter is shared between Spark
    // tasks. Text is parsed in the JVM's default time zone, and anything not in "yyyy-MM-dd
    // HH:mm:ss" form throws ParseException.
    val date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(x)
    date
  }

  /**
   * Copies the first total entries of the "result" array, each as its JSON text, so string items
   * keep their quotes. A total of 0 gives an empty array, and a total larger than the array throws
   * IndexOutOfBoundsException.
   */
  def JsonConvert(x: JsonObject,rec_id:String,total:Int):Array[(String,String)] = {
    val res = x.get("result").asInstanceOf[JsonArray]
    val arrays = new Array[(String,String)](total)
    for (i <- 0 until total ){
      arrays(i) = (rec_id,res.get(i).toString)
    }
    arrays
  }

  /**
   * Parses the text with Gson and casts the top-level value to JsonObject. Text whose top level is
   * an array or a primitive fails the cast.
   */
  def toJson(x: String) = {
    val json = new JsonParser()
    val obj = json.parse(x).asInstanceOf[JsonObject]
    obj
  }

  /**
   * DateFormat.format accepts a Long as epoch milliseconds and formats it in the default zone,
   * e.g. 0 gives "1970-01-01 00:00:00" in a UTC zone.
   */
  def LongToDateStr(x: Long): String ={
    val df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val date = df.format(x)
    date
  }

}

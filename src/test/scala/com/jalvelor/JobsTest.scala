/*
 * Integration tests that run the shop's Spark jobs against live HBase tables and compare their
 * text output with fixed strings. Each test that checks files first deletes its output
 * directories, runs a job's main or one of its metric functions, then reads the result back with
 * lines or rows. Input RDDs come from testRDD and walRDD, which both point at the local ZooKeeper
 * on port 2181. All tests share the SparkContext returned by sc.
 */
package com.jalvelor

import java.io.{ByteArrayOutputStream, File}

import org.apache.commons.io.FileUtils
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.io.Source

// Runs against the HBase, sample tables and orders that `bash stubs/hbase.sh start` sets up.
class JobsTest {
  /**
   * Each access goes through getOrCreate, so every call returns the same context once a session
   * exists, instead of starting a new one.
   */
  def sc: SparkContext = SparkSession.builder().getOrCreate().sparkContext

  /**
   * Reads only Spark's part files, which skips marker files such as _SUCCESS, and sorts them by
   * name so partitions are read in order. If the directory does not exist, listFiles returns null
   * and the call throws.
   */
  def lines(dir: String): List[String] =
    new File(dir).listFiles().filter(_.getName.startsWith("part-")).sortBy(_.getName)
      .toList.flatMap(f => Source.fromFile(f).getLines())

  /**
   * Spark refuses to write into an existing output directory, so jobs need these cleared first.
   * deleteDirectory removes the whole tree and returns quietly when the directory is absent.
   */
  def remove(dirs: String*): Unit = dirs.foreach(d => FileUtils.deleteDirectory(new File(d)))

  /**
   * Takes the row key from a printed HBase Result, for example "keyvalues={c1/cf:q/...}" gives
   * "c1". Only word characters are matched, and a line without the pattern makes .get throw.
   */
  def rows(dir: String): List[String] = lines(dir).map(l => "keyvalues=\\{(\\w+)/".r.findFirstMatchIn(l).get.group(1))

  /**
   * Both builders take the same table name, ZooKeeper host, port and context, so the day and hour
   * tests can swap one for the other.
   */
  def testRDD(table: String) = performance_test.CreateRDD(table, "localhost", "2181", sc)
  def walRDD(table: String) = performance_wal.CreateRDD(table, "localhost", "2181", sc)

  /**
   * Ratios such as 0.42857142857142855 are 3/7 and 0.14285714285714285 is 1/7, so a change in the
   * sample rows shifts these exact strings.
   */
  @Test def performanceWalMainWritesSixOutputs(): Unit = {
    val out = "/user/hadoop/storeco/"
    // Deleting the shared parent clears all six outputs, so no stale part file is left from an
    // earlier run.
    remove(out)
    performance_wal.main(Array())
    assertEquals(List("c1", "c2", "c3", "c4", "d1"), rows(out + "hbase2d"))
    assertEquals(List("sales_amount_contrib_1d_static:0.25", "sales_items_contrib_1d_static:0.375"), lines(out + "contrib_test1d"))
    assertEquals(List("sales_amount_contrib_1d_static:0.25", "sales_items_contrib_1d_static:0.375",
      "sales_amount_contrib_2d_static:0.5", "sales_items_contrib_2d_static:0.5"), lines(out + "sales_contrib_test2d"))
    assertEquals(List("cvr_click_rid_static:0.6", "cvr_click_items_static:0.42857142857142855"), lines(out + "cvr_click"))
    assertEquals(List("cvr_cart0_rid_static:0.4", "cvr_cart0_item_static:0.42857142857142855",
      "cvr_cart1_rid_static:0.2", "cvr_cart1_item_static:0.14285714285714285",
      "cvr_cart2_rid_static:0.4", "cvr_cart2_item_static:0.2857142857142857"), lines(out + "cvr_cart"))
    assertEquals(List("click_ratio_static:0.75"), lines(out + "click_ratio"))
  }

  @Test def performanceTestMainWritesBothGroupsContributions(): Unit = {
    val out = "/user/hadoop/shop/sales_contrib_test"
    remove(out)
    performance_test.main(Array())
    // A single directory holds both groups, each with an amount line and an items line.
    assertEquals(List("sales_amount_contrib_1d_homepage-AR:0.75", "sales_amount_contrib_1d_itempage-CF:0.15",
      "sales_items_contrib_1d_homepage-AR:0.6", "sales_items_contrib_1d_itempage-CF:0.2"), lines(out))
  }

  @Test def testHbaseMainDumpsCartTable(): Unit = {
    remove("/user/hadoop/test0313")
    test_hbase.main(Array())
    assertEquals(List("c1", "c2", "c3", "c4"), rows("/user/hadoop/test0313"))
  }

  @Test def testMainPrintsItsValues(): Unit = {
    val printed = new ByteArrayOutputStream()
    // Console.withOut redirects only println output made inside this block. The expected date
    // string assumes the JVM runs in UTC.
    Console.withOut(printed)(test.main(Array()))
    assertEquals(List("dd", "2016-12-02", "Fri Dec 02 00:00:00 UTC 2016") ++ (0 to 9).map(_.toString),
      printed.toString.split("\n").toList)
  }

  @Test def createRDDReadsRowsAndMissingTableIsEmpty(): Unit = {
    // A table for a date with no data must give an empty RDD rather than an error.
    assertEquals(5, testRDD("tb_cart_time-20190305").count())
    assertEquals(0, testRDD("tb_cart_time-20000101").count())
    assertEquals(1, walRDD("tb_cart_time-20190311").count())
    assertEquals(0, walRDD("tb_cart_time-20000101").count())
  }

  @Test def salesContribOfGroupWithoutSalesIsZero(): Unit = {
    // With an empty cart RDD, every contribution is expected to be 0.0 and not NaN.
    assertEquals(List("sales_amount_contrib_1d_homepage-AR:0.0", "sales_amount_contrib_1d_itempage-CF:0.0",
      "sales_items_contrib_1d_homepage-AR:0.0", "sales_items_contrib_1d_itempage-CF:0.0"),
      performance_test.sales_contrib("2019-03-05", testRDD("tb_cart_time-20000101"), testRDD("recom_response_result-20190305"),
        "/user/hadoop/shop/order0307", sc, "1d").collect().toList)
    assertEquals(List("sales_amount_contrib_1d_static:0.0", "sales_items_contrib_1d_static:0.0"),
      performance_wal.sales_contrib("2019-03-12", walRDD("tb_cart_time-20000101"), walRDD("recom_response_result-20190312"),
        "/data/ghs_order/2019-03-12*", sc, "1d").collect().toList)
  }

  @Test def clickRatioByDayAndHour(): Unit = {
    val (cart, resp, click) = (testRDD("tb_cart_time-20190305"), testRDD("recom_response_result-20190305"), testRDD("recom_click_result-20190305"))
    assertEquals(List("click_ratio_homepage-AR:1.5", "click_ratio_itempage-CF:1.0"),
      performance_test.click_ratio_day(cart, resp, click, sc).collect().toList)
    // The first argument is the hour to filter on, 10 for the 2019-03-05 tables and 11 for the
    // 2019-03-12 tables.
    assertEquals(List("click_ratio_homepage-AR:1.0", "click_ratio_itempage-CF:2.0"),
      performance_test.click_ratio_hour(10, cart, resp, click, sc).collect().toList)
    val (wcart, wresp, wclick) = (walRDD("tb_cart_time-20190312"), walRDD("recom_response_result-20190312"), walRDD("recom_click_result-20190312"))
    assertEquals(List("click_ratio_static:0.75"), performance_wal.click_ratio_day(wcart, wresp, wclick, sc).collect().toList)
    assertEquals(List("click_ratio_static:1.0"), performance_wal.click_ratio_hour(11, wcart, wresp, wclick, sc).collect().toList)
  }

  @Test def cartConversionByDayAndHourTellsDirectFromIndirect(): Unit = {
    val (cart, resp) = (testRDD("tb_cart_time-20190305"), testRDD("recom_response_result-20190305"))
    // Each group gets rid and item ratios for the cart0, cart1 and cart2 tiers, and the test
    // expects them in this exact order.
    assertEquals(List("cvr_cart0_rid_homepage-AR:0.6666666666666666", "cvr_cart0_rid_itempage-CF:0.5",
      "cvr_cart0_item_homepage-AR:0.5", "cvr_cart0_item_itempage-CF:0.3333333333333333",
      "cvr_cart1_rid_homepage-AR:0.6666666666666666", "cvr_cart1_rid_itempage-CF:0.0",
      "cvr_cart1_item_homepage-AR:0.3333333333333333", "cvr_cart1_item_itempage-CF:0.0",
      "cvr_cart2_rid_homepage-AR:0.3333333333333333", "cvr_cart2_rid_itempage-CF:0.5",
      "cvr_cart2_item_homepage-AR:0.16666666666666666", "cvr_cart2_item_itempage-CF:0.3333333333333333"),
      performance_test.cvr_cart_day(cart, resp, sc).collect().toList)
    assertEquals(List("cvr_cart0_rid_homepage-AR:0.5", "cvr_cart0_rid_itempage-CF:1.0",
      "cvr_cart0_item_homepage-AR:0.3333333333333333", "cvr_cart0_item_itempage-CF:0.3333333333333333",
      "cvr_cart1_rid_homepage-AR:0.5", "cvr_cart1_rid_itempage-CF:0.0",
      "cvr_cart1_item_homepage-AR:0.16666666666666666", "cvr_cart1_item_itempage-CF:0.0",
      "cvr_cart2_rid_homepage-AR:0.5", "cvr_cart2_rid_itempage-CF:1.0",
      "cvr_cart2_item_homepage-AR:0.16666666666666666", "cvr_cart2_item_itempage-CF:0.3333333333333333"),
      performance_test.cvr_cart_hour(10, cart, resp, sc).collect().toList)
    // The wal tables have only the static group, so each metric yields one line.
    val (wcart, wresp) = (walRDD("tb_cart_time-20190312"), walRDD("recom_response_result-20190312"))
    assertEquals(List("cvr_cart0_rid_static:0.5", "cvr_cart0_item_static:0.14285714285714285",
      "cvr_cart1_rid_static:0.0", "cvr_cart1_item_static:0.0",
      "cvr_cart2_rid_static:0.5", "cvr_cart2_item_static:0.14285714285714285"),
      performance_wal.cvr_cart_hour(11, wcart, wresp, sc).collect().toList)
  }

  @Test def clickConversionByDayAndHour(): Unit = {
    val (click, resp) = (testRDD("recom_click_result-20190305"), testRDD("recom_response_result-20190305"))
    assertEquals(List("cvr_click_rid_homepage-AR:0.6666666666666666", "cvr_click_rid_itempage-CF:0.5",
      "cvr_click_items_homepage-AR:0.3333333333333333", "cvr_click_items_itempage-CF:0.3333333333333333"),
      performance_test.cvr_click_day(click, resp, sc).collect().toList)
    assertEquals(List("cvr_click_rid_homepage-AR:0.5", "cvr_click_rid_itempage-CF:1.0",
      "cvr_click_items_homepage-AR:0.3333333333333333", "cvr_click_items_itempage-CF:0.5"),
      performance_test.cvr_click_hour(10, click, resp, sc).collect().toList)
    assertEquals(List("cvr_click_rid_static:0.5", "cvr_click_items_static:0.5"),
      performance_wal.cvr_click_hour(11, walRDD("recom_click_result-20190312"), walRDD("recom_response_result-20190312"), sc).collect().toList)
  }

  @Test def performanceTestTestWritesCartPairsAndHomepageIds(): Unit = {
    remove("/user/hadoop/shop/test1", "/user/hadoop/shop/test2")
    performance_test.test("2019-03-05", testRDD("tb_cart_time-20190305"), testRDD("recom_response_result-20190305"),
      "/user/hadoop/shop/order0307", sc, "1d")
    // Sorting makes the check independent of how Spark splits the pairs across partitions.
    assertEquals(List("(r001,u1|p1)", "(r001,u1|p2)", "(r002,u1|p3)", "(r004,u3|p7)", "(r999,u9|p9)"),
      lines("/user/hadoop/shop/test1").sorted)
    assertEquals(List("(r001,homepage-AR)", "(r002,homepage-AR)", "(r003,homepage-AR)"), lines("/user/hadoop/shop/test2").sorted)
  }
}

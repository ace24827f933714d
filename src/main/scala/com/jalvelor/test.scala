/*
 * Strips quotes from a string, rounds a fixed millisecond timestamp down to local midnight, and
 * prints 0 to 9.
 */
package com.jalvelor

import java.text.SimpleDateFormat

object test {
  def main(args: Array[String]): Unit = {
    val group = List[String]("static")
    val ss = "\"dd\""

    group.foreach(i=>{
      println(ss.replaceAll("\"",""))
    })

    val ts=1480665459000L
    val df = new SimpleDateFormat("yyyy-MM-dd")
    // Formatting uses the JVM default time zone, which decides the day.
    val date2 = df.format(ts)
    println(date2)

    val date =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date2 + " 00:00:00")

    println(date)

    val total = 10
    // The range is inclusive, so it prints ten values.
    for( i <- 0 to total-1){

      println(i)
    }

  }

}

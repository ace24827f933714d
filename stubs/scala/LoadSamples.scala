// Stand-in for the systems that fill the shop's HBase tables: creates each table of stubs/tables
// (named after its file) with the families its rows name, and puts its sample rows. A line is
// "rowkey<TAB>family:qualifier=value<TAB>...".
package stubs

import java.io.File

import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.apache.hadoop.hbase.client.{ColumnFamilyDescriptorBuilder, ConnectionFactory, Put, TableDescriptorBuilder}
import org.apache.hadoop.hbase.util.Bytes

import scala.io.Source

object LoadSamples {
  def main(args: Array[String]): Unit = {
    val connection = ConnectionFactory.createConnection(HBaseConfiguration.create())
    val admin = connection.getAdmin
    for (file <- new File("stubs/tables").listFiles().sortBy(_.getName)) {
      val name = TableName.valueOf(file.getName.stripSuffix(".tsv"))
      val rows = Source.fromFile(file, "UTF-8").getLines().filter(_.nonEmpty).map(_.split("\t")).toList
      if (!admin.tableExists(name)) {
        val families = rows.flatMap(_.tail.map(_.split(":")(0))).distinct
        val table = TableDescriptorBuilder.newBuilder(name)
        families.foreach(f => table.setColumnFamily(ColumnFamilyDescriptorBuilder.of(f)))
        admin.createTable(table.build())
      }
      val table = connection.getTable(name)
      for (row <- rows) {
        val put = new Put(Bytes.toBytes(row.head))
        for (cell <- row.tail) {
          val Array(column, value) = cell.split("=", 2)
          val Array(family, qualifier) = column.split(":", 2)
          put.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier), Bytes.toBytes(value))
        }
        table.put(put)
      }
      table.close()
      println(name + ": " + rows.length + " rows")
    }
    connection.close()
  }
}

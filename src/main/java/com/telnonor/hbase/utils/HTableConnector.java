/*
 * Owns one HBase Connection and one Table opened from it; the caller uses getTable and must call
 * close when done, which releases both.
 */
package com.telnonor.hbase.utils;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HBase 表连接：按 TableConfig 打开一张表（HBase 配置取自 classpath 上的 hbase-site.xml）。
 */
public class HTableConnector {
	private static Logger log = LoggerFactory.getLogger(HTableConnector.class);

	private Connection connection;
	private Table table;

	public HTableConnector(TableConfig conf) throws IOException {
		connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
		try {
			table = connection.getTable(TableName.valueOf(conf.getTableName()));
			// Zero or a negative size leaves the client default in place.
			if (conf.getWriteBufferSize() > 0) {
				table.setWriteBufferSize(conf.getWriteBufferSize());
			}
		} catch (IOException e) {
			// A failure after the connection opened closes it before rethrowing, so a failed
			// constructor leaves nothing open.
			close();
			throw e;
		}
	}

	public Table getTable() {
		return table;
	}

	/**
	 * 关闭表及连接
	 */
	public void close() {
		try {
			// The null check covers close being called from the constructor before table was
			// assigned.
			if (table != null) {
				table.close();
			}
		} catch (IOException e) {
			log.error("关闭HBase表出错", e);
		}
		try {
			connection.close();
		} catch (IOException e) {
			log.error("关闭HBase连接出错", e);
		}
	}
}

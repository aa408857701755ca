/*
 * Plain settings holder read by HTableConnector: the table name goes to TableName.valueOf, and the
 * buffer size is applied only when positive.
 */
package com.telnonor.hbase.utils;

/**
 * HBase 表配置：表名、客户端写缓冲大小。
 */
public class TableConfig {
	private String tableName;
	/** 写缓冲字节数，0 表示使用客户端默认值 */
	private long writeBufferSize;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public long getWriteBufferSize() {
		return writeBufferSize;
	}

	public void setWriteBufferSize(long writeBufferSize) {
		this.writeBufferSize = writeBufferSize;
	}
}

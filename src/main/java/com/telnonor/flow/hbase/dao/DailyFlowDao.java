/*
 * Persists daily data usage into the HBase table dailyflow, one row per CardCdrInfo, through an
 * HTableConnector that either constructor opens and close releases. Each row key is a reversed
 * start time followed by the numeric msisdn, so rows sort newest first.
 */
package com.telnonor.flow.hbase.dao;

import com.telnonor.flow.entity.CardCdrInfo;
import com.telnonor.hbase.utils.HTableConnector;
import com.telnonor.hbase.utils.TableConfig;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class DailyFlowDao {
    public static final String TABLE_NAME ="dailyflow";
    public static final String FAM_INFO ="dfi";
    public static final String MSISDN_COLUMN ="m";
    public static final String DAILY_COLUMN ="dt";
    public static final String DATA_3_COLUMN ="d3";
    public static final String DATA_4_COLUMN ="d4";
    private HTableConnector connector;

    public DailyFlowDao(TableConfig conf) throws IOException {
        // Overwrites the table name on the caller's config, so a TableConfig passed in afterwards
        // points at dailyflow.
        conf.setTableName(TABLE_NAME);
        connector = new HTableConnector(conf);
    }

    public DailyFlowDao() throws IOException {
        TableConfig tableConf = new TableConfig();
        // 10485760 bytes is 10 MiB of client-side write buffer.
        tableConf.setWriteBufferSize(10485760L);
        tableConf.setTableName(TABLE_NAME);
        connector = new HTableConnector(tableConf);
    }

    public void close(){
        connector.close();
    }

    public void saveDailyFlow(CardCdrInfo en){
        try {
            // Long.MAX_VALUE minus epoch milliseconds makes later start times smaller, so in HBase
            // byte order a record at 2000 ms sorts before one at 1000 ms. Both key parts are
            // 8-byte big-endian longs, which gives a 16-byte row key.
            byte[] dtBytes = Bytes.toBytes(Long.MAX_VALUE - en.getStartTime().getTime());
            // A non-numeric msisdn throws NumberFormatException here, and the IOException catch
            // below does not handle it.
            byte[] msisdnBytes = Bytes.toBytes(Long.parseLong(en.getMsisdn()));
            byte[] rowkey = Bytes.add(dtBytes,msisdnBytes);
            byte[] family = Bytes.toBytes(FAM_INFO);
            Put put = new Put(rowkey);
            put.add(family,Bytes.toBytes(DAILY_COLUMN),Bytes.toBytes(en.getStartTime().getTime())); //记录每天具体时间
            put.add(family,Bytes.toBytes(MSISDN_COLUMN),Bytes.toBytes(en.getMsisdn()));
            put.add(family,Bytes.toBytes(DATA_3_COLUMN),Bytes.toBytes(en.getGprsDataAmount().longValue()));
            put.add(family,Bytes.toBytes(DATA_4_COLUMN),Bytes.toBytes(en.getGprs4GDataAmount().longValue()));
            // SKIP_WAL bypasses the write-ahead log, so a row not yet flushed is lost if the
            // region server fails.
            put.setDurability(Durability.SKIP_WAL);
            connector.getTable().put(put);
        }catch (IOException e){
            throw new RuntimeException("Failed to save daily flow record", e);
        }
    }
}

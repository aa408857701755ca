/*
 * Holds one settlement month's package data usage for one msisdn, as written by
 * CardPkgGprsDao.upsertMonth. That method matches on id, writes to the collection named by
 * collectionName and sets each remaining field. It mirrors CardPkgGprsDayInfo, except that
 * monthStr replaces dayStr.
 */
package com.telnonor.flow.mongodb.entity;

import java.util.Date;

import org.springframework.data.annotation.Id;

/**
 * 按照month+msisdn记录的每月套餐流量统计数据
 */
public class CardPkgGprsMonthInfo {
    /**
     * Mapped to the MongoDB _id. upsertMonth queries on it, so repeated upserts with one id update
     * a single document instead of adding new ones.
     */
    @Id
    private String id;
    private String msisdn;
    private String productCode;
    private Long totalGprs; //归属当月总流量
    private String packageCode;
    private Long usePkgGprs;//当月使用流量
    private Long leftPkgGprs;//剩余流量
    private Date lastGprsTime; //最后一条话单时间
    /**
     * Kept as a plain string such as 201602. upsertMonth copies it as is, and nothing here checks
     * its format.
     */
    private String monthStr;//<月格式：yyyymm>,结算月；
    /**
     * upsertMonth uses this only to choose the target collection and does not write it into the
     * document itself.
     */
    private String collectionName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public Long getTotalGprs() {
        return totalGprs;
    }

    public void setTotalGprs(Long totalGprs) {
        this.totalGprs = totalGprs;
    }

    public String getPackageCode() {
        return packageCode;
    }

    public void setPackageCode(String packageCode) {
        this.packageCode = packageCode;
    }

    public Long getUsePkgGprs() {
        return usePkgGprs;
    }

    public void setUsePkgGprs(Long usePkgGprs) {
        this.usePkgGprs = usePkgGprs;
    }

    public Long getLeftPkgGprs() {
        return leftPkgGprs;
    }

    public void setLeftPkgGprs(Long leftPkgGprs) {
        this.leftPkgGprs = leftPkgGprs;
    }

    public Date getLastGprsTime() {
        return lastGprsTime;
    }

    public void setLastGprsTime(Date lastGprsTime) {
        this.lastGprsTime = lastGprsTime;
    }

    public String getMonthStr() {
        return monthStr;
    }

    public void setMonthStr(String monthStr) {
        this.monthStr = monthStr;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }
}

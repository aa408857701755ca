package com.telnonor.gprs.handler;

import com.telnonor.base.utils.DateTimeUtil;
import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.gprs.entity.MsisdnGprsInfo;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope because the reader, current row and task file are instance fields, so each task
 * needs its own instance.
 */
@Component("msisdnGprsInfoImportHandler")
@Scope("prototype")
public class MsisdnGprsInfoImportHandler extends AbstractDaqHandler {
    private static Logger log = LoggerFactory.getLogger(MsisdnGprsInfoImportHandler.class);
    private static String FILE_PREFIX1="BOSS_M2MGPRSSTATUS_";//物联卡用户GPRS状态日增量同步文件接口文件名：BOSS_M2MGPRSSTATUS_YYYYMMDDHH24MISS.txt
    private static String FILE_PREFIX2="BOSS_IOTGPRSSTATUS_";//专网专号GPRS、策略属性状态日增量同步文件接口文件名：BOSS_IOTGPRSSTATUS_YYYYMMDDHH24MISS.txt

    @Autowired
    private TaskService taskService;
    @Autowired
    IbatisSearchService ibatisSearchService;

    BufferedReader br;
    String[] rowArray;
    String rowStr;
    File taskFile;

    @Override
    public void prepare() throws Exception {
        super.prepare();
        AstTask task = taskService.getTask(taskId);
        // Task params hold the full path of the file to import.
        String path = task.getTaskParams();
        taskFile = new File(path);
    }

    @Override
    public void process() throws Exception {
        super.process();
        splitDataContent();
    }

    /**
     * 逐行解析文件并批量写入
     */
    private void splitDataContent() throws Exception{
        // Files are read as GBK; a different encoding would garble non-ASCII fields.
        br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "GBK"));
        // Rows go to the insertMsisdnGprsInfo statement in batches of 1000.
        IbatisBatcher batcher = new IbatisBatcher("insertMsisdnGprsInfo", 1000);
        batcher.setService(ibatisSearchService);
        while ((rowStr=br.readLine())!=null){
            // Stays null for blank or rejected lines, and that null is still passed to the
            // batcher.
            MsisdnGprsInfo info = null;
            // Names starting with BOSS_M2MGPRSSTATUS_ use the 5-column format; any other name uses
            // the 6-column format.
            if (taskFile.getName().startsWith(FILE_PREFIX1)){
                info = analyze9105File(rowStr,taskFile.getName());
            }else {
                info = analyzePNFile(rowStr,taskFile.getName());
            }
            batcher.update(info);
        }
        batcher.update();
    }

    private MsisdnGprsInfo analyzePNFile(String rowStr,String fileName){
        MsisdnGprsInfo returnValue = new MsisdnGprsInfo();
        if (StringUtils.isBlank(rowStr)){
            return null;
        }
        // splitPreserveAllTokens keeps empty fields, so columns stay in place: a||b gives three
        // tokens where plain split gives two.
        rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
        // Column order is msisdn, service flag, strategy, status, change time; the sixth column is
        // not read.
        if (rowArray.length!=6){
            log.info("专网专号GPRS、策略属性状态日增量同步文件接口"+fileName+"：列数必须为6",rowStr);
            return null;
        }
        String msisdn = rowArray[0].trim();//手机号码
        if (StringUtils.isBlank(msisdn)){
            log.info("专网专号GPRS、策略属性状态日增量同步文件接口"+fileName+"：手机号码为空",rowStr);
            return null;
        }
        returnValue.setMsisdn(msisdn);
        String serviceFlag = rowArray[1].trim();//服务标识
        if (StringUtils.isBlank(serviceFlag)){
            log.info("专网专号GPRS、策略属性状态日增量同步文件接口"+fileName+"：服务标识为空",rowStr);
            return null;
        }
        returnValue.setServiceFlag(serviceFlag);
        // The strategy may be blank; unlike the other fields it is not checked.
        String strategyFlag = rowArray[2].trim();//策略编号
        returnValue.setStrategyFlag(strategyFlag);
        String status = rowArray[3].trim();//当前状态
        if (StringUtils.isBlank(status)){
            log.info("专网专号GPRS、策略属性状态日增量同步文件接口"+fileName+"：当前状态为空",rowStr);
            return null;
        }
        returnValue.setStatus(status);
        String modifyDateStr = rowArray[4].trim();//变更日期
        // Only the length is checked, for example 20160202153000; the digits are not.
        if (StringUtils.isBlank(modifyDateStr) || modifyDateStr.length()!=14){
            log.info("专网专号GPRS、策略属性状态日增量同步文件接口"+fileName+"：变更时间为空或格式不正确",rowStr);
            return null;
        }
        Date modifyDate = DateTimeUtil.getDate(modifyDateStr,"yyyyMMddHHmmss");
        returnValue.setChangeTime(modifyDate);
        // PN marks rows from the 6-column file, 9105 rows from the 5-column file.
        returnValue.setUserType("PN");
        return returnValue;
    }

    private MsisdnGprsInfo analyze9105File(String rowStr,String fileName) throws Exception{
        MsisdnGprsInfo returnValue = new MsisdnGprsInfo();
        if (StringUtils.isBlank(rowStr)){
            return null;
        }
        rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
        // Column order is msisdn, service flag, status, change time; the fifth column is not read.
        if (rowArray.length!=5){
            log.info("物联卡用户GPRS状态日增量同步文件接口"+fileName+"：列数必须为5",rowStr);
            return null;
        }
        String msisdn = rowArray[0].trim();//手机号码
        if (StringUtils.isBlank(msisdn)){
            log.info("物联卡用户GPRS状态日增量同步文件接口"+fileName+"：手机号码为空",rowStr);
            return null;
        }
        returnValue.setMsisdn(msisdn);
        String serviceFlag = rowArray[1].trim();//服务标识
        if (StringUtils.isBlank(serviceFlag)){
            log.info("物联卡用户GPRS状态日增量同步文件接口"+fileName+"：服务标识为空",rowStr);
            return null;
        }
        returnValue.setServiceFlag(serviceFlag);
        String status = rowArray[2].trim();//当前状态
        if (StringUtils.isBlank(status)){
            log.info("物联卡用户GPRS状态日增量同步文件接口"+fileName+"：当前状态为空",rowStr);
            return null;
        }
        returnValue.setStatus(status);
        String modifyDateStr = rowArray[3].trim();//变更日期
        if (StringUtils.isBlank(modifyDateStr) || modifyDateStr.length()!=14){
            log.info("物联卡用户GPRS状态日增量同步文件接口"+fileName+"：变更时间为空或格式不正确",rowStr);
            return null;
        }
        Date modifyDate = DateTimeUtil.getDate(modifyDateStr,"yyyyMMddHHmmss");
        returnValue.setChangeTime(modifyDate);
        returnValue.setUserType("9105");
        return returnValue;
    }

    @Override
    public void cleanup(Throwable e) throws Exception {
        // A failure to close the reader is swallowed so that cleanup still continues.
        super.cleanup(e);
        if (br!=null){
            try{
                br.close();
            }catch (IOException ioe){
                br = null;
            }
        }
        // Failed imports leave the file in the source path; only a clean run moves it to the
        // backup path.
        if(e==null){//成功了，才可以开始转移
            //移动文件至已导入数据目录
            log.debug("备份文件{}", taskFile.getName());
            FileTools.moveAll(Constants.MSISDN_GPRS_LOCAL_SRCPATH, Constants.MSISDN_GPRS_LOCAL_BACKPATH, taskFile.getName(), true);
        }
        if (rowArray!=null){
            rowArray=null;
        }
    }

    public static void main(String[] args) throws Exception{

    }
}

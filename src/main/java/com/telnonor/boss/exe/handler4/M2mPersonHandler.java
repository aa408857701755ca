/*
 * Loads pipe-delimited personal-number files (专网专号个人号码信息) from the shared source directory into a
 * monthly table, one file at a time. process picks files by name prefix, derives the target table
 * from the month in the name and skips any file isExist reports as already loaded. dealData then
 * reads each line, turns it into a column map, feeds it to a batcher and records a task-log entry;
 * on success it hands off to cleanup, which closes the reader and moves the file to the backup
 * directory. fileName, tableName, beginTime, createDate and br are instance fields that process
 * and dealData set and later steps read, so they hold only the current file's state.
 */
package com.telnonor.boss.exe.handler4;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.boss.util.Handler4ImportUtil;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDispatchHandler;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a fresh instance, which matters because the per-file state
 * below lives in instance fields.
 */
@Component("m2mPersonHandler")
@Scope("prototype")
public class M2mPersonHandler extends AbstractDispatchHandler
{

       private static final Logger logger = LoggerFactory.getLogger(M2mPersonHandler.class);

       @Autowired
       IbatisSearchService ibatisSearchService;

       @Autowired
       private TaskService taskService;
       /**
        * Opened in dealData; closed by cleanup after a successful load, or by dealData's catch
        * block after a failure.
        */
       private BufferedReader br = null; // 签收文件句柄
       private String rowStr; // 读取一行文件记录

       private String[] rowArray = null; // 当前行拆分后的字段

       private String tableName;
       private String fileName;

       /**
        * Written to the task log as its create date; saveTaskLog reads whatever value was set
        * last.
        */
       private Date beginTime;
       /**
        * Parsed once per file from the date in the file name and stamped on every row as
        * CREATE_DATE.
        */
       private Date createDate;
       private Map<String,String> params;

       @Override
       public void setParams(final Map<String,String> params)
       {
              this.params = params;
       }

       @Override
       public void process() throws Exception 
       {
              // Every run on the first day of the month truncates the current month's table before
              // any file is read; tableName is then overwritten for each file below.
              if(DateUtils.isFirstDayOfMonth()) {//清空本月数据
            	  tableName = new StringBuilder("FILE_M2M_PERSON_").append(DateUtils.getCurrMonth()).toString();
                  ibatisSearchService.deleteObject("truncateM2mPerson", tableName);//清空数据
              }
              //获取文件源路径
              String fileBakPath = Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
              // A null list ends the run, while an empty list just runs the loop zero times.
              List<FileProperty> fileList = FileTools.listFile(fileBakPath, 0);
              if(fileList == null) {
            	  return;
              }
              for (FileProperty fileInfo : fileList) {
            	  // Only the part before the first hyphen becomes fileName, so
            	  // IOT_M2M_PERSON_GD_yyyyMMdd-x.txt gives IOT_M2M_PERSON_GD_yyyyMMdd; a name with
            	  // no hyphen is kept whole, extension included.
            	  String[] fileNameArr = StringUtils.splitPreserveAllTokens(fileInfo.getFileName(), "-");
                  fileName = fileNameArr[0];
                  //文件名满足条件则处理,不满足条件跳出本次循环
                  if(!fileName.startsWith("IOT_M2M_PERSON_GD_") || fileName.length() < 26) {
                	  continue;
                  }
                  // The prefix is 18 characters, so the date must follow it. Index 18–25 holds
                  // yyyyMMdd and 22–23 holds MM, so "..._GD_yyyyMMdd" maps to table
                  // FILE_M2M_PERSON_MM. A shorter name is skipped above.
                  String month = fileName.substring(22, 24);
                  tableName=new StringBuilder("FILE_M2M_PERSON_").append(month).toString();
                  // A file whose name is reported as already present in the month table gets an
                  // error entry and no cleanup call, so it stays in the source directory instead
                  // of being loaded twice.
                  Boolean exists = Handler4ImportUtil.isExist(fileName, tableName);
                  if(exists)
                  {
                         this.beginTime = new Date();
                         this.saveTaskLog(fileName,"该文件已录入相关数据到数据库，请核查或清理数据再录入！","error");
                         continue;
                  }
                  dealData(fileInfo);
             }
       }

       private void dealData(FileProperty fileInfo) {
           // Pattern yyyyMMddHHmmss expects 14-digit timestamps; SimpleDateFormat is lenient by
           // default, so an out-of-range part such as hour 25 rolls over instead of failing, and
           // parse(String) does not require the whole text to be consumed.
           SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");  
           // The batcher is taken with statement insertM2mPerson and size 200; the month table
           // travels inside each row map as tableName.
           IbatisBatcher batcher = ibatisSearchService.getBatcher("insertM2mPerson",200);		
           logger.info("开始处理专网专号个人号码信息文件入库：{}",fileInfo.getFileName());
           this.beginTime=new Date();
           // The same yyyyMMdd that process checked for; the length test there keeps this
           // substring in range.
           String createDateStr = fileName.substring(18, 26);
           this.createDate = DateUtils.parseDate(createDateStr, "yyyyMMdd");
           try 
           {
          	   		br = FileTools.toBufferedReaderByFileCode(fileInfo);
                  //*************************文件 数据循环读取****************//
               int num=0;
               // Blank lines are skipped silently and wrong-width lines are logged and skipped;
               // neither counts toward num.
               while ((this.rowStr = br.readLine()) != null) {
                      if (StringUtils.isBlank(this.rowStr)) {
                           continue;
                      }
                      // splitPreserveAllTokens keeps empty fields, so a|b||c gives four entries,
                      // which keeps the column count steady when fields are empty.
                      this.rowArray = StringUtils.splitPreserveAllTokens(this.rowStr, "|");
                      
                      // Exactly 16 fields means 15 separators; indexes 0–14 are mapped below.
                      if (this.rowArray.length != 16)
                      {
                             logger.error(new StringBuilder().append("开始处理专网专号个人号码信息文件，列数必须为16,")
                                    .append("当前列数：").append(this.rowArray.length).append(",")
                                    .append("当前行：").append(rowStr).toString());
                              continue;
                      }

                      String optType = this.rowArray[0].trim();//操作类型
                      String msisdn = this.rowArray[1].trim();//个人用户号码
                      String apnName = this.rowArray[2].trim();//apn名称
                      String packageCode = this.rowArray[3].trim();//套餐产品编码
                      String packageName = this.rowArray[4].trim();//套餐产品名称
                      String subsProdId = this.rowArray[5].trim();//用户标识
                      String startDateStr = this.rowArray[6].trim();//开始日期
                      String endDateStr = this.rowArray[7].trim();//终止日期
                      String status = this.rowArray[8].trim();//用户状态
                      String recDateStr = this.rowArray[9].trim();//最后操作时间
                      String openTimeStr = this.rowArray[10].trim();//开通时间
                      String activateDateStr = this.rowArray[11].trim();//激活时间
                      String runCode = this.rowArray[12].trim();//用户的服务状态编码
                      String runCodeTimeStr = this.rowArray[13].trim();//用户的服务状态编码的生效时间
                      String areaCode = this.rowArray[14].trim();//地区编码
                      Map<String,Object> map = new HashMap<String, Object>();
                      //一些字段放在外面，日期字段放在里边
                      map.put("OPT_TYPE", optType);
                      map.put("MSISDN", msisdn);
                      map.put("APN_NAME", apnName);
                      map.put("PACKAGE_CODE", packageCode);
                      map.put("PACKAGE_NAME", packageName);
                      map.put("SUBSPRODID", subsProdId);
                      // The date keys are put as null first, so each key exists even when its
                      // field is empty.
                      map.put("START_DATE",null);
                      map.put("END_DATE",null);
                      map.put("STATUS", status);
                      map.put("REC_DATE", null);
                      map.put("OPEN_TIME",null);
                      map.put("ACTIVATE_DATE", null);
                      map.put("RUN_CODE", runCode);
                      map.put("RUN_CODE_TIME", null);
                      map.put("AREA_CODE", areaCode);
                      // The dates are parsed in column order. One unparsable value skips the row.
                      try {
		       			if(startDateStr != null && !"".equals(startDateStr)) {
		       				Date startDate = sdf.parse(startDateStr);
		       				map.put("START_DATE", startDate);
		       			}
		       			if(endDateStr != null && !"".equals(endDateStr)) {
		       				Date endDate = sdf.parse(endDateStr);
		       				map.put("END_DATE", endDate);
		       			}
		       			if(recDateStr != null && !"".equals(recDateStr)) {
		       				Date recDate = sdf.parse(recDateStr);
		       				map.put("REC_DATE", recDate);
		       			}
		       			if(openTimeStr != null && !"".equals(openTimeStr)) {
		       				Date openTime = sdf.parse(openTimeStr);
		       				map.put("OPEN_TIME", openTime);
		       			}
		       			if(activateDateStr != null && !"".equals(activateDateStr)) {
		       				Date activateDate = sdf.parse(activateDateStr);
		       				map.put("ACTIVATE_DATE", activateDate);
		       			}
		       			if(runCodeTimeStr != null && !"".equals(runCodeTimeStr)) {
		       				Date runCodeTime = sdf.parse(runCodeTimeStr);
		       				map.put("RUN_CODE_TIME", runCodeTime);
		       			}
                      } catch (ParseException e) {
		       			logger.error(new StringBuilder("日期格式错误，当前行：").append(rowStr).toString());
		       			e.printStackTrace();
		       			continue;
                      }
                      // A UUID string has 36 characters; dropping its four hyphens leaves a
                      // 32-character hex ID.
                      String uuid = UUID.randomUUID().toString().replace("-", "");
                      map.put("ID", uuid);
                      map.put("DATA_SOURCE", fileName);
                      // Carries the month chosen in process along with every row handed to the
                      // batcher.
                      map.put("tableName", tableName);
                      map.put("CREATE_DATE", createDate);//统计(生效)时间
                      batcher.update(map);
                      // Counts rows handed to the batcher, not rows confirmed by the database.
                      num++;
               
               }
              // The no-argument call runs once after every accepted row has gone through
              // update(map), and before success is logged.
              batcher.update();
              String msg = new StringBuilder().append("插入数据").append(num).append("条!").toString();
              logger.info(new StringBuilder().append("专网专号个人号码信息文件接口").append(msg).toString());
              //保存任务日志
              this.saveTaskLog(fileName,msg,"success");
              //收尾
              this.cleanup(fileInfo.getFileName());
              logger.info(new StringBuilder().append("文件:").append(fileName).append("入库完成！").toString());
           } catch (Exception e) 
           {
               // Any exception from opening, reading or batching lands here: the reader is closed,
               // an error entry carries the exception message, and cleanup is not called, so the
               // file stays in the source directory.
               if (this.br != null) {
                   try { this.br.close(); } catch (IOException ioe) { logger.error("关闭文件出错：{}", ioe.getMessage()); }
               }
               this.saveTaskLog(fileName,e.getMessage(),"error");
               logger.info(new StringBuilder().append("文件:").append(fileName).append("入库失败！").toString());
        	   e.printStackTrace();
           }
       }
       
       /**
        * This never throws, because a failure to save the log is only logged. When called from
        * process for an already-loaded file, beginTime is set just before the call.
        */
       private void saveTaskLog(String fileName,String errInfo,String state)
       {
              try
              {
                     AstHistTask taskLog = new AstHistTask();
                     taskLog.setState(state);
                     taskLog.setCreateDate(beginTime);
                     taskLog.setTaskParams(fileName);
                     taskLog.setReason(errInfo);
                     taskLog.setStep("process");
                     taskLog.setEndDate(new Date());
                     // These fixed application and handler names tag this handler's entries in the
                     // task history.
                     taskLog.setTaskApplication("dealM2mPerson");
                     taskLog.setTaskHandler("m2mPersonHandler");
                     taskService.saveHistTask(taskLog);
                     logger.info("保存任务日志成功：m2mPersonHandler");
              }
              catch(Exception e1)
              {
                     logger.error(new StringBuilder().append("保存文件处理日志出错：").append(e1.getMessage()).toString());
                     e1.printStackTrace();
              }
       }
       
       /**
        * A failed close is swallowed and clears br, while after a normal close br still refers to
        * the closed reader; the move runs in both cases.
        */
       public  void cleanup(String fileName)
       { 
           if (this.br != null) 
           {
               try 
               {
                  this.br.close();
               }
               catch (IOException ioe) 
               {
                  this.br = null;
               }
	       }	
           //移动文件
           FileTools.moveFile(Constants.COMMON_ORDER_REL_LOCAL_SRCPATH, Constants.COMMON_ORDER_REL_LOCAL_BACKPATH,fileName, true);//文件移动到备份目录
       }
}

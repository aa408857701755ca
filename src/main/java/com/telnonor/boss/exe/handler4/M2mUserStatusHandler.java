/*
 * Loads daily incremental IoT card status files, pipe-delimited with five fields, from the same
 * source directory as M2mPersonHandler into a monthly table. process filters names by prefix,
 * derives the table from the month in the name and skips files isExist reports as loaded. dealData
 * then streams the lines into a batcher and logs the outcome as a task entry; on success it calls
 * cleanup to close the reader and move the file to the backup directory. Per-file state lives in
 * instance fields set in process before dealData reads them.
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
 * Prototype scope gives each lookup its own instance, which matters because the per-file state
 * below lives in instance fields.
 */
@Component("m2mUserStatusHandler")
@Scope("prototype")
public class M2mUserStatusHandler extends AbstractDispatchHandler
{

       private static final Logger logger = LoggerFactory.getLogger(M2mUserStatusHandler.class);

       @Autowired
       IbatisSearchService ibatisSearchService;

       @Autowired
       private TaskService taskService;
       /**
        * Opened in dealData; closed by cleanup after success, or in dealData's catch block after a
        * failure.
        */
       private BufferedReader br = null; // 签收文件句柄
       private String rowStr; // 读取一行文件记录

       private String[] rowArray = null; // 当前行拆分后的字段

       private String tableName;
       private String fileName;

       /**
        * Set just before each saveTaskLog path and written as the log entry's create date.
        */
       private Date beginTime;
       /**
        * Parsed once per file from the name's date and stamped on every row as CREATE_DATE.
        */
       private Date createDate;
       private Map<String,String> params;

       @Override
       public void setParams(final Map<String,String> params)
       {
              this.params = params;
       };

       @Override
       public void process() throws Exception 
       {
              // Every run on the first day of the month truncates the current month's table before
              // files are read; tableName is reassigned per file afterwards.
              if(DateUtils.isFirstDayOfMonth()) {//清空本月数据
            	  tableName = new StringBuilder("FILE_M2MUSERSTATUS_").append(DateUtils.getCurrMonth()).toString();
                  ibatisSearchService.deleteObject("truncateM2mUserStatus", tableName);//清空数据
              }
              //获取文件源路径
              String fileBakPath = Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
              List<FileProperty> fileList = FileTools.listFile(fileBakPath, 0);
              if(fileList == null) {
            	  return;
              }
              // Both handlers list the same directory, so only the name prefix decides which files
              // this one takes.
              for (FileProperty fileInfo : fileList) {
            	  // The part before the first hyphen becomes fileName, so
            	  // IOT_BOSS_M2MUSERSTATUS_yyyyMMdd-x.txt gives IOT_BOSS_M2MUSERSTATUS_yyyyMMdd.
            	  String[] fileNameArr = StringUtils.splitPreserveAllTokens(fileInfo.getFileName(), "-");
                  fileName = fileNameArr[0];
                  //文件名满足条件则处理,不满足条件跳出本次循环
                  if(!fileName.startsWith("IOT_BOSS_M2MUSERSTATUS_") || fileName.length() < 31) {
                	  continue;
                  }
                  // The prefix is 23 characters, so the date must follow it. Index 23–30 holds
                  // yyyyMMdd and 27–28 holds MM, so "..._M2MUSERSTATUS_yyyyMMdd" maps to table
                  // FILE_M2MUSERSTATUS_MM. A shorter name is skipped above.
                  String month = fileName.substring(27, 29);
                  tableName=new StringBuilder("FILE_M2MUSERSTATUS_").append(month).toString();
                  // A name already present in the month table gets an error entry and no cleanup
                  // call, so the file remains in the source directory.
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
           // Expects 14-digit timestamps; default lenient parsing rolls over out-of-range parts
           // instead of failing.
           SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");  
           // The batcher is taken with statement name inertM2mUserStatus and size 200; the month
           // table rides in each row map as tableName.
           IbatisBatcher batcher = ibatisSearchService.getBatcher("inertM2mUserStatus",200);		
           logger.info("开始处理物联卡用户状态日增量同步文件入库：{}",fileInfo.getFileName());
           this.beginTime=new Date();
           // Characters 23–30, guaranteed present by the length test in process.
           String createDateStr = fileName.substring(23, 31);
           this.createDate = DateUtils.parseDate(createDateStr, "yyyyMMdd");
           try 
           {
	                   br = FileTools.toBufferedReaderByFileCode(fileInfo);
                  //*************************文件 数据循环读取****************//
               int num=0;
               while ((this.rowStr = br.readLine()) != null) {
                      if (StringUtils.isBlank(this.rowStr)) {
                           continue;
                      }
                      // Empty fields are kept, so the column count holds even when a field is
                      // blank.
                      this.rowArray = StringUtils.splitPreserveAllTokens(this.rowStr, "|");
                      
                      // Exactly five fields means four separators; indexes 0–3 are mapped below.
                      if (this.rowArray.length != 5)
                      {
                             logger.error(new StringBuilder().append("开始处理物联卡用户状态日增量同步文件，列数必须为5,")
                                    .append("当前列数：").append(this.rowArray.length).append(",")
                                    .append("当前行：").append(rowStr).toString());
                              continue;
                      }

                      String msisdn = this.rowArray[0].trim();//个人用户号码
                      String runCode = this.rowArray[1].trim();//用户的服务状态编码
                      String runCodeTimeStr = this.rowArray[2].trim();//用户的服务状态编码的生效时间
                      String areaCode = this.rowArray[3].trim();//地区编码
                      Map<String,Object> map = new HashMap<String, Object>();
                      //一些字段放在外面，日期字段放在里边
                      map.put("MSISDN", msisdn);
                      map.put("RUN_CODE", runCode);
                      // Starts null so the key exists even when the field is empty or fails to
                      // parse.
                      map.put("RUN_CODE_TIME", null);
                      map.put("AREA_CODE", areaCode);
                      // A parse failure only prints the stack trace: the row is still inserted
                      // with RUN_CODE_TIME null and counted in num, whereas M2mPersonHandler drops
                      // such a row.
                      try {
		       			if(runCodeTimeStr != null && !"".equals(runCodeTimeStr)) {
		       				Date runCodeTime = sdf.parse(runCodeTimeStr);
		       				map.put("RUN_CODE_TIME", runCodeTime);
		       			}
                      } catch (ParseException e) {
		       			e.printStackTrace();
                      }
                      // Removing the four hyphens from the 36-character UUID string leaves a
                      // 32-character hex ID.
                      String uuid = UUID.randomUUID().toString().replace("-", "");
                      map.put("ID", uuid);
                      map.put("DATA_SOURCE", fileName);
                      map.put("tableName", tableName);
                      map.put("CREATE_DATE", createDate);//统计(生效)时间
                      batcher.update(map);
                      // Counts rows handed to the batcher, not rows confirmed by the database.
                      num++;
               
               }
              // Runs once after every accepted row has passed through update(map), before the
              // count is logged.
              batcher.update();
              String msg = new StringBuilder().append("插入数据").append(num).append("条!").toString();
              logger.info(new StringBuilder().append("物联卡用户状态日增量同步文件接口").append(msg).toString());
              //保存任务日志
              this.saveTaskLog(fileName,msg,"success");
              //收尾
              this.cleanup(fileInfo.getFileName());
              logger.info(new StringBuilder().append("文件:").append(fileName).append("入库完成！").toString());
           } catch (Exception e) 
           {
               // The error entry is saved before the reader is closed; since saveTaskLog never
               // throws, the close still runs, and the file is left unmoved in the source
               // directory.
               this.saveTaskLog(fileName,e.getMessage(),"error");
               if (this.br != null)
               {
                   try
                   {
                      this.br.close();
                   }
                   catch (IOException ioe)
                   {
                      logger.error(new StringBuilder().append("关闭文件出错：").append(ioe.getMessage()).toString());
                   }
               }
               logger.info(new StringBuilder().append("文件:").append(fileName).append("入库失败！").toString());
        	   e.printStackTrace();
           }
       }
       
       /**
        * This never throws. For a skipped file, beginTime is set just before the call.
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
                     // These fixed names tag this handler's entries in the task history.
                     taskLog.setTaskApplication("dealM2mUserStatus");
                     taskLog.setTaskHandler("m2mUserStatusHandler");
                     taskService.saveHistTask(taskLog);
                     logger.info("保存任务日志成功：m2mUserStatusHandler");
              }
              catch(Exception e1)
              {
                     logger.error(new StringBuilder().append("保存文件处理日志出错：").append(e1.getMessage()).toString());
                     e1.printStackTrace();
              }
       }
       
       /**
        * A failed close is swallowed and clears br, while a normal close leaves br pointing at the
        * closed reader; the file is moved to the backup directory either way.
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

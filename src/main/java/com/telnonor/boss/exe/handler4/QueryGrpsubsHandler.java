/*
 * Loads group info files from the local source directory into monthly database tables, one file at
 * a time. For each file, process checks the name prefix and picks the table from two characters of
 * the name. It skips a file that Handler4ImportUtil.isExist reports for that table, and otherwise
 * hands the file to dealData. dealData parses 18-column '|'-separated rows, queues one insert map
 * per row, writes a task record and moves the file to the backup directory. The reader, the
 * current row, tableName, fileName and beginTime live in instance fields, so process must set
 * fileName and tableName before dealData or saveTaskLog reads them.
 */
package com.telnonor.boss.exe.handler4;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.AESUtil;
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
 * Prototype scope gives each lookup its own instance, which keeps the per-file state held in the
 * fields below separate between instances.
 */
@Component("queryGrpsubsHandler")
@Scope("prototype")
public class QueryGrpsubsHandler extends AbstractDispatchHandler {
    private static final Logger logger = LoggerFactory
            .getLogger(QueryGrpsubsHandler.class);

    /**
     * Supplies the batcher that writes each row map through the insertQueryGrpsubs statement.
     */
    @Autowired
    IbatisSearchService ibatisSearchService;
    @Autowired
    private TaskService taskService;

    // global fields
    private BufferedReader br = null;
    /**
     * The current line and its split columns are reused for every row and keep the values of the
     * last line read.
     */
    private String rowStr = null;
    private String[] rowArray = null;
    /**
     * Every row map carries this as "tableName", so all rows of a file go to the same month table.
     */
    private String tableName = "";
    /**
     * saveTaskLog receives this truncated name as taskParams, so task records show the part before
     * the first "-" rather than the full file name.
     */
    private String fileName = null;

    private Date beginTime = null;

    // set params
    private Map<String, String> params;

    // 注入参数
    @Override
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Files are handled in list order, and dealData catches its own exceptions, so one failing
     * file does not stop the loop over the rest.
     */
    @Override
    public void process() throws Exception {
        // 集团信息文件
        String fileBakPath = Constants.COMMON_ORDER_REL_LOCAL_SRCPATH;
        // 读取可处理文件列表
        List<FileProperty> fileList = FileTools.listFile(fileBakPath, 0);
        // A null list from FileTools.listFile means the method does nothing.
        if (fileList != null) {
            for (FileProperty fileInfo : fileList) {
                String[] fileNameArr = StringUtils.splitPreserveAllTokens(
                        fileInfo.getFileName(), "-");

                // Only the part before the first "-" is kept; it is used for the prefix check, the
                // duplicate check and data_source.
                fileName = fileNameArr[0];
                // 检查文件是否满足匹配的前缀，不满足不作处理(不移动文件，直接略过)
                if (!fileName.startsWith("QUERY_GRPSUBS_") || fileName.length() < 24) {
                    // A skipped file is not moved, so it is seen again on every later run.
                    continue;
                }
                // Takes the characters at index 22 and 23 as the month suffix; for example
                // "QUERY_GRPSUBS_XXXXXXXX07..." loads into FILE_QUERY_GRPSUBS_07. A name shorter
                // than 24 characters is skipped above.
                String month=fileName.substring(22, 24);

                // 根据业务标示和文件类型，选择落入哪张表
                this.tableName = new StringBuilder("FILE_QUERY_GRPSUBS_")
                        .append(month).toString();
                // 重跑标示 查库 判断文件是否存在
                Boolean fla = Handler4ImportUtil.isExist(fileName, this.tableName);
                // 验证文件是否已在相应的表中存在
                if (fla) {
                    beginTime = new Date();
                    saveTaskLog(fileName, "该文件已录入相关数据到数据库，请核查！", "error");
                    // A file found by the duplicate check is neither loaded nor moved, so it stays
                    // in the source directory and adds another error record on each run until it
                    // is removed by hand.
                    continue;
                }
                // 处理数据
                dealData(fileInfo);
            }
        }
    }

    /**
     * dealData reads the file line by line and turns each valid row into a map of column values
     * plus ID, data_source and tableName, queuing it on the batcher. After the loop it writes the
     * remaining rows, logs a success record with the count and moves the file. Any exception ends
     * the file early with an error record and no move.
     */
    private void dealData(FileProperty fileInfo) {
        // A new formatter is made per call, and SimpleDateFormat is lenient by default, so a value
        // such as month 13 rolls over into the next year instead of raising ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // 获取IbatisBatcher
        IbatisBatcher batcher = ibatisSearchService.getBatcher(
                "insertQueryGrpsubs", 200);
        logger.info("开始处理集团信息文件入库：{}", fileInfo.getFileName());

        // 开始处理
        beginTime = new Date();
        try {
            br = FileTools.toBufferedReaderByFileCode(fileInfo);
            int num = 0;
            while ((rowStr = br.readLine()) != null) {

                if (StringUtils.isBlank(rowStr)) {
                    continue;
                }
                // 解析数据
                rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
                // splitPreserveAllTokens keeps empty fields, so a row needs exactly 17 pipes even
                // when its trailing columns are blank; only columns 0 to 16 are read, and the 18th
                // is not stored.
                if (rowArray.length != 18) {
                    logger.error(new StringBuilder("9105日增量集团信息文件，列数必须为18,当前列数：")
                            .append(rowArray.length).append(",当前行：")
                            .append(rowStr).toString());
                    continue;
                }
                String oprType = rowArray[0].trim();
                String ecCode = rowArray[1].trim();
                String ecName = rowArray[2].trim();
                String ecLevel = rowArray[3].trim();
                String areaCode = rowArray[4].trim();
                String trade = rowArray[5].trim();
                String productCode = rowArray[6].trim();
                String productName = rowArray[7].trim();
                String apnId = rowArray[8].trim();
                String apnName = rowArray[9].trim();
                String apnIpType = rowArray[10].trim();
                String openDateStr = rowArray[11].trim();//开户时间
                String orderDateStr = rowArray[12].trim();//业务订购时间
                String cancelDateStr = rowArray[13].trim();//销户时间
                String iotType = rowArray[14].trim();
                String iotApply = rowArray[15].trim();
                String recDateStr = rowArray[16].trim();//数据更新时间
               

                // 设置参数
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("opr_type", oprType);
                map.put("ec_code", ecCode);
                // Only ec_name is stored encrypted, through AESUtil.Encrypt16 with
                // Constants.AES_KEY, and an exception thrown here ends the whole file through the
                // outer catch, not just this row.
                map.put("ec_name",
                        AESUtil.Encrypt16(ecName, Constants.AES_KEY));
                map.put("ec_level", ecLevel);
                map.put("area_code", areaCode);
                map.put("trade", trade);
                map.put("product_code", productCode);
                map.put("product_name", productName);
                map.put("apn_id", apnId);
                map.put("apn_name", apnName);
                map.put("apn_ip_type", apnIpType);
                // An empty date becomes an explicit null. A parse error skips the row.
                try {
					if (openDateStr!=null&&!"".equals(openDateStr)) {
						Date openDate = sdf.parse(openDateStr);
						map.put("open_date", openDate);
					}else{
						map.put("open_date", null);
					}
					if (orderDateStr!=null&&!"".equals(orderDateStr)) {
						Date orderDate = sdf.parse(orderDateStr);
						map.put("order_date", orderDate);
					}else{
						map.put("order_date", null);
					}
					if (cancelDateStr!=null&&!"".equals(cancelDateStr)) {
						Date cancelDate = sdf.parse(cancelDateStr);
						map.put("cancel_date", cancelDate);
					}else{
						map.put("cancel_date", null);
					}
					if (recDateStr!=null&&!"".equals(recDateStr)) {
						Date recDate = sdf.parse(recDateStr);
						map.put("rec_date", recDate);
					}else{
						map.put("rec_date", null);
					}
					
				} catch (ParseException e) {
					logger.error(new StringBuilder("日期格式错误，当前行：").append(rowStr).toString());
					e.printStackTrace();
					continue;
				}
                map.put("iot_type", iotType);
                map.put("iot_apply", iotApply);
                // data_source gets the truncated name, so every file sharing the same part before
                // "-" is recorded under one source value.
                map.put("data_source", fileName);
                // 生成32位ID
                String uuid = UUID.randomUUID().toString().replace("-", "");
                map.put("ID", uuid);
                map.put("tableName", tableName);
                // 更新到批处理中
                batcher.update(map);
                // num counts rows handed to the batcher, which is the figure reported in the
                // success message.
                num++;
            }
            
            // 处理剩余数据
            batcher.update();
            String msg = new StringBuilder("插入数据").append(num).append("条!")
                    .toString();
            logger.info(new StringBuilder("物联网卡集团信息文件接口").append(msg).toString());
            // 修改日志为成功
            saveTaskLog(fileName, msg, "success");
            cleanup(fileInfo.getFileName()); // 清理环境
            logger.info(new StringBuilder("文件:").append(fileName)
                    .append("入库完成！").toString());
        } catch (Exception e) {
            // On failure the file is not moved and stays in the source directory, and rows already
            // passed to the batcher are not withdrawn by this code.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    br = null;
                }
            }
            // 修改日志为错误
            saveTaskLog(fileName, e.getMessage(), "error");
            logger.info(new StringBuilder("文件:").append(fileName)
                    .append("入库失败！").toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds one AstHistTask for the file, with create date beginTime and end date now, and saves
     * it. A failure while saving is only logged, so it never interrupts file processing.
     */
    private void saveTaskLog(String fileName, String errInfo, String state) {
        try {
            AstHistTask taskLog = new AstHistTask();
            taskLog.setState(state);
            // beginTime comes from dealData, or is set just before a duplicate skip is logged.
            taskLog.setCreateDate(beginTime);
            taskLog.setTaskParams(fileName);
            taskLog.setReason(errInfo);
            taskLog.setStep("process");
            taskLog.setEndDate(new Date());
            taskLog.setTaskApplication("dealQueryGrpsubs");
            taskLog.setTaskHandler("queryGrpsubsHandler");
            taskService.saveHistTask(taskLog);
            logger.info("保存任务日志成功：queryGrpsubsHandler");
        } catch (Exception e1) {
            logger.error(new StringBuilder("保存文件处理日志出错：")
                    .append(e1.getMessage()).toString());
            e1.printStackTrace();
        }
    }

    /**
     * 关闭文件等操作
     * 
     * @param fileName
     */
    public void cleanup(String fileName) {
        // cleanup gets the full file name rather than the truncated fileName field, because that
        // name identifies the file to move from the source directory to the backup directory.
        if (br != null) {
            try {
                br.close();
            } catch (IOException ioe) {
                br = null;
            } // END try
        } // END if
          // 移动文件至备份目录
        FileTools.moveFile(Constants.COMMON_ORDER_REL_LOCAL_SRCPATH,
                Constants.COMMON_ORDER_REL_LOCAL_BACKPATH, fileName, true);
    }
}

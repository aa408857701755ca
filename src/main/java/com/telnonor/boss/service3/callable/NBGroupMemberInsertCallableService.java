/*
 * Reads a pipe-separated group member status file line by line and turns each usable row into a
 * GroupMemberIncrTemp, which is queued on the insertGroup9105MemberIncr batcher. Each row is also
 * queued into a monthly FILE_QUERY_GRPPERSON_ table, but only when no rows for this file name are
 * already found there. call() runs the steps in order: open the reader, check for an earlier
 * import, convert and queue rows, flush both batchers, then save a success or error entry. The
 * reader, the current row and the split array are instance fields that each call overwrites.
 */
package com.telnonor.boss.service3.callable;

import com.telnonor.base.common.FileProperty;
import com.telnonor.base.utils.FileTools;
import com.telnonor.base.utils.Stopwatch;
import com.telnonor.base.utils.Tools;
import com.telnonor.boss.entity3.GroupMemberIncrTemp;
import com.telnonor.boss.util.NGBossConstants;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;
import com.telnonor.task.utils.TaskConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理9105集团成员文件的callable
 *
 */
public class NBGroupMemberInsertCallableService implements Callable<String> {

    private static final Logger logger = LoggerFactory.getLogger(NBGroupMemberInsertCallableService.class);
    // 文件属性信息
    private FileProperty fileProperty;
    // 集团成员状态翻译
    private Map<String, String> accountStatusMap;
    // ========================以下是构造函数必须设置
    private IbatisSearchService ibatisSearchService;
    private TaskService taskService;
    private String filePath;
    private String fileBackupPath;
    // ========================以是构造函数必须设置=========================
    // =====解析文件所需要的东西========
    private BufferedReader br = null;// 用于按行读取文件
    private String rowStr = null;// 当前读入的一行
    private String[] rowArray = null;
    /**
     * Started only when the file has content. The time it measures covers reading and both
     * flushes.
     */
    Stopwatch sw = null;


    public NBGroupMemberInsertCallableService(
            FileProperty fileProperty, Map<String, String> accountStatusMap,
            IbatisSearchService ibatisSearchService, TaskService taskService,
            String filePath, String fileBackupPath) {
        this.fileProperty = fileProperty;
        this.accountStatusMap = accountStatusMap;
        this.ibatisSearchService = ibatisSearchService;
        this.taskService = taskService;
        this.filePath = filePath;
        this.fileBackupPath = fileBackupPath;
    }


    @Override
    public String call() throws Exception {
        logger.info("开始处理9105集团成员状态信息文件：{}", this.fileProperty.getFileName());
        boolean saveFlag = false;
        AstHistTask tasklog = new AstHistTask();
        tasklog.setExecuteDate(new Date());
        tasklog.setTaskHandler("bossDayOrderInfoImportHandler");
        int count = 0;
        try {
            // 处理集团成员文件
            br = FileTools.analyseFileToBufferedReader(this.fileProperty);
            // If the reader reports nothing ready, no rows are read and saveFlag stays false, so
            // neither a success nor an error entry is saved.
            if (br.ready()) {
                sw = Stopwatch.begin();
                // =====设置Ibatisbatcher=========
                IbatisBatcher batcher = ibatisSearchService.getBatcher("insertGroup9105MemberIncr", 500);
                IbatisBatcher batcher2 = ibatisSearchService.getBatcher("insertQueryGrpperson", 500);
                // ==============================
                boolean canInsert = true;
                // 判断是否已经入库
                String month = this.fileProperty.getFileName().substring(24, 26);
                String tableName = new StringBuilder("FILE_QUERY_GRPPERSON_").append(month).toString();
                boolean isExist = this.isExist(this.fileProperty.getFileName(), tableName);
                // An earlier import only stops the monthly-table inserts and the counting. Rows
                // still go to the first batcher, and the success entry then reports 0 rows.
                if (isExist) {
                    canInsert = false;
                    logger.warn("{} 该文件已录入相关数据到数据库，请核查或清理数据再录入！", this.fileProperty.getFileName());
                }
                // 按行处理数据
                GroupMemberIncrTemp temp;
                // 行号
                long rowIndex = 1;
                while ((rowStr = br.readLine()) != null) {
                    temp = convertRowToTemp(rowStr, this.fileProperty.getFileName());
                    if (temp != null) {
                        temp.setRowNum(rowIndex);
                        batcher.update(temp);
                        if (canInsert) {
                            separateAddGRPPERSONInfo(temp, batcher2, tableName, this.fileProperty.getFileName());
                            count++;
                        }
                    }
                    rowIndex++;
                }
                // 入库
                batcher.update();
                batcher2.update();
                // Set only after both flushes finish. An exception during reading or flushing
                // skips this and leads to the error entry instead.
                saveFlag = true;
                logger.info("[处理9105集团成员状态信息文件{}] 保存到临时表 耗时 {} ms",
                        this.fileProperty.getFileName(), sw.stop());
            }
        } catch (Exception e) {
            logger.error(new StringBuilder().append("分析9105集团成员状态信息文件时发生错误：")
                    .append(this.fileProperty.getAbsolutePath()).toString(), e);
            // 保存日志
            saveFileLog(this.fileProperty.getFileName(), "error", e.getMessage(), tasklog); // 文件处理完毕
        } finally {
            // A failure on close is swallowed, so it does not change the outcome already recorded.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    br = null;
                }
            }
        }
        if (saveFlag) {
            saveFileLog(this.fileProperty.getFileName(), "success", new StringBuilder().append("插入数据").append(count).append("条！").toString(), tasklog); // 文件处理完毕
        }
        // The file name is returned whatever the outcome. Success or failure shows only in the
        // saved entry and the logs.
        return this.fileProperty.getFileName();

    }

    /**
     * 保存入库的日志
     */
    private void saveFileLog(final String taskParams, final String state, final String error, AstHistTask taskLog) {
        // The file name is passed as taskParams, so saveOrUpdateByTaskParams keys the entry by
        // file name. Any exception is caught and logged so a logging failure never escapes call().
        try {
            taskLog.setState(state);
            taskLog.setStep("process");
            taskLog.setEndDate(new Date());
            taskLog.setTaskParams(taskParams);
            taskLog.setReason(error);
            taskLog.setTaskApplication(TaskConstants.ORDEREL_TASK);
            logger.info(new StringBuilder().append("保存文件处理日志：").append(taskParams).toString());
            taskService.saveOrUpdateByTaskParams(taskParams, taskLog);
        } catch (Exception e1) {
            logger.error(new StringBuilder().append("保存文件处理日志出错：").append(e1.getMessage()).toString());
            e1.printStackTrace();
        }

    }

    private GroupMemberIncrTemp convertRowToTemp(String rowStr, String fileName) {
        // Blank lines give null, which the caller skips while still advancing the row number.
        if (StringUtils.isBlank(rowStr)) {
            return null;
        }
        try {
            // splitPreserveAllTokens keeps empty fields, so "a||b" gives three tokens. A row needs
            // exactly eight separators to reach the required nine columns.
            rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
            // 校验列数
            if (rowArray.length != 9) {
                logger.error(new StringBuilder().append("9105日增量集团成员状态信息，列数必须为9,当前列数：")
                        .append(rowArray.length).append(",当前行：").append(rowStr).toString());
                return null;
            }
            GroupMemberIncrTemp returnValue = new GroupMemberIncrTemp();
            // 文件中取得的AREA_ID
            String[] fileNameStr = fileName.split("_");
            String areaId = fileNameStr[2];
            // 根据areaId找到对应的areaCode
            String areaCode = NGBossConstants.AREA_MAPPING.get(areaId);
            returnValue.setAreaId(areaId);
            returnValue.setAreaCode(areaCode);
            returnValue.setEcCode(rowArray[0].trim());
            returnValue.setProductCode(rowArray[1].trim());
            returnValue.setMsisdn(rowArray[2].trim());
            returnValue.setBrand(rowArray[3].trim());
            // 开户时间
            if (StringUtils.isNotBlank(rowArray[4])) {
                Date openTime = Tools.stringToDate(rowArray[4].trim(), "yyyyMMddHHmmss");
                returnValue.setOpenTime(openTime);
            }
            // 激活日期
            if (StringUtils.isNotBlank(rowArray[5])) {
                String actDate = rowArray[5].trim();
                Date activateDate = null;
                // This one literal value is stored as a null activate date rather than parsed.
                if (!"20290101000000".equals(actDate)) {
                    activateDate = Tools.stringToDate(actDate, "yyyyMMddHHmmss");
                }
                returnValue.setActivateDate(activateDate);
            }
            // 状态翻译
            if (StringUtils.isNotBlank(rowArray[6])
                    && StringUtils.isNotBlank(accountStatusMap.get(rowArray[6].trim()))) {
                returnValue.setRunCode(accountStatusMap.get(rowArray[6].trim()));
            } else {
                // 若没有状态，则抛弃该行数据
                logger.error("成员号码：{} 状态为：{} 没有对应的RUN_CODE！", rowArray[2], rowArray[6]);
                return null;
            }
            // 状态时间
            if (StringUtils.isNotBlank(rowArray[7])) {
                Date runCodeTime = Tools.stringToDate(rowArray[7].trim(), "yyyyMMddHHmmss");
                returnValue.setRunCodeTime(runCodeTime);
            }
            returnValue.setUserType("9105");
            returnValue.setDataSource(fileName);
            return returnValue;
        } catch (Exception e) {
            logger.error("9105日增量集团成员状态信息，解析行信息出错：{}", rowStr, e);
            e.printStackTrace();
        }
        return null;
    }

    private Boolean isExist(String dataSource, String tableName) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("dataSource", dataSource);
        map.put("tableName", tableName);
        // Runs the isExistInTable query with the file name as dataSource and the monthly table
        // name. Any returned row counts as already imported.
        List<Object> list = ibatisSearchService.find("isExistInTable", map);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 将成员信息入分月表
     */
    private void separateAddGRPPERSONInfo(GroupMemberIncrTemp temp, IbatisBatcher batcher, String tableName, String fileName) {
        // Builds a map keyed by upper-case column names for the monthly-table statement. The table
        // name travels in the same map under tableName.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("EC_CODE", temp.getEcCode());
        map.put("PRODUCT_CODE", temp.getProductCode());
        map.put("MSISDN", temp.getMsisdn());
        map.put("BRAND", temp.getBrand());
        map.put("OPEN_TIME", temp.getOpenTime());
        map.put("ACTIVATE_DATE", temp.getActivateDate());
        map.put("RUN_CODE", temp.getRunCode());
        map.put("RUN_CODE_TIME", temp.getRunCodeTime());
        String uuid = UUID.randomUUID().toString();
        // Removing the hyphens turns the 36-character UUID text into a 32-character id, which is
        // unique for each row.
        uuid = uuid.replace("-", "");
        map.put("ID", uuid);
        map.put("DATA_SOURCE", fileName);
        map.put("tableName", tableName);

        batcher.update(map);

    }
}

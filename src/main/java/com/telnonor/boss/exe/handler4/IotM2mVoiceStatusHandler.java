/*
 * Loads pipe-delimited voice-status rows from the files in a local source directory into a
 * FILE_VOICE_STATUS_ table whose two-character suffix comes from each file name. process checks
 * only the name length, works out the table and skips files already imported. dealData parses the
 * rows, including a timestamp, and sends them through a batcher, then saveTaskLog records the
 * result and cleanup moves the file to the backup directory. Reader, file name, table name and
 * start time are instance fields shared between these methods, so process must set them before
 * dealData and saveTaskLog read them.
 */
package com.telnonor.boss.exe.handler4;

import com.telnonor.base.common.FileProperty;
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
 * 语音状态接口文件
 *
 */
@Scope("prototype")
@Component("iotM2mVoiceStatusHandler")
public class IotM2mVoiceStatusHandler extends AbstractDispatchHandler {
    private static final Logger logger = LoggerFactory.getLogger(IotM2mVoiceStatusHandler.class);

    @Autowired
    IbatisSearchService ibatisSearchService;
    @Autowired
    private TaskService taskService;

    /**
     * Holds the open reader of the file being loaded until cleanup or the catch block closes it.
     */
    private BufferedReader br = null;
    /**
     * Current line and its fields, reused for every row.
     */
    private String rowStr = null;
    private String[] rowArray = null;
    private String tableName = "";
    /**
     * The part of the file name before its first '-', as set by process; it becomes each row's
     * dataSource and the task entry's parameter.
     */
    private String fileName = null;

    /**
     * Start time recorded as the create date of the next task entry written.
     */
    private Date beginTime = null;

    private Map<String, String> params;

    @Override
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public void process() throws Exception {
        String fileBakPath = Constants.VOICE_STATUS_LOCAL_SRCPATH;
        // Files are processed one after another. A short name is logged as an error but gets no
        // task entry; an already-imported file gets an error entry.
        List<FileProperty> fileList = FileTools.listFile(fileBakPath, 0);
        if (fileList != null) {
            for (FileProperty fileInfo : fileList) {
                // Text after the first '-' is dropped for checking and recording: "A-B.dat" gives
                // "A", and a name without '-' stays whole.
                String[] fileNameArr = StringUtils.splitPreserveAllTokens(fileInfo.getFileName(), "-");
                fileName = fileNameArr[0];
                // No prefix is checked, so every file in the source directory reaches this line.
                // Indexes 24-25 pick the two characters giving table FILE_VOICE_STATUS_xx. A name
                // shorter than 26 characters is skipped.
                if (fileName.length() < 26) {
                    logger.error(new StringBuilder("语音状态文件名长度不足：").append(fileInfo.getFileName()).toString());
                    continue;
                }
                String month = fileName.substring(24, 26);
                tableName = new StringBuilder("FILE_VOICE_STATUS_").append(month).toString();
                // 校验文件是否已经入库
                Boolean exists = Handler4ImportUtil.isExist(fileName, tableName);
                if (exists) {
                    // dealData is not run for this file, so beginTime is set here.
                    beginTime = new Date();
                    saveTaskLog(fileName, "该文件已录入相关数据到数据库，请核查！", "error");
                    continue;
                }

                // 处理数据
                dealData(fileInfo);
            }
        }
    }

    private void dealData(FileProperty fileInfo) {
        // A formatter of its own for each call, parsing 14-digit strings from year down to second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The batcher is created fresh for each file, so it never holds rows from an earlier file.
        IbatisBatcher batcher = ibatisSearchService.getBatcher("insertIotM2mVoiceStatus", 200);
        logger.info("开始处理语音状态文件入库：{}", fileInfo.getFileName());
        beginTime = new Date();
        try {
            br = FileTools.toBufferedReaderByFileCode(fileInfo);
            int num = 0;
            while ((rowStr = br.readLine()) != null) {

                // Lines that are empty or only whitespace are passed over and not counted.
                if (StringUtils.isBlank(rowStr)) {
                    continue;
                }
                // Because empty fields survive the split, "a|||d|e" yields five fields and is
                // accepted. Rows with any other field count are logged and skipped while reading
                // goes on.
                rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
                if (rowArray.length != 5) {
                    logger.error(new StringBuilder("语音状态文件，列数必须为5,当前列数：").append(rowArray.length).append(",当前行：")
                            .append(rowStr).toString());
                    continue;
                }
                String msisdn = rowArray[0].trim();
                String subsprodId = rowArray[1].trim();
                String pkgCode = rowArray[2].trim();
                String status = rowArray[3].trim();
                String changeTimeStr = rowArray[4].trim();

                HashMap<String, Object> map = new HashMap<String, Object>();
                // Hyphens are removed from a random UUID, leaving a 32-character id.
                map.put("id", UUID.randomUUID().toString().replace("-", ""));
                map.put("msisdn", msisdn);
                map.put("subsprodId", subsprodId);
                map.put("pkgCode", pkgCode);
                map.put("status", status);
                // A blank time becomes null. A time that fails to parse throws ParseException,
                // which sends control to the catch block and stops this file; this method does not
                // undo rows already given to the batcher. The default lenient parsing turns an
                // hour of 25 into 1 o'clock of the next day.
                map.put("changeTime", StringUtils.isBlank(changeTimeStr) ? null : sdf.parse(changeTimeStr));
                map.put("dataSource", fileName);
                map.put("tableName", tableName);
                batcher.update(map);
                // num counts rows sent to the batcher, so blank and malformed lines are excluded
                // from the success message.
                num++;
            }
            // Runs once after the loop, when every row has gone through update(map).
            batcher.update();

            String msg = new StringBuilder("插入数据").append(num).append("条!").toString();
            logger.info(new StringBuilder("语音状态文件接口").append(msg).toString());
            // Saved ahead of cleanup; an exception from cleanup still reaches the catch block and
            // adds an error entry.
            saveTaskLog(fileName, msg, "success");

            // The untrimmed file name is given to cleanup so the exact file on disk is moved.
            cleanup(fileInfo.getFileName());
            logger.info(new StringBuilder("文件:").append(fileName).append("入库完成！").toString());

        } catch (Exception e) {
            // The reader is closed before the error entry is saved with the exception message. The
            // file stays in the source directory because cleanup never runs, and the exception is
            // swallowed, so process carries on with the remaining files.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    br = null;
                }
            }
            saveTaskLog(fileName, e.getMessage(), "error");
            logger.info(new StringBuilder("文件:").append(fileName).append("入库失败！").toString());
            e.printStackTrace();
        }
    }

    /**
     * Saves a task-history entry running from beginTime to the current time. Save errors are
     * logged and swallowed, so the import loop is not interrupted.
     */
    private void saveTaskLog(String fileName, String errInfo, String state) {
        try {
            AstHistTask taskLog = new AstHistTask();
            taskLog.setState(state);// 成功success 失败error
            taskLog.setCreateDate(beginTime);
            taskLog.setTaskParams(fileName);
            taskLog.setReason(errInfo);
            taskLog.setStep("process");
            taskLog.setEndDate(new Date());
            taskLog.setTaskApplication("dealVoiceStatus");
            taskLog.setTaskHandler("iotM2mVoiceStatusHandler");

            taskService.saveHistTask(taskLog);
            logger.info("保存任务日志成功：iotM2mVoiceStatusHandler");
        } catch (Exception e1) {
            logger.error(new StringBuilder("保存文件处理日志出错：").append(e1.getMessage()).toString());
            e1.printStackTrace();
        }
    }

    /**
     * The file is moved from the source directory to the backup directory even when closing the
     * reader throws; in that case the reader field is simply cleared.
     */
    public void cleanup(String fileName) {
        if (br != null) {
            try {
                br.close();
            } catch (IOException ioe) {
                br = null;
            }
        }
        FileTools.moveFile(Constants.VOICE_STATUS_LOCAL_SRCPATH, Constants.VOICE_STATUS_LOCAL_BACKPATH, fileName, true);
    }

}

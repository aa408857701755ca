/*
 * Imports one downloaded product-attribute file named by a task. prepare loads the task and keeps
 * its params as the file path. process, under a lock, runs trunProdAttrTemp and streams the file's
 * pipe-separated rows into insertProdAttr with their package code and target tables, then runs
 * ProdAttrHandler. cleanup closes the reader and, only when no error is passed in, moves the file
 * to the backup directory. The reader, current row and file are instance fields shared across
 * these steps.
 */
package com.telnonor.prodAttr.exe;

import com.telnonor.base.utils.DateUtils;
import com.telnonor.base.utils.FileTools;
import com.telnonor.daq.common.Constants;
import com.telnonor.daq.exe.handler.AbstractDaqHandler;
import com.telnonor.daq.utils.UncompressInputStream;
import com.telnonor.ibatis.common.IbatisBatcher;
import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.rel.util.CardTypeUtils;
import com.telnonor.task.entity.AstTask;
import com.telnonor.task.service.TaskService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>业务:套餐订购附加属性更新</p>
 * <p>描述:文件抓取入库  入到临时表和正式表</p>
 */
@Component("prodAttrImportHandler")
public class ProdAttrImportHandler extends AbstractDaqHandler {

    private static Logger log = LoggerFactory.getLogger(ProdAttrImportHandler.class);

    @Autowired
    private TaskService taskService;

    @Autowired
    IbatisSearchService ibatisSearchService;
    
    @Autowired
    ProdAttrHandler prodAttrHandler;
    
    /**
     * These are held as fields so cleanup can close the reader opened in importProdAttrTemp,
     * whether or not the import finished.
     */
    private BufferedReader br;
    private String[] rowArray;
    private String rowStr;
    private File taskFile;
    

    // 保证入库过程串行执行
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void prepare() throws Exception {
        super.prepare();
        // The task params hold the local path set when the download succeeded.
        AstTask task = taskService.getTask(taskId);
        String path = task.getTaskParams();
        taskFile = new File(path);
    }

    @Override
    public void process() throws Exception {
        super.process();
        lock.lock();
        try {
            ibatisSearchService.deleteObject("trunProdAttrTemp", null);
            importProdAttrTemp();
            // Runs only after every line of the file has been read, and does not run if reading or
            // inserting threw.
            importProdAttr();
        } catch (Exception e) {
            // Logged and rethrown so the caller still sees the failure; the finally block releases
            // the lock either way.
            logger.error(new StringBuilder("套餐附加值入库错误，错误信息:").append(e.getMessage()).toString());
            throw e;
        } finally {
            lock.unlock();
        }
    }

    private void importProdAttrTemp() throws Exception {
        IbatisBatcher batcher = new IbatisBatcher("insertProdAttr", 1000);
        batcher.setService(ibatisSearchService);

        // Any name containing ".Z", not only one ending in it, is read through
        // UncompressInputStream; other files are read as plain UTF-8.
        if (taskFile.getName().indexOf(".Z") > -1) {
            br = new BufferedReader(new InputStreamReader(new UncompressInputStream(new FileInputStream(taskFile)),
                                                          "UTF-8"));
        } else {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "UTF-8"));
        }
        while ((rowStr = br.readLine()) != null) {
            if (StringUtils.isBlank(rowStr)) {
                continue;
            }
            // splitPreserveAllTokens keeps empty fields, so "m|s|a||t|t|t" still has 7 columns and
            // stores "" as the value, while a trailing extra "|" makes 8 columns and the row is
            // skipped.
            rowArray = StringUtils.splitPreserveAllTokens(rowStr, "|");
            if (rowArray.length != 7) {
                log.info("套餐附加值属性每行内容格式：号码|产品实例|附加属性|附加属性值|处理时间|生效时间|失效时间 ，列数必须为7, {}", rowStr);
                continue;
            }
            String msisdn = rowArray[0];
            if (StringUtils.isBlank(msisdn)) {
                log.info("套餐附加值属性信息：成员号码为空, {}", rowStr);
                continue;
            }
            String subsprodid = rowArray[1];
            // A blank product instance is only logged, and the row still goes on to the
            // package-code lookup.
            if (StringUtils.isBlank(subsprodid)) {
                log.info("套餐附加值属性信息：产品实例为空：{}", rowStr);
            }
            String appendAttr = rowArray[2];
            String appendVal = rowArray[3];
            String proTime = rowArray[4];
            String effTime = rowArray[5];
            String failTime = rowArray[6];

            Map<String, Object> param = new HashMap<String, Object>();
            param.put("msisdn", msisdn);
            param.put("subsprodid", subsprodid);
            param.put("appendAttr", appendAttr);
            param.put("appendVal", appendVal);
            // All three times use the yyyyMMddHHmmss pattern.
            param.put("proTime", DateUtils.parseDate(proTime, "yyyyMMddHHmmss"));
            param.put("effTime", DateUtils.parseDate(effTime, "yyyyMMddHHmmss"));
            param.put("failTime", DateUtils.parseDate(failTime, "yyyyMMddHHmmss"));
            // The first 28 characters of the file name are stored as the row's source, and a
            // shorter name makes substring throw.
            param.put("dataSource", taskFile.getName().substring(0, 28));
            param.put("crateTime", new Date());
            String packageCode = "";

            List<Object> packCodes = ibatisSearchService.find("queryPackCodeBySubsrodId", param);
            if (packCodes.isEmpty()) {
                log.info("该实例编码没有对应的套餐编码, {}", rowStr);
                continue;
            }
            // Only the first package code is used when the lookup returns several.
            packageCode = (String) packCodes.get(0);
            param.put("packageCode", packageCode);

            // A row is dropped here when its package is unknown or comboTable gives a blank table
            // list.
            String terminusTables = importTableSelector(packageCode, msisdn);
            if (StringUtils.isBlank(terminusTables)) {
                continue;
            }

            param.put("terminusTables", terminusTables);
            
            batcher.update(param);
        }
        batcher.update();

        log.info(new StringBuilder("套餐附加属性文件:录入临时表prod_attr_temp成功!文件版本：").append(taskFile.getName()).toString());
    }

    /**
     * 附加属性入库正式表
     * @throws Exception
     */
    private void importProdAttr() throws Exception {
    	log.info("套餐附加属性文件：入库正式表开始, 调用prodAttrHandler执行正式表入库");
        prodAttrHandler.process();
    }

    /**
     * 根据卡的类型及套餐的业务大类及套餐大类查询是否需要录入并获取录入的表名
     * 
     * @param packageCode
     * @param msisdn
     * @return
     */
    private String importTableSelector(String packageCode, String msisdn) {
        // The card type comes from the number alone, while the business and package categories
        // come from the first package row; an unknown package code returns "", which makes the
        // caller skip the row.
        String cardType = CardTypeUtils.getCardType(msisdn);
        List<Object> packInfo = ibatisSearchService.find("queryPackInfoByCode", packageCode);
        if (!packInfo.isEmpty()) {
            Map<String, String> map = (Map<String, String>) packInfo.get(0);
            String busType = map.get("BUS_CATEGORY");
            String pkgType = map.get("PKG_CATEGORY");
            return CardTypeUtils.comboTable(cardType, busType, pkgType);
        }
        return "";
    }

    @Override
    public synchronized void cleanup(Throwable e) throws Exception {
        super.cleanup(e);
        // A close failure is swallowed and the field cleared, so cleanup still reaches the backup
        // step.
        if (br != null) {
            try {
                br.close();
            } catch (IOException ioe) {
                br = null;
            }
        }
        // 备份已经入库的文件
        if (e == null) {
            log.debug("备份文件{}", taskFile.getName());
            FileTools.moveAll(Constants.PROD_ATTR_LOCAL_SRCPATH,
                              Constants.PROD_ATTR_LOCAL_BACKPATH,
                              taskFile.getName(),
                              true);
        }
        if (rowArray != null) {
            rowArray = null;
        }
    }

}

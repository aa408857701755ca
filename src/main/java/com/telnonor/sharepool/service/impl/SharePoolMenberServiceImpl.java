/*
 * Runs the monthly pool-member tally by finding the groups that newly opened a shared pool and
 * checking whether each pool is already recorded for the current month. A recorded pool only gets
 * the updateover statement. Otherwise a chain of snapshot, share, APN and package statements runs,
 * plus two extra updates when the pool did not start on the first of the month. One task history
 * record is saved at the end whatever the outcome.
 */
package com.telnonor.sharepool.service.impl;

import com.telnonor.ibatis.service.IbatisSearchService;
import com.telnonor.pool.entity.SharePoolOrder;
import com.telnonor.sharepool.service.SharePoolMenberService;
import com.telnonor.task.entity.AstHistTask;
import com.telnonor.task.service.TaskService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("sharePoolMenberServiceImpl")
@Transactional
public class SharePoolMenberServiceImpl implements SharePoolMenberService {

	private static final Logger logger = LoggerFactory
			.getLogger(SharePoolMenberServiceImpl.class);

	@Autowired
	IbatisSearchService ibatisSearchService;
	@Autowired
	TaskService taskService;

	/**
	 * 统计新订购企业流量共享池账编信息
	 */
	@Override
	public void statisticsPoolMenber() {

		AstHistTask tasklog = new AstHistTask();
		tasklog.setCreateDate(new Date());
		tasklog.setExecuteDate(new Date());

		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal_1 = Calendar.getInstance();// 获取当前日期
		cal_1.set(Calendar.DAY_OF_MONTH, 1);// 设置为1号,当前日期既为本月第一天
		Date d1 = cal_1.getTime();
		// monthfirst is the first day of the current month as yyyy-MM-dd. It is compared with the
		// first ten characters of each START_DATE, so START_DATE must be text that begins in that
		// same pattern.
		String monthfirst = sdf1.format(d1); // 本月第一天

		try {

			// 找出本次开通流量共享池的集团
			List list = ibatisSearchService.find("FindSharePoolEccode", null);
			if (list.size() > 0) {
				for (Object o : list) {
					SharePoolOrder s = (SharePoolOrder) o;

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("ec_code", s.getEc_code());
					map.put("product_code", s.getProduct_code());
					map.put("pool_package", s.getPOOL_PACKAGE());
					map.put("start_date", ((SharePoolOrder) o).getSTART_DATE());
					// insertmonth is the current month as yyyy-MM and goes with the order fields
					// into every statement run for this group.
					map.put("insertmonth", sdf.format(d));
					// The first result is cast to an Integer count. Any value above zero means the
					// pool is already present for the month, so only updateover runs and the group
					// is skipped.
					Integer j = (Integer) ibatisSearchService.find(
							"FindSharePoolMonth", map).get(0);
					if (j.intValue() > 0) {
						ibatisSearchService.updateObject("updateover", map);
						logger.info("集团该池已存在");
						continue;
					}
					// An exception here stops the remaining statements for this group and is
					// logged, and the loop moves on to the next group. The run can therefore still
					// end as success.
					try {
						ibatisSearchService.insertObject(
								"inserteccodesnapshoot", map);
						ibatisSearchService.insertObject("insertAllShare", map);
						ibatisSearchService.updateObject("updatespecailflow",
								map);
						ibatisSearchService.insertObject("insertShareMultiApn",
								map);
						ibatisSearchService.updateObject("updateFlowMultiApn", map);
						ibatisSearchService.updateObject("updatecommonpkg", map);
						ibatisSearchService.updateObject("updatespecialpkg", map);
						ibatisSearchService.updateObject("updatecommonflow", map);

						// 订购日期不是本月1号时，更新老流量池
						if (!monthfirst.equals(((SharePoolOrder) o)
								.getSTART_DATE().substring(0, 10))) {
							ibatisSearchService.updateObject("updateover", map);
							ibatisSearchService.updateObject("updateoverMultiApn", map);
						}

						logger.info("集团编码为" + s.getEc_code() + "的集团本月共享池统计成功");

					} catch (Exception e) {
						logger.info("集团编码为" + s.getEc_code() + "的集团本月共享池统计失败");
						logger.error("集团编码为" + s.getEc_code() + "的集团本月共享池统计失败",
								e);
					}
				}
				logger.info("完成{}的统计", d.toString());
			} else {
				logger.info("没新订购池的集团");
			}

			// 添加任务日志
			tasklog.setReason("本次先有成员后组池成功，本次参与组池的池编码有" + list.size() + "个");
			tasklog.setState("success");
		} catch (Exception e) {
			// Reached only by failures outside the per-group try, such as the initial find or the
			// month check.
			logger.error("昨天开通流量共享池的集团进行成员统计发生错误!", e, e);
			tasklog.setReason(e.getMessage());
			tasklog.setState("error");
		} finally {

			// 保存任务日志
			saveTaskLog(tasklog);

		}

	}

	/**
	 * 保存新的任务日志
	 * 
	 * @param taskLog
	 */
	private void saveTaskLog(AstHistTask taskLog) {
		try {
			taskLog.setStep("process");
			taskLog.setEndDate(new Date());
			taskLog.setTaskApplication("sync");
			taskLog.setTaskHandler("sharePoolMenberHandler");
			taskService.saveHistTask(taskLog);
			logger.info("保存任务日志成功：sharePoolMenberHandler");
		} catch (Exception e1) {
			logger.error("保存文件处理日志出错：" + e1.getMessage());
			e1.printStackTrace();
		}
	}

}

/*
 * Day-flow notification handler registered as a Spring bean; its execute only prints a fixed
 * message to standard output.
 */
package com.telnonor.flow.notify.handler;

import org.springframework.stereotype.Component;

/**
 * @ClassName: com.telnonor.flow.notify.handler.CommonDayFlowNotifyHandler
 * @Description: 常规每日定量预警通知
 */
@Component("commonDayFlowNotifyHandler")
public class CommonDayFlowNotifyHandler implements NotifyHandler {
    public CommonDayFlowNotifyHandler() {
    }

    @Override
    public void execute(){
        System.out.println("我已经上传了");
    }
}
